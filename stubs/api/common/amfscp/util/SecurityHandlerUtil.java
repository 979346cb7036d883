/*
 * Stands in for the maker's common module (api.common.amfscp): the check that a request carries
 * the session's CSRF token and, when asked, comes from a signed-in user.
 */
package api.common.amfscp.util;

import api.common.amfscp.exception.SecurityCheckException;

import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.WebKeys;

import javax.portlet.PortletRequest;
import javax.portlet.PortletResponse;

public class SecurityHandlerUtil {

	public static void check(PortletRequest request, PortletResponse response, boolean signedIn)
			throws SecurityCheckException {

		if (!CSRFValidationUtil.authToken(request).equals(ParamUtil.getString(request, "authToken"))) {
			throw new SecurityCheckException("invalid-authentication-token");
		}
		ThemeDisplay themeDisplay = (ThemeDisplay) request.getAttribute(WebKeys.THEME_DISPLAY);
		if (signedIn && (themeDisplay == null || !themeDisplay.isSignedIn())) {
			throw new SecurityCheckException("you-must-be-signed-in");
		}
	}
}
