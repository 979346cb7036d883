/*
 * Stands in for the maker's common module (api.common.amfscp): the CSRF token of the user's
 * session, made once for the session.
 */
package api.common.amfscp.util;

import java.util.UUID;

import javax.portlet.PortletRequest;
import javax.portlet.PortletSession;

public class CSRFValidationUtil {

	private static final String SESSION_AUTH_TOKEN = "AMFSCP_AUTH_TOKEN";

	public static String authToken(PortletRequest request) {
		PortletSession psession = request.getPortletSession();
		synchronized (psession) {
			String token = (String) psession.getAttribute(SESSION_AUTH_TOKEN, PortletSession.APPLICATION_SCOPE);
			if (token == null) {
				token = UUID.randomUUID().toString().replace("-", "");
				psession.setAttribute(SESSION_AUTH_TOKEN, token, PortletSession.APPLICATION_SCOPE);
			}
			return token;
		}
	}
}
