/*
 * Portlet identity strings; GUEST_REGISTRATION is the javax.portlet.name that binds the portlet
 * and its commands.
 */
package web.amfscp.guest.registration.constants;

public class GuestRegistrationPortletKeys {

	public static final String GUEST_REGISTRATION = "guestRegistrationPortlet";
	public static final String DISPLAY_NAME = "Guest Registration";
	public static final String CATEGORY = "AMFSCP Guest Registration";
}
