package api.common.amfscp.util;

import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.WebKeys;

import javax.portlet.PortletRequest;

public class SiteURLUtil {
	
	/**
	 * The public or private group path followed by the site's friendly URL, e.g. "/web/guest".
	 */
	public static String getBasePath(PortletRequest portletRequest, boolean isPrivate) {
		ThemeDisplay themeDisplay = (ThemeDisplay)portletRequest.getAttribute(WebKeys.THEME_DISPLAY);
		String groupPath = isPrivate ? themeDisplay.getPathFriendlyURLPrivateGroup() : themeDisplay.getPathFriendlyURLPublic();
		
		return groupPath.concat(themeDisplay.getSiteGroup().getFriendlyURL());
	}
}
