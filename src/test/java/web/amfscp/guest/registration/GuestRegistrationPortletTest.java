/*
 * Drives the registration portlet end to end through PortalStandIn, which takes request strings
 * such as "GET url" or "POST url form" and returns the view, redirect or JSON text. Helpers build
 * those strings for the render, action and resource phases and carry the session's authToken
 * scraped from the page. Each six-digit code printed to standard output is picked up along the
 * way. Tests switch sessions by replacing portal and clearing token, and each test draws fresh
 * phones from newPhone so rows left by earlier tests are not hit.
 */
package web.amfscp.guest.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.liferay.portal.kernel.dao.jdbc.DataAccess;
import com.liferay.portal.kernel.dao.orm.DynamicQuery;
import com.liferay.portal.kernel.dao.orm.RestrictionsFactoryUtil;
import com.liferay.portal.kernel.model.Contact;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.service.PhoneLocalServiceUtil;
import com.liferay.portal.kernel.service.RoleLocalServiceUtil;
import com.liferay.portal.kernel.service.UserLocalServiceUtil;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import standin.PortalStandIn;

/**
 * The portlet's steps as the portal calls them, through the portal stand-in: one browser session a test.
 */
public class GuestRegistrationPortletTest {
	/**
	 * Seeded from the clock modulo 100,000,000 so reruns against the same database start
	 * elsewhere. A seed of 12,345,677 makes the next phone "081212345678".
	 */
	private static final AtomicLong PHONES = new AtomicLong(System.currentTimeMillis() % 100_000_000L);
	/**
	 * Ends in p_p_lifecycle=, so callers append 0, 1 or 2 to choose render, action or resource.
	 */
	private static final String PORTLET = PortalStandIn.PAGE + "?p_p_id=guestRegistrationPortlet&p_p_lifecycle=";

	/**
	 * JUnit 4 makes a new instance for each test method, so every test begins in its own session.
	 */
	private PortalStandIn portal = session();
	private String token;
	private String sms;
	private int smsCount;

	private PortalStandIn session() {
		try {
			return new PortalStandIn();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String newPhone() {
		return "0812" + PHONES.incrementAndGet();
	}

	/**
	 * Both properties are set by single tests and cleared here so that they do not carry over into
	 * the next test.
	 */
	@After
	public void tearDown() {
		System.clearProperty("otp.timer");
		System.clearProperty("dev.mode");
	}

	/** Sends one request; the SMS the API stand-in prints on the way is kept in sms. */
	private String send(String request) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			return portal.request(request);
		} finally {
			// The finally restores System.out even when the request throws, and scans the captured
			// output either way.
			System.setOut(out);
			// Only the first match is taken, so a request adds at most one to smsCount however
			// many SMS lines it prints.
			Matcher matcher = Pattern.compile("SMS to \\d+: (\\d{6})").matcher(printed.toString());
			if (matcher.find()) {
				sms = matcher.group(1);
				smsCount++;
			}
		}
	}

	private String page() throws Exception {
		String page = send("GET " + PortalStandIn.PAGE);
		// The greedy leading .* makes the capture the last authToken= value in the page. Without
		// any such value, replaceAll leaves the whole page as the token.
		token = page.replaceAll("(?s).*authToken=(\\S+).*", "$1");
		return page;
	}

	private JSONObject resource(String id, String form) throws Exception {
		// Lifecycle 2 with the resource id; the token is appended without the portlet prefix, as
		// authToken.
		return new JSONObject(send("POST " + PORTLET + "2&p_p_resource_id=" + id + " " + form + "&authToken=" + token));
	}

	private String render(String command, String authToken) throws Exception {
		return send("GET " + PORTLET + "0&_guestRegistrationPortlet_mvcRenderCommandName=" + command + "&_guestRegistrationPortlet_authToken=" + authToken);
	}

	private JSONObject generateOtp(String phone, String email) throws Exception {
		// A session must load the page before its first resource call, or it has no token to send.
		if (token == null) {
			page();
		}
		return resource("generateOtp", "_guestRegistrationPortlet_fullName=Ana+Maria+Lopez&_guestRegistrationPortlet_phoneNumber=" + phone
				+ "&_guestRegistrationPortlet_dob=05/03/1990&_guestRegistrationPortlet_email=" + email + "&_guestRegistrationPortlet_identityNumber=3171");
	}

	private JSONObject verifyOtp(String code) throws Exception {
		// Starts the form with x=1 so each digit can be appended as &otpCodeN=d. For example,
		// "482913" yields otpCode1=4 through otpCode6=3.
		StringBuilder form = new StringBuilder("x=1");
		for (int i = 0; i < code.length(); i++) {
			form.append("&otpCode").append(i + 1).append("=").append(code.charAt(i));
		}
		return resource("verifyOtp", form.toString());
	}

	private JSONObject register(String password) throws Exception {
		return resource("guestRegisterResource", "newPwd=" + password + "&confirmPwd=" + password);
	}

	private String action(String password) throws Exception {
		// Lifecycle 1 runs the password action. The reply is a redirect line, followed by an
		// errors line when the action refuses.
		return send("POST " + PORTLET + "1&javax.portlet.action=regisGuestPasswordAction newPwd=" + password + "&confirmPwd=" + password
				+ "&redirectUrl=/web/guest/guest-registration");
	}

	/** A session that has registered the phone, up to the password page. */
	private JSONObject registered(String phone) throws Exception {
		// Relies on the code printed during generateOtp still being in sms when verifyOtp runs.
		generateOtp(phone, "");
		verifyOtp(sms);
		return register("secret123");
	}

	private static int count(String sql, String value) throws Exception {
		// Expects a count query with one string parameter; a count(*) always yields one row, so
		// rs.next() is not checked.
		try (Connection con = DataAccess.getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
			ps.setString(1, value);
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				return rs.getInt(1);
			}
		}
	}

	@Test
	public void registrationPage() throws Exception {
		String page = page();
		assertTrue(page, page.startsWith("view /view.jsp\n"));
		assertTrue(page, page.contains("\nflagSuccess=false") && page.contains("\nloginUrl=/web/guest/login") && token.length() > 20);
	}

	@Test
	public void generateOtpSendsTheSmsAndAnswersTheOtpPage() throws Exception {
		JSONObject json = generateOtp(newPhone(), "");
		assertEquals(json.toString(), 200, json.getInt("status"));
		assertTrue(json.getString("urlOtp").contains("mvcRenderCommandName=regisOtpRender"));
		assertEquals(6, sms.length());
	}

	@Test
	public void otpPageShowsTheMaskedPhoneAndTimer() throws Exception {
		String phone = newPhone();
		String page = send("GET " + generateOtp(phone, "").getString("urlOtp"));
		assertTrue(page, page.startsWith("view /otp-view.jsp\n"));
		// For "081212345678" the page must show +6281xxxxxxx78: the 62 form with its next two
		// digits, seven x's and the last two digits.
		assertTrue(page, page.contains("\nfstExpTimeout=1") && page.contains("\nphoneEntered=+62" + phone.substring(1, 3) + "xxxxxxx" + phone.substring(phone.length() - 2)));
	}

	@Test
	public void verifyOtpWithTheSmsCodeOpensThePasswordPage() throws Exception {
		generateOtp(newPhone(), "");
		JSONObject json = verifyOtp(sms);
		assertEquals(json.toString(), 200, json.getInt("status"));
		String page = send("GET " + json.getString("url"));
		assertTrue(page, page.startsWith("view /password.jsp\n") && page.contains("\nregisterUrl=/web/guest/guest-registration"));
	}

	@Test
	public void verifyOtpRefusesAWrongCodeAndAnExpiredOne() throws Exception {
		generateOtp(newPhone(), "");
		// Picks a six-digit code that is certain to differ from the one sent.
		assertEquals(513, verifyOtp(sms.equals("000000") ? "111111" : "000000").getInt("code"));
		// The timer is set before the new session and phone, so only the second code is issued
		// under a zero timer, and that code is answered with 514.
		System.setProperty("otp.timer", "0");
		portal = session();
		token = null;
		generateOtp(newPhone(), "");
		assertEquals(514, verifyOtp(sms).getInt("code"));
	}

	@Test
	public void resendOtpAfterTheFirstCodesTime() throws Exception {
		// A zero timer lets resendOtp succeed at once. expTimeout echoes the zero, and the two
		// counted SMS are the first code and the resent one.
		System.setProperty("otp.timer", "0");
		generateOtp(newPhone(), "");
		JSONObject json = resource("resendOtp", "x=1");
		assertEquals(json.toString(), 200, json.getInt("status"));
		assertEquals(0, json.getInt("expTimeout"));
		assertEquals(2, smsCount);
	}

	@Test
	public void newOtpIsRefusedWhileOneIsValid() throws Exception {
		String phone = newPhone();
		generateOtp(phone, "");
		// In the same session, while the first code is still valid, the resend is refused by
		// message. A second session for the same phone is refused with code 516.
		assertEquals("Too much request otp at the given time", resource("resendOtp", "x=1").getString("errorMessage"));
		token = null;
		portal = session();
		assertEquals(516, generateOtp(phone, "").getInt("code"));
	}

	@Test
	public void fourthOtpOfTheDayIsRefused() throws Exception {
		// With a zero timer, three requests for one phone pass and the fourth is answered with
		// 515.
		System.setProperty("otp.timer", "0");
		String phone = newPhone();
		for (int i = 0; i < 3; i++) {
			assertEquals(200, generateOtp(phone, "").getInt("status"));
		}
		assertEquals(515, generateOtp(phone, "").getInt("code"));
	}

	@Test
	public void guestRegisterResourceCreatesTheAccount() throws Exception {
		String phone = newPhone();
		// The 62 form: "081212345678" becomes "6281212345678", which is expected as screen name,
		// phone number and the prefix of the fixed e-mail.
		String entered = "62" + phone.substring(1);
		generateOtp(phone, "ana" + entered + "@example.com");
		verifyOtp(sms);
		JSONObject json = register("secret123");
		assertEquals(json.toString(), 200, json.getInt("status"));
		User user = UserLocalServiceUtil.fetchUserByEmailAddress(0, entered + "@guest.invalid");
		assertEquals(entered, user.getScreenName());
		// The stored last name is the full name's words after the first, upper-cased.
		assertEquals("MARIA LOPEZ", user.getLastName());
		assertTrue(UserLocalServiceUtil.hasRoleUser(RoleLocalServiceUtil.getRole(user.getCompanyId(), "EMMA Guest").getRoleId(), user.getUserId()));
		DynamicQuery query = PhoneLocalServiceUtil.dynamicQuery();
		query.add(RestrictionsFactoryUtil.eq("number", entered));
		assertEquals(Contact.class.getName(), PhoneLocalServiceUtil.<com.liferay.portal.kernel.model.Phone>dynamicQuery(query).get(0).getClassName());
		assertEquals(1, count("select count(*) from GuestEmail where email = ?", "ana" + entered + "@example.com"));
		assertEquals(1, count("select count(*) from AuditTrail where className = 'User' and classPK = ?", String.valueOf(user.getUserId())));
	}

	@Test
	public void phoneInThePortalInEitherFormOrTakenEmailIsRefused() throws Exception {
		String phone = newPhone();
		registered(phone);
		portal = session();
		token = null;
		String zeroForm = newPhone();
		PhoneLocalServiceUtil.addPhone(0, Contact.class.getName(), 0, zeroForm, null, 11008, true, null);
		// Both the +62 form of a phone registered through the portlet and a phone stored directly
		// in the 0 form must be refused.
		for (String registeredPhone : new String[] {"+62" + phone.substring(1), zeroForm}) {
			JSONObject json = generateOtp(registeredPhone, "");
			assertEquals(511, json.getInt("code"));
			assertEquals("This phone number is already registered.", json.getString("errorMessage"));
		}
		JSONObject json = generateOtp(newPhone(), "62" + phone.substring(1) + "@guest.invalid");
		assertEquals(511, json.getInt("code"));
		assertEquals("This email is already registered.", json.getString("errorMessage"));
	}

	@Test
	public void takenScreenNameIsRefused() throws Exception {
		String phone = newPhone();
		generateOtp(phone, "");
		verifyOtp(sms);
		// Both sessions pass the OTP for the same phone before either registers. The fields are
		// then swapped to act as each session in turn.
		PortalStandIn first = portal;
		String firstToken = token;
		portal = session();
		page();
		generateOtp(phone, "");
		verifyOtp(sms);
		PortalStandIn second = portal;
		String secondToken = token;
		portal = first;
		token = firstToken;
		assertEquals(200, register("secret123").getInt("status"));
		portal = second;
		token = secondToken;
		// The later session is refused only at register time, with a message naming the 62 form.
		assertEquals("The phone number 62" + phone.substring(1) + " is already registered.", register("secret123").getString("errorMessage"));
	}

	@Test
	public void regisGuestPasswordActionCreatesTheAccount() throws Exception {
		String phone = newPhone();
		generateOtp(phone, "");
		verifyOtp(sms);
		assertEquals("redirect /web/guest/guest-registration", action("secret123"));
		assertEquals("MARIA LOPEZ", UserLocalServiceUtil.fetchUserByEmailAddress(0, "62" + phone.substring(1) + "@guest.invalid").getLastName());
		// The success flag shows once: the first page after the action has it true and the next
		// has it false.
		assertTrue(page().contains("\nflagSuccess=true"));
		assertTrue(page().contains("\nflagSuccess=false"));
	}

	@Test
	public void actionRefusesAnUnverifiedRegistrationAndAShortPassword() throws Exception {
		generateOtp(newPhone(), "");
		// Before verification the action answers failed-register-password and leaves the success
		// flag false.
		assertEquals("redirect /web/guest/guest-registration\nerrors failed-register-password", action("secret123"));
		assertTrue(page().contains("\nflagSuccess=false"));
		verifyOtp(sms);
		// Once verified, the five-letter password is refused with password-hint.
		assertEquals("redirect /web/guest/guest-registration\nerrors password-hint", action("short"));
	}

	@Test
	public void resetResourceClearsTheRegistration() throws Exception {
		generateOtp(newPhone(), "");
		assertEquals(200, resource("resetResource", "x=1").getInt("status"));
		// After the reset the session has no registration, so verifyOtp answers with this message
		// instead of checking the code.
		assertEquals("There is no registration in progress. Please start your registration again.", verifyOtp(sms).getString("errorMessage"));
	}

	@Test
	public void authTokenIsRequired() throws Exception {
		generateOtp(newPhone(), "");
		String good = token;
		token = "wrong";
		// A wrong resource token gives code 421, and renders check their prefixed token in the
		// same way.
		assertEquals(421, verifyOtp(sms).getInt("code"));
		assertTrue(render("regisOtpRender", "wrong").startsWith("view /error.jsp"));
		assertTrue(render("regisOtpRender", good).startsWith("view /otp-view.jsp"));
	}

	@Test
	public void pagesOpenedAtTheWrongStepGiveTheErrorPage() throws Exception {
		generateOtp(newPhone(), "");
		// The password page needs a verified OTP, and once the OTP is verified the OTP page is
		// refused.
		assertTrue(render("regisPasswordRender", token).startsWith("view /error.jsp"));
		verifyOtp(sms);
		assertTrue(render("regisPasswordRender", token).startsWith("view /password.jsp"));
		assertTrue(render("regisOtpRender", token).startsWith("view /error.jsp"));
	}

	@Test
	public void devModeTakesTheTwins() throws Exception {
		// With dev.mode set, the OTP step passes with the fixed code "123456" and no SMS is
		// printed.
		System.setProperty("dev.mode", "true");
		JSONObject json = generateOtp(newPhone(), "");
		assertEquals(json.toString(), 200, json.getInt("status"));
		assertEquals(200, verifyOtp("123456").getInt("status"));
		assertEquals(0, smsCount);
	}
}
