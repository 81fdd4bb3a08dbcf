/* Stand-in for the host framework's select query (com.adventnet.ds.query). */
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery {
	void addSelectColumn(Column column);

	void addJoin(Join join);

	void addSortColumn(SortColumn sortColumn);

	void setCriteria(Criteria criteria);

	void setRange(Range range);

	/** Every table of the query: the base table, then each joined table. */
	List<String> getTableNames();

	/** SELECT of the given select list over the query's joins, criteria, sort and range. */
	String toSQL(String selectList, List<Object> params);

	/** The select list of the query's own columns ("*" is every column of that table). */
	String getSelectList();
}
