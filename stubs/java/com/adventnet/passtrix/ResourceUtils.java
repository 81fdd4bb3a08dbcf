/* Stand-in for the integrated host's resource helpers: the database product and version. */
package com.adventnet.passtrix;

import com.adventnet.db.api.RelationalAPI;
import java.sql.Connection;
import java.sql.DatabaseMetaData;

public class ResourceUtils {
	/** Product and version of the database, from the JDBC metadata, with the database name. */
	public static String getDBVersionString(String dbName) throws Exception {
		try (Connection conn = RelationalAPI.getInstance().getConnection()) {
			DatabaseMetaData md = conn.getMetaData();
			return md.getDatabaseProductName() + " " + md.getDatabaseProductVersion() + " (" + dbName + ")";
		}
	}
}
