/*
 * Tests the static helpers of GuestRegistrationUtil and the phone forms of GuestRegisterDto
 * against the in-memory portal that PortalStandIn boots before the first test. Calls that reach
 * the guest API go over HTTP to the ApiServerStandIn that the boot starts when dev.mode is unset
 * and no API URLs are set. A phone registered there stays a known guest for the rest of the run,
 * and PortalData refuses a screen name or email used twice, so tests that register or create users
 * take phones from GuestRegistrationPortletTest.newPhone. Portal users are made directly through
 * UserLocalServiceUtil with the Customer role, and the loyalty row is read back with plain SQL.
 */
package web.amfscp.guest.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.liferay.portal.kernel.dao.jdbc.DataAccess;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.service.RoleLocalServiceUtil;
import com.liferay.portal.kernel.service.UserLocalServiceUtil;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portletmvc4spring.test.mock.web.portlet.MockPortletSession;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Locale;

import javax.portlet.PortletSession;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.PortalData;
import standin.PortalStandIn;
import web.amfscp.guest.registration.dto.GuestRegisterDto;
import web.amfscp.guest.registration.exception.RegisterApiException;
import web.amfscp.guest.registration.util.GuestRegistrationUtil;

/**
 * The public helpers that no page calls yet, and the rules the registration steps rest on.
 */
public class GuestRegistrationUtilTest {
	/**
	 * JUnit 4 makes a new test instance for each test method, so each test starts with an empty
	 * session.
	 */
	private final PortletSession psession = new MockPortletSession();

	@BeforeClass
	public static void boot() throws Exception {
		// Constructing PortalStandIn boots the in-memory portal only the first time; the service
		// util and API calls below depend on that boot.
		new PortalStandIn();
	}

	private static GuestRegisterDto dto(String phone) {
		GuestRegisterDto dto = new GuestRegisterDto();
		// The phone may be typed in any of the forms checked in
		// setValuesDerivesThePhoneFormsFromAnyTypedForm; the date becomes the dob columns checked
		// in addUserToLoyaltyAccountWritesTheRow.
		dto.setValues("Ana Maria Lopez", phone, "05/03/1990", "");
		// Eight characters, the minimum that both ApiServerStandIn and the portal's password
		// policy accept.
		dto.setPassword("secret123");
		return dto;
	}

	private static long roleId(String name) throws Exception {
		// getRole throws NoSuchRoleException for a name the portal lacks, so a missing role fails
		// the test instead of yielding an id.
		return RoleLocalServiceUtil.getRole(PortalData.COMPANY_ID, name).getRoleId();
	}

	private static User customer(String phone) throws Exception {
		// Screen name and email both come from the phone, and PortalData's addUser throws on
		// either one twice, so each call needs an unused phone. The role array makes Customer the
		// user's only role.
		return UserLocalServiceUtil.addUser(0, PortalData.COMPANY_ID, false, "secret123", "secret123", false, phone, phone + "@example.com", 0, "",
				Locale.US, "ANA", "", "LOPEZ", 0, 0, true, 2, 5, 1990, "", null, null, new long[] {roleId("Customer")}, null, false, null);
	}

	/**
	 * Answers the code of the RegisterApiException the call throws; any other exception
	 * propagates, and no exception at all fails the test.
	 */
	private static int apiRefusal(ApiCall call) throws Exception {
		try {
			call.run();
		} catch (RegisterApiException e) {
			return e.getCode();
		}
		fail("not refused");
		// Never reached, since fail throws; it only satisfies the compiler.
		return 0;
	}

	/**
	 * Unlike Runnable, this lets the lambdas throw checked exceptions.
	 */
	private interface ApiCall {
		void run() throws Exception;
	}

	@Test
	public void setValuesDerivesThePhoneFormsFromAnyTypedForm() {
		// Local form with 0, bare form, 62 prefix and +62 prefix must all give the same values:
		// for example, "+6281234567890" gives number 81234567890, entered 6281234567890 and
		// zero-start 081234567890, and the fixed email is the entered form at guest.invalid.
		for (String typed : new String[] {"081234567890", "81234567890", "6281234567890", "+6281234567890"}) {
			GuestRegisterDto dto = dto(typed);
			assertEquals("81234567890", dto.getPhoneNumber());
			assertEquals("6281234567890", dto.getPhoneEntered());
			assertEquals("081234567890", dto.getPhoneZeroStart());
			assertEquals("6281234567890@guest.invalid", dto.getFixedEmail());
		}
	}

	@Test
	public void maskingNumberKeepsTwoCharactersAtEachEnd() {
		// Eleven digits: "81" and "90" stay, and the seven in between each become x.
		assertEquals("81xxxxxxx90", GuestRegistrationUtil.maskingNumber("81234567890"));
	}

	@Test
	public void generateNameSplitsAtTheFirstSpace() {
		assertEquals("Ana", GuestRegistrationUtil.generateName("Ana Maria Lopez", true));
		assertEquals("Maria Lopez", GuestRegistrationUtil.generateName("Ana Maria Lopez", false));
		// A one-word name gives the whole word for either half.
		assertEquals("Ana", GuestRegistrationUtil.generateName("Ana", false));
	}

	@Test
	public void checkPhoneNumbersAndRegisterAsGuestThroughTheGuestApi() throws Exception {
		GuestRegisterDto dto = dto(GuestRegistrationPortletTest.newPhone());
		// With dev.mode unset, this goes to the guest API's check-phone path; the phone is new, so
		// it passes, and the DTO is left in the application-scoped session.
		GuestRegistrationUtil.checkPhoneNumbers(null, psession, dto, Locale.US);
		assertSame(dto, psession.getAttribute("SESSION_REGIS_GUEST", PortletSession.APPLICATION_SCOPE));
		dto.setPassword("short");
		// ApiServerStandIn refuses passwords under eight characters, and the five-character
		// password is expected to surface as code 0.
		assertEquals(0, apiRefusal(() -> GuestRegistrationUtil.registerAsGuest(null, psession, dto, Locale.US)));
		dto.setPassword("secret123");
		// Registers with a separate session; from here on, the phone counts as a guest on the API
		// server.
		GuestRegistrationUtil.registerAsGuest(null, new MockPortletSession(), dto, Locale.US);
		// Both the check and a second registration of the same phone now meet "User already exist
		// as guest", which is expected to surface as code 511.
		assertEquals(511, apiRefusal(() -> GuestRegistrationUtil.checkPhoneNumbers(null, psession, dto, Locale.US)));
		assertEquals(511, apiRefusal(() -> GuestRegistrationUtil.registerAsGuest(null, psession, dto, Locale.US)));
	}

	@Test
	public void devModeTwinsKeepTheDtoInTheSession() throws Exception {
		// Set only for this test and cleared in finally, so that other tests in the JVM reach the
		// API server; the portal has already booted, so its own dev.mode check is unaffected.
		System.setProperty("dev.mode", "true");
		try {
			GuestRegisterDto dto = dto("0");
			GuestRegistrationUtil.registerAsGuest(null, psession, dto, Locale.US);
			assertSame(dto, psession.getAttribute("SESSION_REGIS_GUEST", PortletSession.APPLICATION_SCOPE));
		} finally {
			System.clearProperty("dev.mode");
		}
	}

	@Test
	public void assignRoleEmmaGuestReplacesCustomer() throws Exception {
		// The first character of the new phone is swapped for 62, giving the same form as
		// getPhoneEntered, which addUserToLoyaltyAccountWritesTheRow passes as screen name.
		User user = customer("62" + GuestRegistrationPortletTest.newPhone().substring(1));
		GuestRegistrationUtil.assignRoleEmmaGuest(user);
		assertTrue(UserLocalServiceUtil.hasRoleUser(roleId("EMMA Guest"), user.getUserId()));
		assertFalse(UserLocalServiceUtil.hasRoleUser(roleId("Customer"), user.getUserId()));
		// PortalData's addUser creates the user's own group but joins the user only to groups
		// passed in, so this membership must come from assignRoleEmmaGuest.
		assertTrue(UserLocalServiceUtil.hasGroupUser(user.getGroupId(), user.getUserId()));
	}

	@Test
	public void addUserToLoyaltyAccountWritesTheRow() throws Exception {
		GuestRegisterDto dto = dto(GuestRegistrationPortletTest.newPhone());
		User user = customer(dto.getPhoneEntered());
		// Set after dto(), which leaves gender unset; "F" is expected back as Female.
		dto.setGender("F");
		GuestRegistrationUtil.addUserToLoyaltyAccount(dto, user);
		// LoyaltyAccount lives in the H2 database that PortalStandIn creates from the module's
		// tables.sql.
		try (Connection con = DataAccess.getConnection();
				ResultSet rs = con.createStatement().executeQuery("select * from LoyaltyAccount where userId = " + user.getUserId())) {
			assertTrue(rs.next());
			// The entered form is stored with a leading +.
			assertEquals("+" + dto.getPhoneEntered(), rs.getString("phoneNumber"));
			assertEquals(dto.getFixedEmail(), rs.getString("email"));
			// From "05/03/1990": year 1990, month 2 and day 5, so the day comes first and the
			// month is counted from zero.
			assertEquals("1990 2 5 Female", rs.getInt("dobyear") + " " + rs.getInt("dobmonth") + " " + rs.getInt("dobday") + " " + rs.getString("gender"));
		}
	}

	@Test
	public void getWebContentByTitleReadsTheContentField() {
		ThemeDisplay themeDisplay = new ThemeDisplay();
		themeDisplay.setScopeGroupId(PortalStandIn.data.guestGroup.getGroupId());
		// in_ID differs from en_US, the article's only content language, so the expected "Be kind"
		// comes from the default locale.
		themeDisplay.setLanguageId("in_ID");
		// Stored under the URL title "terms" in the guest group, where PortalData's
		// getArticleByUrlTitle looks for it.
		PortalStandIn.data.addArticle(themeDisplay.getScopeGroupId(), "terms", "<root default-locale=\"en_US\"><dynamic-element name=\"title\">"
				+ "<dynamic-content language-id=\"en_US\">Terms</dynamic-content></dynamic-element><dynamic-element name=\"content\">"
				+ "<dynamic-content language-id=\"en_US\">Be kind</dynamic-content></dynamic-element></root>");
		assertEquals("Be kind", GuestRegistrationUtil.getWebContentByTitle("terms", themeDisplay));
		// PortalData throws NoSuchArticleException for an unknown URL title, and the helper is
		// expected to turn that into an empty string.
		assertEquals("", GuestRegistrationUtil.getWebContentByTitle("unknown", themeDisplay));
	}
}
