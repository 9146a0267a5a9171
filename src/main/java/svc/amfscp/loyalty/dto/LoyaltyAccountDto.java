/*
 * Data holder read by LoyaltyLocalServiceUtil.createLoyaltyAccount, where each getter fills one
 * insert column in field order. The birthday is kept twice, as a Date and as three ints, and
 * nothing in this class keeps the two in step. Unset numbers stay at their defaults and are stored
 * as 0.
 */
package svc.amfscp.loyalty.dto;

import java.io.Serializable;
import java.util.Date;

/**
 * A new loyalty account: the member's name, contacts and birthday.
 */
public class LoyaltyAccountDto implements Serializable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Bound to column uuid_. Nothing here generates it, so callers set it before the insert.
	 */
	private String uuid;
	private long userId;
	private String userName;
	private String email;
	private String phoneNumber;
	private String firstName;
	private String lastName;
	private String gender;
	/**
	 * Converted to a Timestamp on insert; a null stays SQL NULL.
	 */
	private Date dob;
	/**
	 * The birthday's year, month and day as separate numbers. They default to 0 when never set,
	 * and 0 is then what gets stored.
	 */
	private int dobyear;
	private int dobmonth;
	private int dobday;
	/**
	 * Goes through the same null-tolerant conversion as dob, so an unset value is stored as NULL
	 * rather than a current time.
	 */
	private Date createDate;
	
	public String getUuid() {
		return uuid;
	}
	
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	
	public long getUserId() {
		return userId;
	}
	
	public void setUserId(long userId) {
		this.userId = userId;
	}
	
	public String getUserName() {
		return userName;
	}
	
	public void setUserName(String userName) {
		this.userName = userName;
	}
	
	public String getEmail() {
		return email;
	}
	
	public void setEmail(String email) {
		this.email = email;
	}
	
	public String getPhoneNumber() {
		return phoneNumber;
	}
	
	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}
	
	public String getFirstName() {
		return firstName;
	}
	
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}
	
	public String getLastName() {
		return lastName;
	}
	
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
	
	public String getGender() {
		return gender;
	}
	
	public void setGender(String gender) {
		this.gender = gender;
	}
	
	public Date getDob() {
		return dob;
	}
	
	public void setDob(Date dob) {
		this.dob = dob;
	}
	
	public int getDobyear() {
		return dobyear;
	}
	
	public void setDobyear(int dobyear) {
		this.dobyear = dobyear;
	}
	
	public int getDobmonth() {
		return dobmonth;
	}
	
	public void setDobmonth(int dobmonth) {
		this.dobmonth = dobmonth;
	}
	
	public int getDobday() {
		return dobday;
	}
	
	public void setDobday(int dobday) {
		this.dobday = dobday;
	}
	
	public Date getCreateDate() {
		return createDate;
	}
	
	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}
}
