/* Stand-in for the host framework's query column (com.adventnet.ds.query); its data type comes from the H2 schema. */
package com.adventnet.ds.query;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;

public class Column {
	private final String tableAlias;
	private final String columnName;
	private final String columnAlias;

	public Column(String tableAlias, String columnName) {
		this(tableAlias, columnName, null);
	}

	public Column(String tableAlias, String columnName, String columnAlias) {
		this.tableAlias = tableAlias;
		this.columnName = columnName;
		this.columnAlias = columnAlias;
	}

	public String getTableAlias() {
		return tableAlias;
	}

	public String getColumnName() {
		return columnName;
	}

	public String getColumnAlias() {
		return columnAlias;
	}

	/** The type of the column in the schema: its domain (SCHAR, SBLOB) or its base SQL type. */
	public String getDataType() {
		return RelationalAPI.getInstance().getColumnType(tableAlias, columnName);
	}

	public ColumnDefinition getDefinition() {
		return new ColumnDefinition(getDataType());
	}

	public boolean isEncrypted() {
		String type = getDataType();
		return "SCHAR".equals(type) || "SBLOB".equals(type);
	}

	String toSQL() {
		return tableAlias + "." + columnName;
	}
}
