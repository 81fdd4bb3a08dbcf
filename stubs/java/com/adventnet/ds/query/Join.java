/* Stand-in for the host framework's query join (com.adventnet.ds.query): type 2 inner, 1 left outer. */
package com.adventnet.ds.query;

public class Join {
	public static final int LEFT_JOIN = 1;
	private final String baseTable;
	private final String referencedTable;
	private final String[] baseColumns;
	private final String[] referencedColumns;
	private final int joinType;

	public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns, int joinType) {
		this.baseTable = baseTable;
		this.referencedTable = referencedTable;
		this.baseColumns = baseColumns;
		this.referencedColumns = referencedColumns;
		this.joinType = joinType;
	}

	public String getReferencedTableName() {
		return referencedTable;
	}

	String toSQL() {
		StringBuilder sb = new StringBuilder(joinType == LEFT_JOIN ? " LEFT OUTER JOIN " : " INNER JOIN ");
		sb.append(referencedTable).append(" ON ");
		for (int i = 0; i < baseColumns.length; i++) {
			if (i > 0) {
				sb.append(" AND ");
			}
			sb.append(baseTable).append('.').append(baseColumns[i]).append(" = ").append(referencedTable).append('.').append(referencedColumns[i]);
		}
		return sb.toString();
	}
}
