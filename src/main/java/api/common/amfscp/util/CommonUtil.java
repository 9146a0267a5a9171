package api.common.amfscp.util;

import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.PropsUtil;
import com.liferay.portal.kernel.util.StringUtil;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.portlet.PortletRequest;

public class CommonUtil {
	private static Log log = LogFactoryUtil.getLog(CommonUtil.class);
	
	/**
	 * True when the portal property dev.mode is set: the API steps then take their dev-mode twins.
	 */
	public static boolean isDev(PortletRequest portletRequest) {
		return GetterUtil.getBoolean(PropsUtil.get("dev.mode"));
	}
	
	/**
	 * The text of key in the portlet's content.Language bundle for the locale, {0}, {1}, …
	 * filled in from arguments; the key itself where there is none.
	 */
	public static String getMessage(String key, String[] arguments, Locale locale, String portletName) {
		String message = key;
		
		try {
			ResourceBundle resourceBundle = ResourceBundle.getBundle("content.Language", locale, CommonUtil.class.getClassLoader());
			
			if(resourceBundle.containsKey(key)) {
				message = resourceBundle.getString(key);
			}
		} catch(MissingResourceException e) {
			log.warn("No messages for " + portletName + ": " + e.getMessage());
		}
		
		for(int i = 0; arguments != null && i < arguments.length; i++) {
			message = StringUtil.replace(message, "{" + i + "}", arguments[i]);
		}
		
		return message;
	}
}
