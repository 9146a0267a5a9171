/*
 * Holds one registration's form values, progress and OTP state, and is Serializable so it can sit
 * in the portlet session. setValues keeps the name, birth date and e-mail, normalizes the typed
 * phone into three forms, and derives fixedEmail from the 62 form. The remaining fields are filled
 * by their own setters as the registration moves on.
 */
package web.amfscp.guest.registration.dto;

import java.io.Serializable;
import java.util.Date;

/**
 * The state of one guest registration, kept in the portlet session between the steps.
 */
public class GuestRegisterDto implements Serializable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * The prefix stripped from typed numbers and put back in front of phoneEntered.
	 */
	private static final String COUNTRY_CODE = "62";
	// The portal user's e-mail is a placeholder under a domain that is no real one; the typed
	// e-mail is kept in GuestEmail.
	private static final String FIXED_EMAIL_DOMAIN = "@guest.invalid";
	
	/**
	 * currentStep is read back through getCurrentStep, while lastStep has a setter only and
	 * appears just in toString.
	 */
	private int currentStep;
	private int lastStep;
	private Date apiOtpExpiredDate;
	/**
	 * Kept beside apiOtpExpiredDate; this class does no arithmetic with either value.
	 */
	private int expiredTimeoutOtp;
	/**
	 * Stays false until setVerified(true) is called.
	 */
	private boolean verified;
	private String fullName;
	private String phoneNumber;
	private String phoneEntered;
	private String phoneZeroStart;
	private String fixedEmail;
	private String dob;
	private String email;
	private String identityNumber;
	private String gender;
	private String password;
	private String otpCode;
	
	/**
	 * Keeps the form's values and derives the phone forms from the number as typed: "0812…",
	 * "812…", "62812…" and "+62812…" all give phoneNumber "812…", phoneEntered "62812…" and
	 * phoneZeroStart "0812…".
	 */
	public void setValues(String fullName, String phoneNumber, String dob, String email) {
		this.fullName = fullName;
		this.dob = dob;
		this.email = email;
		
		// Non-digits are removed first, so "+62 812-34" becomes "6281234", and phoneNumber must
		// not be null. Only one prefix is stripped, and 62 is checked before 0.
		String phone = phoneNumber.replaceAll("[^0-9]", "");
		if(phone.startsWith(COUNTRY_CODE)) {
			phone = phone.substring(COUNTRY_CODE.length());
		} else if(phone.startsWith("0")) {
			phone = phone.substring(1);
		}
		
		this.phoneNumber = phone;
		this.phoneEntered = COUNTRY_CODE.concat(phone);
		this.phoneZeroStart = "0".concat(phone);
		this.fixedEmail = phoneEntered.concat(FIXED_EMAIL_DOMAIN);
	}
	
	public int getCurrentStep() {
		return currentStep;
	}
	
	public void setCurrentStep(int currentStep) {
		this.currentStep = currentStep;
	}
	
	public void setLastStep(int lastStep) {
		this.lastStep = lastStep;
	}
	
	public Date getApiOtpExpiredDate() {
		return apiOtpExpiredDate;
	}
	
	public void setApiOtpExpiredDate(Date apiOtpExpiredDate) {
		this.apiOtpExpiredDate = apiOtpExpiredDate;
	}
	
	public int getExpiredTimeoutOtp() {
		return expiredTimeoutOtp;
	}
	
	public void setExpiredTimeoutOtp(int expiredTimeoutOtp) {
		this.expiredTimeoutOtp = expiredTimeoutOtp;
	}
	
	public boolean isVerified() {
		return verified;
	}
	
	public void setVerified(boolean verified) {
		this.verified = verified;
	}
	
	public String getFullName() {
		return fullName;
	}
	
	public String getPhoneNumber() {
		return phoneNumber;
	}
	
	public String getPhoneEntered() {
		return phoneEntered;
	}
	
	public String getPhoneZeroStart() {
		return phoneZeroStart;
	}
	
	public String getFixedEmail() {
		return fixedEmail;
	}
	
	public String getDob() {
		return dob;
	}
	
	public String getEmail() {
		return email;
	}
	
	public String getIdentityNumber() {
		return identityNumber;
	}
	
	public void setIdentityNumber(String identityNumber) {
		this.identityNumber = identityNumber;
	}
	
	public String getGender() {
		return gender;
	}
	
	public void setGender(String gender) {
		this.gender = gender;
	}
	
	public String getPassword() {
		return password;
	}
	
	public void setPassword(String password) {
		this.password = password;
	}
	
	public String getOtpCode() {
		return otpCode;
	}
	
	public void setOtpCode(String otpCode) {
		this.otpCode = otpCode;
	}
	
	@Override
	public String toString() {
		// Leaves out name, e-mail, identity number, password and OTP code, showing only steps,
		// phone and the verified flag.
		return "GuestRegisterDto[step=" + currentStep + ", lastStep=" + lastStep + ", phone=" + phoneEntered + ", verified=" + verified + "]";
	}
}
