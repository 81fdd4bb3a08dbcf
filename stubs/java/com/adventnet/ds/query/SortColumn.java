/* Stand-in for the host framework's sort column (com.adventnet.ds.query). */
package com.adventnet.ds.query;

public class SortColumn {
	private final Column column;
	private final boolean ascending;

	public SortColumn(String tableAlias, String columnName, boolean ascending) {
		this(new Column(tableAlias, columnName), ascending);
	}

	public SortColumn(Column column, boolean ascending) {
		this.column = column;
		this.ascending = ascending;
	}

	String toSQL() {
		return column.toSQL() + (ascending ? " ASC" : " DESC");
	}
}
