/*
 * Holds per-organization boolean PKI settings in a lazily created singleton, plus one global
 * Jenkins flag. Each of the three maps is keyed by an org id, which is the thread-local org id
 * when the client is not in KMP mode and MSP is enabled, and 1 otherwise. Getters fall back to a
 * default when the org has no entry or the lookup throws. Update methods write the current org's
 * value, and set methods replace a whole map.
 */
package com.calvodex.pki.util;

import com.adventnet.passtrix.MSPUtil;
import com.adventnet.persistence.DataObject;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PKIPropertyProductSpecificVariables {

	/**
	 * Built on the first getInstance call; because getInstance is synchronized, concurrent first
	 * calls still create only one instance.
	 */
	private static PKIPropertyProductSpecificVariables inst = null;
	private static Logger logger = Logger.getLogger(PKIPropertyProductSpecificVariables.class.getName());

	/**
	 * Raw maps from a Long org id to a Boolean value, so the getters must cast what they read.
	 */
	HashMap orgVsFingerPrintShaType = new HashMap<>();
	HashMap orgVsisNewCertIfNewSerialNoVal = new HashMap<>();
	HashMap orgVsisToSendExpiryNotificationForPrevVersionType = new HashMap();
	public boolean isJenkinsPluginFeatureAdded = false;

	public PKIPropertyProductSpecificVariables() throws Exception {
		setisJenkinsPluginFeatureAdded();
	}
	
	public static synchronized PKIPropertyProductSpecificVariables getInstance() throws Exception{
		if(inst == null){
			inst = new PKIPropertyProductSpecificVariables();
		}
		return inst;
	}

	public boolean getisFingerPrintSha1() {
		boolean isFingerPrintSha1 = true;
		try {
			// With MSP disabled, or in KMP mode, the key is always 1L, so every caller shares one
			// entry.
			Long currentorgId = !PKIClientUtil.isKMP && MSPUtil.isMSPEnabled ? MSPUtil.getOrgIdLongFromThreadLocal() : 1L;
			// An org with no entry gets true.
			isFingerPrintSha1 = orgVsFingerPrintShaType.containsKey(currentorgId) ? (boolean) orgVsFingerPrintShaType.get(currentorgId) : true;
		} catch (Exception ex) {
			logger.log(Level.INFO, "Exception in getting isFingerPrintSha1 value from getisFingerPrintSha1:", ex);
		}
		return isFingerPrintSha1;
	}
	
	/**
	 * Swaps in the caller's map, so later update calls write into that map.
	 */
	public void setisFingerPrintSha1(HashMap orgVsFingerPrintShaType) {
		this.orgVsFingerPrintShaType = orgVsFingerPrintShaType;
	}
	
	/**
	 * Writes only the current org's entry and leaves the other orgs untouched.
	 */
	public synchronized void updateisFingerPrintSha1(boolean isSha1) {
		Long currentorgId = !PKIClientUtil.isKMP && MSPUtil.isMSPEnabled ? MSPUtil.getOrgIdLongFromThreadLocal() : 1L;
		orgVsFingerPrintShaType.put(currentorgId, isSha1);
	}
	
	public boolean getIsNewCertIfNewSerialNo() {
		boolean isNewCertIfNewSerialNo = true;
		try {
			Long currentorgId = !PKIClientUtil.isKMP && MSPUtil.isMSPEnabled ? MSPUtil.getOrgIdLongFromThreadLocal() : 1L;
			isNewCertIfNewSerialNo = orgVsisNewCertIfNewSerialNoVal.containsKey(currentorgId) ? (boolean) orgVsisNewCertIfNewSerialNoVal.get(currentorgId) : true;
		} catch (Exception ex) {
			logger.log(Level.INFO, "Exception in getting getIsNewCertIfNewSerialNo value:", ex);
		}
		return isNewCertIfNewSerialNo;
	}
	
	public void setIsNewCertIfNewSerialNo(HashMap orgVsisNewCertIfNewSerialNoVal) {
		this.orgVsisNewCertIfNewSerialNoVal = orgVsisNewCertIfNewSerialNoVal;
	}

	public synchronized void updateIsNewCertIfNewSerialNo(boolean isNewCertIfNewSerialNo) {
		Long currentorgId = !PKIClientUtil.isKMP && MSPUtil.isMSPEnabled ? MSPUtil.getOrgIdLongFromThreadLocal() : 1L;
		orgVsisNewCertIfNewSerialNoVal.put(currentorgId, isNewCertIfNewSerialNo);
	}

	public boolean getisToSendExpiryNotificationForPrevVersionType() {
		// Unlike the other two settings, this one defaults to false for an org with no entry or
		// when the lookup fails.
		boolean isToSendExpiryNotificationForPrevVersionType = false;
		try {
			Long currentorgId = !PKIClientUtil.isKMP && MSPUtil.isMSPEnabled ? MSPUtil.getOrgIdLongFromThreadLocal() : 1L;
			isToSendExpiryNotificationForPrevVersionType = orgVsisToSendExpiryNotificationForPrevVersionType.containsKey(currentorgId) ? (boolean) orgVsisToSendExpiryNotificationForPrevVersionType.get(currentorgId) : false;
		} catch (Exception ex) {
			logger.log(Level.INFO, "Exception in getting getisToSendExpiryNotificationForPrevVersionType:", ex);
		}
		return isToSendExpiryNotificationForPrevVersionType;
	}
	
	public void setisToSendExpiryNotificationForPrevVersionType(HashMap orgVsisToSendExpiryNotificationForPrevVersionType) {
		this.orgVsisToSendExpiryNotificationForPrevVersionType = orgVsisToSendExpiryNotificationForPrevVersionType;
	}
	
	public synchronized void updateisToSendExpiryNotificationForPrevVersionType(boolean isToSendExpiryNotificationForPrevVersionType) {
		Long currentorgId = !PKIClientUtil.isKMP && MSPUtil.isMSPEnabled ? MSPUtil.getOrgIdLongFromThreadLocal() : 1L;
		orgVsisToSendExpiryNotificationForPrevVersionType.put(currentorgId, isToSendExpiryNotificationForPrevVersionType);
	}

	public boolean getisJenkinsPluginFeatureAdded() {
		return isJenkinsPluginFeatureAdded;
	}
	
	/**
	 * Runs once from the constructor; the flag can only change from false to true, and a failed
	 * lookup is logged and leaves it false.
	 */
	public void setisJenkinsPluginFeatureAdded() {
		try{
			DataObject dobj = PKIServerUtil.getInstance().getDataObjectWithoutOrgCriteria("PKI_JenkinsOperations", null);
			// A non-empty data object for PKI_JenkinsOperations, fetched without org criteria,
			// turns the feature on for every org.
			if(!dobj.isEmpty()){
				isJenkinsPluginFeatureAdded = true;
			}
		} catch (Exception ex) {
			logger.log(Level.INFO, "Exception in setisJenkinsPluginFeatureAdded:", ex);
		}
	}
	
}
