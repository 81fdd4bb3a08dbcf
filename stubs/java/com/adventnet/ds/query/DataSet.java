/* Stand-in for the host framework's data set (com.adventnet.ds.query): the rows of a query read from a JDBC result. */
package com.adventnet.ds.query;

import com.adventnet.db.api.RelationalAPI;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;

public class DataSet {
	private final Statement statement;
	private final ResultSet resultSet;

	public DataSet(Statement statement, ResultSet resultSet) {
		this.statement = statement;
		this.resultSet = resultSet;
	}

	public boolean next() throws Exception {
		return resultSet.next();
	}

	/** The value of the first column whose label or alias is the given name, ignoring case. */
	public Object getValue(String columnName) throws Exception {
		ResultSetMetaData meta = resultSet.getMetaData();
		for (int i = 1; i <= meta.getColumnCount(); i++) {
			if (meta.getColumnLabel(i).equalsIgnoreCase(columnName)) {
				return RelationalAPI.readValue(resultSet, i);
			}
		}
		throw new Exception("No column " + columnName + " in data set");
	}

	public void close() throws Exception {
		resultSet.close();
		statement.close();
	}
}
