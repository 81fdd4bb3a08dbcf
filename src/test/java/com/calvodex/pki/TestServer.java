package com.calvodex.pki;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.pki.util.PKILookupUtil;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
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

	/** Runs the statement: the first value of a query's first row, else the generated key (0 when none). */
	public static long sql(String statement, Object... params) throws Exception {
		try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement(statement, Statement.RETURN_GENERATED_KEYS)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			ResultSet rs = ps.execute() ? ps.getResultSet() : ps.getGeneratedKeys();
			return rs.next() ? rs.getLong(1) : 0;
		}
	}

	/** Adds a row of the given column names and values through the persistence; it holds its generated key. */
	public static Row insert(String table, Object... nameValues) throws Exception {
		Row row = new Row(table);
		for (int i = 0; i < nameValues.length; i += 2) {
			row.set((String) nameValues[i], nameValues[i + 1]);
		}
		DataObject dobj = new WritableDataObject();
		dobj.addRow(row);
		PKILookupUtil.getPersistence().add(dobj);
		return row;
	}
}
