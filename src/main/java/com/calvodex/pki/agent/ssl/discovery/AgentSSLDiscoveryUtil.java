/*
 * Groups every row of PKI_AgentSSLDiscovery by its AGENT_ID and publishes the result through a
 * public static field that other code reads.
 */
package com.calvodex.pki.agent.ssl.discovery;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.pki.util.PKIServerUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class AgentSSLDiscoveryUtil {
	/** Agent id -> its SSL discovery rows. */
	public static HashMap<Long, ArrayList<Row>> agentSSLDiscoveriesMap = new HashMap<Long, ArrayList<Row>>();

	public static synchronized void loadAgentSSLDiscoveriesMap() throws Exception {
		DataObject dobj = PKIServerUtil.getInstance().getDataObjectWithoutOrgCriteria("PKI_AgentSSLDiscovery", null); //NO I18N
		HashMap<Long, ArrayList<Row>> map = new HashMap<Long, ArrayList<Row>>();
		Iterator iter = dobj.getRows("PKI_AgentSSLDiscovery"); //NO I18N
		while (iter.hasNext()) {
			Row row = (Row) iter.next();
			// Rows with the same agent id share one list in the order the data object returns
			// them.
			map.computeIfAbsent((Long) row.get("AGENT_ID"), k -> new ArrayList<Row>()).add(row); //NO I18N
		}
		// The map is built in a local first and only then assigned, so an exception while reading
		// leaves the previous map in the field.
		agentSSLDiscoveriesMap = map;
	}
}
