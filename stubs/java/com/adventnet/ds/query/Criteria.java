/* Stand-in for the host framework's criteria (com.adventnet.ds.query): a comparison, or two joined by AND. */
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Criteria {
	private Column column;
	private Object value;
	private int comparator;
	private Criteria left;
	private Criteria right;

	public Criteria(Column column, Object value, int comparator) {
		this.column = column;
		this.value = value;
		this.comparator = comparator;
	}

	private Criteria(Criteria left, Criteria right) {
		this.left = left;
		this.right = right;
	}

	public Criteria and(Criteria other) {
		return new Criteria(this, other);
	}

	/** The table of the first comparison. */
	public String getTableName() {
		return left != null ? left.getTableName() : column.getTableAlias();
	}

	/** Appends the SQL condition to the query and its values to params. */
	public String toSQL(List<Object> params) {
		if (left != null) {
			return "(" + left.toSQL(params) + " AND " + right.toSQL(params) + ")";
		}
		String col = column.toSQL();
		if (comparator == QueryConstants.IN || comparator == QueryConstants.NOT_IN) {
			List<Object> values = values();
			if (values.isEmpty()) {
				return comparator == QueryConstants.IN ? "1=0" : "1=1";
			}
			StringBuilder sb = new StringBuilder(col).append(comparator == QueryConstants.IN ? " IN (" : " NOT IN (");
			for (int i = 0; i < values.size(); i++) {
				sb.append(i > 0 ? ",?" : "?");
				params.add(values.get(i));
			}
			return sb.append(")").toString();
		}
		// Any comparator other than IN, NOT_IN and NOT_EQUAL is handled here as equality: a null
		// value gives IS NULL and any other value gives = ?. The framework's criteria also accept
		// ordering and pattern comparators such as GREATER_THAN or LIKE, which this stub's
		// QueryConstants does not define.
		if (value == null) {
			return col + (comparator == QueryConstants.NOT_EQUAL ? " IS NOT NULL" : " IS NULL");
		}
		params.add(value);
		return col + (comparator == QueryConstants.NOT_EQUAL ? " <> ?" : " = ?");
	}

	/** Whether a row of the criteria's table meets it; comparisons on other tables are not tested. */
	public boolean matches(Row row) {
		if (left != null) {
			return left.matches(row) && right.matches(row);
		}
		if (!column.getTableAlias().equalsIgnoreCase(row.getTableName())) {
			return true;
		}
		Object actual = row.get(column.getColumnName());
		if (comparator == QueryConstants.IN || comparator == QueryConstants.NOT_IN) {
			boolean found = false;
			for (Object v : values()) {
				found = found || same(actual, v);
			}
			return comparator == QueryConstants.IN ? found : !found;
		}
		return comparator == QueryConstants.NOT_EQUAL ? !same(actual, value) : same(actual, value);
	}

	private List<Object> values() {
		List<Object> list = new ArrayList<>();
		if (value instanceof Collection) {
			list.addAll((Collection) value);
		} else if (value != null && value.getClass().isArray()) {
			for (int i = 0; i < Array.getLength(value); i++) {
				list.add(Array.get(value, i));
			}
		} else if (value != null) {
			list.add(value);
		}
		return list;
	}

	private static boolean same(Object a, Object b) {
		if (a == null || b == null) {
			return a == b;
		}
		if (a instanceof Boolean || b instanceof Boolean) {
			return String.valueOf(a).equalsIgnoreCase(String.valueOf(b));
		}
		return String.valueOf(a).equals(String.valueOf(b));
	}
}
