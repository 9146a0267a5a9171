/*
 * Checks the OTP a guest typed in for the verifyOtp call. After the security check it requires the
 * GuestRegisterDto in the application-scoped session under SESSION_REGIS_GUEST. It joins six
 * request fields into one code, stores that code on the dto and saves the dto back before
 * GuestRegistrationUtil.verifyOtp runs. A successful check returns status 200 and the URL of the
 * password page; any exception becomes status-500 JSON.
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

import web.amfscp.guest.registration.constants.GuestRegistrationConstants;
import web.amfscp.guest.registration.dto.GuestRegisterDto;
import web.amfscp.guest.registration.exception.RegisterApiException;
import web.amfscp.guest.registration.util.GuestRegistrationUtil;

/**
 * @apiNote verify Otp
 *
 */
@Component(
	    immediate = true,
	    property = {
	            "javax.portlet.name=guestRegistrationPortlet",
	            "mvc.command.name=verifyOtp"
	    },
	    service = MVCResourceCommand.class
	)
public class VerifyOtpGuest implements MVCResourceCommand {

	private static Log log = LogFactoryUtil.getLog(VerifyOtpGuest.class);
	
	@Override
	public boolean serveResource(ResourceRequest resourceRequest, ResourceResponse resourceResponse)
			throws PortletException {
		PrintWriter pw = null;
		ThemeDisplay themeDisplay = (ThemeDisplay)resourceRequest.getAttribute(WebKeys.THEME_DISPLAY);
		Locale locale = themeDisplay.getLocale();
		try {
			log.info("=== VerifyOtpGuestResource Start ===");
			resourceResponse.setContentType("application/json");
			pw = resourceResponse.getWriter();
			SecurityHandlerUtil.check(resourceRequest, resourceResponse, false);
			PortletSession psession = resourceRequest.getPortletSession();
			Object sessionVal = psession.getAttribute("SESSION_REGIS_GUEST", PortletSession.APPLICATION_SCOPE);
			log.info("sessionVal " + sessionVal);
			GuestRegisterDto dto = null;
			if(sessionVal != null) {
				try {
					dto = (GuestRegisterDto)sessionVal;
				}
				catch(Exception e) {}
			}
			// The CommonException carries a message key, which the catch block turns into
			// localized text.
			if(dto == null)
				throw new CommonException("no-active-registration");
			// The six fields are joined strictly in order, so inputs 1, 2, 3, 4, 5 and 6 give
			// "123456". A missing field adds an empty string, which makes the resulting code
			// shorter.
			String otpCode1 = ParamUtil.getString(resourceRequest, "otpCode1");
			String otpCode2 = ParamUtil.getString(resourceRequest, "otpCode2");
			String otpCode3 = ParamUtil.getString(resourceRequest, "otpCode3");
			String otpCode4 = ParamUtil.getString(resourceRequest, "otpCode4");
			String otpCode5 = ParamUtil.getString(resourceRequest, "otpCode5");
			String otpCode6 = ParamUtil.getString(resourceRequest, "otpCode6");
			String otpCode = otpCode1.concat(otpCode2).concat(otpCode3)
					.concat(otpCode4).concat(otpCode5)
					.concat(otpCode6);
			dto.setOtpCode(otpCode);
			// The dto is saved before verification, so the entered code stays in the session even
			// when verifyOtp throws.
			psession.setAttribute("SESSION_REGIS_GUEST", dto, PortletSession.APPLICATION_SCOPE);
			// verifyOtp reports failure by throwing; only when it returns normally does the reply
			// point the client to the password page.
			GuestRegistrationUtil.verifyOtp(resourceRequest, psession, dto, locale);
			
			JSONObject jsonResponse = JSONFactoryUtil.createJSONObject();
			jsonResponse.put("status", 200);
			jsonResponse.put("url", GuestRegistrationUtil.getGuestRegisPasswordUrl(resourceRequest));
			pw.println(jsonResponse.toString());
			log.info("=== VerifyOtpGuestResource End ===");
		}catch (Exception e) {
			log.error("Error while VerifyOtpGuestResource: " + e.getMessage(), e);
			JSONObject jsonResponse = JSONFactoryUtil.createJSONObject();
			jsonResponse.put("status", 500);
			// A security failure adds the session-lost code, and a RegisterApiException adds its
			// code only when it is positive. A CommonException message is localized as a key, for
			// example no-active-registration. Any other exception returns its raw message, or the
			// localized failed-request text when that message is empty.
			if(e instanceof SecurityCheckException) {
				jsonResponse.put("code", GuestRegistrationConstants.SC_SESSION_LOST);
				jsonResponse.put("errorMessage", e.getMessage());
			} else if(e instanceof RegisterApiException) {
				RegisterApiException rae = (RegisterApiException)e;
				if(rae.getCode() > 0)
					jsonResponse.put("code", rae.getCode());
				jsonResponse.put("errorMessage", e.getMessage());
			}else if(e instanceof CommonException) {
				jsonResponse.put("errorMessage", GuestRegistrationUtil.getMessage(e.getMessage(), null, locale));
			}else {
				String msg = Validator.isNotNull(e.getMessage()) ? e.getMessage() : GuestRegistrationUtil.getMessage("failed-request", null, locale);
				jsonResponse.put("errorMessage", msg);
			}
			pw.println(jsonResponse.toString());
			// The error path returns true and the success path returns false; the finally block
			// closes the writer in both cases.
			return true;
		} finally {
			pw.flush();
			pw.close();
		}
		return false;
	}
}
