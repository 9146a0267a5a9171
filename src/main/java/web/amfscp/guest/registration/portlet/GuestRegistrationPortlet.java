/*
 * Serves the guest registration portlet's views. The landing view resets the registration record
 * to the input step and gives the page an auth token, a login URL and a success flag. Requests
 * naming an mvcRenderCommandName skip that work and are left to the registered render commands.
 * doView takes the JSP from an mvcPath request attribute when one is set, falling back to the
 * view-template init parameter.
 */
package web.amfscp.guest.registration.portlet;

import api.common.amfscp.util.CSRFValidationUtil;

import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCPortlet;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.Validator;

import java.io.IOException;

import javax.portlet.Portlet;
import javax.portlet.PortletException;
import javax.portlet.PortletSession;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

import org.osgi.service.component.annotations.Component;

import web.amfscp.guest.registration.constants.GuestRegistrationConstants;
import web.amfscp.guest.registration.constants.GuestRegistrationPortletKeys;
import web.amfscp.guest.registration.dto.GuestRegisterDto;
import web.amfscp.guest.registration.util.GuestRegistrationUtil;

@Component(immediate = true, property = { "com.liferay.portlet.display-category=" + GuestRegistrationPortletKeys.CATEGORY,
		"com.liferay.portlet.header-portlet-css=/css/main.css", "com.liferay.portlet.instanceable=true",
		"javax.portlet.display-name=" + GuestRegistrationPortletKeys.DISPLAY_NAME,
		"javax.portlet.init-param.template-path=/",
		"javax.portlet.init-param.view-template=/view.jsp",
		"javax.portlet.name=" + GuestRegistrationPortletKeys.GUEST_REGISTRATION,
		"javax.portlet.resource-bundle=content.Language", "javax.portlet.security-role-ref=power-user,user",
		"javax.portlet.version=3.0" }, service = Portlet.class)
public class GuestRegistrationPortlet extends MVCPortlet {
	private static Log log = LogFactoryUtil.getLog(GuestRegistrationPortlet.class);
	
	@Override
	public void render(RenderRequest renderRequest, RenderResponse renderResponse) throws IOException, PortletException {
		try {
			log.info("==== GuestRegistrationPortlet Start ====");
			String mvcRenderCommandName = ParamUtil.getString(renderRequest, "mvcRenderCommandName");
			
			// An empty command name marks the landing view, and only then is the record reset and
			// the page attributes set.
			if(Validator.isNull(mvcRenderCommandName)) {
				String authToken = CSRFValidationUtil.authToken(renderRequest);
				String loginUrl = GuestRegistrationUtil.getLoginUrl(renderRequest);
				
				PortletSession psession = renderRequest.getPortletSession();
				// The record is read and written in portlet scope here. An existing record is
				// reused; otherwise a new empty one is stored.
				Object sessionVal = psession.getAttribute(GuestRegistrationConstants.SESSION_REGIS, PortletSession.PORTLET_SCOPE);
				log.info("sessionVal "+sessionVal);
				
				GuestRegisterDto dto = new GuestRegisterDto();
				
				if(sessionVal != null) {
					try {
						dto = (GuestRegisterDto)sessionVal;
					}catch(Exception e) {
						
					}
				}				
				
				// Resets progress to STEP_REGIS_INPUT (3) on each landing view while keeping any
				// other data already in the record.
				dto.setCurrentStep(GuestRegistrationConstants.STEP_REGIS_INPUT);
				psession.setAttribute(GuestRegistrationConstants.SESSION_REGIS, dto, PortletSession.PORTLET_SCOPE);
				
				// The success flag left by GuestRegisAction is removed here, and the call's result
				// is passed to the view as flagSuccess.
				boolean flagSuccess = GuestRegistrationUtil.removeSession(renderRequest, psession, GuestRegistrationConstants.SESSION_SUCCESS_REGIS);
				
				renderRequest.setAttribute("authToken", authToken);
				renderRequest.setAttribute("loginUrl", loginUrl);
				renderRequest.setAttribute("flagSuccess", flagSuccess);
			}
			
			log.info("==== GuestRegistrationPortlet End ====");
		}catch(Exception e) {
			// Failures are only logged, so super.render below still runs and the page is drawn.
			log.error("Error while render guest register page: "+e.getMessage(),e);
		}
		
		super.render(renderRequest, renderResponse);
	}
	
	@Override
	public void doView(RenderRequest renderRequest, RenderResponse renderResponse)
			throws IOException, PortletException {
		// The default JSP comes from the view-template init parameter (/view.jsp), and a non-null
		// mvcPath request attribute replaces it.
		String mvcPath = getInitParameter("view-template");
        Object newMvcPath = renderRequest.getAttribute("mvcPath");
        if (newMvcPath != null) {
            mvcPath = (String) newMvcPath;
        }
        
        super.include(mvcPath, renderRequest, renderResponse);
	}

}
