/*
 * Stand-in for the host framework's persistence service, over the H2 database that
 * PersistenceInitializer opens. Values reach the database as parameters.
 */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PMPThreadLocal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class PersistenceImpl implements Persistence {
	private static PersistenceImpl inst = null;

	public static synchronized PersistenceImpl getInstance() {
		if (inst == null) {
			inst = new PersistenceImpl();
		}
		return inst;
	}

	public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
		SelectQuery query = new SelectQueryImpl(new Table(tableName));
		query.setCriteria(criteria);
		return get(query);
	}

	/** The rows of every table in the query, each row once. */
	public DataObject get(SelectQuery query) throws DataAccessException {
		RelationalAPI api = RelationalAPI.getInstance();
		List<String> tables = query.getTableNames();
		StringBuilder select = new StringBuilder();
		for (String table : tables) {
			for (String column : api.getColumnNames(table)) {
				select.append(select.length() > 0 ? ", " : "").append(table).append('.').append(column);
			}
		}
		List<Object> params = new ArrayList<>();
		String sql = query.toSQL(select.toString(), params);
		WritableDataObject dobj = new WritableDataObject();
		Long[] orgRange = organizationRange();
		try (Connection conn = api.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
			setParams(ps, params);
			HashSet<String> seen = new HashSet<>();
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					int index = 1;
					for (String table : tables) {
						Row row = new Row(table);
						for (String column : api.getColumnNames(table)) {
							row.set(column, RelationalAPI.readValue(rs, index++));
						}
						String pk = api.getPrimaryKey(table);
						if (pk != null && row.get(pk) == null) {
							continue;
						}
						String key = table.toUpperCase() + ":" + (pk != null ? String.valueOf(row.get(pk)) : row.getValues().toString());
						if (seen.add(key) && inOrganization(row, pk, orgRange)) {
							dobj.addReadRow(row);
						}
					}
				}
			}
		} catch (Exception ex) {
			throw new DataAccessException("Query failed: " + sql, ex);
		}
		return dobj;
	}

	/** The current organization's id range when the organization filter applies, else null. */
	private Long[] organizationRange() throws DataAccessException {
		if (!MSPUtil.isMSPEnabled || "true".equals(PMPThreadLocal.getSkipOrganizationFilter()) || PMPThreadLocal.getOrganization() == null) {
			return null;
		}
		Long[] range = MSPUtil.getOrgIdRange();
		return range != null ? range : new Long[] { 0L, -1L };
	}

	private boolean inOrganization(Row row, String pk, Long[] range) {
		if (range == null || pk == null || !(row.get(pk) instanceof Number)) {
			return true;
		}
		long id = ((Number) row.get(pk)).longValue();
		return id >= range[0] && id <= range[1];
	}

	public DataObject add(DataObject dataObject) throws DataAccessException {
		return update(dataObject);
	}

	/** Inserts the added rows and updates the changed rows by primary key. */
	public DataObject update(DataObject dataObject) throws DataAccessException {
		WritableDataObject dobj = (WritableDataObject) dataObject;
		RelationalAPI api = RelationalAPI.getInstance();
		try (Connection conn = api.getConnection()) {
			for (Row row : dobj.addedRows) {
				insert(conn, api, row);
			}
			for (Row row : dobj.changedRows) {
				updateRow(conn, api, row);
			}
		} catch (Exception ex) {
			throw new DataAccessException("Update failed: " + ex.getMessage(), ex);
		}
		dobj.addedRows.clear();
		dobj.changedRows.clear();
		return dobj;
	}

	/** A new row of an organization gets the next free id inside that organization's id range. */
	private void insert(Connection conn, RelationalAPI api, Row row) throws Exception {
		String pk = api.getPrimaryKey(row.getTableName());
		Long[] range = organizationRange();
		if (pk != null && row.get(pk) == null && range != null && range[0] <= range[1]) {
			row.set(pk, nextIdInRange(conn, row.getTableName(), pk, range));
		}
		List<String> columns = new ArrayList<>();
		List<Object> params = new ArrayList<>();
		for (Map.Entry<String, Object> entry : row.getValues().entrySet()) {
			columns.add(entry.getKey());
			params.add(entry.getValue());
		}
		String sql = "INSERT INTO " + row.getTableName() + " (" + String.join(", ", columns) + ") VALUES (" + "?, ".repeat(columns.size()).replaceAll(", $", "") + ")";
		if (columns.isEmpty()) {
			sql = "INSERT INTO " + row.getTableName() + " DEFAULT VALUES";
		}
		try (PreparedStatement ps = pk != null ? conn.prepareStatement(sql, new String[] { pk }) : conn.prepareStatement(sql)) {
			setParams(ps, params);
			ps.executeUpdate();
			if (pk != null && row.get(pk) == null) {
				try (ResultSet keys = ps.getGeneratedKeys()) {
					if (keys.next()) {
						row.set(pk, keys.getObject(1));
					}
				}
			}
		}
	}

	private long nextIdInRange(Connection conn, String table, String pk, Long[] range) throws Exception {
		try (PreparedStatement ps = conn.prepareStatement("SELECT MAX(" + pk + ") FROM " + table + " WHERE " + pk + " BETWEEN ? AND ?")) {
			ps.setLong(1, range[0]);
			ps.setLong(2, range[1]);
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				long max = rs.getLong(1);
				return rs.wasNull() ? range[0] : max + 1;
			}
		}
	}

	private void updateRow(Connection conn, RelationalAPI api, Row row) throws Exception {
		String pk = api.getPrimaryKey(row.getTableName());
		if (pk == null) {
			throw new DataAccessException("Table " + row.getTableName() + " has no primary key to update by");
		}
		List<String> sets = new ArrayList<>();
		List<Object> params = new ArrayList<>();
		for (Map.Entry<String, Object> entry : row.getValues().entrySet()) {
			if (!entry.getKey().equalsIgnoreCase(pk)) {
				sets.add(entry.getKey() + " = ?");
				params.add(entry.getValue());
			}
		}
		params.add(row.get(pk));
		try (PreparedStatement ps = conn.prepareStatement("UPDATE " + row.getTableName() + " SET " + String.join(", ", sets) + " WHERE " + pk + " = ?")) {
			setParams(ps, params);
			ps.executeUpdate();
		}
	}

	/** Deletes the rows of the criteria's table that meet it. */
	public void delete(Criteria criteria) throws DataAccessException {
		List<Object> params = new ArrayList<>();
		String sql = "DELETE FROM " + criteria.getTableName() + " WHERE " + criteria.toSQL(params);
		try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
			setParams(ps, params);
			ps.executeUpdate();
		} catch (Exception ex) {
			throw new DataAccessException("Delete failed: " + sql, ex);
		}
	}

	static void setParams(PreparedStatement ps, List<Object> params) throws Exception {
		for (int i = 0; i < params.size(); i++) {
			Object value = params.get(i);
			if (value instanceof Date && !(value instanceof Timestamp)) {
				value = new Timestamp(((Date) value).getTime());
			}
			ps.setObject(i + 1, value);
		}
	}
}
