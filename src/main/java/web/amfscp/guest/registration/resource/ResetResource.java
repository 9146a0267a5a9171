/*
 * Cancels a guest registration for the resetResource call. After the security check it removes the
 * SESSION_REGIS_GUEST entry from the session through GuestRegistrationUtil.removeSession and
 * replies with status 200 JSON. A security failure returns the session-lost code with the check's
 * own message. Every other failure returns status 500 with the localized failed-reset-register
 * text.
 */
package web.amfscp.guest.registration.resource;

import api.common.amfscp.exception.SecurityCheckException;
import api.common.amfscp.util.SecurityHandlerUtil;

import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCResourceCommand;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.WebKeys;

import java.io.PrintWriter;
import java.util.Locale;

import javax.portlet.PortletException;
import javax.portlet.PortletSession;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;

import org.osgi.service.component.annotations.Component;

import web.amfscp.guest.registration.constants.GuestRegistrationConstants;
import web.amfscp.guest.registration.util.GuestRegistrationUtil;

/**
 * 
 * @apiNote Clears the active guest registration from the session
 *
 */

@Component(
	    immediate = true,
	    property = {
	            "javax.portlet.name=guestRegistrationPortlet",
	            "mvc.command.name=resetResource"
	    },
	    service = MVCResourceCommand.class
	)
public class ResetResource implements MVCResourceCommand {

	private static Log log = LogFactoryUtil.getLog(ResetResource.class);
	
	@Override
	public boolean serveResource(ResourceRequest resourceRequest, ResourceResponse resourceResponse)
			throws PortletException {
		PrintWriter pw = null;
		ThemeDisplay themeDisplay = (ThemeDisplay)resourceRequest.getAttribute(WebKeys.THEME_DISPLAY);
		Locale locale = themeDisplay.getLocale();
		try {
			log.info("=== Reset Resource Start ===");
			resourceResponse.setContentType("application/json");
			pw = resourceResponse.getWriter();
			// The security check comes first, so a request that fails it leaves the registration
			// data in the session untouched.
			SecurityHandlerUtil.check(resourceRequest, resourceResponse, false);
			PortletSession psession = resourceRequest.getPortletSession();
			// The session value is only read so it can be logged before removal; nothing else in
			// this method uses it.
			Object sessionVal = psession.getAttribute("SESSION_REGIS_GUEST", PortletSession.APPLICATION_SCOPE);
			log.info("sessionVal " + sessionVal);
			// After this removal, the resend, verify and register commands find no dto and report
			// that no registration is active.
			GuestRegistrationUtil.removeSession(resourceRequest, psession, "SESSION_REGIS_GUEST");
			JSONObject jsonResponse = JSONFactoryUtil.createJSONObject();
			jsonResponse.put("status", 200);
			pw.println(jsonResponse.toString());
			log.info("=== Reset Resource End ===");
		}catch (Exception e) {
			log.error("Error while reset register: " + e.getMessage(), e);
			JSONObject jsonResponse = JSONFactoryUtil.createJSONObject();
			jsonResponse.put("status", 500);
			// Every failure other than the security check collapses into one generic localized
			// message for the client; the logger above still records the real exception with its
			// stack trace.
			if(e instanceof SecurityCheckException) {
				jsonResponse.put("code", GuestRegistrationConstants.SC_SESSION_LOST);
				jsonResponse.put("errorMessage", e.getMessage());
			} else{
				jsonResponse.put("errorMessage", GuestRegistrationUtil.getMessage("failed-reset-register", null, locale));
			}
			pw.println(jsonResponse.toString());
			// The error path returns true and the success path returns false, as in the sibling
			// commands.
			return true;
		} finally {
			pw.flush();
			pw.close();
		}
		return false;
	}
}
