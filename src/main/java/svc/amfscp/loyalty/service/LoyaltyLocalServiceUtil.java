/*
 * Maps a LoyaltyAccountDto onto one LoyaltyAccount insert. Thirteen getters are bound in column
 * order, the two dates go through toTimestamp, then the statement runs and the connection is
 * handed back to DataAccess in any case.
 */
package svc.amfscp.loyalty.service;

import com.liferay.portal.kernel.dao.jdbc.DataAccess;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Date;

import svc.amfscp.loyalty.dto.LoyaltyAccountDto;

/**
 * Opens loyalty accounts: rows of the LoyaltyAccount table of META-INF/sql/tables.sql.
 */
public class LoyaltyLocalServiceUtil {
	private static final String SQL_INSERT = "insert into LoyaltyAccount (uuid_, userId, userName, email, phoneNumber, "
			+ "firstName, lastName, gender, dob, dobyear, dobmonth, dobday, createDate) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
	
	public static void createLoyaltyAccount(LoyaltyAccountDto dto) throws Exception {
		Connection con = DataAccess.getConnection();
		
		// The try closes the statement and the finally returns the connection, even when the
		// insert fails.
		try(PreparedStatement ps = con.prepareStatement(SQL_INSERT)) {
			ps.setString(1, dto.getUuid());
			ps.setLong(2, dto.getUserId());
			ps.setString(3, dto.getUserName());
			ps.setString(4, dto.getEmail());
			ps.setString(5, dto.getPhoneNumber());
			ps.setString(6, dto.getFirstName());
			ps.setString(7, dto.getLastName());
			ps.setString(8, dto.getGender());
			ps.setTimestamp(9, toTimestamp(dto.getDob()));
			ps.setInt(10, dto.getDobyear());
			ps.setInt(11, dto.getDobmonth());
			ps.setInt(12, dto.getDobday());
			ps.setTimestamp(13, toTimestamp(dto.getCreateDate()));
			ps.executeUpdate();
		} finally {
			DataAccess.cleanUp(con);
		}
	}
	
	/**
	 * A null Date becomes a null Timestamp, which setTimestamp binds as SQL NULL.
	 */
	private static Timestamp toTimestamp(Date date) {
		return date == null ? null : new Timestamp(date.getTime());
	}
}
