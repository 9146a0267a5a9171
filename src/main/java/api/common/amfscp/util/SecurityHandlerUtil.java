package api.common.amfscp.util;

import api.common.amfscp.exception.SecurityCheckException;

import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.WebKeys;

import javax.portlet.PortletRequest;
import javax.portlet.PortletResponse;

public class SecurityHandlerUtil {
	
	/**
	 * Refuses a request whose authToken parameter is not the session's CSRF token, and, when
	 * signedIn is asked for, one without a signed-in user.
	 */
	public static void check(PortletRequest portletRequest, PortletResponse portletResponse, boolean signedIn) throws SecurityCheckException {
		String authToken = ParamUtil.getString(portletRequest, "authToken");
		
		if(!authToken.equals(CSRFValidationUtil.authToken(portletRequest))) {
			throw new SecurityCheckException("Your session has expired, please reload the page");
		}
		
		ThemeDisplay themeDisplay = (ThemeDisplay)portletRequest.getAttribute(WebKeys.THEME_DISPLAY);
		
		if(signedIn && !themeDisplay.isSignedIn()) {
			throw new SecurityCheckException("Please sign in first");
		}
	}
}
