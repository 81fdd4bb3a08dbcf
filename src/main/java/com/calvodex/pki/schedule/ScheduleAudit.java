package com.calvodex.pki.schedule;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.pki.util.PKILookupUtil;
import com.calvodex.pki.util.PKIServerUtil;

import java.sql.Timestamp;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ScheduleAudit {
	private static ScheduleAudit inst = null;
	private static Logger logger = Logger.getLogger(ScheduleAudit.class.getName());

	public static ScheduleAudit getInstance() {
		if (inst == null) {
			inst = new ScheduleAudit();
		}
		return inst;
	}

	public void keyRotationFailureUpdateOnServerStartup() throws Exception {
		failRunsInProgress("KeyRotation"); //NO I18N
	}

	public void discoveryFailureUpdateOnServerStartup() throws Exception {
		failRunsInProgress("Discovery"); //NO I18N
	}

	/**
	 * The runs of that schedule type still in progress were cut off by the server stop: marks them failed.
	 */
	private void failRunsInProgress(String scheduleType) throws Exception {
		Criteria cri = new Criteria(new Column("PKI_ScheduleAudit", "SCHEDULE_TYPE"), scheduleType, QueryConstants.EQUAL) //NO I18N
				.and(new Criteria(new Column("PKI_ScheduleAudit", "STATUS"), "InProgress", QueryConstants.EQUAL)); //NO I18N
		DataObject dobj = PKIServerUtil.getInstance().getDataObjectWithoutOrgCriteria("PKI_ScheduleAudit", cri); //NO I18N
		Iterator iter = dobj.getRows("PKI_ScheduleAudit"); //NO I18N
		while (iter.hasNext()) {
			Row row = (Row) iter.next();
			row.set("STATUS", "Failed"); //NO I18N
			row.set("END_TIME", new Timestamp(System.currentTimeMillis())); //NO I18N
			row.set("MESSAGE", "Interrupted by a server restart"); //NO I18N
			dobj.updateRow(row);
		}
		PKILookupUtil.getPersistence().update(dobj);
		logger.log(Level.INFO, scheduleType + " runs in progress marked failed"); //NO I18N
	}
}
