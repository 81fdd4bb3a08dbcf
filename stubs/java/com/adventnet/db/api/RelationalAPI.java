/* Stand-in for the host framework's relational API: JDBC connections to the H2 database and its schema. */
package com.adventnet.db.api;

import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.PersistenceInitializer;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class RelationalAPI {
	private static RelationalAPI inst = null;
	private final HashMap<String, LinkedHashMap<String, String>> columnTypes = new HashMap<>();
	private final HashMap<String, String> primaryKeys = new HashMap<>();

	public static synchronized RelationalAPI getInstance() {
		if (inst == null) {
			inst = new RelationalAPI();
		}
		return inst;
	}

	public Connection getConnection() throws Exception {
		return PersistenceInitializer.openConnection();
	}

	public DataSet executeQuery(SelectQuery query, Connection conn) throws Exception {
		List<Object> params = new ArrayList<>();
		PreparedStatement ps = conn.prepareStatement(query.toSQL(query.getSelectList(), params));
		for (int i = 0; i < params.size(); i++) {
			ps.setObject(i + 1, params.get(i));
		}
		return new DataSet(ps, ps.executeQuery());
	}

	public synchronized void clearMetadata() {
		columnTypes.clear();
		primaryKeys.clear();
	}

	/** Column name to type (its domain, such as SCHAR, or its SQL type) of a table, in order. */
	private synchronized LinkedHashMap<String, String> columns(String table) {
		String key = table.toUpperCase();
		if (!columnTypes.containsKey(key)) {
			LinkedHashMap<String, String> map = new LinkedHashMap<>();
			String pk = null;
			try (Connection conn = getConnection()) {
				try (PreparedStatement ps = conn.prepareStatement("SELECT COLUMN_NAME, DATA_TYPE, DOMAIN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = 'PUBLIC' AND TABLE_NAME = ? ORDER BY ORDINAL_POSITION")) {
					ps.setString(1, key);
					try (ResultSet rs = ps.executeQuery()) {
						while (rs.next()) {
							map.put(rs.getString(1), rs.getString(3) != null ? rs.getString(3) : rs.getString(2));
						}
					}
				}
				try (ResultSet rs = conn.getMetaData().getPrimaryKeys(null, "PUBLIC", key)) {
					while (rs.next()) {
						pk = rs.getString("COLUMN_NAME");
					}
				}
			} catch (Exception ex) {
				throw new IllegalStateException("Cannot read the schema of " + table, ex);
			}
			if (map.isEmpty()) {
				throw new IllegalStateException("No table " + table + " in the schema");
			}
			columnTypes.put(key, map);
			primaryKeys.put(key, pk);
		}
		return columnTypes.get(key);
	}

	public List<String> getColumnNames(String table) {
		return new ArrayList<>(columns(table).keySet());
	}

	public String getColumnType(String table, String column) {
		return columns(table).get(column.toUpperCase());
	}

	/** The single primary key column of a table, or null. */
	public String getPrimaryKey(String table) {
		columns(table);
		return primaryKeys.get(table.toUpperCase());
	}

	/** A column's value: binary as bytes, character large objects as text. */
	public static Object readValue(ResultSet rs, int index) throws Exception {
		Object value = rs.getObject(index);
		if (value instanceof Blob) {
			return ((Blob) value).getBytes(1, (int) ((Blob) value).length());
		}
		if (value instanceof Clob) {
			return ((Clob) value).getSubString(1, (int) ((Clob) value).length());
		}
		return value;
	}
}
