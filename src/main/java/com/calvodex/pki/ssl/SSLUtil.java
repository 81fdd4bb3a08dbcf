/*
 * Reads and writes SSL certificate settings and data through the persistence layer. It builds
 * select queries that join core certificate rows with resource, detail, issuer and version tables,
 * and it reads PKI_PropertyList values and mirrors them into the shared
 * PKIPropertyProductSpecificVariables cache. In the multi-organization branch, each property row
 * is assigned to the organization whose id range contains its PROPERTYID, and the value for the
 * current thread's organization is returned. Setters update the single matching property row, or
 * add it when absent, and most then refresh the cache. A static persistence handle is shared by
 * the static setters and the instance methods. The nested runnable copies the caller's
 * thread-local organization context into a worker thread before it rewrites every stored
 * fingerprint.
 */
package com.calvodex.pki.ssl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.passtrix.AuditUtils;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PMPThreadLocal;
import com.adventnet.passtrix.client.PassTrixFilter;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.pki.api.impl.AuditAPI;
import com.calvodex.pki.audit.PKIOperations;
import com.calvodex.pki.ssl.impl.ExistingSSL;
import com.calvodex.pki.util.PKIClientUtil;
import com.calvodex.pki.util.PKILookupUtil;
import com.calvodex.pki.util.PKIPropertyProductSpecificVariables;
import com.calvodex.pki.util.PKIServerUtil;

import java.io.InputStream;
import java.net.InetAddress;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.digest.DigestUtils;

public class SSLUtil {
    /**
     * Initialised when the class loads, so static setters can use it before getInstance has ever
     * run.
     */
    private static Persistence persistence = PKILookupUtil.getPersistence();
    /**
     * Lazily filled by getInstance and then reused, so every caller shares one instance after the
     * first call.
     */
    private static SSLUtil sslUtil = null;
    public static Logger logger = Logger.getLogger(SSLUtil.class.getName());
    public static String sslCertType_Domain = "Domain";
    public static String ca_selfsigned = "SelfSigned";

    
    /**
     * The static persistence field is set when the class loads, so the static setters below work
     * before any instance exists; the constructor looks it up again.
     */
    public SSLUtil() {
    	persistence = PKILookupUtil.getPersistence();
    }

    /**
     * Builds the instance on first use only; later calls return the same object, whose constructor
     * has already looked up persistence again.
     */
    public static SSLUtil getInstance(){
    	if(sslUtil==null){
    		sslUtil = new SSLUtil();
    	}
    	return sslUtil;
    }
    /**
	 * Returns the Resources row of the existing resource with the given name
	 * 
	 * @param resourceName
	 * @return the Resources row, or null if it could not be fetched
	 */
	public Row getResourceRow(String resourceName) {
		logger.log(Level.INFO, "Going to get existing resource row for resourceName="+resourceName);
		Row res_row = null;
		try {
			Criteria criteria = new Criteria(new Column("Resources",
					"RESOURCENAME"), resourceName, QueryConstants.EQUAL);
			// Uses the shared static persistence handle, not a fresh lookup, so this sees whatever
			// handle the class or constructor stored last.
			DataObject doi = persistence.get("Resources", criteria);
			res_row = doi.getFirstRow("Resources");
		} catch (Exception e) {
			// Any failure, including a lookup that yields no row, is only logged at FINE, and the
			// caller gets null.
			logger.log(Level.FINE,
					"Excepiton in getting existing resource type for this resourceName="+resourceName+" Exception:"
					,e);
		}

		return res_row;
	}

	public static String getHostAddress(String name) {
		// The input is the fallback: if resolution fails, the caller gets the name back unchanged
		// rather than an address.
		String ip = name;
		try{
			ip = InetAddress.getByName(name).getHostAddress();
		}catch(Exception e){
			logger.log(Level.INFO, "Exception in gettign ip address from domain name:"+name);
		}
		return ip;
	}
//Select query for certificate renewal, joining Resources, certificate, issuer and version details
  public SelectQuery getSQForCertRenewal() {
    	// The query has no criteria; callers such as getExistingSSLs add their own before running
    	// it.
    	SelectQuery queryImpl = new SelectQueryImpl(new Table("PKI_SSLCoreCertData" ));
    	queryImpl.addSelectColumn(new Column("PKI_SSLCoreCertData","*"));
    	
    	queryImpl.addSelectColumn(new Column("Resources","RESOURCEID"));
    	queryImpl.addSelectColumn(new Column("Resources","RESOURCENAME"));
    	queryImpl.addSelectColumn(new Column("Resources","IPADDRESS"));

    	queryImpl.addSelectColumn(new Column("PKI_SSLCertificateDetails","SSL_RESOURCEID"));
    	queryImpl.addSelectColumn(new Column("PKI_SSLCertificateDetails","KEY_STRENGTH"));
    	queryImpl.addSelectColumn(new Column("PKI_SSLCertificateDetails","FROM_DATE"));
    	queryImpl.addSelectColumn(new Column("PKI_SSLCertificateDetails","SIGNATURE_ALGORITHM"));
    	queryImpl.addSelectColumn(new Column("PKI_SSLCertificateDetails","KEYALGORITHM"));
    	queryImpl.addSelectColumn(new Column("PKI_SSLCertificateDetails","EXPIRY_DATE"));
    	queryImpl.addSelectColumn(new Column("PKI_SSLCertificateDetails","KEYSTORE_PASS"));
    	queryImpl.addSelectColumn(new Column("PKI_SSLCertificateDetails","CURRENT_CERTIFICATE"));
    	queryImpl.addSelectColumn(new Column("PKI_SSLCertificateDetails","KEYSTORE_TYPE"));
    	queryImpl.addSelectColumn(new Column("PKI_SSLCertificateDetails","KEYSTORE_CONTENT"));
    	queryImpl.addSelectColumn(new Column("PKI_SSLCertificateDetails","EMAIL"));
    	
    	queryImpl.addSelectColumn(new Column("PKI_SSLIssuerDetails","SSL_RESOURCEID"));
    	queryImpl.addSelectColumn(new Column("PKI_SSLIssuerDetails","ISSUER_NAME"));

    	queryImpl.addSelectColumn(new Column("PKI_ResourceToVersionMapping","SSL_RESOURCEID"));
    	queryImpl.addSelectColumn(new Column("PKI_ResourceToVersionMapping","VERSION_ID"));

    	// Rows are ordered on VERSION_ID, so ExistingSSL reads the versions of each certificate in
    	// a fixed order.
    	queryImpl.addSortColumn(new SortColumn("PKI_ResourceToVersionMapping", "VERSION_ID", false ));

    	// Every table is joined on SSL_RESOURCEID from the core table, except Resources, which is
    	// keyed on RESOURCEID.
    	queryImpl.addJoin(new Join("PKI_SSLCoreCertData", "Resources", 
            					  new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, 2)); //NO I18N
    	queryImpl.addJoin(new Join("PKI_SSLCoreCertData", "PKI_SSLCertificateDetails", 
				  new String[]{"SSL_RESOURCEID"}, new String[]{"SSL_RESOURCEID"}, 2)); //NO I18N
    	queryImpl.addJoin(new Join("PKI_SSLCoreCertData", "PKI_SSLIssuerDetails", 
				  new String[]{"SSL_RESOURCEID"}, new String[]{"SSL_RESOURCEID"}, 2));
    	queryImpl.addJoin(new Join("PKI_SSLCoreCertData", "PKI_ResourceToVersionMapping", 
						  new String[]{"SSL_RESOURCEID"}, new String[]{"SSL_RESOURCEID"}, 2));
    	return queryImpl;
    }
    
    public HashMap<Long,ExistingSSL> getExistingSSLs(String[] certIds){
    	HashMap<Long, ExistingSSL> returnMap = new HashMap<>();
    	// Starts at -1, so a failure before the first id parses is logged against -1.
    	Long certId = -1L;
    	SelectQuery sq = getSQForCertRenewal();
    	// One query fetches the rows for all requested ids at once; each ExistingSSL then picks
    	// its own rows out of the shared DataObject.
    	sq.setCriteria(new Criteria(new Column("PKI_SSLCoreCertData", "SSL_RESOURCEID"), certIds, QueryConstants.IN));
    	try{
    		DataObject dobj = PKILookupUtil.getPersistence().get(sq);
        	// Entries keep the order of certIds; a duplicate id builds a second ExistingSSL that
        	// replaces the first under the same key.
        	for(int i=0;i<certIds.length;i++){
        		// A non-numeric id throws here, so the map keeps only the entries built before it,
        		// and the log names the last id that parsed.
        		certId = Long.valueOf(certIds[i]);
        		ExistingSSL ssl = new ExistingSSL(dobj, certId);
        		returnMap.put(certId, ssl);
        	}
    	}catch (Exception e) {
    		// Failures are swallowed, so callers must expect a partial or empty map rather than an
    		// exception.
    		logger.log(Level.INFO," Exception in collecting ExistingSSL for sslId::"+certId,e);
    	}
    	return returnMap;
    }
    
    public SelectQueryImpl getAddWildCardSQ(){
    	// Also a query without criteria; the wildcard mapping join below keeps core rows that have
    	// no mapping row.
    	SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("PKI_SSLCoreCertData"));
    	queryImpl.addSelectColumn(new Column("PKI_SSLCoreCertData", "*"));
    	// The alias keeps this RESOURCEID apart from the core table's own RESOURCEID column, which
    	// the wildcard select on PKI_SSLCoreCertData also returns.
    	queryImpl.addSelectColumn(new Column("Resources", "RESOURCEID","Resources_ResourceId"));
    	queryImpl.addSelectColumn(new Column("Resources", "IPADDRESS"));

    	queryImpl.addSelectColumn(new Column("PKI_SSLWildcardMapping", "*"));
    	queryImpl.addJoin(new Join("PKI_SSLCoreCertData", "PKI_SSLWildcardMapping",
                new String[] { "SSL_RESOURCEID" }, new String[] { "SSL_RESOURCEID" },
                Join.LEFT_JOIN));
    	queryImpl.addJoin(new Join("PKI_SSLCoreCertData", "Resources",new String[] { "RESOURCEID" }, new String[] { "RESOURCEID" },
                2));
    	queryImpl.addSelectColumn(new Column("PKI_ResourceToVersionMapping", "*"));
        queryImpl.addSelectColumn(new Column("PKI_SSLCertificateDetails", "SSL_RESOURCEID"));
        queryImpl.addSelectColumn(new Column("PKI_SSLCertificateDetails", "SERIALNUMBER"));
        queryImpl.addSelectColumn(new Column("PKI_SSLIssuerDetails", "SSL_RESOURCEID"));
        queryImpl.addSelectColumn(new Column("PKI_SSLIssuerDetails", "ISSUER_NAME"));
        queryImpl.addSelectColumn(new Column("PKI_SSLCertVersion", "VERSION_ID"));
        queryImpl.addSelectColumn(new Column("PKI_SSLCertVersion", "SERIALNUMBER"));
        queryImpl.addSelectColumn(new Column("PKI_SSLCertVersion", "ISSUER_NAME"));
        queryImpl.addJoin(new Join("PKI_SSLCoreCertData", "PKI_ResourceToVersionMapping", new String[] {"SSL_RESOURCEID"}, new String[] {"SSL_RESOURCEID"}, 2));
        // PKI_SSLCertVersion is reached only through the version mapping, so the serial number and
        // issuer are selected per version as well as from the current details.
        queryImpl.addJoin(new Join("PKI_ResourceToVersionMapping", "PKI_SSLCertVersion", new String[] { "VERSION_ID" }, new String[] { "VERSION_ID" }, 2));
        queryImpl.addJoin(new Join("PKI_SSLCoreCertData", "PKI_SSLIssuerDetails", new String[] {"SSL_RESOURCEID"}, new String[] {"SSL_RESOURCEID"}, 2));
        queryImpl.addJoin(new Join("PKI_SSLCoreCertData", "PKI_SSLCertificateDetails", new String[] {"SSL_RESOURCEID"}, new String[] {"SSL_RESOURCEID"}, 2));
         return queryImpl;
    	
    }
    
    /**
     * 
     * @return (boolean) isNewCertIfNewSerialNo
     */
    public static boolean getIsNewCertIfNewSerialNo() {
    	// Collects the setting per organization id; it is pushed to the shared cache only if the
    	// whole read finishes without an exception.
    	HashMap orgVsisNewCertIfNewSerialNoVal =  new HashMap();
		// Default when there are rows but none falls in the current organization's range, or when
		// reading fails before a value is found.
		boolean isNewCertIfNewSerialNo = true;
		try {
			Criteria cri = new Criteria(new Column("PKI_PropertyList",
					"PROPERTY_NAME"), "NewCertificateIfNewSerialNo", QueryConstants.EQUAL); //NO I18N
			DataObject dobj = PKIServerUtil.getInstance().getDataObjectWithoutOrgCriteria("PKI_PropertyList", cri);
			if (!dobj.isEmpty()) {
				// This condition reduces to not KMP and MSP enabled; otherwise only the first row
				// is read and stored under organization 1.
				if (!PKIClientUtil.isKMP && (PKIClientUtil.isKMP || MSPUtil.isMSPEnabled)) {
					Iterator iter = dobj.getRows("PKI_PropertyList");
					Long currentorgId = MSPUtil.getOrgIdLongFromThreadLocal();
					HashMap<Long,Long[]> orgDetails =  AuditUtils.getOrganizationDetails();
					// If the current organization has no entry, this is null and the first range
					// test throws, so the catch leaves the default and skips publishing the map.
					Long[] currentOrgIdRange = orgDetails.get(currentorgId);
					
					while (iter.hasNext()) {
						Row row = (Row) iter.next();
						// Each organization owns a contiguous block of property ids; the row's id
						// decides which organization it configures.
						long propId = ((Long) row.get("PROPERTYID")).longValue();
						String value = (String) row.get("PROPERTY_VALUE");
						Iterator<Map.Entry<Long, Long[]>> entries = orgDetails.entrySet().iterator();
						while (entries.hasNext()) {
							    Map.Entry<Long, Long[]> orgdetail = entries.next();
								Long[] orgIdRange = orgdetail.getValue();
								Long orgId = orgdetail.getKey();
							    // Inclusive bounds: with ranges {1:[1,100], 2:[101,200]}, a row
							    // with PROPERTYID 150 is stored for organization 2, and the scan
							    // stops at the first range that matches.
							    if(propId >= orgIdRange[0] && propId <= orgIdRange[1]){
							    	orgVsisNewCertIfNewSerialNoVal.put(orgId, Boolean.parseBoolean(value));
							    	break;
							    }
						}
						// Tested separately from the loop above, so the return value follows only
						// the current organization, whatever the map holds.
						if(propId >= currentOrgIdRange[0] && propId <= currentOrgIdRange[1]){
							 isNewCertIfNewSerialNo=Boolean.parseBoolean(value);
						}
					}
				} else {
				    // A null or non-"true" value gives false here, since Boolean.valueOf accepts
				    // only "true" in any case.
				    String value = (String) dobj.getFirstValue("PKI_PropertyList", "PROPERTY_VALUE");
				   isNewCertIfNewSerialNo = Boolean.valueOf(value);
				   orgVsisNewCertIfNewSerialNoVal.put(1L, isNewCertIfNewSerialNo);
				}
			} else {
				 // With no stored row, the setting counts as enabled.
				 isNewCertIfNewSerialNo = true; 
				 orgVsisNewCertIfNewSerialNoVal.put(1L, isNewCertIfNewSerialNo);
			
			}
			// The cache is replaced with this map on every successful read, so an organization
			// without a row is absent from it.
			PKIPropertyProductSpecificVariables.getInstance().setIsNewCertIfNewSerialNo(orgVsisNewCertIfNewSerialNoVal);
		} catch (Exception e) {
			logger.log(Level.INFO,
					"Exception in getting isNewCertIfNewSerialNo settingv value from DB: "
							+ "Exception is:", e);
		}
		return isNewCertIfNewSerialNo;
	}
    
    
    public static HashMap getFingerprintShaType() {
    	HashMap fingerprintValue = new HashMap();
    	// Parsed per row, so in the multi-organization branch it ends up holding the last row's
    	// value, not necessarily the current organization's.
    	boolean isSha1 = true;
		boolean toSetFingerprintGlobally = false;
		HashMap orgVsFingerPrintShaType =  new HashMap();
		try {
			// The stored value has the form "type::flag"; for example "SHA256::true" gives isSha1
			// false and the global flag true.
			Criteria cri = new Criteria(new Column("PKI_PropertyList","PROPERTY_NAME"), "Finerprint_Sha_Type", QueryConstants.EQUAL); //NO I18N
			DataObject dobj = PKIServerUtil.getInstance().getDataObjectWithoutOrgCriteria("PKI_PropertyList", cri);
			if (!dobj.isEmpty()) {
				if (!PKIClientUtil.isKMP && (PKIClientUtil.isKMP || MSPUtil.isMSPEnabled)) {
					Iterator iter = dobj.getRows("PKI_PropertyList");
					Long currentorgId = MSPUtil.getOrgIdLongFromThreadLocal();
					HashMap<Long,Long[]> orgDetails =  AuditUtils.getOrganizationDetails();
					Long[] currentOrgIdRange = orgDetails.get(currentorgId);
					
					while (iter.hasNext()) {
						Row row = (Row) iter.next();
						long propId = ((Long) row.get("PROPERTYID")).longValue();
						String value = (String) row.get("PROPERTY_VALUE");
						String[] fingerprintData = value.split("::");
						// Any text other than "sha1", in any case, is treated as the non-SHA-1
						// type.
						isSha1 = fingerprintData[0].equalsIgnoreCase("sha1");
						toSetFingerprintGlobally = Boolean.parseBoolean(fingerprintData[1]);
						Iterator<Map.Entry<Long, Long[]>> entries = orgDetails.entrySet().iterator();
						while (entries.hasNext()) {
							    Map.Entry<Long, Long[]> orgdetail = entries.next();
								Long[] orgIdRange = orgdetail.getValue();
								Long orgId = orgdetail.getKey();
							    if(propId >= orgIdRange[0] && propId <= orgIdRange[1]){
							    	orgVsFingerPrintShaType.put(orgId, isSha1);
							    	break;
							    }
						}
						// Only rows in the current organization's range fill the returned map, so
						// it can stay empty if none match.
						if(propId >= currentOrgIdRange[0] && propId <= currentOrgIdRange[1]){
							fingerprintValue.put("isSha1", isSha1);
							fingerprintValue.put("isFingerprintUpdatedGlobally", toSetFingerprintGlobally);
						}
					}
				} else {
				    String value = (String) dobj.getFirstValue("PKI_PropertyList", "PROPERTY_VALUE");
				    String[] fingerprintData = value.split("::");
				    isSha1 = fingerprintData[0].equalsIgnoreCase("sha1");
					toSetFingerprintGlobally = Boolean.parseBoolean(fingerprintData[1]);
					fingerprintValue.put("isSha1", isSha1);
					fingerprintValue.put("isFingerprintUpdatedGlobally", toSetFingerprintGlobally);
					// Outside the multi-organization branch, the single value is cached under
					// organization 1.
					orgVsFingerPrintShaType.put(1L, isSha1);
				}
			} else {
				// No stored row means SHA-1 with no global update, matching the defaults used on
				// failure.
				fingerprintValue.put("isSha1", true);
				fingerprintValue.put("isFingerprintUpdatedGlobally", false);
				orgVsFingerPrintShaType.put(1L, true);
			}
			// Only the SHA-1 choice is cached per organization; the global flag is returned to the
			// caller but not cached.
			PKIPropertyProductSpecificVariables.getInstance().setisFingerPrintSha1(orgVsFingerPrintShaType);
		} catch (Exception e) {
			logger.log(Level.INFO,"Exception in getting isNewCertIfNewSerialNo settingv value from DB: "+ "Exception is:", e);
			// These puts overwrite anything the loop had already set, so a failure always reports
			// the default pair.
			fingerprintValue.put("isSha1", true);
			fingerprintValue.put("isFingerprintUpdatedGlobally", false);
		}
		return fingerprintValue;
	}
    
    
    public static boolean setFingerprintShaType(String fingerPrintValue,boolean isSha1){
    	boolean isShaValueUpdated = false;
		try {
			Criteria cri = new Criteria(new Column("PKI_PropertyList","PROPERTY_NAME"), "Finerprint_Sha_Type", QueryConstants.EQUAL); //NO I18N
			// The read goes through PKILookupUtil, and the write uses the static persistence
			// field, which is set when the class loads.
			DataObject dobj = PKILookupUtil.getPersistence().get("PKI_PropertyList", cri);
			if (!dobj.isEmpty()) {
				Row row = dobj.getFirstRow("PKI_PropertyList");
			    // The value is stored exactly as given, so it must keep the "type::flag" form that
			    // getFingerprintShaType splits.
			    row.set("PROPERTY_VALUE", fingerPrintValue);
				dobj.updateRow(row);
				persistence.update(dobj);
			} else {
				// An absent property is created; dobj is empty here, so only the new row is added.
				Row row = new Row("PKI_PropertyList");
				 row.set("PROPERTY_NAME", "Finerprint_Sha_Type");
					row.set("PROPERTY_VALUE", fingerPrintValue);
					dobj.addRow(row);
					persistence.add(dobj);
			}
			// Set before the cache update, so it is still true if only the cache refresh throws.
			isShaValueUpdated = true;
			// The isSha1 argument, not the stored string, drives the cache, so callers must keep
			// the two consistent.
			PKIPropertyProductSpecificVariables.getInstance().updateisFingerPrintSha1(isSha1);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in updating the sha type for fingerprint exception is:", e);
		}
     return isShaValueUpdated;
    }
    
    /**
     * This uses the static persistence field, set when the class loads. It returns false only
     * when an exception was caught.
     */
    public static boolean setIsNewCertIfNewSerialNo(boolean value) {
		Criteria cri = new Criteria(new Column("PKI_PropertyList",
				"PROPERTY_NAME"), "NewCertificateIfNewSerialNo", QueryConstants.EQUAL); //NO I18N
		try {
			DataObject dobj = persistence.get("PKI_PropertyList", cri);
			if (!dobj.isEmpty()) {
				// Sets the value on the matched row; with several matching rows, only the one this
				// call touches changes.
				dobj.set("PKI_PropertyList", "PROPERTY_VALUE", value);
				persistence.update(dobj);
			} else {

				Row row = new Row("PKI_PropertyList");
				row.set("PROPERTY_NAME", "NewCertificateIfNewSerialNo");
				// Created only when no row exists yet, so repeated calls never add duplicate rows.
				row.set("PROPERTY_VALUE", Boolean.valueOf(value));
				dobj.addRow(row);
				persistence.add(dobj);
			}
			// The cache is refreshed only after the database write succeeds; a failed write leaves
			// it unchanged.
			PKIPropertyProductSpecificVariables.getInstance().updateIsNewCertIfNewSerialNo(value);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in setting isNewCertIfNewSerialNo settings value from DB: "
					+ "Exception is:", e);
			return false;
		}
		return true;
	}
    
    public static boolean  getExpiryNotifyForPrevVersion() {
    	HashMap orgVsisToSendExpiryNotificationForPrevVersionType =  new HashMap();
		// Default for the multi-organization case when no row falls in the current organization's
		// range.
		boolean isToSendExpiryNotificationForPrevVersion = false;
		try {
			Criteria cri = new Criteria(new Column("PKI_PropertyList",
					"PROPERTY_NAME"), "ExpiryNotifyAfterRenewal", QueryConstants.EQUAL);
			DataObject dobj = PKIServerUtil.getInstance().getDataObjectWithoutOrgCriteria("PKI_PropertyList", cri);
			if (!dobj.isEmpty()) {
				if (!PKIClientUtil.isKMP && (PKIClientUtil.isKMP || MSPUtil.isMSPEnabled)) {
					Iterator iter = dobj.getRows("PKI_PropertyList");
					Long currentorgId = MSPUtil.getOrgIdLongFromThreadLocal();
					HashMap<Long,Long[]> orgDetails =  AuditUtils.getOrganizationDetails();
					Long[] currentOrgIdRange = orgDetails.get(currentorgId);
					
					while (iter.hasNext()) {
						Row row = (Row) iter.next();
						long propId = ((Long) row.get("PROPERTYID")).longValue();
						String value = (String) row.get("PROPERTY_VALUE");
						// Only a case-insensitive "true" enables the setting; null or any other
						// text gives false.
						boolean orgSpecificisToSendExpiryNotificationForPrevVersion = value != null && value.equalsIgnoreCase("true");
						Iterator<Map.Entry<Long, Long[]>> entries = orgDetails.entrySet().iterator();
						while (entries.hasNext()) {
							    Map.Entry<Long, Long[]> orgdetail = entries.next();
								Long[] orgIdRange = orgdetail.getValue();
								Long orgId = orgdetail.getKey();
							    if(propId >= orgIdRange[0] && propId <= orgIdRange[1]){
							    	orgVsisToSendExpiryNotificationForPrevVersionType.put(orgId, orgSpecificisToSendExpiryNotificationForPrevVersion);
							    	break;
							    }
						}
						if(propId >= currentOrgIdRange[0] && propId <= currentOrgIdRange[1]){
							 isToSendExpiryNotificationForPrevVersion=value != null && value.equalsIgnoreCase("true");
						}
					}
				} else {
				    String value = (String) dobj.getFirstValue("PKI_PropertyList", "PROPERTY_VALUE");
					isToSendExpiryNotificationForPrevVersion = value != null && value.equalsIgnoreCase("true");
					orgVsisToSendExpiryNotificationForPrevVersionType.put(1L,isToSendExpiryNotificationForPrevVersion);
				}
			} else {
				// With no stored row, the notification is enabled, unlike the false default used
				// when rows exist but none match.
				isToSendExpiryNotificationForPrevVersion = true;
				orgVsisToSendExpiryNotificationForPrevVersionType.put(1L, isToSendExpiryNotificationForPrevVersion);
			}
			// Published only on success; on an exception the cache keeps its previous map.
			PKIPropertyProductSpecificVariables.getInstance().setisToSendExpiryNotificationForPrevVersionType(orgVsisToSendExpiryNotificationForPrevVersionType);
		} catch (Exception e) {
			logger.log(Level.INFO,"Exception in getting isToSendExpiryNotificationForPrevVersion settingv value from DB: "+ "Exception is:", e);
		}
		return isToSendExpiryNotificationForPrevVersion;
	}
    
    public static void setExpiryNotifyForPrevVersion(boolean value) {
		Criteria cri = new Criteria(new Column("PKI_PropertyList",
				"PROPERTY_NAME"), "ExpiryNotifyAfterRenewal", QueryConstants.EQUAL);
		try {
			DataObject dobj = persistence.get("PKI_PropertyList", cri);
			if (!dobj.isEmpty()) {
				// Updates the existing property row in place; failures are only logged and no
				// result is returned.
				dobj.set("PKI_PropertyList", "PROPERTY_VALUE", value);
				persistence.update(dobj);
			} else {
				Row row = new Row("PKI_PropertyList");
				row.set("PROPERTY_NAME", "ExpiryNotifyAfterRenewal");
				row.set("PROPERTY_VALUE", Boolean.valueOf(value));
				dobj.addRow(row);
				persistence.add(dobj);
			}
			// Refreshes the cache only when the write above did not throw.
			PKIPropertyProductSpecificVariables.getInstance().updateisToSendExpiryNotificationForPrevVersionType(value);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in setting isToSendExpiryNotificationForPrevVersion settings value from DB: "
					+ "Exception is:", e);
		}
	}
    /**
     * Same update-or-add pattern as the other setters, but nothing here refreshes a cache, and a
     * failure is only logged.
     */
    public static void setExcludeAutoRenewalCertForNotification(boolean value) {
		Criteria cri = new Criteria(new Column("PKI_PropertyList",
				"PROPERTY_NAME"), "Exclude_Auto_Renewal", QueryConstants.EQUAL);
		try {
			DataObject dobj = persistence.get("PKI_PropertyList", cri);
			if (!dobj.isEmpty()) {
				dobj.set("PKI_PropertyList", "PROPERTY_VALUE", value);
				persistence.update(dobj);
			} else {
				Row row = new Row("PKI_PropertyList");
				row.set("PROPERTY_NAME", "Exclude_Auto_Renewal");
				row.set("PROPERTY_VALUE", Boolean.valueOf(value));
				dobj.addRow(row);
				persistence.add(dobj);
			}
			} catch (Exception e) {
			logger.log(Level.INFO, "Exception in setting isToExcludeAutoRenewal settings value from DB: "
					+ "Exception is:", e);
		}
	}
    
/**
 * Recomputes the stored fingerprint of every current certificate with the chosen hash and records
 * an audit entry with the outcome.
 */
public static class UpdateShaFingerprintOfTheCertificateThread implements Runnable {
		
		private String userName = "";
		private String shaType;
		private String organizationId;
		private String isMSPAdmin;
		private String sessionSSO = "";
		String isMSPUser="";
		
		/**
		 * Must run on the request thread: it captures the organization, MSP flags and SSO session
		 * from that thread's locals, which the worker thread lacks.
		 */
		public UpdateShaFingerprintOfTheCertificateThread(String userName, String shaType) {
			 this.userName = userName;
			 this.shaType = shaType;
			 if(!PKIClientUtil.isKMP && MSPUtil.isMSPEnabled){
				this.organizationId = MSPUtil.getOrgIdFromThreadLocal();
				this.isMSPUser = PMPThreadLocal.getIsMSPUser();
				this.isMSPAdmin = PMPThreadLocal.getIsMSPAdmin();
			}
			if (!PKIClientUtil.isKMP) {
				this.sessionSSO = (String) PassTrixFilter.sessionIDSSOFromCookie.get();
			}
		}
			
		@Override
		public void run() {
			// shaType must not be null; it is read before the try, so a null would fail before the
			// audit in finally runs.
			boolean isSha1 = shaType.equalsIgnoreCase("sha1");
			String fingerprintValue = "";
			// The reason stays at failure unless the batch update below completes or no
			// certificates are found.
			String reason="pki.audit.thumprint.updated.globally.failure";
			try {
				if(!PKIClientUtil.isKMP && MSPUtil.isMSPEnabled) {
					// Replays the captured context so that organization filtering on this worker
					// thread limits the query to the caller's organization.
					PMPThreadLocal.setIsClientCall("true"); //NO I18N
					PMPThreadLocal.setSkipOrganizationFilter("false");
					PMPThreadLocal.setOrganization(organizationId);
					PMPThreadLocal.setIsMSPUser(isMSPUser);
					PMPThreadLocal.setIsMSPAdmin(isMSPAdmin);
				}
				Persistence persistence = PKILookupUtil.getPersistence();
				SelectQuery selectQuery = new SelectQueryImpl(new Table("PKI_SSLCoreCertData"));
				selectQuery.addSelectColumn(new Column("PKI_SSLCertificateDetails", "SSL_RESOURCEID"));
				selectQuery.addSelectColumn(new Column("PKI_SSLCertificateDetails", "FINGERPRINT"));
				selectQuery.addSelectColumn(new Column("PKI_SSLCertificateDetails", "CURRENT_CERTIFICATE"));
				// The join limits rows to details that have a core certificate entry; only the
				// detail columns are read back.
				selectQuery.addJoin(new Join("PKI_SSLCoreCertData","PKI_SSLCertificateDetails", new String [] {"SSL_RESOURCEID"},new String [] {"SSL_RESOURCEID"},2));
				DataObject dataObject = persistence.get(selectQuery);
				if(!dataObject.isEmpty()) {
					Iterator iter = dataObject.getRows("PKI_SSLCertificateDetails");
					while(iter.hasNext()) {
						String fingerPrint ="";
						Row row = (Row)iter.next();
						InputStream content = (InputStream)row.get("CURRENT_CERTIFICATE");
						// Rows without a stored certificate keep their old fingerprint.
						if(content!= null) {
							content = PKIServerUtil.decryptInputStream(content);
							// The stored bytes are decrypted before parsing; only the first
							// certificate of the chain is hashed.
							X509Certificate[] cert = PKIClientUtil.getInstance().getCertificate(content);
							if(isSha1) {
								// Hashes the DER encoding: SHA-1 gives 40 hex characters, and
								// SHA-256 below gives 64.
								fingerPrint = DigestUtils.sha1Hex(cert[0].getEncoded());
							}else {
								fingerPrint  = DigestUtils.sha256Hex(cert[0].getEncoded());
							}
							row.set("FINGERPRINT", fingerPrint);
							dataObject.updateRow(row);
						}
					}
					// All changed rows are written in one update, so any earlier failure in the
					// loop leaves every fingerprint unchanged.
					persistence.update(dataObject);
					reason ="pki.audit.thumnbprint.updated.globally.success";
				}else {
					// An empty result still gets audited, with its own reason, so the caller can
					// tell it apart from an error.
					reason = "pki.audit.thumprint.updated.globally.failure.noCertificate";
				}
			} catch(Exception ex) {
				// The exception itself is not logged; the audit reason records the failure.
				logger.log(Level.INFO,"Issue while updating the certificate fingerprint of the sha type "+shaType);
			}finally {
				logger.log(Level.INFO," Certificate fingerprint is udpate to the shatype  "+shaType);
				try{
					// Runs in finally so every attempt is audited, with the reason reached before
					// any exception.
					AuditAPI.getInstance().addPKIAudit(userName, PKIOperations.AuditTypes.UPDATE_FINGERPRINT_DATA, reason,shaType);	
				}catch(Exception e) {
					logger.log(Level.INFO,"Problem while updating the audit for update fingerprint data");
			    }
				if(!PKIClientUtil.isKMP && MSPUtil.isMSPEnabled){
					// Clears the replayed context so this pooled or reused thread does not carry
					// the caller's organization into later work.
					PMPThreadLocal.clearClientThreadSettings();
				}
			}
		  }		
		}

/**
 * Returns the SHA-1 fingerprint of one certificate, or null when there is no stored certificate or
 * reading fails.
 */
public String getSha1FingerPrint(Long certId) {
	try {
		DataObject dobj =PKILookupUtil.getPersistence().get("PKI_SSLCertificateDetails", new Criteria(new Column("PKI_SSLCertificateDetails","SSL_RESOURCEID"),certId,QueryConstants.EQUAL));//No I18N
		// When the cache says fingerprints are stored as SHA-1, the column already holds the
		// answer and no hashing is needed.
		if(PKIPropertyProductSpecificVariables.getInstance().getisFingerPrintSha1()) {
			return (String)dobj.getFirstValue("PKI_SSLCertificateDetails","FINGERPRINT");
		}else {
			// Otherwise the stored fingerprint uses another hash, so SHA-1 is computed from the
			// certificate bytes.
			InputStream content = (InputStream)dobj.getFirstValue("PKI_SSLCertificateDetails", "CURRENT_CERTIFICATE");
			if(content==null) {
				return null;
			}
			content = PKIServerUtil.decryptInputStream(content);
			X509Certificate[] cert = PKIClientUtil.getInstance().getCertificate(content);
		    // Hashes the DER encoding of the first certificate in the decrypted chain, giving a
		    // 40-character hex string.
		    return DigestUtils.sha1Hex(cert[0].getEncoded());
		}
	}catch(Exception e) {
		// Errors, including a lookup with no row for certId, end here and produce null.
		logger.log(Level.INFO,"SHATYPE_FINGERPRINT EXecption:::",e);
	}
	return null;
}
}
