package api.common.amfscp.util;

import java.security.SecureRandom;
import java.util.Base64;

import javax.portlet.PortletRequest;
import javax.portlet.PortletSession;

/**
 * The CSRF token of a browser session: made once per session and kept in the portlet session's
 * application scope, so every portlet of the session sends the same one.
 */
public class CSRFValidationUtil {
	private static final String SESSION_AUTH_TOKEN = "SESSION_CSRF_AUTH_TOKEN";
	private static final SecureRandom RANDOM = new SecureRandom();
	
	public static String authToken(PortletRequest portletRequest) {
		PortletSession psession = portletRequest.getPortletSession();
		String authToken = (String)psession.getAttribute(SESSION_AUTH_TOKEN, PortletSession.APPLICATION_SCOPE);
		
		if(authToken == null) {
			byte[] bytes = new byte[24];
			RANDOM.nextBytes(bytes);
			authToken = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
			psession.setAttribute(SESSION_AUTH_TOKEN, authToken, PortletSession.APPLICATION_SCOPE);
		}
		
		return authToken;
	}
}
