/*
 * Stands in for Liferay Portal, the host that loads this portlet: it sets up the portal services
 * that the portlet's code reaches, creates the components from the descriptors the build writes
 * (OSGI-INF/*.xml), keeps one guest's session and hands requests to the portlet's commands.
 */
package portal;

import com.liferay.captcha.provider.CaptchaProvider;
import com.liferay.expando.kernel.model.ExpandoBridge;
import com.liferay.expando.kernel.util.ExpandoBridgeFactory;
import com.liferay.portal.json.JSONObjectImpl;
import com.liferay.portal.kernel.captcha.Captcha;
import com.liferay.portal.kernel.json.JSONFactory;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.model.Company;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.LayoutTypePortlet;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.module.util.SystemBundleUtil;
import com.liferay.portal.kernel.portlet.LiferayPortletRequest;
import com.liferay.portal.kernel.portlet.LiferayPortletURL;
import com.liferay.portal.kernel.portlet.PortletConfigFactory;
import com.liferay.portal.kernel.portlet.PortletConfigFactoryUtil;
import com.liferay.portal.kernel.portlet.PortletURLFactory;
import com.liferay.portal.kernel.portlet.PortletURLFactoryUtil;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCActionCommand;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCRenderCommand;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCResourceCommand;
import com.liferay.portal.kernel.security.permission.ResourceActions;
import com.liferay.portal.kernel.security.permission.ResourceActionsUtil;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.JavaConstants;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.Props;
import com.liferay.portal.kernel.util.PropsUtil;
import com.liferay.portal.kernel.util.WebKeys;

import com.liferay.portletmvc4spring.test.mock.web.portlet.MockActionRequest;
import com.liferay.portletmvc4spring.test.mock.web.portlet.MockActionResponse;
import com.liferay.portletmvc4spring.test.mock.web.portlet.MockPortalContext;
import com.liferay.portletmvc4spring.test.mock.web.portlet.MockPortletConfig;
import com.liferay.portletmvc4spring.test.mock.web.portlet.MockPortletRequest;
import com.liferay.portletmvc4spring.test.mock.web.portlet.MockPortletSession;
import com.liferay.portletmvc4spring.test.mock.web.portlet.MockRenderRequest;
import com.liferay.portletmvc4spring.test.mock.web.portlet.MockRenderResponse;
import com.liferay.portletmvc4spring.test.mock.web.portlet.MockRenderURL;
import com.liferay.portletmvc4spring.test.mock.web.portlet.MockResourceRequest;
import com.liferay.portletmvc4spring.test.mock.web.portlet.MockResourceResponse;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TimeZone;

import javax.portlet.MimeResponse;
import javax.portlet.Portlet;
import javax.portlet.PortletConfig;
import javax.portlet.PortletRequest;
import javax.portlet.PortletSession;
import javax.portlet.RenderParameters;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Portal {

	public static final String PORTAL_URL = "http://localhost:8080";
	public static final String PAGE_URL = PORTAL_URL + "/web/guest/reset-id";

	/** An answer of a stand-in model or service to one of its methods. */
	public interface Answer {
		Object answer(Object[] args) throws Exception;
	}

	private final Map<String, Object> commands = new HashMap<>();
	private final Map<String, PortletConfig> portletConfigs = new HashMap<>();
	private final MockPortletSession portletSession = new MockPortletSession();
	private final MockHttpSession httpSession = new MockHttpSession();
	private final ThemeDisplay themeDisplay = new ThemeDisplay();
	private PortletRequest request;
	private MockHttpServletRequest httpRequest;
	private MockHttpServletResponse httpResponse;

	public Portal() throws Exception {
		new PortalUtil().setPortal(stub(com.liferay.portal.kernel.util.Portal.class,
				"getHttpServletRequest", (Answer) args -> httpRequest,
				"getOriginalServletRequest", (Answer) args -> args[0],
				"getHttpServletResponse", (Answer) args -> httpResponse,
				"getLiferayPortletRequest", (Answer) args -> stub(LiferayPortletRequest.class,
						"getPortletName", (Answer) a -> portletId(), "getPlid", 1L),
				"getPortletId", (Answer) args -> portletId(),
				"escapeRedirect", (Answer) args -> escapeRedirect((String) args[0]),
				"getCompanyId", 1L, "getUser", (Answer) args -> themeDisplay.getUser(),
				"getPortalURL", PORTAL_URL, "getLayoutURL", PAGE_URL, "getCanonicalURL", (Answer) args -> args[0],
				"getPathFriendlyURLPublic", "/web", "getPathFriendlyURLPrivateGroup", "/group",
				"getPathFriendlyURLPrivateUser", "/user", "getPathMain", "/c"));
		// Properties come from Java system properties, unlike Liferay, which reads them from the
		// portal's properties files.
		PropsUtil.setProps(stub(Props.class, "get", (Answer) args -> System.getProperty((String) args[0])));
		new ResourceActionsUtil().setResourceActions(stub(ResourceActions.class));
		new JSONFactoryUtil().setJSONFactory(stub(JSONFactory.class,
				"createJSONObject", (Answer) args -> args.length == 0 ? new JSONObjectImpl() : new JSONObjectImpl((String) args[0])));
		new PortletURLFactoryUtil().setPortletURLFactory(stub(PortletURLFactory.class, "create", (Answer) args -> renderURL((String) args[1])));
		new PortletConfigFactoryUtil().setPortletConfigFactory(stub(PortletConfigFactory.class,
				"get", (Answer) args -> portletConfigs.get(args[0])));
		if (SystemBundleUtil.getBundleContext().getServiceReference(ExpandoBridgeFactory.class) == null) {
			SystemBundleUtil.getBundleContext().registerService(ExpandoBridgeFactory.class,
					stub(ExpandoBridgeFactory.class, "getExpandoBridge", stub(ExpandoBridge.class)), null);
		}
		if (SystemBundleUtil.getBundleContext().getServiceReference(CaptchaProvider.class) == null) {
			// The captcha's image is its text: a fresh one, kept in the request's portlet session.
			Captcha captcha = stub(Captcha.class, "serveImage", (Answer) args -> {
				String captchaText = String.format("%06X", new SecureRandom().nextInt(0x1000000));
				((ResourceRequest) args[0]).getPortletSession().setAttribute(WebKeys.CAPTCHA_TEXT, captchaText);
				((ResourceResponse) args[1]).getWriter().print(captchaText);
				return null;
			});
			SystemBundleUtil.getBundleContext().registerService(CaptchaProvider.class,
					stub(CaptchaProvider.class, "getCaptcha", captcha), null);
		}

		Group site = stub(Group.class, "getGroupId", 1L, "getFriendlyURL", "/guest");
		themeDisplay.setCompany(stub(Company.class, "getCompanyId", 1L, "getGroupId", 1L));
		themeDisplay.setUser(stub(User.class, "getUserId", 2L, "isGuestUser", true));
		themeDisplay.setLayout(stub(Layout.class, "getPlid", 1L, "getGroupId", 1L, "getGroup", site, "getFriendlyURL", "/reset-id"));
		themeDisplay.setLayoutTypePortlet(stub(LayoutTypePortlet.class, "hasPortletId", true));
		themeDisplay.setPlid(1L);
		themeDisplay.setLocale(Locale.US);
		themeDisplay.setTimeZone(TimeZone.getTimeZone("UTC"));
		themeDisplay.setPortalURL(PORTAL_URL);
		themeDisplay.setPathFriendlyURLPublic("/web");
		themeDisplay.setPathFriendlyURLPrivateGroup("/group");

		File[] descriptors = new File(Portal.class.getResource("/OSGI-INF").toURI()).listFiles();
		for (File descriptor : descriptors) {
			createComponent(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(descriptor));
		}
	}

	/** Renders the portlet as the page at this URL shows it; gives the view's path. */
	public String render(String url) throws Exception {
		MockRenderRequest renderRequest = new MockRenderRequest();
		String command = begin(renderRequest, url).getParameter("mvcRenderCommandName");
		if (command == null) {
			// With no render command this gives the view-template path without including that JSP,
			// where Liferay's MVCPortlet would render it.
			return portletConfigs.get(portletId()).getInitParameter("view-template");
		}
		// The path a render command returns is handed back as is; no JSP is included, unlike in
		// Liferay.
		return ((MVCRenderCommand) command(command)).render(renderRequest, new MockRenderResponse());
	}

	/** Serves a resource request; gives what the command wrote. */
	public String serveResource(String id, String... parameters) throws Exception {
		MockResourceRequest resourceRequest = new MockResourceRequest(id);
		MockResourceResponse resourceResponse = new MockResourceResponse();
		((MVCResourceCommand) command(id)).serveResource(begin(resourceRequest, null, parameters), resourceResponse);
		return resourceResponse.getContentAsString().trim();
	}

	/** Processes an action request; gives where the action redirected. */
	public String processAction(String name, String... parameters) throws Exception {
		MockActionRequest actionRequest = new MockActionRequest(name);
		MockActionResponse actionResponse = new MockActionResponse();
		((MVCActionCommand) command(name)).processAction(begin(actionRequest, null, parameters), actionResponse);
		return actionResponse.getRedirectedUrl();
	}

	/** The request that the portal handed on last. */
	public PortletRequest getRequest() {
		return request;
	}

	/** Where the HTTP response to the last request was redirected, or null. */
	public String getRedirectedUrl() {
		return httpResponse.getRedirectedUrl();
	}

	public PortletSession getSession() {
		return portletSession;
	}

	public static <T> T stub(Class<T> type, Object... answers) {
		Map<String, Object> map = new HashMap<>();
		for (int i = 0; i < answers.length; i += 2) {
			map.put((String) answers[i], answers[i + 1]);
		}
		return type.cast(Proxy.newProxyInstance(Portal.class.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
			Object answer = map.get(method.getName());
			if (answer instanceof Answer) {
				return ((Answer) answer).answer(args == null ? new Object[0] : args);
			}
			else if (answer != null) {
				return answer;
			}
			else if (method.getName().equals("equals")) {
				return proxy == args[0];
			}
			else if (method.getName().equals("hashCode")) {
				return System.identityHashCode(proxy);
			}
			else if (method.getName().equals("toString")) {
				return type.getSimpleName();
			}
			// A method with no answer returns zero or false for a primitive, an empty List, Map or
			// Set, or null, so models and services stubbed here do none of the work of Liferay's.
			Class<?> returnType = method.getReturnType();
			if (returnType.isPrimitive() && returnType != void.class) {
				return Array.get(Array.newInstance(returnType, 1), 0);
			}
			return returnType == List.class ? Collections.emptyList() : returnType == Map.class ? Collections.emptyMap()
					: returnType == Set.class ? Collections.emptySet() : null;
		}));
	}

	private <R extends MockPortletRequest> R begin(R portletRequest, String url, String... parameters) throws Exception {
		String query = url == null || url.indexOf('?') < 0 ? "" : url.substring(url.indexOf('?') + 1);
		for (String parameter : query.split("&")) {
			String[] pair = parameter.split("=", 2);
			String namespace = "_" + portletId() + "_";
			if (pair.length == 2 && pair[0].startsWith(namespace)) {
				portletRequest.addParameter(pair[0].substring(namespace.length()), URLDecoder.decode(pair[1], "UTF-8"));
			}
		}
		for (String parameter : parameters) {
			String[] pair = parameter.split("=", 2);
			portletRequest.addParameter(pair[0], pair.length == 2 ? pair[1] : "");
		}
		portletRequest.setSession(portletSession);
		portletRequest.setAttribute(WebKeys.THEME_DISPLAY, themeDisplay);
		portletRequest.setAttribute(WebKeys.PORTLET_ID, portletId());
		portletRequest.setAttribute(JavaConstants.JAVAX_PORTLET_CONFIG, portletConfigs.get(portletId()));
		httpRequest = new MockHttpServletRequest("POST", "/web/guest/reset-id");
		httpRequest.setSession(httpSession);
		httpRequest.setAttribute(WebKeys.THEME_DISPLAY, themeDisplay);
		httpRequest.setParameters(portletRequest.getParameterMap());
		httpResponse = new MockHttpServletResponse();
		request = portletRequest;
		return portletRequest;
	}

	private Object command(String name) {
		Object command = commands.get(portletId() + "/" + name);
		if (command == null) {
			throw new IllegalArgumentException("No command " + name + " is bound to " + portletId());
		}
		return command;
	}

	private void createComponent(Document descriptor) throws Exception {
		Element root = descriptor.getDocumentElement();
		Map<String, String> properties = new HashMap<>();
		NodeList nodes = root.getElementsByTagName("property");
		for (int i = 0; i < nodes.getLength(); i++) {
			Element property = (Element) nodes.item(i);
			properties.put(property.getAttribute("name"), property.getAttribute("value"));
		}
		Element implementation = (Element) root.getElementsByTagName("implementation").item(0);
		// Only the no-argument constructor runs: unlike OSGi Declarative Services, no references
		// are bound and no activate method is called.
		Object component = Class.forName(implementation.getAttribute("class")).getDeclaredConstructor().newInstance();
		String portletName = properties.get("javax.portlet.name");
		if (component instanceof Portlet) {
			String resourceBundle = properties.get("javax.portlet.resource-bundle");
			MockPortletConfig config = new MockPortletConfig(portletName) {
				@Override
				public ResourceBundle getResourceBundle(Locale locale) {
					return ResourceBundle.getBundle(resourceBundle, locale, component.getClass().getClassLoader());
				}
			};
			properties.forEach((name, value) -> {
				if (name.startsWith("javax.portlet.init-param.")) {
					config.addInitParameter(name.substring("javax.portlet.init-param.".length()), value);
				}
			});
			portletConfigs.put(portletName, config);
		}
		else {
			// Commands are keyed by portlet name and mvc.command.name alone, not by service type
			// as in Liferay, so a render, resource and action command sharing a name replace each
			// other.
			commands.put(portletName + "/" + properties.get("mvc.command.name"), component);
		}
	}

	private String escapeRedirect(String url) {
		boolean own = url != null && (url.startsWith("/") && !url.startsWith("//") || url.startsWith(PORTAL_URL + "/"));
		return own ? url : null;
	}

	private String portletId() {
		// Every request is handled as from the first configured portlet, unlike Liferay, which
		// takes the portlet from the request.
		return portletConfigs.keySet().iterator().next();
	}

	private LiferayPortletURL renderURL(String portletName) {
		MockRenderURL url = new MockRenderURL(new MockPortalContext(), MimeResponse.Copy.NONE);
		return stub(LiferayPortletURL.class,
				"getRenderParameters", (Answer) args -> url.getRenderParameters(),
				"toString", (Answer) args -> {
					// The lifecycle passed to create is ignored: every URL is written as a render
					// URL on PAGE_URL, unlike Liferay, which builds the lifecycle asked for.
					StringBuilder sb = new StringBuilder(PAGE_URL + "?p_p_id=" + portletName + "&p_p_lifecycle=0");
					RenderParameters parameters = url.getRenderParameters();
					for (String name : parameters.getNames()) {
						sb.append("&_" + portletName + "_" + name + "=" + URLEncoder.encode(parameters.getValue(name), "UTF-8"));
					}
					return sb.toString();
				});
	}
}
