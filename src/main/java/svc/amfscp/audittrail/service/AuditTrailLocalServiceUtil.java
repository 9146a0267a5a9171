/*
 * Inserts one AuditTrail row per call over a plain JDBC connection taken from DataAccess. The key
 * comes from the portal counter, the company and user come from the request's ThemeDisplay, and
 * the entity's string form becomes the content.
 */
package svc.amfscp.audittrail.service;

import com.liferay.counter.kernel.service.CounterLocalServiceUtil;
import com.liferay.portal.kernel.dao.jdbc.DataAccess;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.WebKeys;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;

import javax.portlet.PortletRequest;

/**
 * Writes who did what to which entity into the AuditTrail table of META-INF/sql/tables.sql.
 */
public class AuditTrailLocalServiceUtil {
	private static final String SQL_INSERT = "insert into AuditTrail (auditTrailId, companyId, userId, className, classPK, "
			+ "action_, createDate, content) values (?, ?, ?, ?, ?, ?, ?, ?)";
	
	public static void saveAuditTrail(PortletRequest request, String className, String classPK, Object object, String action) throws Exception {
		ThemeDisplay themeDisplay = (ThemeDisplay)request.getAttribute(WebKeys.THEME_DISPLAY);
		Connection con = DataAccess.getConnection();
		
		try(PreparedStatement ps = con.prepareStatement(SQL_INSERT)) {
			// The counter is keyed by this class's name, so audit ids run in their own sequence.
			ps.setLong(1, CounterLocalServiceUtil.increment(AuditTrailLocalServiceUtil.class.getName()));
			ps.setLong(2, themeDisplay.getCompanyId());
			ps.setLong(3, themeDisplay.getUserId());
			ps.setString(4, className);
			ps.setString(5, classPK);
			ps.setString(6, action);
			ps.setTimestamp(7, new Timestamp(System.currentTimeMillis()));
			// String.valueOf turns a null object into "null" and anything else into its toString,
			// for a GuestEmail its braced field list.
			ps.setString(8, String.valueOf(object));
			ps.executeUpdate();
		} finally {
			// The connection is handed back even when the insert or the counter call throws.
			DataAccess.cleanUp(con);
		}
	}
}
