package com.calvodex.pki.api;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.calvodex.pki.util.PKIServerUtil;

import java.sql.Connection;
import java.util.HashMap;
import java.util.HashSet;

public class RESTApiQueryUtil {
	private static RESTApiQueryUtil inst = null;

	public static RESTApiQueryUtil getInstance() {
		if (inst == null) {
			inst = new RESTApiQueryUtil();
		}
		return inst;
	}

	/**
	 * Counts the query's records (distinct values of countColumn), puts "records" and "total" (pages) in map, and
	 * sets the asked page's range and the sort (ascending when asc) on the query.
	 */
	public void addPagingContextDetails(SelectQuery query, Column sortColumn, JQGridRequestParams jqParams, HashMap map, Column countColumn, boolean asc) throws Exception {
		HashSet ids = new HashSet();
		Connection conn = RelationalAPI.getInstance().getConnection();
		DataSet ds = null;
		try {
			ds = RelationalAPI.getInstance().executeQuery(query, conn);
			while (ds.next()) {
				ids.add(ds.getValue(countColumn.getColumnName()));
			}
		} finally {
			PKIServerUtil.closeDataSet(ds);
			conn.close();
		}
		int rows = jqParams.ctx.rowsPerPage;
		map.put("records", ids.size()); //NO I18N
		map.put("total", (ids.size() + rows - 1) / rows); //NO I18N
		query.setRange(new Range((jqParams.ctx.pageNumber - 1) * rows + 1, rows));
		query.addSortColumn(new SortColumn(sortColumn, asc));
	}
}
