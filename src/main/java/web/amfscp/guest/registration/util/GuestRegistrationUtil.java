/*
 * Static helpers for a guest-registration portlet. They build the URLs for its render steps, mask
 * phone numbers, and call the remote services that check a phone, request and verify an OTP, and
 * register the guest. Later helpers create the portal user with its phone, a guest email record
 * and a loyalty account. The remote-call steps share one state object: the GuestRegisterDto kept
 * in the portlet session under "SESSION_REGIS_GUEST" in application scope, which each step updates
 * and writes back. When CommonUtil.isDev reports true, the remote call is skipped and a matching
 * test method updates the DTO instead. Service failures become RegisterApiException, carrying a
 * status code and a localized message.
 */
package web.amfscp.guest.registration.util;

import api.amfs.content.util.ContentUtil;
import api.common.amfscp.util.CSRFValidationUtil;
import api.common.amfscp.util.CommonUtil;
import api.common.amfscp.util.SiteURLUtil;
import api.impl.amfscp.EmmaTokenApiUtil;
import api.impl.amfscp.GuestRegisterApiUtil;

import com.liferay.counter.kernel.service.CounterLocalServiceUtil;
import com.liferay.journal.model.JournalArticle;
import com.liferay.journal.service.JournalArticleLocalServiceUtil;
import com.liferay.petra.string.StringPool;
import com.liferay.portal.kernel.dao.orm.DynamicQuery;
import com.liferay.portal.kernel.dao.orm.RestrictionsFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Contact;
import com.liferay.portal.kernel.model.Phone;
import com.liferay.portal.kernel.model.Role;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.portlet.LiferayPortletRequest;
import com.liferay.portal.kernel.portlet.PortletURLFactoryUtil;
import com.liferay.portal.kernel.service.PhoneLocalServiceUtil;
import com.liferay.portal.kernel.service.RoleLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.service.UserLocalServiceUtil;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.CalendarFactoryUtil;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import javax.portlet.PortletRequest;
import javax.portlet.PortletSession;
import javax.portlet.PortletURL;
import javax.servlet.http.HttpServletRequest;

import svc.amfscp.audittrail.service.AuditTrailLocalServiceUtil;
import svc.amfscp.guest.registration.model.GuestEmail;
import svc.amfscp.guest.registration.service.GuestEmailLocalServiceUtil;
import svc.amfscp.loyalty.dto.LoyaltyAccountDto;
import svc.amfscp.loyalty.service.LoyaltyLocalServiceUtil;

import web.amfscp.guest.registration.constants.GuestRegistrationConstants;
import web.amfscp.guest.registration.dto.GuestRegisterDto;
import web.amfscp.guest.registration.exception.RegisterApiException;

public class GuestRegistrationUtil {
	
	private static Log log = LogFactoryUtil.getLog(GuestRegistrationUtil.class);
	/**
	 * Phone type id used both when storing a mobile number in addUser and when looking one up in
	 * isPhoneExist, so the existence check sees numbers added here only while both use this value.
	 */
	private static final long MOBILE_PHONE_TYPEID = 11008;
	
	/**
	 * Finds the article by URL title in the current scope group and extracts its "content" field;
	 * any failure, such as a missing article, is logged and the empty string is returned, so
	 * callers never get an exception.
	 */
	public static String getWebContentByTitle(String urlTitle, ThemeDisplay themeDisplay) {
		String content = "";
		
		try {
			JournalArticle journalArticle = JournalArticleLocalServiceUtil.getArticleByUrlTitle(themeDisplay.getScopeGroupId(), urlTitle);
			content = ContentUtil.getWebContentVal(journalArticle.getContent(), 1, "content", themeDisplay);
		} catch (Exception e) {
			log.error("Error while get content " + urlTitle + ": " + e.getMessage(), e);
		}
		
		return content;
	}
	
	public static String getBasePath(PortletRequest portletRequest, boolean isPrivate) {
        return SiteURLUtil.getBasePath(portletRequest, isPrivate);
    }
	
	/**
	 * Both this and getGuestRegisterUrl append a fixed path to the public (non-private) site base
	 * path.
	 */
	public static String getLoginUrl(PortletRequest portletRequest) {
		return getBasePath(portletRequest, false).concat("/login");
	}
	
	public static String getGuestRegisterUrl(PortletRequest portletRequest) {
		
		return getBasePath(portletRequest, false).concat("/guest-registration");
	}
	
	/**
	 * Builds a render-phase URL aimed at the portlet that issued the request, using the portlet id
	 * stored on the request; the OTP and password URL helpers start from it.
	 */
	public static PortletURL getBasePortletUrl(PortletRequest portletRequest) {
		HttpServletRequest request = PortalUtil.getHttpServletRequest(portletRequest);
		String portletName = (String)portletRequest.getAttribute(WebKeys.PORTLET_ID);
		
		return PortletURLFactoryUtil.create(request, portletName, 
					LiferayPortletRequest.RENDER_PHASE);
	}
	
	/**
	 * The URL selects the "regisOtpRender" render command and carries the auth token from
	 * CSRFValidationUtil as a render parameter.
	 */
	public static String getGuestRegisOtpUrl(PortletRequest portletRequest) {
		PortletURL portletUrl = getBasePortletUrl(portletRequest);
		String authToken = CSRFValidationUtil.authToken(portletRequest);
		
		portletUrl.getRenderParameters().setValue("mvcRenderCommandName", "regisOtpRender");
		portletUrl.getRenderParameters().setValue("authToken", authToken);
			
		return portletUrl.toString();
	}
	
	/**
	 * Same as getGuestRegisOtpUrl, but selects the "regisPasswordRender" command.
	 */
	public static String getGuestRegisPasswordUrl(PortletRequest portletRequest) {
		PortletURL portletUrl = getBasePortletUrl(portletRequest);
		String authToken = CSRFValidationUtil.authToken(portletRequest);
		
		portletUrl.getRenderParameters().setValue("mvcRenderCommandName", "regisPasswordRender");
		portletUrl.getRenderParameters().setValue("authToken", authToken);
			
		return portletUrl.toString();
	}
	
	// keeps the first two and last two characters, masks the rest with "x"
	public static String maskingNumber(String phoneNo) {
		String result = "";
		// The set keeps indexes 0, 1, length-2 and length-1; for "08123456" that is 0, 1, 6, 7,
		// giving "08xxxx56". With four characters or fewer every index is kept, so nothing is
		// masked; an empty string gives an empty result because the loop never runs.
		Set<Integer> indexMask = new HashSet<>();
		indexMask.add(0);
		indexMask.add(1);
		indexMask.add(phoneNo.length() - 1);
		indexMask.add(phoneNo.length() - 2);
		
		for(int i = 0; i < phoneNo.length(); i++) {
			result += indexMask.contains(i) ? phoneNo.charAt(i) : "x" ;
		}
		
		return result;
	}
	
	/**
	 * The presence check reads psession but removal goes through request.getPortletSession(); true
	 * is returned only when the attribute was found.
	 */
	public static boolean removeSession(PortletRequest request, PortletSession psession, String sessionName) {
		if (psession.getAttribute(sessionName,  PortletSession.APPLICATION_SCOPE) != null) {
			request.getPortletSession().removeAttribute(sessionName, PortletSession.APPLICATION_SCOPE);
			return true;
		}
		
		return false;
	}
	
	public static void addSession(PortletSession psession, String sessionName, Object value) {
		// Application scope makes the value visible to every portlet of the same web application
		// in this session.
		psession.setAttribute(sessionName, value, PortletSession.APPLICATION_SCOPE);
	}
	
	public static void generateOtp(PortletRequest request, PortletSession psession, GuestRegisterDto dto, int expiredTimeout, Locale locale) throws Exception {
		// Throttle: once a request succeeds, the expiry is set to now plus the service's timer, so
		// any new request before that moment fails here with a plain Exception.
		if(dto.getApiOtpExpiredDate() != null && dto.getApiOtpExpiredDate().compareTo(new Date()) > 0) {
			throw new Exception("Too much request otp at the given time");
		}
		
		log.info("Calling API requestOtp........");
		JSONObject jsonResponse = null;
		// In dev mode the service is not called, jsonResponse stays null, and control reaches
		// testGenerateOtp in the else branch.
		if (!CommonUtil.isDev(request)) {
			jsonResponse = EmmaTokenApiUtil.requestOTPWithoutLoginId("SMS", 
					dto.getPhoneEntered(), "Register as Guest");
		}
		log.info("End Call API requestOtp.......");
		
		if(Validator.isNotNull(jsonResponse)) {
			// A missing message becomes blank, which fails the "OK" check below. The message is
			// not lowercased, so the phrase matches further down are case-sensitive.
			String message = jsonResponse.has("message") ? jsonResponse.getString("message").trim() : StringPool.BLANK;
			if (!jsonResponse.getString("code").trim().equals("200") 
					|| !message.equalsIgnoreCase("OK")) {
				
				String msg = getMessage("failed-request", null, locale);
				// Code 0 with the generic "failed-request" text is used when the message contains
				// neither phrase.
				int code = 0;
				if(message.contains("tomorrow")) {
					msg = getMessage("data-otp-retry-desc", null, locale);
					code = GuestRegistrationConstants.SC_RETRY_OTP;
				} else if(message.contains("try again")) {
					msg = getMessage("data-otp-retry-again-desc", null, locale);
					code = GuestRegistrationConstants.SC_RETRY_AGAIN_OTP;
				}
				
				throw new RegisterApiException(code, msg);
			}
			
			// The timer is read from data.timer, defaulting to 0. At timer 3 and 10:00 the expiry
			// is 10:03; at timer 0 the expiry is now, so the next request is not blocked.
			int timer = jsonResponse.has("data") ? jsonResponse.getJSONObject("data").getInt("timer", 0) : 0;
			Calendar cal = CalendarFactoryUtil.getCalendar();
			cal.add(Calendar.MINUTE, timer);
			
			log.info("otp exp: " + cal.getTime());
			dto.setApiOtpExpiredDate(cal.getTime());
			dto.setCurrentStep(GuestRegistrationConstants.STEP_REGIS_OTP);
			dto.setLastStep(GuestRegistrationConstants.STEP_REGIS_OTP);
			// verifyOtp reads this value back when it builds the invalid-OTP message.
			dto.setExpiredTimeoutOtp(timer);
			
			// Writing the DTO back lets the next request see the new expiry and step.
			psession.setAttribute("SESSION_REGIS_GUEST", dto,  PortletSession.APPLICATION_SCOPE);
		} else {
			// Outside dev mode a null response becomes a plain Exception with an empty message.
			if (!CommonUtil.isDev(request)) {
				throw new Exception("");
			}
			testGenerateOtp(psession, dto, expiredTimeout);
		}
	}
	
	/**
	 * Stands in for the service with a fixed one-minute expiry and timer of 1; the expiredTimeout
	 * argument is not read here.
	 */
	public static void testGenerateOtp(PortletSession psession, GuestRegisterDto dto, int expiredTimeout) throws Exception {
		Calendar cal = CalendarFactoryUtil.getCalendar();
		cal.add(Calendar.MINUTE, 1);
		
		log.info("otp exp: " + cal.getTime());
		dto.setApiOtpExpiredDate(cal.getTime());
		dto.setExpiredTimeoutOtp(1);
		dto.setCurrentStep(GuestRegistrationConstants.STEP_REGIS_OTP);
		dto.setLastStep(GuestRegistrationConstants.STEP_REGIS_OTP);
		
		psession.setAttribute("SESSION_REGIS_GUEST", dto,  PortletSession.APPLICATION_SCOPE);
	}

	/**
	 * Resolves the key from the "guestRegistrationPortlet" bundle through CommonUtil; arguments
	 * may be null when the message has no placeholders.
	 */
	public static String getMessage(String key, String[] arguments, Locale locale) {
		return CommonUtil.getMessage(key, arguments, locale, "guestRegistrationPortlet");
	}
	
	public static void checkPhoneNumbers(PortletRequest request, PortletSession psession, GuestRegisterDto dto, Locale locale) throws Exception {
		log.info("Calling API checkPhoneNumberExist........");
		JSONObject jsonResponse = null;
		if (!CommonUtil.isDev(request)) {
			jsonResponse = GuestRegisterApiUtil.checkPhoneExist(dto.getPhoneEntered()); 
		}
		log.info("End Call API checkPhoneNumberExist.......");
		
		if(Validator.isNotNull(jsonResponse)) {
			// Unlike generateOtp, the message is lowercased here, so the phrase checks ignore
			// case.
			String message = jsonResponse.has("message") ? jsonResponse.getString("message").trim().toLowerCase() : StringPool.BLANK;
			if (!jsonResponse.getString("code").trim().equals("200") 
					|| !message.equalsIgnoreCase("OK")) {
				
				String msg = getMessage("failed-request", null, locale);
				int code = 0;
				// The guest phrase is tested first; both branches use SC_CUSTOMER_EXIST and differ
				// only in the message shown.
				if(message.contains("already exist as guest")) {
					msg = getMessage("customer-registered-guest-title", null, locale);
					code = GuestRegistrationConstants.SC_CUSTOMER_EXIST;
				} else if(message.contains("user already")) {
					msg = getMessage("customer-registered-title", null, locale);
					code = GuestRegistrationConstants.SC_CUSTOMER_EXIST;
				}
				
				throw new RegisterApiException(code, msg);
			}
			
			// On success the DTO is stored unchanged; only a failure response alters the flow.
			psession.setAttribute("SESSION_REGIS_GUEST", dto,  PortletSession.APPLICATION_SCOPE);
		} else {
			if (!CommonUtil.isDev(request)) {
				throw new Exception("");
			}
			testCheckPhoneNumbers(psession, dto);
		}
	}
	
	public static void testCheckPhoneNumbers(PortletSession psession, GuestRegisterDto dto) {
		psession.setAttribute("SESSION_REGIS_GUEST", dto,  PortletSession.APPLICATION_SCOPE);
	}
	
	public static void verifyOtp(PortletRequest request, PortletSession psession, GuestRegisterDto dto, Locale locale) throws Exception {
		log.info("Calling API verifyOtp........");
		JSONObject jsonResponse = null;
		if (!CommonUtil.isDev(request)) {
			jsonResponse = EmmaTokenApiUtil.verifyOTPWithoutLoginId(dto.getPhoneEntered(), 
					"Register as Guest", dto.getOtpCode());
		}
		log.info("End Call API verifyOtp.......");
		
		if(Validator.isNotNull(jsonResponse)) {
			// A response without "data" fails with a plain Exception before the code is even
			// checked.
			if(!jsonResponse.has("data")){
				throw new Exception("failed-request");
			}
			
			String message = jsonResponse.has("message") ? jsonResponse.getString("message").trim() : StringPool.BLANK;
			// Only the code must be "200" here; unlike the other calls, the message need not be
			// "OK".
			if (!jsonResponse.getString("code").trim().equals("200")) {
				
				String msg = getMessage("failed-request", null, locale);
				int code = 0;
				// Phrase matching is case-sensitive because this message is not lowercased.
				if(message.contains("otp expired")) {
					msg = getMessage("data-otp-expired-desc", null, locale);
					code = GuestRegistrationConstants.SC_EXPIRED_OTP;
				} else if(message.contains("otp invalid")) {
					// The number shown to the user is MAX_COUNT_OTP (3) minus the stored OTP timer. A timer of 1
					// gives 2.
					msg = getMessage("data-otp-invalid-desc", new String[]{String.valueOf(GuestRegistrationConstants.MAX_COUNT_OTP-dto.getExpiredTimeoutOtp())}, locale);
					code = GuestRegistrationConstants.SC_INVALID_OTP;
				}
				
				throw new RegisterApiException(code, msg);
			}
			
			
			// The verified flag is set only on a 200 response, and the DTO is then saved for the
			// following steps.
			dto.setVerified(true);
			
			psession.setAttribute("SESSION_REGIS_GUEST", dto,  PortletSession.APPLICATION_SCOPE);
		} else {
			if (!CommonUtil.isDev(request)) {
				throw new Exception("");
			}
			testVerifyOtp(psession, dto);
		}
	}
	
	public static void testVerifyOtp(PortletSession psession, GuestRegisterDto dto) throws Exception {
		dto.setVerified(true);
		
		psession.setAttribute("SESSION_REGIS_GUEST", dto,  PortletSession.APPLICATION_SCOPE);
	}
	
	public static void registerAsGuest(PortletRequest request, PortletSession psession, GuestRegisterDto dto, Locale locale) throws Exception {
		log.info("Calling API registerAsGuest........");
		JSONObject jsonResponse = null;
		if (!CommonUtil.isDev(request)) {
			// Sends the DTO's dob, email, full name, gender, identity number, password and entered
			// phone to the service.
			jsonResponse = GuestRegisterApiUtil.registerAsGuest( 
					dto.getDob(), dto.getEmail(), dto.getFullName(), 
					dto.getGender(), dto.getIdentityNumber(), dto.getPassword(), 
					dto.getPhoneEntered());
		}
		log.info("End Call API registerAsGuest.......");
		
		if(Validator.isNotNull(jsonResponse)) {
			String message = jsonResponse.has("message") ? jsonResponse.getString("message").trim().toLowerCase() : StringPool.BLANK;
			if (!jsonResponse.getString("code").trim().equals("200") 
					|| !message.equalsIgnoreCase("OK")) {
				
				String msg = getMessage("failed-request", null, locale);
				int code = 0;
				if(message.contains("already exist as guest")) {
					msg = getMessage("customer-registered-guest-title", null, locale);
					code = GuestRegistrationConstants.SC_CUSTOMER_EXIST;
				}else if(message.contains("password not valid")) {
					msg = getMessage("password-not-valid", null, locale);
				}
				
				throw new RegisterApiException(code, msg);
			}
			
			psession.setAttribute("SESSION_REGIS_GUEST", dto,  PortletSession.APPLICATION_SCOPE);
		} else {
			if (!CommonUtil.isDev(request)) {
				throw new Exception("");
			}
			testRegisterAsGuest(psession, dto);
		}
	}
	
	public static void testRegisterAsGuest(PortletSession psession, GuestRegisterDto dto) throws Exception {
		psession.setAttribute("SESSION_REGIS_GUEST", dto,  PortletSession.APPLICATION_SCOPE);
	}
	
	/**
	 * Gives the user the "EMMA Guest" role, removes "Customer", and adds the user to the group
	 * from user.getGroupId() if missing. Any exception, including a missing role, is logged and
	 * swallowed, and changes made before it remain.
	 */
	public static void assignRoleEmmaGuest(User user) {
		try {
			long companyId = user.getCompanyId();
			long userId = user.getUserId();
			
			Role roleCustomer = RoleLocalServiceUtil.fetchRole(companyId, "Customer");
			Role roleCustGuest = RoleLocalServiceUtil.fetchRole(companyId, "EMMA Guest");
			// Both memberships are read before any change, so the later steps act on the user's
			// original roles.
			boolean isCustomer = UserLocalServiceUtil.hasRoleUser(roleCustomer.getRoleId(), userId);
			boolean isGuest = UserLocalServiceUtil.hasRoleUser(roleCustGuest.getRoleId(), userId);
			
			if(!isGuest) {
				UserLocalServiceUtil.addRoleUser(roleCustGuest.getRoleId(), userId);
			}
			
			if(isCustomer) {
				UserLocalServiceUtil.deleteRoleUser(roleCustomer.getRoleId(), userId);
			}
			
			if(!UserLocalServiceUtil.hasGroupUser(user.getGroupId(), userId)) {
				UserLocalServiceUtil.addGroupUser(user.getGroupId(), userId);
			}
		} catch(Exception e) {
			log.error("Error while assign role EMMA Guest: " + e.getLocalizedMessage());
		}
	}
	
	public static User addUser(ThemeDisplay td, ServiceContext serviceContext, String password1, String password2, String screenName, String emailAddress, 
			String firstName, String middleName, String lastName, Date dob, String gender, String phoneNo, PortletRequest request) throws Exception{
		long companyId = td.getCompanyId();
		long creatorId = td.getDefaultUserId();
		boolean autoPassword = false;
		boolean autoScreenName = false;
		long prefixId = 0;
		long suffixId = 0;
		// Any value other than "F", including null, makes the user male.
		boolean male = !"F".equals(gender);
		Calendar cal = Calendar.getInstance();
		cal.setTime(dob);
		// Calendar.MONTH is zero-based (January is 0) and is passed through unchanged; a null dob
		// throws at setTime.
		int birthdayMonth = cal.get(Calendar.MONTH);
		int birthdayDay = cal.get(Calendar.DAY_OF_MONTH);
		int birthdayYear = cal.get(Calendar.YEAR);
		String jobTitle = "";
		long[] groupIds = {td.getScopeGroupId()};
		long[] organizationIds = null;
		long[] roleIds = null;
		long[] userGroupIds = null;
		long facebookId = 0;
		String openId = StringPool.BLANK;
		boolean sendEmail = false;
		try {
			// If the role lookup throws, the exception is ignored and roleIds stays null, so the
			// user is created with no explicit role.
			roleIds = new long[]{RoleLocalServiceUtil.getRole(td.getCompanyId(), "EMMA Guest").getRoleId()};
		} catch(Exception e) {}
		
		User user = UserLocalServiceUtil.addUser(creatorId, companyId, autoPassword, password1, password2, 
				autoScreenName, screenName, emailAddress, facebookId, openId, LocaleUtil.getDefault(), firstName, 
				middleName, lastName, prefixId, suffixId, male, birthdayMonth, birthdayDay, birthdayYear, jobTitle, 
				groupIds, organizationIds, roleIds, userGroupIds, sendEmail, serviceContext);
		
		// Looks for mobile phone rows with the same number. Matches are re-saved with that same
		// number and stay with their owners; only when none exist is a new primary mobile phone
		// added to the new user's contact.
		DynamicQuery dynamicQuery = PhoneLocalServiceUtil.dynamicQuery();
		dynamicQuery.add(RestrictionsFactoryUtil.eq("number", phoneNo));
		dynamicQuery.add(RestrictionsFactoryUtil.eq("typeId", MOBILE_PHONE_TYPEID));
		List<Phone> phones = PhoneLocalServiceUtil.dynamicQuery(dynamicQuery);
		
		if(!phones.isEmpty()) {
			for (Phone phone : phones) {
				phone.setNumber(phoneNo);
				PhoneLocalServiceUtil.updatePhone(phone);
			}
		} else {
			PhoneLocalServiceUtil.addPhone(user.getPrimaryKey(), Contact.class.getName(), user.getContactId(), 
					phoneNo, null, MOBILE_PHONE_TYPEID, true, serviceContext);
		}
		
		// The audit entry is written after both the user and the phone step have succeeded.
		AuditTrailLocalServiceUtil.saveAuditTrail(request, User.class.getSimpleName(), String.valueOf(user.getPrimaryKey()), user, "CREATE");
		return user;
	}

	public static void isPhoneExist(GuestRegisterDto dto, Locale locale) throws RegisterApiException {
		// Throws RegisterApiException with SC_CUSTOMER_EXIST as soon as either form matches a
		// stored mobile phone; it returns normally only when neither does.
		isPhoneExist(dto.getPhoneEntered(), locale);
		
		// also check the number in its leading-zero form
		isPhoneExist(dto.getPhoneZeroStart(), locale);
	}
	
	private static void isPhoneExist(String phoneNumber, Locale locale) throws RegisterApiException {
		// Exact match on number and mobile type; one or more rows counts as registered.
		DynamicQuery dynamicQuery = PhoneLocalServiceUtil.dynamicQuery();
		dynamicQuery.add(RestrictionsFactoryUtil.eq("number", phoneNumber));
		dynamicQuery.add(RestrictionsFactoryUtil.eq("typeId", MOBILE_PHONE_TYPEID));
		List<Phone> phones = PhoneLocalServiceUtil.dynamicQuery(dynamicQuery);
		
		if (phones.size() > 0) {
			throw new RegisterApiException(GuestRegistrationConstants.SC_CUSTOMER_EXIST, getMessage("phone-registered-title", null, locale));
		}
	}

	public static void checkEmailValidation(ThemeDisplay themeDisplay, String email) throws RegisterApiException {
		Locale locale = themeDisplay.getLocale();

		// A null or blank email skips the lookup and passes; otherwise any user in the company
		// with that address triggers SC_CUSTOMER_EXIST.
		if(Validator.isNotNull(email) 
				&& Validator.isNotNull(UserLocalServiceUtil.fetchUserByEmailAddress(themeDisplay.getCompanyId(), email))) {
			throw new RegisterApiException(GuestRegistrationConstants.SC_CUSTOMER_EXIST, getMessage("email-registered-title", null, locale));
		}
	}

	public static void addGuestEmail(PortletRequest request, GuestRegisterDto dto, User user) throws Exception {
		// The id comes from the counter named after the GuestEmail class. The record links the
		// user, group and screen name to the entered email and identity number, is persisted, then
		// audited with action "CREATE".
		GuestEmail guestEmail = GuestEmailLocalServiceUtil.
				createGuestEmail(CounterLocalServiceUtil.increment(GuestEmail.class.getSimpleName()));
		guestEmail.setCompanyId(user.getCompanyId());
		guestEmail.setUserId(user.getUserId());
		guestEmail.setEmail(dto.getEmail());
		guestEmail.setGroupId(user.getGroupId());
		guestEmail.setCreateDate(new Date());
		guestEmail.setScreenName(user.getScreenName());
		guestEmail.setIdentityNumber(dto.getIdentityNumber());
		
		guestEmail = GuestEmailLocalServiceUtil.updateGuestEmail(guestEmail);
		AuditTrailLocalServiceUtil.saveAuditTrail(request, GuestEmail.class.getSimpleName(), String.valueOf(guestEmail.getPrimaryKey()), guestEmail, "CREATE");
	}

	public static void addUserToLoyaltyAccount(GuestRegisterDto dto, User user) throws Exception {
		SimpleDateFormat fmt = new SimpleDateFormat("dd/MM/yyyy");
		LoyaltyAccountDto result = new LoyaltyAccountDto();
		Calendar cal = Calendar.getInstance();
		
		// The dob string must be dd/MM/yyyy; a parse failure throws ParseException before any
		// account is created. SimpleDateFormat is lenient by default, so "31/02/2000" rolls over
		// to 2 March.
		Date dob = fmt.parse(dto.getDob());
		
		cal.setTime(dob);
		// Month is zero-based: "15/08/1990" gives dobmonth 7, dobday 15, dobyear 1990.
		int birthdayMonth = cal.get(Calendar.MONTH);
		int birthdayDay = cal.get(Calendar.DAY_OF_MONTH);
		int birthdayYear = cal.get(Calendar.YEAR);
		
		result.setUuid(UUID.randomUUID().toString());
		result.setUserId(user.getUserId());
		result.setUserName(user.getScreenName());
		// Falls back to the DTO's fixed email when no email was entered.
		result.setEmail(Validator.isNotNull(dto.getEmail()) ? dto.getEmail() : dto.getFixedEmail());
		result.setCreateDate(user.getCreateDate());
		result.setPhoneNumber("+".concat(dto.getPhoneEntered())); // set number added +
		result.setDob(dob);
		result.setDobyear(birthdayYear);
		result.setDobmonth(birthdayMonth);
		result.setDobday(birthdayDay);
	
		// "F" in the DTO gives "Female", anything else "Male".
		result.setGender("F".equals(dto.getGender()) ? "Female" : "Male");
		
		// Names come from the created portal user, not the DTO, and are stored in upper case.
		result.setFirstName(user.getFirstName().toUpperCase());
		result.setLastName(user.getLastName().toUpperCase());
		
		LoyaltyLocalServiceUtil.createLoyaltyAccount(result);
	}

	/**
	 * With isFirst, returns the text before the first space; otherwise everything after the first
	 * space, or the whole name when it has no space. "Alpha Beta Gamma" gives "Alpha" and "Beta
	 * Gamma"; "Alpha" gives "Alpha" both ways. A leading space yields an empty first name, and the
	 * rest drops that space.
	 */
	public static String generateName(String name, boolean isFirst) {
		String result = "";
		if(isFirst) {
			result = name.split(StringPool.SPACE)[0];
		} else {
			result = name.split(StringPool.SPACE).length > 1 ?
					name.substring(name.split(StringPool.SPACE)[0].length() + 1) :
					name.split(StringPool.SPACE)[0];
		}
		
		return result;
	}

}
