package com.calvodex.pki;

import com.adventnet.db.api.RelationalAPI;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.Statement;
import org.apache.commons.io.FileUtils;

/** The test server home (server.home, set by Surefire): a fresh copy of server/conf and a new database per test run. */
public class TestServer {
	private static boolean ready = false;

	public static synchronized File home() throws Exception {
		File home = new File(System.getProperty("server.home"));
		if (!ready) {
			FileUtils.deleteDirectory(home);
			new File(home, "conf").mkdirs();
			for (String name : new String[] { "server.conf", "product.conf" }) {
				Files.copy(new File("server/conf/" + name).toPath(), new File(home, "conf/" + name).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			FileUtils.copyDirectory(new File("server/webapps/WEB-INF"), new File(home, "webapps/WEB-INF"));
			ready = true;
		}
		return home;
	}

	/** Empties the given tables. */
	public static void clear(String... tables) throws Exception {
		home();
		try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
			for (String table : tables) {
				st.executeUpdate("DELETE FROM " + table);
			}
		}
	}
}
