/* Stand-in for the integrated host's persistence helpers, over the H2 database. handleScharXmlPopulatedValues has no effect. */
package com.adventnet.passtrix;

import com.adventnet.db.api.RelationalAPI;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class PersistenceHandler {
	public static boolean isMSSQL = false;

	/** The number of rows of the table whose column is set. */
	public static int getRowCount(String table, String column) throws Exception {
		try (Connection conn = RelationalAPI.getInstance().getConnection();
				PreparedStatement ps = conn.prepareStatement("SELECT COUNT(" + column + ") FROM " + table);
				ResultSet rs = ps.executeQuery()) {
			rs.next();
			return rs.getInt(1);
		}
	}

	/** Stores the class of the named authenticator in the host's AuthConfig table. */
	public static void updateAuthConfig(String name, String className) throws Exception {
		try (Connection conn = RelationalAPI.getInstance().getConnection();
				PreparedStatement ps = conn.prepareStatement("MERGE INTO AuthConfig (NAME, CLASS_NAME) KEY (NAME) VALUES (?, ?)")) {
			ps.setString(1, name);
			ps.setString(2, className);
			ps.executeUpdate();
		}
	}

	/** No effect: this stand-in populates no encrypted XML values. */
	public static void handleScharXmlPopulatedValues() {
	}
}
