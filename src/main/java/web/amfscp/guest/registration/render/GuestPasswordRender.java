/*
 * Renders the password-setting page once the application-scoped registration record is verified.
 * It advances the record to STEP_REGIS_PASSWORD and gives the view the auth token and the
 * registration and login URLs. GuestRegisAction later accepts the submitted passwords only for the
 * same verified record. A failed security check, a missing record or an unverified one all end in
 * /error.jsp.
 */
package web.amfscp.guest.registration.render;

import api.common.amfscp.exception.SecurityCheckException;
import api.common.amfscp.util.CSRFValidationUtil;
import api.common.amfscp.util.SecurityHandlerUtil;

import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCRenderCommand;
import com.liferay.portal.kernel.theme.ThemeDisplay;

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
		"mvc.command.name="+GuestRegistrationConstants.REGIS_GUEST_PASSWORD_RENDER
		}, 
	service = MVCRenderCommand.class)
public class GuestPasswordRender implements MVCRenderCommand {
	private static Log log = LogFactoryUtil.getLog(GuestPasswordRender.class);
	
	@Override
	public String render(RenderRequest renderRequest, RenderResponse renderResponse) throws PortletException {
		String redirectUrl = "";
		
		try {
			log.info("=== GuestPasswordRender Start ===");
			// The check runs before any session access, so a failed check skips the rest and lands
			// in the catch.
			SecurityHandlerUtil.check(renderRequest, renderResponse, false);
			ThemeDisplay themeDisplay = (ThemeDisplay)renderRequest.getAttribute("LIFERAY_SHARED_THEME_DISPLAY");
			
			String authToken = CSRFValidationUtil.authToken(renderRequest);
			String registerUrl = GuestRegistrationUtil.getGuestRegisterUrl(renderRequest);
			String loginUrl = GuestRegistrationUtil.getLoginUrl(renderRequest);
			
			PortletSession psession = renderRequest.getPortletSession();
			Object sessionVal = psession.getAttribute(GuestRegistrationConstants.SESSION_REGIS, PortletSession.APPLICATION_SCOPE);
			log.info("sessionVal "+sessionVal);
			
			GuestRegisterDto dto = null;
			
			// A missing attribute leaves dto null, and the next check turns that into an error.
			if(sessionVal != null) {
				try {
					dto = (GuestRegisterDto)sessionVal;
				}catch(Exception e) {
					
				}
			}
			
			if(dto == null) {
				throw new Exception("no active session");
			}
			
			// Verification is demanded here as well as in GuestRegisAction, so an unverified
			// record cannot even reach the password page.
			if(!dto.isVerified()) {
				throw new Exception("not verified in dto");
			}
			
			
			// Moves progress to 5 and writes the record back under SESSION_REGIS in application
			// scope, where GuestRegisAction reads it.
			dto.setCurrentStep(GuestRegistrationConstants.STEP_REGIS_PASSWORD);
			psession.setAttribute(GuestRegistrationConstants.SESSION_REGIS, dto, PortletSession.APPLICATION_SCOPE);
			
			renderRequest.setAttribute("authToken", authToken);
			renderRequest.setAttribute("registerUrl", registerUrl);
			renderRequest.setAttribute("loginUrl", loginUrl);
			
			
			redirectUrl = GuestRegistrationConstants.GUEST_PASSWORD_JSP;
			log.info("=== GuestPasswordRender End ===");
		}catch(Exception e) {
			log.error("Error While Rendering GuestPasswordRender : "+e.getLocalizedMessage());
			redirectUrl = "/error.jsp";
			
			// SecurityCheckException returns early, but the value is the same /error.jsp as for
			// every other failure.
			if(e instanceof SecurityCheckException) {
				return "/error.jsp";
			}
		}
		
		return redirectUrl;
	}

}
