/* Stand-in for the host framework's column definition: the column's data type in the schema. */
package com.adventnet.db.persistence.metadata;

public class ColumnDefinition {
	private final String dataType;

	public ColumnDefinition(String dataType) {
		this.dataType = dataType;
	}

	public String getDataType() {
		return dataType;
	}
}
