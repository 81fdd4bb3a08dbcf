/* Stand-in for the integrated host's user roles: a login's role names, from the host's AaaLoginRole table. */
package com.adventnet.passtrix.role.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import java.util.ArrayList;
import java.util.Iterator;

public class PMPUserUtil {

	public static ArrayList<String> getFeatureRolesOfUser(Long userId) throws Exception {
		DataObject dobj = ((Persistence) BeanUtil.lookup("Persistence")).get("AaaLoginRole", new Criteria(new Column("AaaLoginRole", "LOGIN_ID"), userId, QueryConstants.EQUAL));
		ArrayList<String> roles = new ArrayList<>();
		for (Iterator it = dobj.getRows("AaaLoginRole"); it.hasNext();) {
			roles.add((String) ((Row) it.next()).get("ROLE_NAME"));
		}
		return roles;
	}
}
