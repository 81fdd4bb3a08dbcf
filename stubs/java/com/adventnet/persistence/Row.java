/* Stand-in for the host framework's row: one row of a table, columns named without regard to case. */
package com.adventnet.persistence;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.LinkedHashMap;

public class Row {
	private final String tableName;
	private final LinkedHashMap<String, Object> values = new LinkedHashMap<>();

	public Row(String tableName) {
		this.tableName = tableName;
	}

	public String getTableName() {
		return tableName;
	}

	/** A binary value reads back as a new InputStream each time. */
	public Object get(String columnName) {
		Object value = values.get(columnName.toUpperCase());
		return value instanceof byte[] ? new ByteArrayInputStream((byte[]) value) : value;
	}

	public void set(String columnName, Object value) {
		if (value instanceof InputStream) {
			try {
				value = ((InputStream) value).readAllBytes();
			} catch (Exception ex) {
				throw new IllegalArgumentException("Cannot read the value of " + columnName, ex);
			}
		}
		values.put(columnName.toUpperCase(), value);
	}

	LinkedHashMap<String, Object> getValues() {
		return values;
	}
}
