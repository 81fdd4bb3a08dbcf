/* Stand-in for the host framework's writable data object. */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

public class WritableDataObject implements DataObject {
	private final LinkedHashMap<String, List<Row>> rows = new LinkedHashMap<>();
	final LinkedHashSet<Row> addedRows = new LinkedHashSet<>();
	final LinkedHashSet<Row> changedRows = new LinkedHashSet<>();

	private List<Row> rowsOf(String tableName) {
		return rows.computeIfAbsent(tableName.toUpperCase(), k -> new ArrayList<>());
	}

	/** A row read from the database: neither added nor changed. */
	void addReadRow(Row row) {
		rowsOf(row.getTableName()).add(row);
	}

	public boolean isEmpty() {
		return rows.values().stream().allMatch(List::isEmpty);
	}

	public Iterator getRows(String tableName) {
		return new ArrayList<>(rowsOf(tableName)).iterator();
	}

	public Row getFirstRow(String tableName) throws DataAccessException {
		List<Row> list = rowsOf(tableName);
		if (list.isEmpty()) {
			throw new DataAccessException("No row of " + tableName + " in the data object");
		}
		return list.get(0);
	}

	public Row getRow(String tableName) throws DataAccessException {
		return getFirstRow(tableName);
	}

	public Object getFirstValue(String tableName, String columnName) throws DataAccessException {
		return getFirstRow(tableName).get(columnName);
	}

	public Object getValue(String tableName, String columnName, Criteria criteria) throws DataAccessException {
		for (Row row : rowsOf(tableName)) {
			if (criteria == null || criteria.matches(row)) {
				return row.get(columnName);
			}
		}
		return null;
	}

	public void set(String tableName, String columnName, Object value) throws DataAccessException {
		Row row = getFirstRow(tableName);
		row.set(columnName, value);
		updateRow(row);
	}

	public void addRow(Row row) {
		rowsOf(row.getTableName()).add(row);
		addedRows.add(row);
	}

	public void updateRow(Row row) {
		if (!addedRows.contains(row)) {
			changedRows.add(row);
		}
	}
}
