/*
 * Looks up AaaLogin rows by login name and turns them into login ids. getUserId and getLoginID
 * both go through getLoginRow, so a missing login gives null from the row lookup but an exception
 * from either id lookup. The lazily created instance exists only to serve getLoginID, the one
 * non-static method.
 */
package com.calvodex.pki.admin.usermgmt;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.pki.util.PKILookupUtil;

public class UserManagementUtil {
	private static UserManagementUtil inst = null;

	public static UserManagementUtil getInstance() {
		if (inst == null) {
			inst = new UserManagementUtil();
		}
		return inst;
	}

	/**
	 * The host's login row of that name; null when there is none.
	 */
	public static Row getLoginRow(String loginName) throws Exception {
		DataObject dobj = PKILookupUtil.getPersistence().get("AaaLogin", new Criteria(new Column("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL)); //NO I18N
		return dobj.isEmpty() ? null : dobj.getFirstRow("AaaLogin"); //NO I18N
	}

	public long getLoginID(String userName) throws Exception {
		return getUserId(userName);
	}

	public static Long getUserId(String loginName) throws Exception {
		Row row = getLoginRow(loginName);
		if (row == null) {
			throw new Exception("No login " + loginName);
		}
		// LOGIN_ID is cast to Long here; getLoginID then unboxes it to a primitive long for its
		// callers.
		return (Long) row.get("LOGIN_ID"); //NO I18N
	}
}
