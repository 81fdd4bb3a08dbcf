/* Stand-in for the host framework's persistence service. */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;

public interface Persistence {
	DataObject get(String tableName, Criteria criteria) throws DataAccessException;

	DataObject get(SelectQuery query) throws DataAccessException;

	DataObject add(DataObject dataObject) throws DataAccessException;

	DataObject update(DataObject dataObject) throws DataAccessException;

	void delete(Criteria criteria) throws DataAccessException;
}
