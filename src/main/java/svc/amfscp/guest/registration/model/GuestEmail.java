/*
 * Plain serializable bean mirroring one GuestEmail row. The constructor fixes the key, setters
 * fill the rest, and GuestEmailLocalServiceUtil reads every getter to bind statement parameters.
 */
package svc.amfscp.guest.registration.model;

import java.io.Serializable;
import java.util.Date;

/**
 * The e-mail address a guest typed at registration, beside the placeholder address of the portal user.
 */
public class GuestEmail implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private long guestEmailId;
	private long companyId;
	private long groupId;
	private long userId;
	private String screenName;
	private String email;
	private String identityNumber;
	private Date createDate;
	
	/**
	 * The key can be set only here, since there is no setter, so a bean's identity stays fixed
	 * once it is made.
	 */
	public GuestEmail(long guestEmailId) {
		this.guestEmailId = guestEmailId;
	}
	
	/**
	 * The key is exposed under this name rather than as getGuestEmailId. The service binds it as
	 * the key of both its update and its insert.
	 */
	public long getPrimaryKey() {
		return guestEmailId;
	}
	
	public long getCompanyId() {
		return companyId;
	}
	
	public void setCompanyId(long companyId) {
		this.companyId = companyId;
	}
	
	public long getGroupId() {
		return groupId;
	}
	
	public void setGroupId(long groupId) {
		this.groupId = groupId;
	}
	
	public long getUserId() {
		return userId;
	}
	
	public void setUserId(long userId) {
		this.userId = userId;
	}
	
	public String getScreenName() {
		return screenName;
	}
	
	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}
	
	public String getEmail() {
		return email;
	}
	
	public void setEmail(String email) {
		this.email = email;
	}
	
	public String getIdentityNumber() {
		return identityNumber;
	}
	
	public void setIdentityNumber(String identityNumber) {
		this.identityNumber = identityNumber;
	}
	
	public Date getCreateDate() {
		return createDate;
	}
	
	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}
	
	/**
	 * Lists every field, identityNumber included. AuditTrailLocalServiceUtil stores an object's
	 * string form as row content.
	 */
	@Override
	public String toString() {
		return "{guestEmailId=" + guestEmailId + ", companyId=" + companyId + ", groupId=" + groupId + ", userId=" + userId
				+ ", screenName=" + screenName + ", email=" + email + ", identityNumber=" + identityNumber + ", createDate=" + createDate + "}";
	}
}
