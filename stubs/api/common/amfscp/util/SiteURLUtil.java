/*
 * Stands in for the maker's common module (api.common.amfscp): the address of the request's site.
 */
package api.common.amfscp.util;

import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.WebKeys;

import javax.portlet.PortletRequest;

public class SiteURLUtil {

	public static String getBasePath(PortletRequest request, boolean isPrivate) {
		ThemeDisplay themeDisplay = (ThemeDisplay) request.getAttribute(WebKeys.THEME_DISPLAY);
		String path = isPrivate ? themeDisplay.getPathFriendlyURLPrivateGroup() : themeDisplay.getPathFriendlyURLPublic();
		return themeDisplay.getPortalURL() + path + themeDisplay.getLayout().getGroup().getFriendlyURL();
	}
}
