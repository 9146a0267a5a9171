/*
 * Handles the generateOtp resource call of the guest registration portlet. It passes the request
 * through SecurityHandlerUtil, reads the applicant's details from request parameters and merges
 * them into the GuestRegisterDto kept in the application-scoped portlet session under
 * SESSION_REGIS_GUEST, starting a new dto when none is usable. The dto then goes through a phone
 * check, an email check and OTP generation, in that order. On success the reply is JSON with
 * status 200 and the OTP page URL; any exception becomes a status-500 JSON body whose message
 * depends on the exception type.
 */
package web.amfscp.guest.registration.resource;

import api.common.amfscp.exception.CommonException;
import api.common.amfscp.exception.SecurityCheckException;
import api.common.amfscp.util.SecurityHandlerUtil;

import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCResourceCommand;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;

import java.io.PrintWriter;
import java.util.Locale;

import javax.portlet.PortletException;
import javax.portlet.PortletSession;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;

import org.osgi.service.component.annotations.Component;

import web.amfscp.guest.registration.dto.GuestRegisterDto;
import web.amfscp.guest.registration.exception.RegisterApiException;
import web.amfscp.guest.registration.util.GuestRegistrationUtil;

/**
 * 
 * @apiNote For generate otp guest registration
 *
 */

@Component(
	    immediate = true,
	    property = {
	            "javax.portlet.name=guestRegistrationPortlet",
	            "mvc.command.name=generateOtp"
	    },
	    service = MVCResourceCommand.class
	)
public class GenerateOtpGuest implements MVCResourceCommand {

	private static Log log = LogFactoryUtil.getLog(GenerateOtpGuest.class);
	
	@Override
	public boolean serveResource(ResourceRequest resourceRequest, ResourceResponse resourceResponse)
			throws PortletException {
		PrintWriter pw = null;
		// The ThemeDisplay and locale are read before the try block so that the catch block can
		// still localize its error messages.
		ThemeDisplay themeDisplay = (ThemeDisplay)resourceRequest.getAttribute(WebKeys.THEME_DISPLAY);
		Locale locale = themeDisplay.getLocale();
		try {
			log.info("==== GenerateOtpGuest Resource Start ====");
			// The content type is set before the writer is obtained, so every reply, including an
			// error reply, goes out as JSON.
			resourceResponse.setContentType("application/json");
			pw = resourceResponse.getWriter();
			// The security check runs before any parameter is read; a SecurityCheckException
			// thrown here reaches the catch block, and its message is returned unchanged.
			SecurityHandlerUtil.check(resourceRequest, resourceResponse, false);
			// ParamUtil returns an empty string rather than null for a missing parameter, so the
			// setters below never receive null from these reads.
			String fullName = ParamUtil.getString(resourceRequest, "fullName");
			String phoneNumber = ParamUtil.getString(resourceRequest, "phoneNumber");
			String dob= ParamUtil.getString(resourceRequest, "dob");
			String email = ParamUtil.getString(resourceRequest, "email");
			String identityNumber = ParamUtil.getString(resourceRequest, "identityNumber");
			String gender = ParamUtil.getString(resourceRequest, "gender");
			
			log.info("fullName : " + fullName);
			log.info("phoneNumber : " + phoneNumber);
			log.info("dob : " + dob);
			log.info("email : " + email);
			log.info("identityNumber : " + identityNumber);
		
			PortletSession psession = resourceRequest.getPortletSession();
			// APPLICATION_SCOPE makes this entry the same one that the resend, verify, register
			// and reset commands read.
			Object sessionVal = psession.getAttribute("SESSION_REGIS_GUEST", PortletSession.APPLICATION_SCOPE);
			log.info("sessionVal " + sessionVal);
			// A fresh dto is used when the attribute is absent or is not a GuestRegisterDto,
			// because the cast failure is swallowed and the default stays in place.
			GuestRegisterDto dto = new GuestRegisterDto();
			if(sessionVal != null) {
				try {
					dto = (GuestRegisterDto)sessionVal;
				}
				catch(Exception e) {}
			}
			
			// Fresh form values overwrite whatever an earlier attempt left in a reused dto, so a
			// resubmitted form with corrected details uses the same object.
			dto.setValues(fullName, phoneNumber, dob, email);
			dto.setIdentityNumber(identityNumber);
			dto.setGender(gender);
			// An OTP is generated only if both the phone check and the email check return without
			// throwing.
			GuestRegistrationUtil.isPhoneExist (dto, locale);
			GuestRegistrationUtil.checkEmailValidation(themeDisplay, email);
			GuestRegistrationUtil.generateOtp(resourceRequest, psession, dto, 1, locale);
			JSONObject jsonResponse = JSONFactoryUtil.createJSONObject();
			jsonResponse.put("status", 200);
			jsonResponse.put("urlOtp", GuestRegistrationUtil.getGuestRegisOtpUrl(resourceRequest));
			pw.println(jsonResponse.toString());
			log.info("==== GenerateOtpGuest Resource End ====");

		}catch (Exception e) {
			log.error("Error while GenerateOtpGuest Resource : " + e.getLocalizedMessage());
			JSONObject jsonResponse = JSONFactoryUtil.createJSONObject();
			jsonResponse.put("status", 500);
			// Error mapping works as follows. A security error keeps its message. A
			// RegisterApiException adds "code" only when it is positive, so a code of 0 is
			// omitted. A CommonException message is treated as a key and localized. Any other
			// exception keeps its raw message, or falls back to the localized failed-request text
			// when that message is empty or null.
			if(e instanceof SecurityCheckException) 
				jsonResponse.put("errorMessage", e.getMessage());
			else if(e instanceof RegisterApiException) {
				RegisterApiException rae = (RegisterApiException)e;
				if(rae.getCode() > 0)
					jsonResponse.put("code", rae.getCode());
				jsonResponse.put("errorMessage", e.getMessage());
			}else if(e instanceof CommonException) {
				jsonResponse.put("errorMessage", GuestRegistrationUtil.getMessage(e.getMessage(), null, locale));
			}else
				jsonResponse.put("errorMessage", Validator.isNotNull(e.getMessage()) ? e.getMessage() : GuestRegistrationUtil.getMessage("failed-request", null, locale));
			pw.println(jsonResponse.toString());
			// The error path returns true, while the success path falls through to return false
			// below.
			return true;

		} finally {
			// The finally block flushes and closes the writer on both the success path and the
			// error path.
			pw.flush();
			pw.close();
		}
		return false;
	}
}
