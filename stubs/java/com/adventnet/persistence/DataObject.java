/* Stand-in for the host framework's data object: rows of several tables, with what was added or changed. */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import java.util.Iterator;

public interface DataObject {
	boolean isEmpty() throws DataAccessException;

	Iterator getRows(String tableName) throws DataAccessException;

	Row getFirstRow(String tableName) throws DataAccessException;

	Row getRow(String tableName) throws DataAccessException;

	Object getFirstValue(String tableName, String columnName) throws DataAccessException;

	Object getValue(String tableName, String columnName, Criteria criteria) throws DataAccessException;

	void set(String tableName, String columnName, Object value) throws DataAccessException;

	void addRow(Row row) throws DataAccessException;

	void updateRow(Row row) throws DataAccessException;
}
