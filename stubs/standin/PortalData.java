package standin;

import static standin.Stubs.DEFAULT;
import static standin.Stubs.bean;
import static standin.Stubs.stub;

import com.liferay.counter.kernel.service.CounterLocalService;
import com.liferay.journal.exception.NoSuchArticleException;
import com.liferay.journal.model.JournalArticle;
import com.liferay.journal.service.JournalArticleLocalService;
import com.liferay.portal.kernel.dao.orm.Criterion;
import com.liferay.portal.kernel.dao.orm.DynamicQuery;
import com.liferay.portal.kernel.exception.NoSuchRoleException;
import com.liferay.portal.kernel.exception.UserEmailAddressException;
import com.liferay.portal.kernel.exception.UserScreenNameException;
import com.liferay.portal.kernel.model.Company;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.PasswordPolicy;
import com.liferay.portal.kernel.model.Phone;
import com.liferay.portal.kernel.model.PortletApp;
import com.liferay.portal.kernel.model.Role;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.service.GroupLocalService;
import com.liferay.portal.kernel.service.PasswordPolicyLocalService;
import com.liferay.portal.kernel.service.PhoneLocalService;
import com.liferay.portal.kernel.service.PortletLocalService;
import com.liferay.portal.kernel.service.RoleLocalService;
import com.liferay.portal.kernel.service.UserLocalService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Part of the portal stand-in: the portal's data in memory (one company, its default user, the site
 * /guest, the roles "Customer" and "EMMA Guest", the default password policy, users, phones, groups,
 * memberships, web content) and the *LocalService beans that the kernel's *LocalServiceUtil classes
 * find through PortalBeanLocatorUtil.
 */
public class PortalData {
	public static final long COMPANY_ID = 20097;

	final AtomicLong counter = new AtomicLong(30000);
	final List<User> users = new ArrayList<>();
	final List<Phone> phones = new ArrayList<>();
	final List<JournalArticle> articles = new ArrayList<>();
	final Map<Long, Group> groups = new HashMap<>();
	final Map<String, Role> roles = new HashMap<>();
	final Set<String> roleUsers = new HashSet<>();
	final Set<String> groupUsers = new HashSet<>();
	final Map<DynamicQuery, List<Eq>> queries = new IdentityHashMap<>();
	final Map<String, Object> services = new HashMap<>();
	final User defaultUser;
	public final Group guestGroup;
	final Layout layout;
	final Company company;
	final PasswordPolicy passwordPolicy;

	/** An equality restriction of a DynamicQuery. */
	record Eq(String property, Object value) implements Criterion {
	}

	PortalData() {
		guestGroup = addGroup("/guest");
		layout = bean(Layout.class, values("plid", counter.incrementAndGet(), "groupId", guestGroup.getGroupId(), "friendlyURL", "/guest-registration"));
		defaultUser = bean(User.class, values("userId", counter.incrementAndGet(), "companyId", COMPANY_ID, "defaultUser", true, "screenName", "default"));
		company = bean(Company.class, values("companyId", COMPANY_ID, "groupId", guestGroup.getGroupId(), "defaultUser", defaultUser));
		passwordPolicy = bean(PasswordPolicy.class, values("companyId", COMPANY_ID, "checkSyntax", true, "minLength", 8, "defaultPolicy", true));
		for (String name : new String[] {"Customer", "EMMA Guest"}) {
			roles.put(name, bean(Role.class, values("roleId", counter.incrementAndGet(), "companyId", COMPANY_ID, "name", name)));
		}
		// One sequence serves every counter name here, starting after 30000 and shared with the
		// ids PortalData hands out itself, whereas Liferay keeps a separate count per name.
		services.put(CounterLocalService.class.getName(), stub(CounterLocalService.class, (m, a) -> m.equals("increment") ? counter.incrementAndGet() : DEFAULT));
		services.put(UserLocalService.class.getName(), stub(UserLocalService.class, this::userService));
		services.put(PhoneLocalService.class.getName(), stub(PhoneLocalService.class, this::phoneService));
		services.put(RoleLocalService.class.getName(), stub(RoleLocalService.class, (m, a) -> {
			// Only the two-argument lookups by company and name resolve, and the company id is not
			// compared; getRole with a role id alone always throws NoSuchRoleException in this
			// stub, unlike Liferay, which finds the role by its id.
			Role role = roles.get(a.length == 2 ? a[1] : null);
			if (m.equals("getRole") && role == null) {
				throw new NoSuchRoleException(String.valueOf(a[a.length - 1]));
			}
			return m.equals("fetchRole") || m.equals("getRole") ? role : DEFAULT;
		}));
		// In this stub, an unknown group id gives null from getGroup, whereas Liferay throws
		// NoSuchGroupException.
		services.put(GroupLocalService.class.getName(), stub(GroupLocalService.class, (m, a) -> m.matches("getGroup|fetchGroup") && a.length == 1 ? groups.get(a[0]) : DEFAULT));
		services.put(PasswordPolicyLocalService.class.getName(), stub(PasswordPolicyLocalService.class, (m, a) -> m.equals("getDefaultPasswordPolicy") ? passwordPolicy : DEFAULT));
		PortletApp portletApp = stub(PortletApp.class, (m, a) -> m.equals("isWARFile") ? true : DEFAULT);
		com.liferay.portal.kernel.model.Portlet portletModel = stub(com.liferay.portal.kernel.model.Portlet.class, (m, a) -> DEFAULT);
		services.put(PortletLocalService.class.getName(), stub(PortletLocalService.class, (m, a) -> m.equals("getPortletApp") ? portletApp : m.equals("getPortletById") ? portletModel : DEFAULT));
		services.put(JournalArticleLocalService.class.getName(), stub(JournalArticleLocalService.class, (m, a) -> {
			if (!m.equals("getArticleByUrlTitle")) {
				return DEFAULT;
			}
			for (JournalArticle article : articles) {
				if (article.getGroupId() == (long)a[0] && article.getUrlTitle().equals(a[1])) {
					return article;
				}
			}
			throw new NoSuchArticleException("No article with URL title " + a[1]);
		}));
	}

	/** Gives the portal a web content article. */
	public void addArticle(long groupId, String urlTitle, String content) {
		articles.add(bean(JournalArticle.class, values("groupId", groupId, "urlTitle", urlTitle, "content", content)));
	}

	static Map<String, Object> values(Object... keysAndValues) {
		Map<String, Object> values = new HashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			values.put((String)keysAndValues[i], keysAndValues[i + 1]);
		}
		return values;
	}

	private Group addGroup(String friendlyURL) {
		long groupId = counter.incrementAndGet();
		Group group = bean(Group.class, values("groupId", groupId, "companyId", COMPANY_ID, "friendlyURL", friendlyURL));
		groups.put(groupId, group);
		return group;
	}

	private static Object property(Object model, String property) throws Exception {
		return model.getClass().getMethod("get" + Character.toUpperCase(property.charAt(0)) + property.substring(1)).invoke(model);
	}

	private static <T> List<T> find(List<T> models, List<Eq> restrictions) throws Exception {
		List<T> found = new ArrayList<>();
		for (T model : models) {
			boolean matches = true;
			for (Eq eq : restrictions) {
				matches &= eq.value().equals(property(model, eq.property()));
			}
			if (matches) {
				found.add(model);
			}
		}
		return found;
	}

	private User findUser(String property, Object value) throws Exception {
		List<User> found = find(users, List.of(new Eq(property, value)));
		return found.isEmpty() ? null : found.get(0);
	}

	private Object userService(String m, Object[] a) throws Exception {
		switch (m) {
			case "addUser": return addUser(a);
			case "fetchUserByEmailAddress": return findUser("emailAddress", a[1]);
			case "fetchUserByScreenName": return findUser("screenName", a[1]);
			// In this stub, getUser and getUserById give null for an unknown id, unlike Liferay,
			// which throws NoSuchUserException.
			case "getUser": case "getUserById": case "fetchUser": return findUser("userId", a[a.length - 1]);
			case "hasRoleUser": return roleUsers.contains(a[0] + ":" + a[1]);
			case "addRoleUser": roleUsers.add(a[0] + ":" + a[1]); return DEFAULT;
			case "deleteRoleUser": roleUsers.remove(a[0] + ":" + a[1]); return DEFAULT;
			case "hasGroupUser": return groupUsers.contains(a[0] + ":" + a[1]);
			case "addGroupUser": groupUsers.add(a[0] + ":" + a[1]); return DEFAULT;
			default: return DEFAULT;
		}
	}

	/** UserLocalService.addUser(creatorUserId, companyId, autoPassword, password1, password2, autoScreenName, screenName, emailAddress, ...). */
	private User addUser(Object[] a) throws Exception {
		// The passwords, birthday, gender, organizations, user groups and service context are
		// ignored: no password check runs, and, unlike Liferay's addUser, no default roles or
		// sites are added; only the given group and role ids become memberships.
		long companyId = (long)a[1];
		User taken = findUser("screenName", a[6]);
		if (taken != null) {
			throw new UserScreenNameException.MustNotBeDuplicate(taken.getUserId(), (String)a[6]);
		}
		if (findUser("emailAddress", a[7]) != null) {
			throw new UserEmailAddressException.MustNotBeDuplicate(companyId, (String)a[7]);
		}
		long userId = counter.incrementAndGet();
		User user = bean(User.class, values("userId", userId, "primaryKey", userId, "companyId", companyId, "screenName", a[6],
				"emailAddress", a[7], "locale", a[10], "firstName", a[11], "middleName", a[12], "lastName", a[13],
				"contactId", counter.incrementAndGet(), "groupId", addGroup("/" + a[6]).getGroupId(), "createDate", new Date()));
		users.add(user);
		for (long groupId : a[21] == null ? new long[0] : (long[])a[21]) {
			groupUsers.add(groupId + ":" + userId);
		}
		for (long roleId : a[23] == null ? new long[0] : (long[])a[23]) {
			roleUsers.add(roleId + ":" + userId);
		}
		return user;
	}

	private Object phoneService(String m, Object[] a) throws Exception {
		switch (m) {
			case "dynamicQuery":
				if (a.length == 0) {
					List<Eq> restrictions = new ArrayList<>();
					// add keeps only the equality restrictions that RestrictionsFactoryUtil.eq
					// yields here, since any other criterion fails the cast, and every other query
					// method is ignored; the later dynamicQuery call matches the restrictions
					// against the phone getters in memory rather than in a database.
					DynamicQuery query = stub(DynamicQuery.class, (m2, a2) -> m2.equals("add") && restrictions.add((Eq)a2[0]) ? null : DEFAULT);
					queries.put(query, restrictions);
					return query;
				}
				return find(phones, queries.get(a[0]));
			case "addPhone":
				long phoneId = counter.incrementAndGet();
				Phone phone = bean(Phone.class, values("phoneId", phoneId, "primaryKey", phoneId, "companyId", COMPANY_ID, "userId", a[0],
						"className", a[1], "classPK", a[2], "number", a[3], "extension", a[4], "typeId", a[5], "primary", a[6]));
				phones.add(phone);
				return phone;
			// Nothing is stored: the first argument comes back as is, so the overload that takes a
			// phone id answers that id rather than a Phone.
			case "updatePhone": return a[0];
			default: return DEFAULT;
		}
	}
}
