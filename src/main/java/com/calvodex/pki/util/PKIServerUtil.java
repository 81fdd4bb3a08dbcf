package com.calvodex.pki.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.passtrix.PMPThreadLocal;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class PKIServerUtil {
	private static PKIServerUtil inst = null;
	private static Logger logger = Logger.getLogger(PKIServerUtil.class.getName());
	public static String FS = File.separator;
	public static String server_home = new File(System.getProperty("server.home", "server")).getAbsolutePath(); //NO I18N
	public static String webappsPath = FS + "webapps"; //NO I18N
	public static String serverBin = server_home + FS + "bin" + FS; //NO I18N
	public static String productName = null;
	public static String productFullName = null;
	public static String brandPlusProductName = null;
	public static String productKey = null;
	public static String productEmail = null;
	public static String logolocation = null;
	public static String kmpBuildNumber = null;

	public static PKIServerUtil getInstance() {
		if (inst == null) {
			inst = new PKIServerUtil();
		}
		return inst;
	}

	/**
	 * A value of conf/product.conf under the server home; null when absent or unreadable.
	 */
	public static String getProductProperty(String name) {
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(server_home + FS + "conf" + FS + "product.conf")) { //NO I18N
			props.load(in);
		} catch (Exception ex) {
			logger.log(Level.INFO, "Exception in reading product.conf:", ex);
		}
		return props.getProperty(name);
	}

	/**
	 * Reads the table with the organization filter skipped, then puts the previous setting back.
	 */
	public DataObject getDataObjectWithoutOrgCriteria(String tableName, Criteria criteria) throws Exception {
		String oldSkipFlagValue = PMPThreadLocal.getSkipOrganizationFilter();
		try {
			PMPThreadLocal.setSkipOrganizationFilter("true"); //NO I18N
			return PKILookupUtil.getPersistence().get(tableName, criteria);
		} finally {
			PMPThreadLocal.setSkipOrganizationFilter(oldSkipFlagValue);
		}
	}

	/**
	 * AES key derived from the database encryption key of server.conf.
	 */
	private static SecretKeySpec getEncryptionKey() throws Exception {
		String key = PersistenceInitializer.getConfigurationValue("db.encryption.key"); //NO I18N
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)); //NO I18N
		return new SecretKeySpec(digest, "AES"); //NO I18N
	}

	/**
	 * Encrypts content for storage: a random IV followed by the AES/CBC cipher text.
	 */
	public static byte[] encryptBytes(byte[] content) throws Exception {
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding"); //NO I18N
		cipher.init(Cipher.ENCRYPT_MODE, getEncryptionKey(), new IvParameterSpec(iv));
		byte[] encrypted = cipher.doFinal(content);
		byte[] result = Arrays.copyOf(iv, iv.length + encrypted.length);
		System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
		return result;
	}

	/**
	 * Decrypts content that encryptBytes stored.
	 */
	public static InputStream decryptInputStream(InputStream in) throws Exception {
		byte[] content = in.readAllBytes();
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding"); //NO I18N
		cipher.init(Cipher.DECRYPT_MODE, getEncryptionKey(), new IvParameterSpec(content, 0, 16));
		return new ByteArrayInputStream(cipher.doFinal(content, 16, content.length - 16));
	}

	public static SimpleDateFormat getDateFormatWithTime() {
		return new SimpleDateFormat("MMM dd, yyyy HH:mm"); //NO I18N
	}

	public static void closeDataSet(DataSet ds) {
		try {
			if (ds != null) {
				ds.close();
			}
		} catch (Exception ex) {
			logger.log(Level.INFO, "Exception in closing data set:", ex);
		}
	}

	/**
	 * Keeps letters, digits, space, '-', '_' and '.'.
	 */
	public String removeUnwantedSpecialCharInFileName(String fileName) {
		return fileName.replaceAll("[^A-Za-z0-9 ._-]", ""); //NO I18N
	}

	public static void setKmpBuildNumber(String build) {
		kmpBuildNumber = build;
	}

	/** The web application folder, relative to the server home, unless already set. */
	public void setWebappsPath() {
		webappsPath = webappsPath != null ? webappsPath : FS + "webapps"; //NO I18N
	}

	/** The product.conf value of the key unless current is already set. */
	private static String orProductProperty(String current, String key) {
		return current != null ? current : getProductProperty(key);
	}

	public void setProductFullName() {
		productFullName = orProductProperty(productFullName, "productFullName"); //NO I18N
	}

	public void setProductName() {
		productName = orProductProperty(productName, "productName"); //NO I18N
	}

	public void setProductEmail() {
		productEmail = orProductProperty(productEmail, "productEmail"); //NO I18N
	}

	public void setProductKey() {
		productKey = orProductProperty(productKey, "productKey"); //NO I18N
	}

	public void setbrandPlusProductName() {
		brandPlusProductName = orProductProperty(brandPlusProductName, "brandPlusProductName"); //NO I18N
	}

	/**
	 * Adds the rows of the privacy settings data file (each element's attributes are its columns) to
	 * PKI_PIIHIDEREPORTSCHEDULE.
	 */
	public void populatePrivacySettingsXML() throws Exception {
		NodeList nodes;
		try (InputStream in = PKIServerUtil.class.getResourceAsStream("/privacy-settings.xml")) { //NO I18N
			nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("PKI_PIIHIDEREPORTSCHEDULE"); //NO I18N
		}
		WritableDataObject dobj = new WritableDataObject();
		for (int i = 0; i < nodes.getLength(); i++) {
			NamedNodeMap attrs = nodes.item(i).getAttributes();
			Row row = new Row("PKI_PIIHIDEREPORTSCHEDULE"); //NO I18N
			for (int j = 0; j < attrs.getLength(); j++) {
				row.set(attrs.item(j).getNodeName(), attrs.item(j).getNodeValue());
			}
			dobj.addRow(row);
		}
		PKILookupUtil.getPersistence().add(dobj);
		logger.log(Level.INFO, "Privacy settings added: " + nodes.getLength()); //NO I18N
	}

	public static boolean isKMPStandAlone() {
		return PKIClientUtil.isKMP;
	}

	/**
	 * PRIVATEKEYID of the PKI_SSHPrivPubKeys rows never rotated (LAST_ROTATED null).
	 */
	public ArrayList<Object> getNotRotatedKeyids() throws Exception {
		ArrayList<Object> keyIds = new ArrayList<>();
		DataObject dobj = PKILookupUtil.getPersistence().get("PKI_SSHPrivPubKeys", new Criteria(new Column("PKI_SSHPrivPubKeys", "LAST_ROTATED"), null, QueryConstants.EQUAL)); //NO I18N
		for (Iterator it = dobj.getRows("PKI_SSHPrivPubKeys"); it.hasNext();) { //NO I18N
			keyIds.add(((Row) it.next()).get("PRIVATEKEYID")); //NO I18N
		}
		return keyIds;
	}
}
