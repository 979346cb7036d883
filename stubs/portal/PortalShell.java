/*
 * Stands in for Liferay Portal's front end: reads one request a line from standard input, hands it
 * to the portal stand-in and prints what the portlet gave back.
 *
 *   open URL                        renders the page at URL
 *   resource ID name=value ...      serves a resource request
 *   action NAME name=value ...      processes an action request
 *   quit                            stops
 */
package portal;

import com.liferay.portal.kernel.module.util.SystemBundleUtil;
import com.liferay.portal.kernel.servlet.SessionErrors;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Collections;

import javax.portlet.PortletRequest;
import javax.portlet.PortletSession;

public class PortalShell {

	public static void main(String[] args) throws Exception {
		Portal portal = new Portal();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		System.out.println("Reset ID page: " + Portal.PAGE_URL);
		for (String line; (line = in.readLine()) != null && !line.trim().equals("quit");) {
			String[] words = line.trim().split("\\s+");
			String[] parameters = Arrays.copyOfRange(words, Math.min(2, words.length), words.length);
			try {
				if (words[0].equals("open") && words.length == 2) {
					open(portal, words[1]);
				}
				else if (words[0].equals("resource") && words.length > 1) {
					System.out.println(portal.serveResource(words[1], parameters));
				}
				else if (words[0].equals("action") && words.length > 1) {
					System.out.println("redirect: " + portal.processAction(words[1], parameters));
					System.out.println("successResetId: "
							+ portal.getSession().getAttribute("successResetId", PortletSession.APPLICATION_SCOPE));
				}
				else if (!words[0].isEmpty()) {
					System.out.println("open URL | resource ID name=value ... | action NAME name=value ... | quit");
				}
			}
			catch (Exception e) {
				System.out.println("error: " + e);
			}
		}
		SystemBundleUtil.getBundleContext().getBundle().stop();
	}

	private static void open(Portal portal, String url) throws Exception {
		if (!url.equals(Portal.PAGE_URL) && !url.startsWith(Portal.PAGE_URL + "?")) {
			System.out.println("page " + url + ": the Reset ID portlet is not on it");
			return;
		}
		String view = portal.render(url);
		PortletRequest request = portal.getRequest();
		System.out.println("view: " + view);
		for (String name : Collections.list(request.getAttributeNames())) {
			if (!name.equals("LIFERAY_SHARED_THEME_DISPLAY") && !name.equals("PORTLET_ID") && !name.startsWith("javax.portlet.")) {
				System.out.println("  " + name + " = " + request.getAttribute(name));
			}
		}
		for (String key : SessionErrors.keySet(request)) {
			System.out.println("session error: " + key + " " + SessionErrors.get(request, key));
		}
		SessionErrors.clear(request);
		if (portal.getRedirectedUrl() != null) {
			System.out.println("redirected to: " + portal.getRedirectedUrl());
		}
	}
}
