/* Stand-in for the host framework's select query (com.adventnet.ds.query), turned into H2 SQL with parameters. */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {
	private final Table table;
	private final List<Column> selectColumns = new ArrayList<>();
	private final List<Join> joins = new ArrayList<>();
	private final List<SortColumn> sortColumns = new ArrayList<>();
	private Criteria criteria;
	private Range range;

	public SelectQueryImpl(Table table) {
		this.table = table;
	}

	public void addSelectColumn(Column column) {
		selectColumns.add(column);
	}

	public void addJoin(Join join) {
		joins.add(join);
	}

	public void addSortColumn(SortColumn sortColumn) {
		sortColumns.add(sortColumn);
	}

	public void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}

	public void setRange(Range range) {
		this.range = range;
	}

	public List<String> getTableNames() {
		List<String> names = new ArrayList<>();
		names.add(table.getTableName());
		for (Join join : joins) {
			names.add(join.getReferencedTableName());
		}
		return names;
	}

	public String getSelectList() {
		StringBuilder sb = new StringBuilder();
		for (Column column : selectColumns) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			if ("*".equals(column.getColumnName())) {
				sb.append(column.getTableAlias()).append(".*");
			} else {
				sb.append(column.toSQL());
				if (column.getColumnAlias() != null) {
					sb.append(" AS ").append(column.getColumnAlias());
				}
			}
		}
		return sb.toString();
	}

	public String toSQL(String selectList, List<Object> params) {
		StringBuilder sb = new StringBuilder("SELECT ").append(selectList).append(" FROM ").append(table.getTableName());
		for (Join join : joins) {
			sb.append(join.toSQL());
		}
		if (criteria != null) {
			sb.append(" WHERE ").append(criteria.toSQL(params));
		}
		for (int i = 0; i < sortColumns.size(); i++) {
			sb.append(i == 0 ? " ORDER BY " : ", ").append(sortColumns.get(i).toSQL());
		}
		if (range != null) {
			sb.append(range.toSQL());
		}
		return sb.toString();
	}
}
