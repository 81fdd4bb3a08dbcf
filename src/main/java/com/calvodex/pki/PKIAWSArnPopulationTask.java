package com.calvodex.pki;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.pki.util.PKILookupUtil;
import com.calvodex.pki.util.PKIServerUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Fills the ARN of the stored AWS certificates that have none, from their region, account and certificate id.
 */
public class PKIAWSArnPopulationTask implements Runnable {
	private static Logger logger = Logger.getLogger(PKIAWSArnPopulationTask.class.getName());

	public void run() {
		try {
			DataObject dobj = PKIServerUtil.getInstance().getDataObjectWithoutOrgCriteria("PKI_AWSCertificates", new Criteria(new Column("PKI_AWSCertificates", "ARN"), null, QueryConstants.EQUAL)); //NO I18N
			Iterator iter = dobj.getRows("PKI_AWSCertificates"); //NO I18N
			while (iter.hasNext()) {
				Row row = (Row) iter.next();
				row.set("ARN", "arn:aws:acm:" + row.get("REGION") + ":" + row.get("ACCOUNT_ID") + ":certificate/" + row.get("AWS_CERTIFICATE_ID")); //NO I18N
				dobj.updateRow(row);
			}
			PKILookupUtil.getPersistence().update(dobj);
		} catch (Exception ex) {
			logger.log(Level.INFO, "Exception in populating the ARN of AWS certificates:", ex); //NO I18N
		}
	}
}
