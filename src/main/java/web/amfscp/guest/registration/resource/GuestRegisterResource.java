/*
 * Completes guest registration for the guestRegisterResource call. After the security check it
 * requires a GuestRegisterDto in the application-scoped session under SESSION_REGIS_GUEST. It
 * validates the submitted password pair against the company's default Liferay password policy,
 * splits the stored full name into upper-cased first and last names, and creates the Liferay user
 * through GuestRegistrationUtil.addUser. It then records the guest email for that user, replies
 * with status 200 and removes the session entry, so the registration data is used up here.
 * Failures produce status-500 JSON whose message is chosen by exception type, or by text found
 * inside the exception message.
 */
package web.amfscp.guest.registration.resource;

import api.common.amfscp.exception.CommonException;
import api.common.amfscp.exception.SecurityCheckException;
import api.common.amfscp.util.SecurityHandlerUtil;

import com.liferay.portal.kernel.exception.UserEmailAddressException;
import com.liferay.portal.kernel.exception.UserPasswordException;
import com.liferay.portal.kernel.exception.UserScreenNameException;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.PasswordPolicy;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCResourceCommand;
import com.liferay.portal.kernel.service.PasswordPolicyLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.service.ServiceContextFactory;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;
import com.liferay.portal.security.pwd.PwdToolkitUtil;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Locale;

import javax.portlet.PortletException;
import javax.portlet.PortletSession;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;

import org.osgi.service.component.annotations.Component;

import web.amfscp.guest.registration.constants.GuestRegistrationConstants;
import web.amfscp.guest.registration.dto.GuestRegisterDto;
import web.amfscp.guest.registration.exception.RegisterApiException;
import web.amfscp.guest.registration.util.GuestRegistrationUtil;

/**
 * 
 * @apiNote Sets the password and creates the guest user
 *
 */

@Component(
	    immediate = true,
	    property = {
	            "javax.portlet.name=guestRegistrationPortlet",
	            "mvc.command.name=guestRegisterResource"
	    },
	    service = MVCResourceCommand.class
	)
public class GuestRegisterResource  implements MVCResourceCommand{

	private static Log log = LogFactoryUtil.getLog(GuestRegisterResource.class);
	// These two texts are matched as substrings of an exception message in the catch block; for
	// example, a message containing "must be at least 8 characters" is answered with the localized
	// password-hint text.
	private static final String ERR_SAME_AS_CURRENT = "must not be equal to their current password";
	private static final String ERR_MIN_CHARACTER = "must be at least 8 characters";
	
	@Override
	public boolean serveResource(ResourceRequest resourceRequest, ResourceResponse resourceResponse)
			throws PortletException {
		PrintWriter pw = null;
		GuestRegisterDto dto = null;
		// The stored date of birth must be in dd/MM/yyyy form, so "05/03/1990" parses to 5 March
		// 1990. Any other layout makes parse throw a ParseException, which falls to the generic
		// error branch.
		SimpleDateFormat fmt = new SimpleDateFormat("dd/MM/yyyy");
		ThemeDisplay themeDisplay = (ThemeDisplay)resourceRequest.getAttribute(WebKeys.THEME_DISPLAY);
		Locale locale = themeDisplay.getLocale();
		try {
			log.info("=== GuestRegisterResource Start ===");
			resourceResponse.setContentType("application/json");
			pw = resourceResponse.getWriter();
			ServiceContext serviceContext = ServiceContextFactory.getInstance(User.class.getName(), resourceRequest);
			SecurityHandlerUtil.check(resourceRequest, resourceResponse, false);
			PortletSession psession = resourceRequest.getPortletSession();
			Object sessionVal = psession.getAttribute("SESSION_REGIS_GUEST", PortletSession.APPLICATION_SCOPE);
			log.info("sessionVal " + sessionVal);
			if(sessionVal != null) {
				try {
					dto = (GuestRegisterDto)sessionVal;
				}
				catch(Exception e) {}
			}
			// A missing or wrongly typed session value stops the flow with a plain Exception,
			// whose "no active session" message reaches the client through the generic branch.
			if(dto == null)
				throw new Exception("no active session");
			log.info("fixedEmail : " + dto.getFixedEmail());
			String newPwd = ParamUtil.getString(resourceRequest, "newPwd");
			String confirmPwd = ParamUtil.getString(resourceRequest, "confirmPwd");
			// The password is put on the dto before validation, so the dto holds it even when the
			// policy check below throws.
			dto.setPassword(newPwd);
			PasswordPolicy passwordPolicy = PasswordPolicyLocalServiceUtil.getDefaultPasswordPolicy(themeDisplay.getCompanyId());
			// The new password and its confirmation are checked against the company's default
			// policy, with user id 0, before any user is created. A policy failure throws, and the
			// catch block handles it.
			PwdToolkitUtil.validate(themeDisplay.getCompanyId(), 0, newPwd, confirmPwd, passwordPolicy);
			// The same trimmed full name is split twice: the flag true yields the first name and
			// false yields the last. Both names are upper-cased before the user is added.
			String firstName = GuestRegistrationUtil.generateName(dto.getFullName().trim(), true);
			String lastName = GuestRegistrationUtil.generateName(dto.getFullName().trim(), false);
			log.info("== Add User To Liferay Start ==");
			// The entered phone number is passed in two argument positions and the middle name is
			// empty; a UserScreenNameException from this call is reported below as the phone
			// already being registered.
			User user = GuestRegistrationUtil.addUser(themeDisplay, serviceContext, newPwd, confirmPwd, dto.getPhoneEntered(),
					dto.getFixedEmail(), firstName.toUpperCase(), 
					"", lastName.toUpperCase(), fmt.parse(dto.getDob()), 
					dto.getGender(), dto.getPhoneEntered(), resourceRequest);
			log.info("== Add User To Liferay End ==");
			// The guest email is recorded only after addUser has returned a user, so it always
			// refers to the account just created.
			GuestRegistrationUtil.addGuestEmail(resourceRequest, dto, user);
			JSONObject jsonResponse = JSONFactoryUtil.createJSONObject();
			jsonResponse.put("status", 200);
			pw.println(jsonResponse.toString());
			// The session entry is removed only on the success path, so a failed attempt keeps the
			// dto and the user can retry the password step.
			GuestRegistrationUtil.removeSession(resourceRequest, psession, "SESSION_REGIS_GUEST");
			
			log.info("=== GuestRegisterResource End ===");

		} catch (Exception e) {
			log.error("Error while GuestRegisterResource: " + e.getMessage(), e);
			JSONObject jsonResponse = JSONFactoryUtil.createJSONObject();
			jsonResponse.put("status", 500);
			// Exception types are tested before the message-text checks. A UserPasswordException
			// therefore always gets the password-not-valid text, even when its message mentions 8
			// characters.
			if(e instanceof SecurityCheckException) {
				jsonResponse.put("code", GuestRegistrationConstants.SC_SESSION_LOST);
				jsonResponse.put("errorMessage", e.getMessage());
			} else if(e instanceof RegisterApiException) {
				RegisterApiException rae = (RegisterApiException)e;
				if(rae.getCode() > 0)
					jsonResponse.put("code", rae.getCode());
				jsonResponse.put("errorMessage", e.getMessage());
			} else if(e instanceof CommonException) {
				jsonResponse.put("errorMessage", GuestRegistrationUtil.getMessage(e.getMessage(), null, locale));
			}else if (e instanceof UserPasswordException) {
				jsonResponse.put("errorMessage", GuestRegistrationUtil.getMessage("password-not-valid", null, locale));
			}else if (e instanceof UserScreenNameException) {
	    		// The dto is non-null in this branch and the next, because these exception types
	    		// can only come from addUser, which runs after the session check.
	    		jsonResponse.put("errorMessage", GuestRegistrationUtil.getMessage("phone-already-registered", new String[] {dto.getPhoneEntered()}, locale));
	    	} else if (e instanceof UserEmailAddressException) {
	    		jsonResponse.put("errorMessage", GuestRegistrationUtil.getMessage("email-already-registered", new String[] {dto.getEmail()}, locale));
	    	}else if (e.getMessage() != null && e.getMessage().contains(ERR_SAME_AS_CURRENT)) {
				jsonResponse.put("errorMessage", GuestRegistrationUtil.getMessage("same-password", null, locale));
			}else if (e.getMessage() != null && e.getMessage().contains(ERR_MIN_CHARACTER)) {
				jsonResponse.put("errorMessage", GuestRegistrationUtil.getMessage("password-hint", null, locale));
			} else {
				String msg = Validator.isNotNull(e.getMessage()) ? e.getMessage() : GuestRegistrationUtil.getMessage("failed-request", null, locale);
				jsonResponse.put("errorMessage", msg);
			}
			pw.println(jsonResponse.toString());
			// Errors return true after writing the JSON body; success falls through to return
			// false.
			return true;

		} finally {
			pw.flush();
			pw.close();
		}
		return false;
	}

	public static void testResetPassword() throws Exception {
	
	}
}
