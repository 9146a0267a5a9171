/*
 * Issues a fresh OTP for a registration already in progress. After the security check it takes the
 * GuestRegisterDto from the application-scoped session under SESSION_REGIS_GUEST and calls
 * GuestRegistrationUtil.generateOtp again. It then writes the dto back to the session and replies
 * with status 200 and the dto's OTP expiry timeout. Without a dto the request fails with a
 * localized no-active-registration message, and every error becomes status-500 JSON.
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
 * @apiNote Resends the otp for the active guest registration
 *
 */
@Component(
	    immediate = true,
	    property = {
	            "javax.portlet.name=guestRegistrationPortlet",
	            "mvc.command.name=resendOtp"
	    },
	    service = MVCResourceCommand.class
	)
public class ResendOtpGuest implements MVCResourceCommand {

	private static Log log = LogFactoryUtil.getLog(ResendOtpGuest.class);
	
	@Override
	public boolean serveResource(ResourceRequest resourceRequest, ResourceResponse resourceResponse)
			throws PortletException {
		PrintWriter pw = null;
		ThemeDisplay themeDisplay = (ThemeDisplay)resourceRequest.getAttribute(WebKeys.THEME_DISPLAY);
		Locale locale = themeDisplay.getLocale();
		try {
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
			// The message is localized at throw time because this plain Exception goes to the
			// generic branch, which returns its text unchanged.
			if(dto == null)
				throw new Exception(GuestRegistrationUtil.getMessage("no-active-registration", null, locale));
			GuestRegistrationUtil.generateOtp(resourceRequest, psession, dto, 1, locale);
			JSONObject jsonResponse = JSONFactoryUtil.createJSONObject();
			jsonResponse.put("status", 200);
			// The timeout is read after generateOtp, so the client receives the value belonging to
			// the newly issued code.
			jsonResponse.put("expTimeout", dto.getExpiredTimeoutOtp());
			// The dto is stored back after regeneration so that later verify calls read the
			// updated state from the session.
			psession.setAttribute("SESSION_REGIS_GUEST", dto, PortletSession.APPLICATION_SCOPE);

			pw.println(jsonResponse.toString());
		}catch (Exception e) {
			log.error("Error while ResendOtpGuest Resource: " + e.getMessage(), e);
			JSONObject jsonResponse = JSONFactoryUtil.createJSONObject();
			jsonResponse.put("status", 500);
			// A security failure adds the session-lost code. A RegisterApiException adds its code
			// only when it is positive. Anything else returns its raw message, or the localized
			// failed-request text when that message is empty.
			if(e instanceof SecurityCheckException) {
				jsonResponse.put("code", GuestRegistrationConstants.SC_SESSION_LOST);
				jsonResponse.put("errorMessage", e.getMessage());
			} else if(e instanceof RegisterApiException) {
				RegisterApiException rae = (RegisterApiException)e;
				if(rae.getCode() > 0)
					jsonResponse.put("code", rae.getCode());
				jsonResponse.put("errorMessage", e.getMessage());
			}else {
				jsonResponse.put("errorMessage", Validator.isNotNull(e.getMessage()) ? e.getMessage() : GuestRegistrationUtil.getMessage("failed-request", null, locale));
			}
			pw.println(jsonResponse.toString());
			// The error path returns true and the success path returns false, matching the other
			// commands of this portlet.
			return true;
		} finally {
			pw.flush();
			pw.close();
		}
		return false;
	}
}
