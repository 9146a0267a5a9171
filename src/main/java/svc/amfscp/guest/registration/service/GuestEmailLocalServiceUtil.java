/*
 * Saves GuestEmail beans with plain JDBC. updateGuestEmail first tries an update by key and
 * inserts only when no row changed. Both statements share one parameter binder because their
 * placeholders are laid out in the same order.
 */
package svc.amfscp.guest.registration.service;

import com.liferay.portal.kernel.dao.jdbc.DataAccess;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;

import svc.amfscp.guest.registration.model.GuestEmail;

/**
 * Keeps GuestEmail rows in the portal's database (table GuestEmail of META-INF/sql/tables.sql).
 */
public class GuestEmailLocalServiceUtil {
	/**
	 * The key comes last in both statements so that execute can bind parameter 8 to it for either
	 * one.
	 */
	private static final String SQL_UPDATE = "update GuestEmail set companyId = ?, groupId = ?, userId = ?, screenName = ?, "
			+ "email = ?, identityNumber = ?, createDate = ? where guestEmailId = ?";
	private static final String SQL_INSERT = "insert into GuestEmail (companyId, groupId, userId, screenName, email, "
			+ "identityNumber, createDate, guestEmailId) values (?, ?, ?, ?, ?, ?, ?, ?)";
	
	/**
	 * Only builds the bean; nothing is stored until updateGuestEmail is called.
	 */
	public static GuestEmail createGuestEmail(long guestEmailId) {
		return new GuestEmail(guestEmailId);
	}
	
	/**
	 * Inserts the row, or updates it where its primary key is there already.
	 */
	public static GuestEmail updateGuestEmail(GuestEmail guestEmail) throws Exception {
		Connection con = DataAccess.getConnection();
		
		try {
			// An update count of 0 means no row has this key yet, so the same values are inserted
			// instead.
			if(execute(con, SQL_UPDATE, guestEmail) == 0) {
				execute(con, SQL_INSERT, guestEmail);
			}
		} finally {
			DataAccess.cleanUp(con);
		}
		
		return guestEmail;
	}
	
	private static int execute(Connection con, String sql, GuestEmail guestEmail) throws Exception {
		try(PreparedStatement ps = con.prepareStatement(sql)) {
			ps.setLong(1, guestEmail.getCompanyId());
			ps.setLong(2, guestEmail.getGroupId());
			ps.setLong(3, guestEmail.getUserId());
			ps.setString(4, guestEmail.getScreenName());
			ps.setString(5, guestEmail.getEmail());
			ps.setString(6, guestEmail.getIdentityNumber());
			// A null createDate is bound as SQL NULL instead of failing on getTime.
			ps.setTimestamp(7, guestEmail.getCreateDate() == null ? null : new Timestamp(guestEmail.getCreateDate().getTime()));
			ps.setLong(8, guestEmail.getPrimaryKey());
			
			return ps.executeUpdate();
		}
	}
}
