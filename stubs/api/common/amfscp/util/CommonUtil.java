/*
 * Stands in for the maker's common module (api.common.amfscp): a portlet's language texts and the
 * server's dev setting (the portal property amfscp.dev, off unless set to true).
 */
package api.common.amfscp.util;

import com.liferay.portal.kernel.portlet.PortletConfigFactoryUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.PropsUtil;

import java.util.Locale;
import java.util.ResourceBundle;

import javax.portlet.PortletRequest;

public class CommonUtil {

	public static String getMessage(String key, String[] args, Locale locale, String portletName) {
		ResourceBundle bundle = PortletConfigFactoryUtil.get(portletName).getResourceBundle(locale);
		if (key == null || !bundle.containsKey(key)) {
			return key;
		}
		String message = bundle.getString(key);
		for (int i = 0; args != null && i < args.length; i++) {
			message = message.replace("{" + i + "}", String.valueOf(args[i]));
		}
		return message;
	}

	public static boolean isDev(PortletRequest request) {
		return GetterUtil.getBoolean(PropsUtil.get("amfscp.dev"));
	}
}
