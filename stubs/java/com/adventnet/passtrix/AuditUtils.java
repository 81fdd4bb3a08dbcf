/* Stand-in for the integrated host's audit helpers: the organizations and their id ranges. */
package com.adventnet.passtrix;

import com.adventnet.db.api.RelationalAPI;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;

public class AuditUtils {
	/** Organization id -> {first id, last id}, from the host's organization table. */
	public static HashMap<Long, Long[]> getOrganizationDetails() {
		HashMap<Long, Long[]> details = new HashMap<>();
		try (Connection conn = RelationalAPI.getInstance().getConnection();
				PreparedStatement ps = conn.prepareStatement("SELECT ORG_ID, FIRST_ID, LAST_ID FROM Organization");
				ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				details.put(rs.getLong(1), new Long[] { rs.getLong(2), rs.getLong(3) });
			}
		} catch (Exception ex) {
			throw new IllegalStateException("Cannot read the organizations", ex);
		}
		return details;
	}

	/** No effect: the host's audit texts are not loaded in this stand-in. */
	public static void populateI18NData() {
	}
}
