/*
 * Completes guest registration by creating the portal user once the session holds a verified
 * registration record and the submitted passwords pass the company's default password policy. The
 * record is read from the application-scoped session under SESSION_REGIS, and its name, birth
 * date, gender, phone and email feed GuestRegistrationUtil.addUser, followed by addGuestEmail. On
 * success the record is removed, a success flag is stored for the landing view and the browser is
 * sent back to the registration URL. On failure an error key is chosen from the exception and the
 * browser goes to the posted redirectUrl.
 */
package web.amfscp.guest.registration.action;

import api.common.amfscp.exception.CommonException;
import api.common.amfscp.exception.SecurityCheckException;

import com.liferay.portal.kernel.exception.UserPasswordException;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.PasswordPolicy;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.portlet.bridges.mvc.BaseMVCActionCommand;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCActionCommand;
import com.liferay.portal.kernel.service.PasswordPolicyLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.service.ServiceContextFactory;
import com.liferay.portal.kernel.servlet.SessionErrors;
import com.liferay.portal.kernel.servlet.SessionMessages;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.security.pwd.PwdToolkitUtil;

import java.text.SimpleDateFormat;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletSession;

import org.osgi.service.component.annotations.Component;

import web.amfscp.guest.registration.constants.GuestRegistrationConstants;
import web.amfscp.guest.registration.constants.GuestRegistrationPortletKeys;
import web.amfscp.guest.registration.dto.GuestRegisterDto;
import web.amfscp.guest.registration.exception.RegisterApiException;
import web.amfscp.guest.registration.util.GuestRegistrationUtil;

@Component(immediate = true, property = {
		"javax.portlet.name=" + GuestRegistrationPortletKeys.GUEST_REGISTRATION,
		"mvc.command.name="+GuestRegistrationConstants.REGIS_GUEST_PASSWORD_ACTION
		}, 
	service = MVCActionCommand.class)
public class GuestRegisAction extends BaseMVCActionCommand {
	private static Log log = LogFactoryUtil.getLog(GuestRegisAction.class);
	// Substrings matched against exception messages in the catch block. A message containing
	// either one maps to a specific error key before any exception type is considered.
	private static final String ERR_SAME_AS_CURRENT = "must not be equal to their current password";
	private static final String ERR_MIN_CHARACTER = "must be at least 8 characters";
	
	protected void doProcessAction(ActionRequest actionRequest, ActionResponse actionResponse) throws Exception {
		
		try {
			log.info("=== GuestRegisAction Start ===");
			ThemeDisplay themeDisplay = (ThemeDisplay)actionRequest.getAttribute("LIFERAY_SHARED_THEME_DISPLAY");
			
			PortletSession psession = actionRequest.getPortletSession();
			// Reads the record in application scope, the same scope GuestOtpRender and
			// GuestPasswordRender read and write.
			Object sessionVal = psession.getAttribute(GuestRegistrationConstants.SESSION_REGIS, PortletSession.APPLICATION_SCOPE);
			log.info("sessionVal "+sessionVal);
			
			GuestRegisterDto dto = null;
			
			if(sessionVal != null) {
				try {
					dto = (GuestRegisterDto)sessionVal;
				}catch(Exception e) {
					
				}
			}
			
			// Only a verified record may proceed. A missing or unverified record throws, and the
			// catch maps it to failed-register-password because its message matches neither
			// substring.
			if(dto == null || !dto.isVerified()) {
				throw new Exception("no-success-registration");
			}
			
			String newPwd = ParamUtil.getString(actionRequest, "newPwd");
			String confirmPwd = ParamUtil.getString(actionRequest, "confirmPwd");
			
			PasswordPolicy passwordPolicy = PasswordPolicyLocalServiceUtil.getDefaultPasswordPolicy(themeDisplay.getCompanyId());
			
			// Checks newPwd against confirmPwd and the company default policy, with userId 0L. Any
			// failure throws before a user is created.
			PwdToolkitUtil.validate(
					themeDisplay.getCompanyId(), 0L, newPwd, confirmPwd,
					passwordPolicy);
			
			ServiceContext serviceContext = ServiceContextFactory.getInstance(User.class.getName(), actionRequest);
			// First and last names are both derived from the trimmed full name, chosen by the
			// util's boolean switch. Both are uppercased, and the middle name is passed empty.
			String firstName = GuestRegistrationUtil.generateName(dto.getFullName().trim(), true);
			String lastName = GuestRegistrationUtil.generateName(dto.getFullName().trim(), false);
			// The birth date is parsed as dd/MM/yyyy, so "05/03/1990" is 5 March 1990.
			// SimpleDateFormat is lenient by default, so "31/02/1990" becomes 3 March 1990, while
			// text that does not fit the pattern throws ParseException. The entered phone is
			// passed in two argument positions.
			User user = GuestRegistrationUtil.addUser(themeDisplay, serviceContext, newPwd, confirmPwd, dto.getPhoneEntered(),
					dto.getFixedEmail(), firstName.toUpperCase(), "", lastName.toUpperCase(),
					new SimpleDateFormat("dd/MM/yyyy").parse(dto.getDob()), dto.getGender(), dto.getPhoneEntered(), actionRequest);
			GuestRegistrationUtil.addGuestEmail(actionRequest, dto, user);
			
			SessionMessages.add(actionRequest, PortalUtil.getPortletId(actionRequest) + ".hideDefaultSuccessMessage");
			// The record is removed before the success flag is set, so a resubmission finds no
			// record and fails the check above.
			GuestRegistrationUtil.removeSession(actionRequest, psession, GuestRegistrationConstants.SESSION_REGIS);
			GuestRegistrationUtil.addSession(psession, GuestRegistrationConstants.SESSION_SUCCESS_REGIS,true);
			sendRedirect(actionRequest, actionResponse, GuestRegistrationUtil.getGuestRegisterUrl(actionRequest));
			log.info("=== GuestRegisAction End ===");
			
		}catch(Exception e) {
			log.error("Error While GuestRegisAction : "+e.getLocalizedMessage());
			
			// A SecurityCheckException adds no error key and sends no redirect from here.
			if(e instanceof SecurityCheckException) {
				
			}else {
				// Message checks come first. A UserPasswordException whose message holds one of
				// these phrases therefore gets same-password or password-hint rather than
				// password-not-valid.
				if (e.getMessage() != null && e.getMessage().contains(ERR_SAME_AS_CURRENT)) {
					SessionErrors.add(actionRequest, "same-password");
				}else if (e.getMessage() != null && e.getMessage().contains(ERR_MIN_CHARACTER)) {
					SessionErrors.add(actionRequest, "password-hint");
				} else if (e instanceof RegisterApiException) {
					// RegisterApiException is keyed by its class with its message as the value,
					// while CommonException uses its message itself as the key.
					SessionErrors.add(actionRequest, RegisterApiException.class, e.getMessage());
				} else if (e instanceof UserPasswordException) {
					SessionErrors.add(actionRequest, "password-not-valid");
				} else if (e instanceof CommonException) {
					SessionErrors.add(actionRequest, e.getMessage());
				} else {
					SessionErrors.add(actionRequest, "failed-register-password");
				}
								
				SessionMessages.add(actionRequest, PortalUtil.getPortletId(actionRequest) + ".hideDefaultErrorMessage");
				// The failure target comes from the posted redirectUrl parameter and passes
				// through PortalUtil.escapeRedirect before use.
				String redirectUrl = PortalUtil.escapeRedirect(ParamUtil.getString(actionRequest, "redirectUrl"));
				sendRedirect(actionRequest, actionResponse, redirectUrl);
			}
		}//end catch
	}

	public static void testResetPassword() throws Exception {
		
	}

}
