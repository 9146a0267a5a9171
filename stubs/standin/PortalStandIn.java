package standin;

import static standin.Stubs.DEFAULT;
import static standin.Stubs.stub;

import com.liferay.expando.kernel.util.ExpandoBridgeFactory;
import com.liferay.journal.service.JournalArticleLocalService;
import com.liferay.portal.kernel.bean.BeanLocator;
import com.liferay.portal.kernel.bean.PortalBeanLocatorUtil;
import com.liferay.portal.kernel.exception.UserPasswordException;
import com.liferay.portal.kernel.json.JSONFactory;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactory;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.LayoutTypePortlet;
import com.liferay.portal.kernel.model.PasswordPolicy;
import com.liferay.portal.kernel.portlet.LiferayPortletConfig;
import com.liferay.portal.kernel.portlet.LiferayPortletRequest;
import com.liferay.portal.kernel.portlet.LiferayPortletURL;
import com.liferay.portal.kernel.portlet.PortletURLFactory;
import com.liferay.portal.kernel.portlet.PortletURLFactoryUtil;
import com.liferay.portal.kernel.dao.orm.RestrictionsFactory;
import com.liferay.portal.kernel.dao.orm.RestrictionsFactoryUtil;
import com.liferay.portal.kernel.security.permission.ResourceActions;
import com.liferay.portal.kernel.security.permission.ResourceActionsUtil;
import com.liferay.portal.kernel.security.pwd.Toolkit;
import com.liferay.portal.kernel.servlet.BrowserSniffer;
import com.liferay.portal.kernel.servlet.BrowserSnifferUtil;
import com.liferay.portal.kernel.servlet.SessionErrors;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.CalendarFactoryUtil;
import com.liferay.portal.kernel.util.InfrastructureUtil;
import com.liferay.portal.kernel.util.JavaConstants;
import com.liferay.portal.kernel.util.Portal;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.Props;
import com.liferay.portal.kernel.util.PropsUtil;
import com.liferay.portal.kernel.util.WebKeys;
import com.liferay.portal.util.CalendarFactoryImpl;
import com.liferay.portletmvc4spring.test.mock.web.portlet.MockActionRequest;
import com.liferay.portletmvc4spring.test.mock.web.portlet.MockActionResponse;
import com.liferay.portletmvc4spring.test.mock.web.portlet.MockMimeResponse;
import com.liferay.portletmvc4spring.test.mock.web.portlet.MockMutableRenderParameters;
import com.liferay.portletmvc4spring.test.mock.web.portlet.MockPortletContext;
import com.liferay.portletmvc4spring.test.mock.web.portlet.MockPortletRequest;
import com.liferay.portletmvc4spring.test.mock.web.portlet.MockPortletResponse;
import com.liferay.portletmvc4spring.test.mock.web.portlet.MockPortletSession;
import com.liferay.portletmvc4spring.test.mock.web.portlet.MockRenderRequest;
import com.liferay.portletmvc4spring.test.mock.web.portlet.MockRenderResponse;
import com.liferay.portletmvc4spring.test.mock.web.portlet.MockResourceRequest;
import com.liferay.portletmvc4spring.test.mock.web.portlet.MockResourceResponse;
import com.liferay.registry.BasicRegistryImpl;
import com.liferay.registry.Registry;
import com.liferay.registry.RegistryUtil;
import com.liferay.registry.ServiceReference;
import com.liferay.registry.collections.ServiceTrackerMap;
import com.liferay.registry.collections.ServiceTrackerMapFactory;
import com.liferay.registry.collections.ServiceTrackerMapFactoryUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeSet;

import javax.portlet.MutableRenderParameters;
import javax.portlet.Portlet;
import javax.portlet.PortletRequest;
import javax.portlet.PortletRequestDispatcher;
import javax.xml.parsers.DocumentBuilderFactory;

import org.h2.jdbcx.JdbcDataSource;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for Liferay Portal, the host that deploys this module and calls its portlet, which can't be had
 * here. The real kernel classes run (MVCPortlet, ParamUtil, SessionErrors, ServiceContextFactory,
 * PwdToolkitUtil ...); the stand-in fills in only what the portal would, through the kernel's own setters:
 * settings from system properties, the components of the built OSGI-INF/*.xml, the portal's services and
 * data (PortalData), H2 as the database with the module's tables, and requests of one browser session.
 *
 * Main: reads requests from standard input, one a line ("GET <url>", "POST <url> <form>") and prints
 * what the portlet answers: "view <jsp>" and the attributes it set, a resource's body, or an action's
 * redirect and SessionErrors keys.
 */
public class PortalStandIn {
	public static final String PAGE = "/web/guest/guest-registration";

	public static final PortalData data = new PortalData();

	private static final Registry registry = new BasicRegistryImpl();
	private static Portlet portlet;
	private static String portletName;
	private static MockPortletContext portletContext;
	private static LiferayPortletConfig portletConfig;
	private static MockHttpServletRequest servletRequest;

	private final MockPortletSession portletSession = new MockPortletSession();
	private final MockHttpSession httpSession = new MockHttpSession();

	public static void main(String[] args) throws Exception {
		PortalStandIn portal = new PortalStandIn();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null;) {
			if (!line.isBlank()) {
				try {
					System.out.println(portal.request(line));
				} catch (Exception e) {
					System.out.println("error " + e);
				}
			}
		}
		System.exit(0);
	}

	/** A new browser session; the portal boots with the first one. */
	public PortalStandIn() throws Exception {
		synchronized (PortalStandIn.class) {
			if (portlet == null) {
				boot();
			}
		}
	}

	private static void boot() throws Exception {
		// The portal runs on Java 8 or 11, where the kernel's ReflectionUtil can reach Field.modifiers;
		// newer JDKs hide it behind the reflection filter, which is lifted here.
		for (java.lang.reflect.Field field : (java.lang.reflect.Field[])accessible(Class.class.getDeclaredMethod("getDeclaredFields0", boolean.class)).invoke(Class.forName("jdk.internal.reflect.Reflection"), false)) {
			if (field.getName().equals("fieldFilterMap")) {
				accessible(field).set(null, new HashMap<>());
			}
		}
		// warnings and errors of the portal's log go to standard error
		LogFactoryUtil.setLogFactory(stub(LogFactory.class, (m, a) -> stub(Log.class, (level, args) -> {
			if (level.matches("warn|error|fatal") && args.length > 0) {
				System.err.println(level.toUpperCase() + " [" + a[0] + "] " + args[0] + (args.length > 1 ? " " + args[args.length - 1] : ""));
			}
			return level.matches("is(Warn|Error|Fatal)Enabled") ? true : DEFAULT;
		})));
		// Only get with a single key answers, and only from system properties; Liferay's PropsUtil
		// reads the portal properties, and here the other Props methods, such as getArray or get
		// with a filter, give only the stub default.
		PropsUtil.setProps(stub(Props.class, (m, a) -> m.equals("get") && a.length == 1 ? System.getProperty((String)a[0]) : DEFAULT));
		if (!Boolean.getBoolean("dev.mode") && (System.getProperty("otp.api.url") == null || System.getProperty("guest.api.url") == null)) {
			String url = ApiServerStandIn.start(0);
			System.setProperty("otp.api.url", System.getProperty("otp.api.url", url));
			System.setProperty("guest.api.url", System.getProperty("guest.api.url", url));
		}
		RegistryUtil.setRegistry(registry);
		ServiceTrackerMapFactoryUtil.setServiceTrackerMapFactory(stub(ServiceTrackerMapFactory.class, (m, a) -> m.equals("openSingleValueMap") ? openSingleValueMap(a) : DEFAULT));
		PortalBeanLocatorUtil.setBeanLocator(stub(BeanLocator.class, (m, a) -> m.equals("getClassLoader") ? PortalStandIn.class.getClassLoader() : a[0] instanceof String ? data.services.get(a[0]) : DEFAULT));
		new PortalUtil().setPortal(stub(Portal.class, PortalStandIn::portal));
		// create ignores every argument but the last one, the lifecycle, so the portlet name and
		// layout passed in never reach the URL.
		new PortletURLFactoryUtil().setPortletURLFactory(stub(PortletURLFactory.class, (m, a) -> m.equals("create") ? portletURL((String)a[a.length - 1]) : DEFAULT));
		new RestrictionsFactoryUtil().setRestrictionsFactory(stub(RestrictionsFactory.class, (m, a) -> m.equals("eq") ? new PortalData.Eq((String)a[0], a[1]) : DEFAULT));
		new JSONFactoryUtil().setJSONFactory(stub(JSONFactory.class, (m, a) -> m.equals("createJSONObject") ? json(a.length == 0 ? new org.json.JSONObject() : new org.json.JSONObject((String)a[0])) : DEFAULT));
		new CalendarFactoryUtil().setCalendarFactory(new CalendarFactoryImpl());
		new BrowserSnifferUtil().setBrowserSniffer(stub(BrowserSniffer.class, (m, a) -> DEFAULT));
		// Each getModelResource method answers an empty list, where Liferay lists the resources
		// defined for the model.
		new ResourceActionsUtil().setResourceActions(stub(ResourceActions.class, (m, a) -> m.startsWith("getModelResource") ? Collections.emptyList() : DEFAULT));
		new InfrastructureUtil().setDataSource(dataSource());
		registry.registerService(JournalArticleLocalService.class.getName(), data.services.get(JournalArticleLocalService.class.getName()));
		registry.registerService(ExpandoBridgeFactory.class, stub(ExpandoBridgeFactory.class, (m, a) -> DEFAULT));
		registry.registerService(Toolkit.class, stub(Toolkit.class, (m, a) -> {
			PasswordPolicy policy = (PasswordPolicy)a[a.length - 1];
			// Only the minimum length is checked, and only in validate; Liferay's password toolkit
			// also applies the policy's character-class, dictionary and history rules.
			if (m.equals("validate") && policy.getCheckSyntax() && ((String)a[a.length - 3]).length() < policy.getMinLength()) {
				throw new UserPasswordException.MustBeLonger(a.length == 4 ? (long)a[0] : 0, policy.getMinLength());
			}
			return DEFAULT;
		}));

		Map<String, Object> portletProperties = null;
		for (File file : new File(PortalStandIn.class.getClassLoader().getResource("OSGI-INF").toURI()).listFiles()) {
			Element component = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
			Map<String, Object> properties = new HashMap<>();
			NodeList nodes = component.getElementsByTagName("property");
			for (int i = 0; i < nodes.getLength(); i++) {
				properties.put(((Element)nodes.item(i)).getAttribute("name"), ((Element)nodes.item(i)).getAttribute("value"));
			}
			Object service = Class.forName(attribute(component, "implementation", "class")).getConstructor().newInstance();
			registry.registerService(attribute(component, "provide", "interface"), service, properties);
			if (service instanceof Portlet) {
				portlet = (Portlet)service;
				portletProperties = properties;
			}
		}
		Map<String, Object> config = portletProperties;
		portletName = (String)config.get("javax.portlet.name");
		portletContext = new MockPortletContext("classpath:META-INF/resources") {
			@Override
			public PortletRequestDispatcher getRequestDispatcher(String path) {
				return path.startsWith("/") ? super.getRequestDispatcher(path) : null;
			}
		};
		portletContext.setPortletContextName(portletName);
		portletConfig = stub(LiferayPortletConfig.class, (m, a) -> {
			switch (m) {
				case "getPortletName": case "getPortletId": return portletName;
				case "getPortletContext": return portletContext;
				case "getInitParameter": return config.get("javax.portlet.init-param." + a[0]);
				case "getResourceBundle": return ResourceBundle.getBundle((String)config.get("javax.portlet.resource-bundle"), (Locale)a[0]);
				case "getInitParameterNames": case "getPublicRenderParameterNames": case "getSupportedLocales": return Collections.emptyEnumeration();
				case "getContainerRuntimeOptions": return Collections.emptyMap();
				default: return DEFAULT;
			}
		});
		portlet.init(portletConfig);
	}

	private static <T extends java.lang.reflect.AccessibleObject> T accessible(T member) {
		member.setAccessible(true);
		return member;
	}

	private static String attribute(Element parent, String tag, String name) {
		return ((Element)parent.getElementsByTagName(tag).item(0)).getAttribute(name);
	}

	private static ServiceTrackerMap<Object, Object> openSingleValueMap(Object[] a) throws Exception {
		Map<Object, Object> services = new HashMap<>();
		for (ServiceReference<?> reference : registry.getServiceReferences((Class<?>)a[0], (String)a[1])) {
			Object service = registry.getService(reference);
			if (((Class<?>)a[0]).isInstance(service)) {
				((com.liferay.registry.collections.ServiceReferenceMapper<Object, Object>)a[2]).map((ServiceReference<Object>)reference, key -> services.put(key, service));
			}
		}
		// The map is filled once from the services registered when it opens; unlike Liferay's
		// tracker maps, it never sees services registered later and never drops any.
		return stub(ServiceTrackerMap.class, (m, args) -> {
			switch (m) {
				case "getService": return services.get(args[0]);
				case "containsKey": return services.containsKey(args[0]);
				case "keySet": return services.keySet();
				default: return DEFAULT;
			}
		});
	}

	private static JdbcDataSource dataSource() throws Exception {
		JdbcDataSource dataSource = new JdbcDataSource();
		dataSource.setURL(System.getProperty("jdbc.default.url", "jdbc:h2:mem:portal;DB_CLOSE_DELAY=-1"));
		String sql = new String(PortalStandIn.class.getClassLoader().getResourceAsStream("META-INF/sql/tables.sql").readAllBytes(), StandardCharsets.UTF_8);
		// the portal's SQL template types, as H2 knows them
		sql = sql.replace("create table ", "create table if not exists ").replaceAll("\\bLONG\\b", "BIGINT").replaceAll("\\bDATE\\b", "TIMESTAMP").replaceAll("\\bTEXT\\b", "CLOB");
		try (Connection con = dataSource.getConnection(); Statement statement = con.createStatement()) {
			for (String table : sql.split(";")) {
				if (!table.isBlank()) {
					statement.execute(table);
				}
			}
		}
		return dataSource;
	}

	private static Object portal(String m, Object[] a) {
		switch (m) {
			// The servlet request of the latest request() call comes back whatever request is
			// passed, so the stub serves one request at a time.
			case "getHttpServletRequest": return servletRequest;
			// escapeRedirect returns the URL unchanged here, while Liferay checks it against the
			// portal's redirect security settings and can answer null.
			case "getOriginalServletRequest": case "escapeRedirect": return a[0];
			case "getPortletId": return ((PortletRequest)a[0]).getAttribute(WebKeys.PORTLET_ID);
			// One company for every request.
			case "getCompanyId": return PortalData.COMPANY_ID;
			// The wrapper answers only getPortletName; every other method gives the stub default
			// rather than reaching the wrapped request.
			case "getLiferayPortletRequest": return stub(LiferayPortletRequest.class, (m2, a2) -> m2.equals("getPortletName") ? portletName : DEFAULT);
			default: return DEFAULT;
		}
	}

	private static LiferayPortletURL portletURL(String lifecycle) {
		MutableRenderParameters parameters = new MockMutableRenderParameters();
		// Only parameters set through getRenderParameters reach the URL; setParameter,
		// setWindowState and the other setters change nothing in this stub.
		return stub(LiferayPortletURL.class, (m, a) -> {
			switch (m) {
				case "getRenderParameters": return parameters;
				case "toString": 
					// The URL carries no p_p_state or p_p_mode, which Liferay adds, and the
					// lifecycle is written as its index (0 render, 1 action, 2 resource), the
					// values that request() reads back.
					StringBuilder url = new StringBuilder(PAGE).append("?p_p_id=").append(portletName).append("&p_p_lifecycle=")
							.append(List.of(PortletRequest.RENDER_PHASE, PortletRequest.ACTION_PHASE, PortletRequest.RESOURCE_PHASE).indexOf(lifecycle));
					for (String name : new TreeSet<>(parameters.getNames())) {
						url.append("&_").append(portletName).append("_").append(name).append("=").append(URLEncoder.encode(parameters.getValue(name), StandardCharsets.UTF_8));
					}
					return url.toString();
				default: return DEFAULT;
			}
		});
	}

	private static JSONObject json(org.json.JSONObject json) {
		return stub(JSONObject.class, (m, a) -> {
			switch (m) {
				// put answers null, unlike Liferay's JSONObject.put, which returns the object for
				// chaining; only the methods in this switch act, so getLong, getBoolean and the
				// like give the stub default.
				case "put": json.put((String)a[0], a[1]); return null;
				case "has": return json.has((String)a[0]);
				case "getString": return json.optString((String)a[0], a.length > 1 ? (String)a[1] : "");
				case "getInt": return json.optInt((String)a[0], a.length > 1 ? (int)a[1] : 0);
				case "getJSONObject": return json.optJSONObject((String)a[0]) == null ? null : json(json.getJSONObject((String)a[0]));
				case "toString": return json.toString();
				default: return DEFAULT;
			}
		});
	}

	/** One request of the browser session: "GET <url>" or "POST <url> <form>"; answers what the portlet gave. */
	public String request(String line) throws Exception {
		String[] parts = line.trim().split(" ", 3);
		URI uri = URI.create(parts[1]);
		Map<String, String> parameters = new HashMap<>();
		for (String query : new String[] {uri.getRawQuery(), parts.length > 2 ? parts[2] : null}) {
			for (String pair : query == null || query.isEmpty() ? new String[0] : query.split("&")) {
				String[] nameValue = pair.split("=", 2);
				parameters.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
			}
		}
		String lifecycle = parameters.getOrDefault("p_p_lifecycle", "0");
		servletRequest = new MockHttpServletRequest(parts[0], uri.getPath());
		servletRequest.setSession(httpSession);
		MockPortletRequest request;
		MockPortletResponse response;
		if (lifecycle.equals("1")) {
			request = new MockActionRequest(portletContext);
			response = new MockActionResponse();
		} else if (lifecycle.equals("2")) {
			request = new MockResourceRequest(portletContext);
			((MockResourceRequest)request).setResourceID(parameters.get("p_p_resource_id"));
			response = new MockResourceResponse();
		} else {
			request = new MockRenderRequest(portletContext);
			response = new MockRenderResponse();
		}
		String namespace = "_" + portletName + "_";
		response.setNamespace(namespace);
		request.setSession(portletSession);
		// the portlet's parameters, without the namespace, also in the servlet request that the portal hands to the portlet
		parameters.forEach((name, value) -> {
			String portletParameter = name.startsWith(namespace) ? name.substring(namespace.length()) : name;
			if (!name.startsWith("p_p_")) {
				request.addParameter(portletParameter, value);
				servletRequest.addParameter(portletParameter, value);
			}
		});
		ThemeDisplay themeDisplay = new ThemeDisplay();
		themeDisplay.setCompany(data.company);
		themeDisplay.setUser(data.defaultUser);
		themeDisplay.setLocale(Locale.US);
		themeDisplay.setLanguageId("en_US");
		themeDisplay.setScopeGroupId(data.guestGroup.getGroupId());
		themeDisplay.setSiteGroupId(data.guestGroup.getGroupId());
		themeDisplay.setPathFriendlyURLPublic("/web");
		themeDisplay.setPathFriendlyURLPrivateGroup("/group");
		themeDisplay.setLayout(data.layout);
		// hasPortletId is true for any id, as if every portlet were on the page.
		themeDisplay.setLayoutTypePortlet(stub(LayoutTypePortlet.class, (m, a) -> m.equals("hasPortletId") ? true : DEFAULT));
		themeDisplay.setRequest(servletRequest);
		request.setAttribute(WebKeys.THEME_DISPLAY, themeDisplay);
		request.setAttribute(WebKeys.PORTLET_ID, portletName);
		request.setAttribute(JavaConstants.JAVAX_PORTLET_CONFIG, portletConfig);
		servletRequest.setAttribute(WebKeys.THEME_DISPLAY, themeDisplay);
		List<String> before = Collections.list(request.getAttributeNames());

		if (request instanceof MockActionRequest) {
			portlet.processAction((MockActionRequest)request, (MockActionResponse)response);
			String errors = String.join(" ", SessionErrors.keySet(request));
			return "redirect " + ((MockActionResponse)response).getRedirectedUrl() + (errors.isEmpty() ? "" : "\nerrors " + errors);
		}
		if (request instanceof MockResourceRequest) {
			((javax.portlet.ResourceServingPortlet)portlet).serveResource((MockResourceRequest)request, (MockResourceResponse)response);
			return ((MockResourceResponse)response).getContentAsString().trim();
		}
		portlet.render((MockRenderRequest)request, (MockRenderResponse)response);
		SessionErrors.clear(request);
		StringBuilder answer = new StringBuilder("view ").append(((MockMimeResponse)response).getIncludedUrl());
		for (String name : new TreeSet<>(Collections.list(request.getAttributeNames()))) {
			if (!before.contains(name) && !name.startsWith(namespace)) {
				answer.append("\n").append(name).append("=").append(request.getAttribute(name));
			}
		}
		return answer.toString();
	}
}
