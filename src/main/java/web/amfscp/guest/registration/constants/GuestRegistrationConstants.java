/*
 * Shared keys, JSP paths, status codes and step numbers that tie the guest registration portlet,
 * its action and render commands, and their session data together.
 */
package web.amfscp.guest.registration.constants;

public class GuestRegistrationConstants {
	public static final String DEF_AJAX_ERROR = "RXJyb3Igb2NjdXJlZCB3aGlsZSBwcm9jZXNzaW5nIHlvdXIgcmVxdWVzdA==";
	
	public static final String DIRECTORY_BRANCH = "DTY_BRANCH";
	public static final String BRANCH_CONVENTIONAL = "1";
	public static final String BRANCH_SYARIAH = "2";
	
	public static final String GUEST_REGISTER_URL = "/guest-registration";
	public static final String PAGE_LOGIN = "/login";
	
	public static final String GUEST_OTP_JSP = "/otp-view.jsp";
	public static final String GUEST_PASSWORD_JSP = "/password.jsp";
	
	public static final String GENERATE_OTP_RESOURCE = "generateOtp";
	public static final String VERIFY_OTP_RESOURCE = "verifyOtp";
	public static final String RESEND_OTP_RESOURCE = "resendOtp";
	public static final String RESET_RESOURCE = "resetResource";
	
	public static final String GUEST_REGISTER_RESOURCE = "guestRegisterResource";
	/**
	 * The last three names match the mvc.command.name properties of GuestPasswordRender,
	 * GuestOtpRender and GuestRegisAction.
	 */
	public static final String REGIS_GUEST_PASSWORD_RENDER = "regisPasswordRender";
	public static final String REGIS_GUEST_OTP_RENDER = "regisOtpRender";
	public static final String REGIS_GUEST_PASSWORD_ACTION = "regisGuestPasswordAction";
	
	public static final int SC_DATA_NOT_VALID = 420;
	public static final int SC_SESSION_LOST = 421;
	
	public static final int SC_CUSTOMER_NOT_FOUND = 510;
	public static final int SC_CUSTOMER_EXIST = 511;
	public static final int SC_INVALID_PHONE = 512;
	public static final int SC_INVALID_OTP = 513;
	public static final int SC_EXPIRED_OTP = 514;
	public static final int SC_RETRY_OTP = 515;
	public static final int SC_RETRY_AGAIN_OTP = 516;
	
	/**
	 * Progress markers kept in the record's currentStep. The landing render sets 3, GuestOtpRender
	 * accepts only 4, and GuestPasswordRender sets 5.
	 */
	public static final int STEP_REGIS_INPUT = 3;
	public static final int STEP_REGIS_OTP = 4;
	public static final int STEP_REGIS_PASSWORD = 5;
	
	public static final String TRANSACTION_REGISTRATION = "Register as Guest";
	
	public static final int MAX_COUNT_OTP = 3;
	
	/**
	 * Session key for the boolean GuestRegisAction stores after creating the user. The landing
	 * render removes it and passes the result on as flagSuccess.
	 */
	public static final String SESSION_SUCCESS_REGIS = "SESSION_SUCCESS_REGIS_GUEST";
	
	/**
	 * Session key under which the GuestRegisterDto carries the registration across steps.
	 */
	public static final String SESSION_REGIS = "SESSION_REGIS_GUEST";
}
