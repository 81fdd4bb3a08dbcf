/* Stand-in for the host framework's task scheduler: stores a task's admin status on its task row. */
package com.adventnet.taskengine;

import com.adventnet.db.api.RelationalAPI;
import java.sql.Connection;
import java.sql.PreparedStatement;

public class Scheduler {
	private static Scheduler inst = null;

	public static synchronized Scheduler getInstance() {
		if (inst == null) {
			inst = new Scheduler();
		}
		return inst;
	}

	public void setTaskInputAdminStatus(Long taskInstanceId, int adminStatus) throws Exception {
		try (Connection conn = RelationalAPI.getInstance().getConnection();
				PreparedStatement ps = conn.prepareStatement("UPDATE TaskInstance SET ADMIN_STATUS = ? WHERE TASK_INSTANCE_ID = ?")) {
			ps.setInt(1, adminStatus);
			ps.setLong(2, taskInstanceId);
			if (ps.executeUpdate() == 0) {
				throw new Exception("No task instance " + taskInstanceId);
			}
		}
	}
}
