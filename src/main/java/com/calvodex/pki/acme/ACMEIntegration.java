/*
 * Keeps a registry of ACME certificate-authority servers: every PKI_ACME_SERVER row is loaded into
 * the static acmeServers map, keyed by server id, along with one extra "ACCOUNT_URL_TYPE" entry
 * that maps account ids to their production flag. Lookups such as getCAUrl, name and id conversion
 * and logo paths read that cached map, while add, update and delete write the table and then
 * rebuild the cache through getInstance(true). Adding or updating a server fetches its ACME
 * directory JSON with the shared HttpClient, splits the endpoint URLs into a base URL and
 * operation names, and stores them with an optional uploaded logo file. Account and request
 * queries reach their server through mapping tables, and server changes are written to the audit
 * log.
 */
package com.calvodex.pki.acme;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PMPThreadLocal;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.passtrix.framework.persistence.PasstrixliteUtil;
import com.calvodex.pki.admin.usermgmt.UserManagementUtil;
import com.calvodex.pki.api.ApiRequestParams;
import com.calvodex.pki.api.JQGridRequestParams;
import com.calvodex.pki.api.PKIApiAuthentication;
import com.calvodex.pki.api.RESTApiQueryUtil;
import com.calvodex.pki.api.impl.AddNewCertifiacte;
import com.calvodex.pki.api.impl.AuditAPI;
import com.calvodex.pki.audit.PKIOperations;
import com.calvodex.pki.discovery.SSLDiscovery;
import com.calvodex.pki.letsencrypt.LetsEncryptImpl;
import com.calvodex.pki.security.PKISecurityUtil;
import com.calvodex.pki.table.PKITableUtil;
import com.calvodex.pki.util.PKIClientUtil;
import com.calvodex.pki.util.PKILookupUtil;
import com.calvodex.pki.util.PKIServerUtil;
import com.calvodex.pki.util.SSLDataCollector;
import com.zoho.security.api.wrapper.URLWrapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ACMEIntegration {

	public static final String AGREEMENT_KEY = "agreement";
	/**
	 * Shared instance; getInstance(true) replaces it, and each construction reloads the static
	 * acmeServers map.
	 */
	public static ACMEIntegration inst = null;
	private static Logger logger = Logger.getLogger(ACMEIntegration.class.getName());
	private static Persistence persistence = null;
	public static final String SERVER_NAME_KEY = "serverName";
	public static final String URL_KEY = "URL";
	public static final String STAGING_URL_KEY = "STAGING_URL";
	public static final String NEWNONCE_GENERIC = "NEW_NONCE";
	public static final String NEWACCOUNT_GENERIC = "NEW_ACCOUNT";
	public static final String NEWORDER_GENERIC = "NEW_ORDER";
	public static final String REVOKECERT_GENERIC = "REVOKE_CERT";
	/**
	 * Keys are Long server ids plus the String key "ACCOUNT_URL_TYPE", whose value is a map of
	 * account id to production flag; every loop over the entries skips that key before casting a
	 * key to long.
	 */
	public static HashMap acmeServers = new HashMap();

	static {
		try {
			// Looked up once for the class; if the lookup throws, the field stays null and the
			// methods that use it fail inside their own try blocks.
			persistence = PKILookupUtil.getPersistence();
		} catch (Exception ex) {
			logger.log(Level.INFO, "Exception Initializing persistence");
		}
	}

	/**
	 * Callers run this before reading acmeServers so the cache has been loaded at least once; the
	 * first call builds the instance and so reads the server table.
	 */
	public static ACMEIntegration getInstance() throws Exception {
		if (inst == null) {
			inst = new ACMEIntegration();
		}
		return inst;
	}

	/**
	 * Passing true always rebuilds the instance, which reloads acmeServers from the table; the
	 * add, update and delete paths do this after changing rows.
	 */
	public static ACMEIntegration getInstance(boolean refreshed) throws Exception {
		if (inst == null || refreshed) {
			inst = new ACMEIntegration();
		}
		return inst;
	}

	public ACMEIntegration() throws Exception {
		// Reloading here is why every construction refreshes the static cache used by all
		// instances.
		acmeServers = getListOfAllACMEServersURLs();

		// The client field is initialised to null before this body runs, so each new instance
		// builds its own client here.
		if (client == null) {
			// Boolean.parseBoolean returns false when the system property is absent, so
			// certificate validation stays on unless the property is set to "true".
			boolean ignoreSSLValidation = Boolean.parseBoolean(System.getProperty("letsencrypt.httpclient.ignoresslvalidation"));
			client = SSLDataCollector.getInstance().getHttpClient(true, ignoreSSLValidation);
		}
	}

	/**
	 * A serverId of 0 adds no server filter, so all accounts matching the given criteria (or all
	 * accounts when criteria is null) are returned; the server condition is ANDed onto any
	 * criteria passed in. Returns null if the query throws.
	 */
	public DataObject getAccountsDO(long serverId, Criteria criteria) {
		DataObject dobj = null;

		try {
			if (serverId != 0L) {
				if (criteria == null) {
					criteria = new Criteria(new Column("PKI_ACME_SERVER", "ACME_SERVER_ID"), serverId, QueryConstants.EQUAL);
				} else {
					criteria = criteria.and(new Criteria(new Column("PKI_ACME_SERVER", "ACME_SERVER_ID"), serverId, QueryConstants.EQUAL));
				}
			}
			SelectQuery query = getServerAccountsMappingQuery();
			query.setCriteria(criteria);
			dobj = persistence.get(query);
		} catch (Exception ex) {
			logger.log(Level.INFO, "Exception in acme getAccountsDO : ", ex);
		}

		return dobj;
	}

	public SelectQuery getServerAccountsMappingQuery() {
		SelectQuery query = new SelectQueryImpl(Table.getTable("PKI_LetsEncryptAccount"));
		// All columns of the three tables are selected so callers can read account, mapping and
		// server values from the one DataObject without further queries.
		query.addSelectColumn(new Column("PKI_ACME_SERVER", "*"));
		query.addSelectColumn(new Column("PKI_ACME_SERVER_ACCOUNT_MAPPPING", "*"));
		query.addSelectColumn(new Column("PKI_LetsEncryptAccount", "*"));
		query.addJoin(new Join("PKI_LetsEncryptAccount", "PKI_ACME_SERVER_ACCOUNT_MAPPPING", new String[] { "ACCOUNT_ID" }, new String[] { "ACCOUNT_ID" }, 2));
		// The left join keeps mapping rows even when no matching server row exists; the first join
		// is declared with type constant 2.
		query.addJoin(new Join("PKI_ACME_SERVER_ACCOUNT_MAPPPING", "PKI_ACME_SERVER", new String[] { "ACME_SERVER_ID" }, new String[] { "ACME_SERVER_ID" }, Join.LEFT_JOIN));
		return query;
	}

	/**
	 * Each account row becomes a JSON object whose server id comes from its mapping row and whose
	 * CA_SERVER_NAME comes from the server row with that id, all read from the same joined
	 * DataObject. The result always holds "AccountList", as an empty array when nothing matches or
	 * the query fails.
	 */
	public HashMap getAccounts(long serverId) {
		HashMap sendMap = new HashMap();
		JSONArray jarr = new JSONArray();

		try {
			DataObject dobj = getAccountsDO(serverId, null);

			if (!dobj.isEmpty()) {
				Iterator itr = dobj.getRows("PKI_LetsEncryptAccount");
				while (itr.hasNext()) {
					Row row = (Row) itr.next();
					JSONObject jobj = new JSONObject();
					jobj.put("ACCOUNT_ID", row.get("ACCOUNT_ID"));
					// If this lookup throws for an account, the loop ends and the catch keeps the
					// accounts already added to the array.
					long acmeServerId = (long) dobj.getValue("PKI_ACME_SERVER_ACCOUNT_MAPPPING", "ACME_SERVER_ID", new Criteria(new Column("PKI_ACME_SERVER_ACCOUNT_MAPPPING", "ACCOUNT_ID"), row.get("ACCOUNT_ID"), QueryConstants.EQUAL));
					jobj.put("CA_SERVER_NAME", dobj.getValue("PKI_ACME_SERVER", "SERVER_NAME", new Criteria(new Column("PKI_ACME_SERVER", "ACME_SERVER_ID"), acmeServerId, QueryConstants.EQUAL)));
					jobj.put("ACME_SERVER_ID", acmeServerId);
					jobj.put("USERNAME", row.get("USERNAME"));
					jobj.put("ACCOUNT_NAME", row.get("ACCOUNT_NAME"));
					jobj.put("EMAIL", row.get("EMAIL"));
					jobj.put("URI", row.get("URI"));
					jobj.put("CREATIONTIME", row.get("CREATIONTIME"));
					jarr.add(jobj);
				}
			}
		} catch (Exception ex) {
			logger.log(Level.INFO, "Exception in acme getAccounts : ", ex.getMessage());
			ex.printStackTrace();
		}
		sendMap.put("AccountList", jarr);
		return sendMap;
	}

	/**
	 * Returns server id to display name. In MSP mode outside KMP, only ids inside the
	 * organisation's id range are included, both ends inclusive; otherwise every cached server is
	 * listed.
	 */
	public HashMap getListOfAllACMEServersName() {
		HashMap map = new HashMap();
		try {

			// Left as two nulls when the range check is not used; the condition below
			// short-circuits before reading it in that case.
			Long[] range = new Long[2];
			if ((!PKIClientUtil.isKMP) && (MSPUtil.isMSPEnabled)) {
				range = MSPUtil.getOrgIdRange();
			}
			Iterator it = acmeServers.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry entry = (Map.Entry) it.next();
				String key = entry.getKey().toString();
				if (!key.equals("ACCOUNT_URL_TYPE")) {
					long serverId = (long) entry.getKey();
					if ((PKIClientUtil.isKMP) || (!MSPUtil.isMSPEnabled) || ((serverId >= range[0]) && (serverId <= range[1]))) {
						JSONObject job = (JSONObject) entry.getValue();
						String serverName = (String) job.get(SERVER_NAME_KEY);
						String logoName = (String) job.get("logoName");
						if (logoName != null) {
							// The logo is packed into the same string with a "::::" separator,
							// e.g. server "Acme CA" with logo "acme.png" gives "Acme
							// CA::::acme.png".
							serverName = serverName + "::::" + logoName;
						}
						map.put(serverId, serverName);
					}
				}
			}
		} catch (Exception ex) {
			logger.log(Level.INFO, "Exception in getListOfAllACMEServers : ", ex);
		}
		return map;
	}

	public static HashMap getListOfAllACMEServersURLs() {
		return getListOfACMEServersURLs(null);
	}

	/**
	 * Builds the cache layout described on acmeServers from PKI_ACME_SERVER rows matching the
	 * criteria (null selects all). Returns an empty map on failure or when no rows match.
	 */
	public static HashMap getListOfACMEServersURLs(Criteria criteria) {
		HashMap map = new HashMap();
		String oldSkipFlagValue = null;
		try {

			// In MSP mode the organisation filter is switched off for this thread so servers of
			// all organisations are read; the finally block puts back the previous value even when
			// the query throws.
			if ((!PKIClientUtil.isKMP) && (MSPUtil.isMSPEnabled)) {
				oldSkipFlagValue = PMPThreadLocal.getSkipOrganizationFilter();
				PMPThreadLocal.setSkipOrganizationFilter("true");
			}
			DataObject dobj = persistence.get("PKI_ACME_SERVER", criteria);

			if (!dobj.isEmpty()) {
				for (Iterator iter = dobj.getRows("PKI_ACME_SERVER"); iter.hasNext();) {

					JSONObject innerObj = new JSONObject();
					Row row = (Row) iter.next();

					long serverId = (long) row.get("ACME_SERVER_ID");
					String serverName = (String) row.get("SERVER_NAME");
					innerObj.put(SERVER_NAME_KEY, serverName);

					String production_url = (String) row.get("PRODUCTION_URL");
					innerObj.put(URL_KEY, production_url);
					String staging_url = (String) row.get("STAGING_URL");
					innerObj.put(STAGING_URL_KEY, staging_url);

					String agreement = (String) row.get("AGREEMENT_URL");
					innerObj.put(AGREEMENT_KEY, agreement);

					String newNonce = (String) row.get("NewNonce");
					innerObj.put(NEWNONCE_GENERIC, newNonce);

					String newOrder = (String) row.get("NewOrder");
					innerObj.put(NEWORDER_GENERIC, newOrder);

					String newAccount = (String) row.get("NewAccount");
					innerObj.put(NEWACCOUNT_GENERIC, newAccount);

					String revokeCert = (String) row.get("RevokeCert");
					innerObj.put(REVOKECERT_GENERIC, revokeCert);

					boolean isEABRequired = (boolean) row.get("IS_EAB_REQUIRED");
					innerObj.put("IS_EAB_REQUIRED", isEABRequired);

					String logoName = (String) row.get("LOGO_NAME");
					innerObj.put("logoName", logoName);

					// The column ALLOW_LOCAL_NET_LAN_ACCESS is cached under "ALLOW_LAN_ACCESS";
					// getCAUrl passes it on to LetsEncryptImpl, and passURLInURLWrapperCheck skips
					// the URLWrapper when the same flag is true.
					boolean doNotUseURLWrapper = (boolean) row.get("ALLOW_LOCAL_NET_LAN_ACCESS");
					innerObj.put("ALLOW_LAN_ACCESS", doNotUseURLWrapper);
					map.put(serverId, innerObj);
				}

				// Added only when at least one server row exists, so getCAUrl with an account id
				// finds this entry only in that case.
				map.put("ACCOUNT_URL_TYPE", loadAllAccountProductionOrStagingType());

			}
		} catch (Exception ex) {
			logger.log(Level.INFO, "Exception in getListOfACMEServersURLs : ", ex);
		} finally {
			if ((!PKIClientUtil.isKMP) && (MSPUtil.isMSPEnabled)) {
				PMPThreadLocal.setSkipOrganizationFilter(oldSkipFlagValue);
			}
		}
		return map;
	}

	/**
	 * Maps every account id to its IS_PRODUCTION flag, across all organisations in MSP mode. Uses
	 * its own persistence lookup, not the static field.
	 */
	public static HashMap loadAllAccountProductionOrStagingType() {
		HashMap accMap = new HashMap();
		String oldSkipFlagValue = null;
		try {
			Persistence persistence = PKILookupUtil.getPersistence();
			if ((!PKIClientUtil.isKMP) && (MSPUtil.isMSPEnabled)) {
				oldSkipFlagValue = PMPThreadLocal.getSkipOrganizationFilter();
				PMPThreadLocal.setSkipOrganizationFilter("true");
			}
			DataObject dobj = persistence.get("PKI_LetsEncryptAccount", null);
			// The flag is put back right after the query so the loop runs with the caller's
			// setting; the finally block repeats this to cover an exception from the query itself.
			if ((!PKIClientUtil.isKMP) && (MSPUtil.isMSPEnabled)) {
				PMPThreadLocal.setSkipOrganizationFilter(oldSkipFlagValue);
			}
			if (!dobj.isEmpty()) {
				for (Iterator iter = dobj.getRows("PKI_LetsEncryptAccount"); iter.hasNext();) {
					Row row = (Row) iter.next();
					long accountId = (long) row.get("ACCOUNT_ID");
					boolean isUseProduction = (boolean) row.get("IS_PRODUCTION");
					accMap.put(accountId, isUseProduction);
				} // Loop
			} // If Not Empty

		} catch (Exception ex) {
			logger.log(Level.INFO, "Exception in loadAllAccountProductionOrStagingType : ", ex);
		} finally {
			if ((!PKIClientUtil.isKMP) && (MSPUtil.isMSPEnabled)) {
				PMPThreadLocal.setSkipOrganizationFilter(oldSkipFlagValue);
			}
		}
		return accMap;
	}

	/**
	 * @param acmeServerId
	 * @param accountId -- if accountId > 0, means check the accounts production status of the account itself
	 * @param useProduction
	 * @return
	 */
	public String getCAUrl(long acmeServerId, long accountId, boolean useProduction) throws Exception {
		// Makes sure the cache exists; an id missing from acmeServers gives a null job and the
		// calls below throw to the caller.
		getInstance();
		JSONObject job = (JSONObject) acmeServers.get(acmeServerId);

		// Before any URL is returned, the server's endpoint operation names and LAN flag are
		// pushed into LetsEncryptImpl, so this call switches that shared object to this server.
		LetsEncryptImpl.getInstance().setUrlChanges((String) job.get(NEWACCOUNT_GENERIC), (String) job.get(NEWNONCE_GENERIC), (String) job.get(NEWORDER_GENERIC), (String) job.get(REVOKECERT_GENERIC), (boolean) job.get("ALLOW_LAN_ACCESS"));

		// A positive account id overrides the caller's flag with the account's stored one: account
		// 5 stored with IS_PRODUCTION false returns the staging URL even when true is passed.
		if (accountId > 0L) {
			getInstance();
			HashMap map = (HashMap) acmeServers.get("ACCOUNT_URL_TYPE");
			useProduction = (boolean) map.get(accountId);
		}

		if (useProduction) {
			return (String) job.get(URL_KEY);
		} else {
			return (String) job.get(STAGING_URL_KEY);
		}
	}

	/**
	 * Id 0 gives "All". An unknown id makes job null, the get throws, and the default name set
	 * above is returned.
	 */
	public String getACMEServerNameFromServerId(long acmeServerId) {
		String acmeServerName = "Let's Encrypt"; //Default LE account
		try {
			if (acmeServerId == 0L) {
				acmeServerName = "All";
			} else {
				getInstance();
				JSONObject job = (JSONObject) acmeServers.get(acmeServerId);
				acmeServerName = (String) job.get(SERVER_NAME_KEY);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return acmeServerName;
	}

	/**
	 * Match is case-insensitive and returns the first hit in HashMap order; 0 is returned when no
	 * name matches or an exception occurs.
	 */
	public long getACMEServerIdFromServerName(String acmeServerName) {
		long acmeServerId = 0;
		try {
			getInstance();
			Iterator it = acmeServers.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry entry = (Map.Entry) it.next();
				String key = entry.getKey().toString();
				if (!key.equals("ACCOUNT_URL_TYPE")) {
					acmeServerId = (long) entry.getKey();
					JSONObject job = (JSONObject) acmeServers.get(acmeServerId);
					String server = (String) job.get(SERVER_NAME_KEY);
					if (server.equalsIgnoreCase(acmeServerName)) {
						return acmeServerId;
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return 0L;
	}

	/**
	 * Id 0 leaves the server filter off; the criteria is then passed through AuditAPI together
	 * with the REQUESTER_ID column, which can narrow the rows by the logged-in user. Returns null
	 * on failure.
	 */
	public DataObject getRequestsDO(long acmeServerId) {
		DataObject dobj = null;

		try {
			Criteria criteria = null;

			if (acmeServerId != 0L) {
				criteria = new Criteria(new Column("PKI_ACME_SERVER", "ACME_SERVER_ID"), acmeServerId, QueryConstants.EQUAL);
			}

			// Runs even when criteria is still null, so the user condition is applied whether or
			// not a server was chosen.
			criteria = AuditAPI.getInstance().getLoggedInUserCriteriaForPMP_KMPExceptAdmin(criteria, new Column("PKI_LetsEncryptRequests", "REQUESTER_ID"));
			SelectQuery query = getRequestServerMappingQuery();
			query.setCriteria(criteria);
			dobj = persistence.get(query);
		} catch (Exception ex) {
			logger.log(Level.INFO, "Exception in acme getAccounts : ", ex.getMessage());
			ex.printStackTrace();
		}

		return dobj;
	}

	public SelectQuery getRequestServerMappingQuery() {
		SelectQuery query = new SelectQueryImpl(Table.getTable("PKI_LetsEncryptRequests"));
		query.addSelectColumn(new Column("PKI_ACME_SERVER", "*"));
		query.addSelectColumn(new Column("PKI_ACME_SERVER_REQUEST_MAPPPING", "*"));
		query.addSelectColumn(new Column("PKI_LetsEncryptRequests", "*"));
		query.addJoin(new Join("PKI_LetsEncryptRequests", "PKI_ACME_SERVER_REQUEST_MAPPPING", new String[] { "REQUEST_ID" }, new String[] { "REQUEST_ID" }, 2));
		// Same shape as getServerAccountsMappingQuery, but for requests and their mapping table.
		query.addJoin(new Join("PKI_ACME_SERVER_REQUEST_MAPPPING", "PKI_ACME_SERVER", new String[] { "ACME_SERVER_ID" }, new String[] { "ACME_SERVER_ID" }, Join.LEFT_JOIN));
		return query;
	}

	/**
	 * Accepts a comma-separated list such as "12,15" and uses it in an IN condition; returns the
	 * server id of the first mapping row found, or 0 when no row matches or the lookup throws.
	 */
	public long getServerIdfromRequestId(String reqId) {
		long serverId = 0;
		try {
			String[] req = reqId.split(",");
			Criteria criteria = new Criteria(new Column("PKI_ACME_SERVER_REQUEST_MAPPPING", "REQUEST_ID"), req, QueryConstants.IN);
			DataObject dobj = persistence.get("PKI_ACME_SERVER_REQUEST_MAPPPING", criteria);
			serverId = (long) dobj.getFirstValue("PKI_ACME_SERVER_REQUEST_MAPPPING", "ACME_SERVER_ID");
		} catch (Exception ex) {
			logger.log(Level.INFO, "Exception in acme getServerIdfromRequestId : ", ex);
		}
		return serverId;
	}

	/**
	 * Same as getServerIdfromRequestId, but over the account mapping table.
	 */
	public long getServerIdfromAccountId(String accountId) {
		long serverId = 0;
		try {
			String[] acctId = accountId.split(",");
			Criteria criteria = new Criteria(new Column("PKI_ACME_SERVER_ACCOUNT_MAPPPING", "ACCOUNT_ID"), acctId, QueryConstants.IN);
			DataObject dobj = persistence.get("PKI_ACME_SERVER_ACCOUNT_MAPPPING", criteria);
			serverId = (long) dobj.getFirstValue("PKI_ACME_SERVER_ACCOUNT_MAPPPING", "ACME_SERVER_ID");
		} catch (Exception ex) {
			logger.log(Level.INFO, "Exception in acme getServerIdfromAccountId : ", ex);
		}
		return serverId;
	}

	/**
	 * Returns the wait from the Retry-After header, defaulting to 2. A header holding a plain
	 * number, e.g. "30", gives 30; an HTTP-date value contains ':' and keeps the default; any
	 * other non-numeric value makes parseInt throw to the caller.
	 */
	public int retryAfter(HttpResponse response) {
		int retryAfter = 2;
		if (response.getFirstHeader("Retry-After") != null) {
			if (!response.getFirstHeader("Retry-After").getValue().contains(":")) {
				retryAfter = Integer.parseInt(response.getFirstHeader("Retry-After").getValue().trim());
			}
		}
		return retryAfter;
	}

	/**
	 * Builds one page of grid data: "page" from the request, paging keys added by
	 * RESTApiQueryUtil, and "rows", where each row has "ID" and a "cell" list starting with the id
	 * followed by the user's chosen columns in order.
	 */
	public HashMap getACMEServersList(ApiRequestParams params) throws Exception {

		String userName = PKIApiAuthentication.getInstance().getLoginName();
		JQGridRequestParams jqParams = (JQGridRequestParams) params;
		HashMap map = new HashMap();

		map.put("page", jqParams.ctx.pageNumber);

		ArrayList list = new ArrayList();

		RelationalAPI relapi = RelationalAPI.getInstance();
		Connection conn = null;
		DataSet ds = null;

		try {
			conn = relapi.getConnection();

			SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("PKI_ACME_SERVER"));

			queryImpl.addSelectColumn(new Column("PKI_ACME_SERVER", "*"));
			// Rows created by the username "system" are left out, so only servers added by users
			// are listed.
			Criteria usercriteria = new Criteria(new Column("PKI_ACME_SERVER", "Created_BY_USERNAME"), "system", QueryConstants.NOT_EQUAL);
			queryImpl.setCriteria(usercriteria);
			ArrayList chooseColumns = PKITableUtil.getTableDetails("PKIACMEServersList", UserManagementUtil.getInstance().getLoginID(userName));
			RESTApiQueryUtil.getInstance().addPagingContextDetails(queryImpl, new Column("PKI_ACME_SERVER", "ACME_SERVER_ID"), jqParams, map, new Column("PKI_ACME_SERVER", "ACME_SERVER_ID"), false);
			ds = relapi.executeQuery(queryImpl, conn);

			while (ds.next()) {
				ArrayList inventDet = new ArrayList();
				Map<String, Object> rowMap = new HashMap<String, Object>();
				long id = (long) ds.getValue("ACME_SERVER_ID");
				inventDet.add(id);
				rowMap.put("ID", id);
				for (int i = 0; i < chooseColumns.size(); i++) {
					String column = (String) chooseColumns.get(i);

					// The creation time is formatted, the "Edit" column gets a blank placeholder,
					// and every other column is HTML-encoded text read through its mapped column
					// name.
					if (column.equals("PKI_ACME_SERVER__CREATED_ON")) {
						Date date = (Date) ds.getValue("CREATED_ON");
						SimpleDateFormat sdf = PKIServerUtil.getDateFormatWithTime();
						String ctime = sdf.format(date);
						inventDet.add(ctime);
					} else if (column.equals("Edit")) {
						inventDet.add(' ');
					} else {
						inventDet.add(PasstrixliteUtil.encodeHTML((String) ds.getValue(PKITableUtil.getColumnName(column))));
					}
				}
				rowMap.put("cell", inventDet);
				list.add(rowMap);
			}
			map.put("rows", list);
		}

		catch (Exception e) {
			logger.log(Level.INFO, "Exception in getACMEServersList", e);
		} finally {
			// The dataset and connection are released here even when building rows fails; a
			// failure still returns the map with "page" and whatever paging keys were already set.
			PKIServerUtil.closeDataSet(ds);
			if (conn != null) {
			    conn.close();
			}
		}

		return map;
	}

	/**
	 * Id 0 tells processACMEServerDirectory to add a new row. The logo is stored before the
	 * directory is fetched, so its file is written even if the add later fails.
	 */
	public HashMap addACMEServer(ApiRequestParams params) throws Exception {
		String acmeServerName = params.request.getParameter("acmeServerName");
		String acmeDirectoryUrl = params.request.getParameter("acmeDirectoryUrl");
		String userName = PKIApiAuthentication.getInstance().getLoginName();
		long loginId = UserManagementUtil.getInstance().getLoginID(userName);
		boolean doNotUseURLWrapper = Boolean.parseBoolean(params.request.getParameter("doNotUseURLWrapper"));
		String logoName = processACMELogo(params);
		return processACMEServerDirectory(0L, acmeServerName, acmeDirectoryUrl, loginId, userName, logoName, doNotUseURLWrapper);
	}

	/**
	 * When editing, the server's own id is excluded so it does not collide with itself; e.g.
	 * server 7 keeping the name "X" is not reported as a duplicate unless another row is also
	 * named "X".
	 */
	public boolean checkACMEServerNameExists(String acmeServerName, long acmeServerId) throws Exception {
		Criteria criteria = new Criteria(new Column("PKI_ACME_SERVER", "SERVER_NAME"), acmeServerName, QueryConstants.EQUAL);
		if (acmeServerId != 0L) {
			criteria = criteria.and(new Criteria(new Column("PKI_ACME_SERVER", "ACME_SERVER_ID"), acmeServerId, QueryConstants.NOT_EQUAL));
		}
		DataObject dobj = persistence.get("PKI_ACME_SERVER", criteria);
		return !dobj.isEmpty();
	}

	public HashMap updateACMEServer(ApiRequestParams params) throws Exception {
		long acmeServerId = Long.parseLong(params.request.getParameter("acmeServerId"));
		String acmeServerName = params.request.getParameter("acmeServerName");
		String acmeDirectoryUrl = params.request.getParameter("acmeDirectoryUrl");
		boolean doNotUseURLWrapper = Boolean.parseBoolean(params.request.getParameter("doNotUseURLWrapper"));
		String userName = PKIApiAuthentication.getInstance().getLoginName();
		long loginId = UserManagementUtil.getInstance().getLoginID(userName);
		String logoName = processACMELogo(params);
		return processACMEServerDirectory(acmeServerId, acmeServerName, acmeDirectoryUrl, loginId, userName, logoName, doNotUseURLWrapper);
	}

	/**
	 * Returns the stored logo file name, or "" when no file name was sent or the upload failed;
	 * addACMEServerToDB reads "" as "keep the current logo". A non-empty name with no uploaded
	 * stream is returned unchanged and no file is written.
	 */
	public String processACMELogo(ApiRequestParams params) {
		String fileName = params.request.getParameter("fileName");
		String processedFileName = fileName;
		if (!fileName.equals("")) {

			InputStream is = null;
			ArrayList fileList = new ArrayList();
			try {
				fileList = AddNewCertifiacte.getInstance().getFileInputStreamsForImageUpload(params);
				if (!fileList.isEmpty()) {
					String extension = "";
					int index = fileName.lastIndexOf('.');
					// index > 0 means a name with no dot, or only a leading dot like ".png", gets
					// an empty extension and is rejected below.
					if (index > 0) {
						extension = fileName.substring(index + 1);
						processedFileName = fileName.substring(0, index);
					}
					// Only jpg, jpeg and png pass, compared case-insensitively; the exception goes
					// to the catch below, which returns "".
					if (!extension.equalsIgnoreCase("jpg") && !extension.equalsIgnoreCase("jpeg") && !extension.equalsIgnoreCase("png")) {
						throw new Exception("invalid file extension");
					}
					String acmeLogoPath = getACMELogoPath();
					File file = null;
					is = (InputStream) fileList.get(0);

					processedFileName = PKIServerUtil.getInstance().removeUnwantedSpecialCharInFileName(processedFileName);
					// After special characters are removed, spaces become underscores; e.g. base
					// "My Logo" with "png" gives "My_Logo.png" if the sanitiser leaves the base
					// unchanged.
					processedFileName = processedFileName.replaceAll(" ", "_");
					processedFileName = processedFileName + "." + extension;
					file = new File(acmeLogoPath + PKIServerUtil.FS + processedFileName);
					// createNewFile returns false when the file already exists, so the old file is
					// deleted and recreated and a logo with the same name is overwritten.
					boolean isSuccess = file.createNewFile();
					if (!isSuccess) {
						PKISecurityUtil.deleteFile_PKISecured(file);
						file = new File(acmeLogoPath + PKIServerUtil.FS + processedFileName);
						file.createNewFile();
					}

					copyInputStreamToFile(is, file);
				}
			} catch (Exception e) {

				logger.log(Level.INFO, "invalid_file_extension", e);
				processedFileName = ""; // no logo written: keep the stored one
			} finally {
				// Every stream from the upload is closed, not only the first one that was copied.
				for (Object stream : fileList) {
					IOUtils.closeQuietly((InputStream) stream);
				}
			}
		}
		return processedFileName;
	}

	/**
	 * Copies in 32 KiB chunks and truncates the target first; the output stream is closed by
	 * try-with-resources, while the input stream is left for the caller to close.
	 */
	private static void copyInputStreamToFile(InputStream inputStream, File file) throws IOException, Exception {

		// append = false
		try (FileOutputStream outputStream = PKISecurityUtil.getFileOutputStream_PKISecured(file, false)) {
			int read;
			byte[] bytes = new byte[32 * 1024];
			while ((read = inputStream.read(bytes)) != -1) {
				outputStream.write(bytes, 0, read);
			}
		}
	}

	public static String getACMELogoPath() {

		// Logo directory under the web application's images folder, created with its parents on
		// first use; the path is returned even if creation fails.
		String dirPath = PKIServerUtil.server_home + PKIServerUtil.webappsPath + PKIServerUtil.FS + "images" + PKIServerUtil.FS + "ACME";
		try {
			File certDir = new File(dirPath);
			if (!certDir.exists()) {
				certDir.mkdirs();
			}
		} catch (Exception ex) {
			logger.log(Level.INFO, "Exception in getACMELogoPath :", ex);
		}

		return dirPath;
	}

	/**
	 * Shared by add (id 0) and update (id > 0): checks for a duplicate name, fetches and parses
	 * the directory JSON, derives the endpoint URLs, writes the row, then refreshes the cache. An
	 * audit entry is written on every path, and the result holds "Status" and a localised
	 * "Message".
	 */
	public HashMap processACMEServerDirectory(long acmeServerId, String acmeServerName, String acmeDirectoryUrl, long loginId, String loginUserName, String logoName, boolean doNotUseURLWrapper) throws Exception {
		String status = "Failure";
		String message = "pki.acme.add.failed.notify";
		String auditresult = "pki.acme.add.failed";
		org.json.JSONObject jobj = null;
		HashMap auditMap = new HashMap();
		auditMap.put("userName", PKIApiAuthentication.getInstance().getLoginName());
		auditMap.put("operation", acmeServerId > 0L ? PKIOperations.AuditTypes.EDIT_ACME_SERVER : PKIOperations.AuditTypes.ADD_ACME_SERVER);
		auditMap.put("key_params", acmeServerName);
		boolean isAdd = acmeServerId <= 0L;
		if (checkACMEServerNameExists(acmeServerName, acmeServerId)) {
			message = "pki.acme.notify.failed.alreadyexists";
			auditresult = isAdd ? "pki.acme.add.failed.alreadyexists" : "pki.acme.updatefailed.alreadyexists";
		} else {
			try {
				// The URL goes through passURLInURLWrapperCheck, so the URLWrapper is used unless
				// the LAN-access flag was set.
				HttpGet get = new HttpGet(passURLInURLWrapperCheck(doNotUseURLWrapper, acmeDirectoryUrl));
				HttpResponse response = client.execute(get);
				HttpEntity responseEntity = response.getEntity();
				// The whole body is joined line by line without newlines before parsing; line
				// breaks between JSON tokens are whitespace, so dropping them does not change the
				// parsed object.
				BufferedReader br = new BufferedReader(new InputStreamReader((responseEntity.getContent())));
				String line = null;
				String fullStr = "";

				while ((line = br.readLine()) != null) {
					fullStr += line;
				}
				jobj = new org.json.JSONObject(fullStr);

				try {
					EntityUtils.consume(responseEntity);
				} catch (Exception e) {

				}
			} catch (Exception ex) {
				// A failed fetch or parse leaves jobj null, so the block below is skipped and the
				// status stays "Failure".
				logger.log(Level.INFO, "Exception in processing acme directory url", ex);
				message = "pki.acme.add.failed.directoryurlAccessFailure.notify";
				auditresult = "pki.acme.add.failed.directoryurlAccessFailure";
			}
			try {
				if (jobj != null) {
					// newAccount, newNonce, newOrder and revokeCert must all be present; getString
					// throws when one is missing, the catch below logs it, and the status stays
					// "Failure".
					String newAccountURL = jobj.getString("newAccount");
					String newNonceURL = jobj.getString("newNonce");
					String newOrderURL = jobj.getString("newOrder");
					String revokeCertURL = jobj.getString("revokeCert");
					// "-" is stored as the agreement URL when the directory has no
					// meta.termsOfService.
					String termsOfService = "-";
					boolean requiresEAB = false;
					if (jobj.has("meta")) {
						org.json.JSONObject meta = jobj.getJSONObject("meta");
						if (meta.has("termsOfService")) {
							termsOfService = meta.getString("termsOfService");
						}
						if (meta.has("externalAccountRequired")) {
							requiresEAB = meta.getBoolean("externalAccountRequired");
						}
					}

					// The production base URL is taken from the newAccount URL alone, and only the
					// last path segment is kept from the other three; a URL ending in
					// /acme/new-acct gives a base ending in /acme/ and the operation name
					// new-acct.
					String[] serverUrlAccount = getServerProductionUrlWithOperationName(newAccountURL);
					String productionUrl = serverUrlAccount[0];
					String newAccount = serverUrlAccount[1];
					String newNonce = getServerProductionUrlWithOperationName(newNonceURL)[1];
					String newOrder = getServerProductionUrlWithOperationName(newOrderURL)[1];
					String revokeCert = getServerProductionUrlWithOperationName(revokeCertURL)[1];

					HashMap map = new HashMap();
					map.put("productionUrl", productionUrl);
					map.put("newAccount", newAccount);
					map.put("newNonce", newNonce);
					map.put("newOrder", newOrder);
					map.put("revokeCert", revokeCert);
					map.put("termsOfService", termsOfService);
					map.put("acmeDirectoryUrl", acmeDirectoryUrl);
					addACMEServerToDB(map, acmeServerId, acmeServerName, loginId, loginUserName, requiresEAB, logoName, doNotUseURLWrapper);
					status = "Success";
					if (isAdd) {
						message = "pki.acme.add.success.notify";
						auditresult = "pki.acme.add.success";
					} else {
						message = "pki.acme.update.success.notify";
						auditresult = "pki.acme.update.success";
					}
					// Rebuilds the cache so getCAUrl and the name lookups see the new or changed
					// server at once.
					getInstance(true);
				}
			} catch (Exception e) {
				logger.log(Level.INFO, "Exception in processing and adding acme server to db:", e);
			}
		}
		auditMap.put("reason", auditresult);
		AuditAPI.getInstance().populatePKIAudit(auditMap);
		HashMap resultMap = new HashMap();
		resultMap.put("Status", status);
		resultMap.put("Message", I18N.getMsg(message, new Object[] {}));
		return resultMap;
	}

	/**
	 * Splits at the last '/', keeping the slash in the base. A string with no '/' gives
	 * lastIndexOf -1, so the base is "" and the whole string becomes the endpoint.
	 */
	public String[] getServerProductionUrlWithOperationName(String urlString) {
		String baseUrl = urlString.substring(0, urlString.lastIndexOf('/') + 1);
		String endpoint = urlString.substring(urlString.lastIndexOf('/') + 1);
		return new String[] { baseUrl, endpoint };
	}

	/**
	 * Loads the row by id; id 0 or an id with no row produces a new row. CREATED_ON and the
	 * creator columns are overwritten on every update, not only when the row is added.
	 */
	public void addACMEServerToDB(HashMap map, long acmeServerId, String acmeServerName, long loginId, String loginUserName, boolean requiresEAB, String logoName, boolean doNotUseURLWrapper) throws Exception {
		Criteria criteria = new Criteria(new Column("PKI_ACME_SERVER", "ACME_SERVER_ID"), acmeServerId, QueryConstants.EQUAL);
		DataObject dobj = persistence.get("PKI_ACME_SERVER", criteria);
		Row row = null;
		if (!dobj.isEmpty()) {
			row = dobj.getFirstRow("PKI_ACME_SERVER");
		} else {
			row = new Row("PKI_ACME_SERVER");
		}
		// -- SERVER NAME & DISPLAY NAME ARE THE SAME
		row.set("SERVER_NAME", acmeServerName);
		row.set("DISPLAY_NAME", acmeServerName);
		row.set("ACME_VERSION", "v2");
		row.set("IS_EAB_REQUIRED", Boolean.valueOf(requiresEAB));
		row.set("PRODUCTION_URL", map.get("productionUrl"));
		row.set("STAGING_URL", map.get("productionUrl"));// -- STAGING URL IS THE SAME AS PRODUCTION
		row.set("AGREEMENT_URL", map.get("termsOfService"));
		row.set("DIRECTORY_URL", map.get("acmeDirectoryUrl"));
		row.set("NewAccount", map.get("newAccount"));
		row.set("NewNonce", map.get("newNonce"));
		row.set("NewOrder", map.get("newOrder"));
		row.set("RevokeCert", map.get("revokeCert"));
		row.set("Created_BY", loginId);
		row.set("Created_BY_USERNAME", loginUserName);
		row.set("ALLOW_LOCAL_NET_LAN_ACCESS", doNotUseURLWrapper);
		Timestamp timestamp = new Timestamp(new Date().getTime());
		row.set("CREATED_ON", timestamp);
		// A non-empty logo name replaces LOGO_NAME; an empty one leaves the stored logo as it is.
		if (!logoName.isEmpty()) {
			if (!dobj.isEmpty()) {
				String existingLogoName = (String) row.get("LOGO_NAME");
				if (existingLogoName != null) {
					// The old file is deleted only when the name changed; a same-named file was
					// already overwritten by processACMELogo and must be kept.
					if (!existingLogoName.equals(logoName)) {
						File file = new File(getACMELogoPath() + PKIServerUtil.FS + existingLogoName);
						PKISecurityUtil.deleteFile_PKISecured(file);
					}
				}
				row.set("LOGO_NAME", logoName);
				dobj.updateRow(row);
			} else {
				row.set("LOGO_NAME", logoName);
				dobj.addRow(row);
			}
		} else {
			if (!dobj.isEmpty()) {
				dobj.updateRow(row);
			} else {
				dobj.addRow(row);
			}
		}

		// A single update call writes either the added row or the changed one.
		persistence.update(dobj);
	}

	/**
	 * acmeServerIds is a comma-separated id list used in an IN condition.
	 */
	public HashMap deleteACMEServers(ApiRequestParams params) throws Exception {
		String acmeServerIds = params.request.getParameter("acmeServerIds");
		Criteria criteria = new Criteria(new Column("PKI_ACME_SERVER", "ACME_SERVER_ID"), acmeServerIds.split(","), QueryConstants.IN);
		return deleteACMEServersWithCriteria(criteria);
	}

	public HashMap deleteACMEServersWithCriteria(Criteria criteria) throws Exception {
		String status = "Failure";
		String msg = I18N.getMsg("delete.acmeServers.failed.notify", new Object[] {});
		String result = "";
		HashMap auditMap = new HashMap();
		auditMap.put("userName", PKIApiAuthentication.getInstance().getLoginName());
		auditMap.put("operation", PKIOperations.AuditTypes.DELETE_ACME_SERVER);
		try {
			// The three built-in server names are always excluded, so they are never deleted even
			// when their ids are selected.
			criteria = criteria.and(new Criteria(new Column("PKI_ACME_SERVER", "SERVER_NAME"), new String[] { "Let's Encrypt", "Buypass Go SSL", "ZeroSSL" }, QueryConstants.NOT_IN));
			DataObject dobj = persistence.get("PKI_ACME_SERVER", criteria);

			// When nothing is left to delete, the method returns "Failure" without writing an
			// audit entry or refreshing the cache.
			if (!dobj.isEmpty()) {
				Iterator itr = dobj.getRows("PKI_ACME_SERVER");
				if (itr.hasNext()) {
					while (itr.hasNext()) {
						Row row = (Row) itr.next();
						// Names are joined with commas, e.g. servers "A" and "B" give "A,B" in the
						// audit's key_params.
						result += row.get("SERVER_NAME");
						String existingLogoName = (String) row.get("LOGO_NAME");
						File file = new File(getACMELogoPath() + PKIServerUtil.FS + existingLogoName);
						PKISecurityUtil.deleteFile_PKISecured(file);
						if (itr.hasNext()) {
							result += ",";
						}
					}
				}
				auditMap.put("key_params", result);
				// The same criteria used for the read is used for the delete, so exactly the rows
				// whose logos were removed are deleted.
				persistence.delete(criteria);
				status = "Success";
				msg = I18N.getMsg("delete.acmeServers.success.notify", new Object[] {});
				auditMap.put("reason", "delete.acmeServers.success");
				AuditAPI.getInstance().populatePKIAudit(auditMap);
				getInstance(true);
			}
		} catch (Exception ex) {
			status = "Failure";
			msg = I18N.getMsg("delete.acmeServers.failed.notify", new Object[] {});
			auditMap.put("reason", "delete.acmeServers.failed");
			AuditAPI.getInstance().populatePKIAudit(auditMap);
			logger.log(Level.INFO, "Exception in deleteacmeServers:", ex);
		}
		HashMap returnMap = new HashMap();
		returnMap.put("Status", status);
		returnMap.put("Message", msg);
		return returnMap;
	}

	/**
	 * Returns the values for the edit form, with the name and logo HTML-encoded and the directory
	 * URL as stored; an unknown id gives an empty map.
	 */
	public HashMap getACMEServerData(long acmeServerId) throws Exception {
		HashMap map = new HashMap();
		Persistence persistence = PKILookupUtil.getPersistence();
		Criteria criteria = new Criteria(new Column("PKI_ACME_SERVER", "ACME_SERVER_ID"), acmeServerId, QueryConstants.EQUAL);
		DataObject dobj = persistence.get("PKI_ACME_SERVER", criteria);
		if (!dobj.isEmpty()) {
			String acmeDirectoryUrl = dobj.getFirstValue("PKI_ACME_SERVER", "DIRECTORY_URL").toString();
			String acmeServerName = dobj.getFirstValue("PKI_ACME_SERVER", "SERVER_NAME").toString();
			String acmeLogoFileName = (String) dobj.getFirstValue("PKI_ACME_SERVER", "LOGO_NAME");
			map.put("acmeDirectoryUrl", acmeDirectoryUrl);
			map.put("acmeServerName", PasstrixliteUtil.encodeHTML(acmeServerName));
			map.put("acmeLogoFileName", PasstrixliteUtil.encodeHTML(acmeLogoFileName));
			map.put("doNotUseURLWrapper", dobj.getFirstValue("PKI_ACME_SERVER", "ALLOW_LOCAL_NET_LAN_ACCESS"));
		}
		return map;
	}

	/**
	 * Adds the certificate issuer's common name to the server's comma-separated ISSUER_CA_NAME
	 * list if it is not already there: stored "A" with new "B" becomes "A,B", and adding "A" again
	 * leaves it unchanged. Returns early when no common name can be read from the issuer.
	 */
	public void saveIssuerCANameToACMEServer(X509Certificate cert, long acmeServerId) {
		String certIssuer = cert.getIssuerX500Principal().getName();
		String caName = null;
		try {
			caName = SSLDiscovery.getInstance().getCommonName(certIssuer);
		} catch (Exception ex) {
			logger.log(Level.INFO, "Exception in fetching caName for saveIssuerCANameToACMEServer:", ex);
		}
		if ((caName == null) || (caName.isEmpty())) {
			return;
		}
		try {
			Persistence persistence = PKILookupUtil.getPersistence();
			Criteria criteria = new Criteria(new Column("PKI_ACME_SERVER", "ACME_SERVER_ID"), acmeServerId, QueryConstants.EQUAL);
			DataObject dobj = persistence.get("PKI_ACME_SERVER", criteria);
			if (!dobj.isEmpty()) {
				Row acmeRow = dobj.getRow("PKI_ACME_SERVER");
				String issuercaName = (String) acmeRow.get("ISSUER_CA_NAME");
				if ((issuercaName != null) && (!issuercaName.isEmpty())) {
					String[] ca = issuercaName.split(",");
					boolean containscaName = false;
					for (String existingvalue : ca) {
						// Stored entries are trimmed before an exact, case-sensitive comparison.
						if (existingvalue.trim().equals(caName)) {
							containscaName = true;
							break;
						}
					}
					if (!containscaName) {
						issuercaName = issuercaName + "," + caName;
						acmeRow.set("ISSUER_CA_NAME", issuercaName);
					}
				} else {
					acmeRow.set("ISSUER_CA_NAME", caName);
				}
				logger.log(Level.INFO, "Acme server updated with the certificate issuer name data:");
				dobj.updateRow(acmeRow);
				persistence.update(dobj);
			}
		} catch (Exception ex) {
			logger.log(Level.INFO, "Exception in saveIssuerCANameToACMEServer", ex);
		}
	}

	public Criteria getACMEServerCriteriaForSingleACME(long acmeServerId) throws Exception {
		return new Criteria(new Column("PKI_ACME_SERVER_CERTIFICATE_MAPPPING", "ACME_SERVER_ID"), acmeServerId, QueryConstants.EQUAL);
	}

	public Criteria getACMEServerCriteriaForMultipleACME(ArrayList acmeServerIds) throws Exception {
		// The list elements must be Long, since toArray fills a Long array;
		// iterateAndAddAllACMECriteriaExceptDefault supplies boxed long ids.
		return new Criteria(new Column("PKI_ACME_SERVER_CERTIFICATE_MAPPPING", "ACME_SERVER_ID"), acmeServerIds.toArray(new Long[acmeServerIds.size()]), QueryConstants.IN);
	}

	/**
	 * Returns id to name for every cached server except the three built-ins, matched by exact
	 * name. It reads acmeServers without calling getInstance, so before any instance exists it
	 * sees the initial empty map.
	 */
	public HashMap iterateAllACMEExceptDefault() {

		ArrayList defaultACME = new ArrayList(Arrays.asList("Let's Encrypt", "Buypass Go SSL", "ZeroSSL"));
		HashMap map = new HashMap();
		try {
			Iterator it = acmeServers.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry entry = (Map.Entry) it.next();
				String key = entry.getKey().toString();
				if (!key.equals("ACCOUNT_URL_TYPE")) {

					long serverId = (long) entry.getKey();
					JSONObject job = (JSONObject) entry.getValue();
					String serverName = (String) job.get(SERVER_NAME_KEY);
					if (!(defaultACME.contains(serverName))) {
						map.put(serverId, serverName);
					}
				}
			}
		} catch (Exception ex) {
			logger.log(Level.INFO, "Exception in iterateAllACMEExceptDefault : ", ex);
		}
		return map;
	}

	/*
	 * 
	 * The below function iterates all acme issuers and adds criteria except for the default acme servers
	 * 
	 * */

	public Criteria iterateAndAddAllACMECriteriaExceptDefault() {

		ArrayList defaultACME = new ArrayList(Arrays.asList("Let's Encrypt", "Buypass Go SSL", "ZeroSSL"));
		Criteria criteria = null;
		ArrayList list = new ArrayList();

		try {
			Iterator it = acmeServers.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry entry = (Map.Entry) it.next();
				String key = entry.getKey().toString();
				if (!key.equals("ACCOUNT_URL_TYPE")) {

					long serverId = (long) entry.getKey();
					JSONObject job = (JSONObject) entry.getValue();
					String serverName = (String) job.get(SERVER_NAME_KEY);
					if (!(defaultACME.contains(serverName))) {
						list.add(serverId);
					}
				}
			}
			if (!list.isEmpty()) {
				criteria = getACMEServerCriteriaForMultipleACME(list);
			}
		} catch (Exception ex) {
			logger.log(Level.INFO, "Exception in iterateAndAddACMEIssuerCriteriaExceptDefault : ", ex);
		}

		return criteria;
	}

	/**
	 * Built-in servers map to fixed SVG files found by case-insensitive name; other servers use
	 * their uploaded logo under images/ACME. Returns null for id 0, for a server with no logo, or
	 * when the id is not cached (the exception is caught).
	 */
	public String getACMEServerLOGOPathFromServerId(long acmeServerId) {
		String logoPath = null;

		try {
			if (acmeServerId != 0L) {
				getInstance();
				JSONObject job = (JSONObject) acmeServers.get(acmeServerId);
				String acmeServerName = (String) job.get(SERVER_NAME_KEY);
				if ("Let's Encrypt".equalsIgnoreCase(acmeServerName)) {
					logoPath = PKIServerUtil.server_home + PKIServerUtil.webappsPath + "/images/lets-encrypt-logo.svg";
				} else if ("Buypass Go SSL".equalsIgnoreCase(acmeServerName)) {
					logoPath = PKIServerUtil.server_home + PKIServerUtil.webappsPath + "/images/buypass.svg";
				} else if ("ZeroSSL".equalsIgnoreCase(acmeServerName)) {
					logoPath = PKIServerUtil.server_home + PKIServerUtil.webappsPath + "/images/zero-ssl.svg";
				} else {
					String logoName = (String) job.get("logoName");
					if ((logoName != null) && (!logoName.equals(""))) {
						logoPath = PKIServerUtil.server_home + PKIServerUtil.webappsPath + "/images/ACME/" + logoName;
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return logoPath;
	}

	/**
	 * Inserts the certificate to server mapping only when the same pair is not already stored, so
	 * repeated calls leave one row.
	 */
	public void saveCertificateServerMapping(long serverid, long certid) throws Exception {
		Criteria criteria = new Criteria(new Column("PKI_ACME_SERVER_CERTIFICATE_MAPPPING", "SSL_RESOURCEID"), certid, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(new Column("PKI_ACME_SERVER_CERTIFICATE_MAPPPING", "ACME_SERVER_ID"), serverid, QueryConstants.EQUAL));
		DataObject dobj = persistence.get("PKI_ACME_SERVER_CERTIFICATE_MAPPPING", criteria);
		if (dobj.isEmpty()) {
			dobj = new WritableDataObject();

			Row row = new Row("PKI_ACME_SERVER_CERTIFICATE_MAPPPING");

			row.set("SSL_RESOURCEID", certid);
			row.set("ACME_SERVER_ID", serverid);
			dobj.addRow(row);

			persistence.add(dobj);

		}

	}

	/**
	 * The URLWrapper step is skipped when doNotUseURLWrapper is true; the hash-character parsing
	 * is applied in both cases.
	 */
	public String passURLInURLWrapperCheck(boolean doNotUseURLWrapper, String url) throws Exception {
		if (!doNotUseURLWrapper) {
			URLWrapper urlWrapper = new URLWrapper(url);
			url = urlWrapper.getURL();
		}
		return PKIClientUtil.parseURLToFindHashCharacter(url);

	}

	/**
	 * Per-instance client created in the constructor and used for directory fetches; it is
	 * replaced whenever getInstance(true) builds a new instance.
	 */
	HttpClient client = null;

	/**
	 * Names of the three built-in servers; the delete, list and logo methods compare against the
	 * same literals written inline.
	 */
	public static final String BUYPASSGOSSL = "Buypass Go SSL";
	public static final String LETSENCRYPT = "Let's Encrypt";
	public static final String ZEROSSL = "ZeroSSL";
	public static final String ALL_ACME = "All";
}
