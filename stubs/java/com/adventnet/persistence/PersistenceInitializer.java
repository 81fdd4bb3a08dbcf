/*
 * Stand-in for the host framework's persistence start-up: reads conf/server.conf under server.home
 * and opens the H2 database it names. On a cold start (no schema yet) it runs the host's schema,
 * the product's schema, the host's initial data and the product's.
 */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PersistenceInitializer {
	private static final Logger logger = Logger.getLogger(PersistenceInitializer.class.getName());
	private static Properties conf = new Properties();
	private static String serverHome = null;
	private static String url = null;
	private static boolean coldStart = false;

	/** Opens the database of the current server.home, once per home. */
	public static synchronized void initialize() throws Exception {
		String home = new File(System.getProperty("server.home", "server")).getCanonicalPath();
		if (home.equals(serverHome)) {
			return;
		}
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(new File(home, "conf" + File.separator + "server.conf"))) {
			props.load(in);
		}
		conf = props;
		serverHome = home;
		url = props.getProperty("db.url").replace("${server.home}", home.replace('\\', '/'));
		RelationalAPI.getInstance().clearMetadata();
		try (Connection conn = DriverManager.getConnection(url, props.getProperty("db.user", "sa"), props.getProperty("db.password", ""))) {
			try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = 'AAALOGIN'")) {
				rs.next();
				coldStart = rs.getInt(1) == 0;
			}
			if (coldStart) {
				try (Statement st = conn.createStatement()) {
					for (String script : new String[] { "host-schema.sql", "pki-schema.sql", "host-data.sql", "pki-data.sql" }) {
						st.execute("RUNSCRIPT FROM 'classpath:/" + script + "'");
					}
				}
				logger.log(Level.INFO, "Database created at " + url);
			}
		}
	}

	public static Connection openConnection() throws Exception {
		initialize();
		return DriverManager.getConnection(url, conf.getProperty("db.user", "sa"), conf.getProperty("db.password", ""));
	}

	public static String getConfigurationValue(String name) {
		try {
			initialize();
		} catch (Exception ex) {
			logger.log(Level.INFO, "Cannot read server.conf", ex);
		}
		return conf.getProperty(name);
	}

	public static boolean isColdStart() {
		return coldStart;
	}
}
