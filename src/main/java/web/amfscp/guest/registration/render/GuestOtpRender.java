/*
 * Renders the OTP entry page only when the application-scoped registration record exists and is
 * already at STEP_REGIS_OTP. It gives the view the auth token, the record's OTP expiry value and a
 * masked phone number. The security check runs first. Any failure, including a missing record or a
 * record at another step, makes the command return /error.jsp instead of the OTP JSP.
 */
package web.amfscp.guest.registration.render;

import api.common.amfscp.util.CSRFValidationUtil;
import api.common.amfscp.util.SecurityHandlerUtil;

import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCRenderCommand;

import javax.portlet.PortletException;
import javax.portlet.PortletSession;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

import org.osgi.service.component.annotations.Component;

import web.amfscp.guest.registration.constants.GuestRegistrationConstants;
import web.amfscp.guest.registration.constants.GuestRegistrationPortletKeys;
import web.amfscp.guest.registration.dto.GuestRegisterDto;
import web.amfscp.guest.registration.util.GuestRegistrationUtil;

@Component(immediate = true, property = {
		"javax.portlet.name=" + GuestRegistrationPortletKeys.GUEST_REGISTRATION,
		"mvc.command.name="+GuestRegistrationConstants.REGIS_GUEST_OTP_RENDER
		}, 
	service = MVCRenderCommand.class)
public class GuestOtpRender implements MVCRenderCommand {
	private static Log log = LogFactoryUtil.getLog(GuestOtpRender.class);
	
	@Override
	public String render(RenderRequest renderRequest, RenderResponse renderResponse) throws PortletException {
		String redirectUrl = "";
		
		try {
			log.info("==== GuestOtpRender Start ====");
			SecurityHandlerUtil.check(renderRequest, renderResponse, false);
			String authToken = CSRFValidationUtil.authToken(renderRequest);
			
			PortletSession psession = renderRequest.getPortletSession();
			
			Object sessionVal = psession.getAttribute(GuestRegistrationConstants.SESSION_REGIS, PortletSession.APPLICATION_SCOPE);
			log.info("sessionVal "+sessionVal);
			
			GuestRegisterDto dto = new GuestRegisterDto();
			
			// No record means no registration is in progress, so the catch returns the error page.
			if(sessionVal == null) {
				throw new Exception("no-active-registration"); 
			}
			
			try {
				dto = (GuestRegisterDto)sessionVal;
			}catch(Exception e) {
				
			}
			
			// The step must already be 4. A record at any other value, such as 5 after the
			// password page, is refused.
			if(dto.getCurrentStep()!=GuestRegistrationConstants.STEP_REGIS_OTP) {
				throw new Exception("Using Forward Browser");
			}
			
			dto.setCurrentStep(GuestRegistrationConstants.STEP_REGIS_OTP);
			psession.setAttribute(GuestRegistrationConstants.SESSION_REGIS, dto, PortletSession.APPLICATION_SCOPE);
			
			/**
			 * Get First Expired Time Out Otp
			 * */
			renderRequest.setAttribute("authToken", authToken);
			// fstExpTimeout passes the record's OTP expiry value to the page. The phone number is
			// masked by the util and prefixed with the fixed string +62.
			renderRequest.setAttribute("fstExpTimeout", dto.getExpiredTimeoutOtp());
			renderRequest.setAttribute("phoneEntered", "+62".concat(GuestRegistrationUtil.maskingNumber(dto.getPhoneNumber())));
			
			
			// The returned JSP path selects the view, and the catch replaces it with /error.jsp.
			redirectUrl = GuestRegistrationConstants.GUEST_OTP_JSP;
			log.info("==== GuestOtpRender End ====");
		}catch(Exception e) {
			log.error("Error While Rendering GuestOtpRender : "+e.getLocalizedMessage());
			
			redirectUrl = "/error.jsp";
		}
		
		return redirectUrl;
	}

}
