/* Stand-in for the integrated host's schedule helpers: a task's instance id. */
package com.adventnet.passtrix.client.util;

import com.adventnet.db.api.RelationalAPI;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class ScheduleUtil {
	/** The id of the named task in the host's TaskInstance table; throws when there is none. */
	public static Long getTaskInstanceId(String taskName) throws Exception {
		try (Connection conn = RelationalAPI.getInstance().getConnection();
				PreparedStatement ps = conn.prepareStatement("SELECT TASK_INSTANCE_ID FROM TaskInstance WHERE TASK_NAME = ?")) {
			ps.setString(1, taskName);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) {
					throw new Exception("No task named " + taskName);
				}
				return rs.getLong(1);
			}
		}
	}
}
