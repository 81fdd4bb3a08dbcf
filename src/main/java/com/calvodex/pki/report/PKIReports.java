/*
 * Builds report files in server_home/reports. getReportFile picks a query and column list for the
 * report type, narrows the query by the given criteria, and reads the rows, keeping one per key
 * where key columns are set. It then filters or sorts the rows by report type and writes them
 * through writeTable as CSV or PDF. The other two public methods write to the same folder. If
 * writing fails, the partial file is deleted.
 */
package com.calvodex.pki.report;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.calvodex.pki.acme.ACMEIntegration;
import com.calvodex.pki.security.PKISecurityUtil;
import com.calvodex.pki.ssl.SSLUtil;
import com.calvodex.pki.util.PKIServerUtil;
import com.lowagie.text.Document;
import com.lowagie.text.Font;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.io.File;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PKIReports {
	private static PKIReports inst = null;
	private static Logger logger = Logger.getLogger(PKIReports.class.getName());
	private static final List<String> CERT_REPORTS = Arrays.asList("SSL_Report", "SSLExpiryReport", "SHA1_Report", "1024CertReport", "SHA1CertReport", "SSLMultiserverReport", "SSLMultiserverForCertificateVersionReport"); //NO I18N
	/**
	 * The filters after readRows rely on positions in this array: 4 is KEY_STRENGTH, 5 is
	 * SIGNATURE_ALGORITHM and 7 is EXPIRY_DATE. Reordering it changes what those filters test.
	 */
	private static final String[] CERT_COLUMNS = { "COMMON_NAME", "RESOURCENAME", "IPADDRESS", "ISSUER_NAME", "KEY_STRENGTH", "SIGNATURE_ALGORITHM", "FROM_DATE", "EXPIRY_DATE", "VERSION_ID" }; //NO I18N
	/**
	 * Index 0, COMMON_NAME, is what the wildcard filter checks for a "*." prefix.
	 */
	private static final String[] WILDCARD_COLUMNS = { "COMMON_NAME", "WILDCARD_DOMAIN", "IPADDRESS", "ISSUER_NAME", "SERIALNUMBER" }; //NO I18N
	private static final String[] ACME_COLUMNS = { "COMMON_NAME", "STATUS", "REQUESTED_TIME", "SERVER_NAME" }; //NO I18N
	private static final String[] KEY_COLUMNS = { "PRIVATEKEYID", "KEY_NAME", "KEY_TYPE", "KEY_LENGTH", "CREATION_TIME", "LAST_ROTATED" }; //NO I18N
	private static final String[] JENKINS_COLUMNS = { "USER_NAME", "OPERATION", "OPERATION_TIME", "SSL_RESOURCEID" }; //NO I18N
	private static final String[] AUDIT_COLUMNS = { "AUDIT_TIME", "USER_NAME", "OPERATION", "REASON" }; //NO I18N
	private static final String[] SCHEDULE_AUDIT_COLUMNS = { "SCHEDULE_ID", "SCHEDULE_TYPE", "STATUS", "START_TIME", "END_TIME", "MESSAGE" }; //NO I18N
	/**
	 * Maps an ACME report type to a server display name, used to find the server id when the
	 * request gives none.
	 */
	private static HashMap<String, String> acmeServerNames = new HashMap<>();

	static {
		acmeServerNames.put("LetsEncrypt_Report", "Let's Encrypt"); //NO I18N
		acmeServerNames.put("ByPass_Report", "Buypass Go SSL"); //NO I18N
		acmeServerNames.put("ZeroSSL_Report", "ZeroSSL"); //NO I18N
	}

	public static PKIReports getInstance() {
		if (inst == null) {
			inst = new PKIReports();
		}
		return inst;
	}

	/**
	 * A new CSV file (PDF when reqType is exportPdf) in the reports folder: a header row and a row per record of
	 * the report type's query, narrowed by keyCriteria and the cert_id, certVersionId and acmeServerId entries.
	 */
	public File getReportFile(HashMap<String, String> criteria, String reqType, String scheduleName, String reportType, Criteria keyCriteria) throws Exception {
		// A null criteria map becomes an empty one, so the params.get calls below need no null
		// checks.
		HashMap<String, String> params = criteria == null ? new HashMap<>() : criteria;
		SelectQuery query;
		String[] columns;
		Criteria cri = keyCriteria;
		String[] keyColumns = {};
		// With MSCA "true", a certificate report matches no branch and throws. For example,
		// SSL_Report gives "no data source for MSCA SSL_Report".
		boolean msca = "true".equals(params.get("MSCA")); //NO I18N
		if (CERT_REPORTS.contains(reportType) && !msca) {
			query = SSLUtil.getInstance().getSQForCertRenewal();
			columns = CERT_COLUMNS;
			// and() ignores null values, so an absent cert_id or certVersionId leaves the criteria
			// as they were.
			cri = and(cri, "PKI_SSLCoreCertData", "SSL_RESOURCEID", params.get("cert_id")); //NO I18N
			cri = and(cri, "PKI_ResourceToVersionMapping", "VERSION_ID", params.get("certVersionId")); //NO I18N
			if ("yes".equals(params.get("letsEncrypt"))) { //NO I18N
				query.addJoin(new Join("PKI_SSLCoreCertData", "PKI_ACME_SERVER_CERTIFICATE_MAPPPING", new String[] { "SSL_RESOURCEID" }, new String[] { "SSL_RESOURCEID" }, 2)); //NO I18N
				String serverId = params.get("acmeServerId"); //NO I18N
				// An acmeServerId of "0" adds no server filter, but the join above still applies.
				cri = and(cri, "PKI_ACME_SERVER_CERTIFICATE_MAPPPING", "ACME_SERVER_ID", "0".equals(serverId) ? null : serverId); //NO I18N
			}
			// SSLMultiserverForCertificateVersionReport keeps every version row. The other
			// certificate reports keep only the first row read for each SSL_RESOURCEID.
			if (!"SSLMultiserverForCertificateVersionReport".equals(reportType)) {
				keyColumns = new String[] { "SSL_RESOURCEID" }; //NO I18N
			}
		} else if ("Wildcard_Certificate_Report".equals(reportType)) {
			query = SSLUtil.getInstance().getAddWildCardSQ();
			// VERSION_ID is sorted descending, so the row readRows keeps for each key is the one
			// with the highest version.
			query.addSortColumn(new SortColumn("PKI_ResourceToVersionMapping", "VERSION_ID", false)); //NO I18N
			columns = WILDCARD_COLUMNS;
			keyColumns = new String[] { "SSL_RESOURCEID", "WILDCARD_DOMAIN" }; //NO I18N
		} else if (acmeServerNames.containsKey(reportType)) {
			query = ACMEIntegration.getInstance().getRequestServerMappingQuery();
			columns = ACME_COLUMNS;
			String serverId = params.get("acmeServerId"); //NO I18N
			// A missing id or "0" is replaced by the id of the server's display name, for example
			// ZeroSSL_Report looks up "ZeroSSL".
			if (serverId == null || "0".equals(serverId)) {
				serverId = String.valueOf(ACMEIntegration.getInstance().getACMEServerIdFromServerName(acmeServerNames.get(reportType)));
			}
			cri = and(cri, "PKI_ACME_SERVER_REQUEST_MAPPPING", "ACME_SERVER_ID", serverId); //NO I18N
		} else if ("NotRotatedKeysReport".equals(reportType) || "Private_Key_And_Rotation_Report".equals(reportType)) {
			query = tableQuery("PKI_SSHPrivPubKeys", "PRIVATEKEYID"); //NO I18N
			columns = KEY_COLUMNS;
		} else if ("JenkinsAccessReport".equals(reportType)) {
			query = tableQuery("PKI_JenkinsOperations", "OPERATION_TIME"); //NO I18N
			columns = JENKINS_COLUMNS;
		} else if ("Audit_Report".equals(reportType)) {
			query = tableQuery("PKI_Audit", "AUDIT_TIME"); //NO I18N
			columns = AUDIT_COLUMNS;
		} else {
			throw new Exception("no data source for " + (msca ? "MSCA " : "") + reportType); //NO I18N
		}
		// With nothing to filter on, the query runs with whatever criteria its builder gave it.
		if (cri != null) {
			query.setCriteria(cri);
		}
		List<Object[]> rows = readRows(query, columns, keyColumns);
		if ("SHA1_Report".equals(reportType)) {
			// The match is on the upper-cased text, so "sha1WithRSAEncryption" is kept. A null
			// algorithm becomes "null" and is removed.
			rows.removeIf(row -> !String.valueOf(row[5]).toUpperCase().contains("SHA1")); //NO I18N
		} else if ("1024CertReport".equals(reportType) || "SHA1CertReport".equals(reportType)) {
			// Keeps keys of 1024 bits or fewer: 1024 stays, 2048 goes, and rows with no strength
			// are dropped.
			rows.removeIf(row -> row[4] == null || ((Number) row[4]).intValue() > 1024);
		} else if ("SSLExpiryReport".equals(reportType)) {
			// Sorts by expiry date, earliest first with nulls last. The sort is stable, so rows
			// that tie keep their query order.
			rows.sort(Comparator.comparing(row -> (Comparable) row[7], Comparator.nullsLast(Comparator.naturalOrder())));
		} else if ("Wildcard_Certificate_Report".equals(reportType) && params.get("wildcard") != null && !params.get("wildcard").isEmpty()) {
			// Only applied when the wildcard parameter is non-empty, and then it keeps only common
			// names starting with "*.".
			rows.removeIf(row -> !String.valueOf(row[0]).startsWith("*.")); //NO I18N
		}
		boolean pdf = "exportPdf".equals(reqType); //NO I18N
		// createTempFile picks a unique name from the cleaned report type, "_", random characters
		// and the extension. It needs a prefix of at least three characters.
		File file = File.createTempFile(PKIServerUtil.getInstance().removeUnwantedSpecialCharInFileName(reportType) + "_", pdf ? ".pdf" : ".csv", getReportsDir()); //NO I18N
		writeTable(file, pdf, reportType, columns, rows);
		return file;
	}

	/**
	 * usercredential.txt in the reports folder, holding fileContent.
	 */
	public File getUserCredentialFile(String requestType, String reportType, String fileContent) throws Exception {
		// The name is fixed and the stream does not append, so each call replaces the previous
		// file. Null content writes an empty file.
		File file = new File(getReportsDir(), "usercredential.txt"); //NO I18N
		try (OutputStream out = PKISecurityUtil.getFileOutputStream_PKISecured(file, false)) {
			out.write((fileContent == null ? "" : fileContent).getBytes(StandardCharsets.UTF_8));
		}
		return file;
	}

	/**
	 * PDF of the runs of a schedule, from the schedule audit table.
	 */
	public File AuditSchedulePdfFile(String scheduleId) throws Exception {
		// A non-numeric id throws here before any file is made, and the parsed number is what goes
		// into the file name.
		long id = Long.parseLong(scheduleId);
		SelectQuery query = tableQuery("PKI_ScheduleAudit", "START_TIME"); //NO I18N
		query.setCriteria(new Criteria(new Column("PKI_ScheduleAudit", "SCHEDULE_ID"), id, QueryConstants.EQUAL)); //NO I18N
		File file = new File(getReportsDir(), "ScheduleAudit_" + id + ".pdf"); //NO I18N
		writeTable(file, true, "Schedule Audit", SCHEDULE_AUDIT_COLUMNS, readRows(query, SCHEDULE_AUDIT_COLUMNS));
		return file;
	}

	/**
	 * mkdirs is harmless when the folder exists, and its result is not checked.
	 */
	private static File getReportsDir() {
		File dir = new File(PKIServerUtil.server_home, "reports"); //NO I18N
		dir.mkdirs();
		return dir;
	}

	/**
	 * A null value returns the criteria unchanged; otherwise the value is compared for equality
	 * and joined with AND.
	 */
	private static Criteria and(Criteria criteria, String table, String column, String value) {
		if (value == null) {
			return criteria;
		}
		Criteria cri = new Criteria(new Column(table, column), value, QueryConstants.EQUAL);
		return criteria == null ? cri : criteria.and(cri);
	}

	private static SelectQuery tableQuery(String table, String sortColumn) {
		SelectQuery query = new SelectQueryImpl(new Table(table));
		// The "*" column selects every column of the table.
		query.addSelectColumn(new Column(table, "*"));
		query.addSortColumn(new SortColumn(table, sortColumn, true));
		return query;
	}

	/** The query's rows; with key columns, only the first row of each key (a certificate's newest version). */
	private static List<Object[]> readRows(SelectQuery query, String[] columns, String... keyColumns) throws Exception {
		List<Object[]> rows = new ArrayList<>();
		HashSet<String> keys = new HashSet<>();
		DataSet ds = null;
		// The dataset is closed in the finally block even when reading fails partway.
		try (Connection conn = RelationalAPI.getInstance().getConnection()) {
			ds = RelationalAPI.getInstance().executeQuery(query, conn);
			while (ds.next()) {
				StringBuilder key = new StringBuilder();
				for (String keyColumn : keyColumns) {
					// The key joins values with '|', so SSL_RESOURCEID 7 and WILDCARD_DOMAIN
					// "*.a.com" give "7|*.a.com|". A null value becomes "null".
					key.append(ds.getValue(keyColumn)).append('|');
				}
				// add returns false for a key already seen, so later rows with that key are
				// skipped. With no key columns, every row is kept.
				if (keyColumns.length > 0 && !keys.add(key.toString())) {
					continue;
				}
				Object[] row = new Object[columns.length];
				for (int i = 0; i < columns.length; i++) {
					row[i] = ds.getValue(columns[i]);
				}
				rows.add(row);
			}
		} finally {
			PKIServerUtil.closeDataSet(ds);
		}
		return rows;
	}

	private static String text(Object value) {
		if (value == null) {
			return "";
		}
		// Timestamp extends Date, so timestamp columns are also formatted by the shared date
		// format.
		return value instanceof Date ? PKIServerUtil.getDateFormatWithTime().format((Date) value) : String.valueOf(value);
	}

	/** Writes the header and rows as CSV, or as a PDF table under the title. */
	private static void writeTable(File file, boolean pdf, String title, String[] columns, List<Object[]> rows) throws Exception {
		try (OutputStream out = PKISecurityUtil.getFileOutputStream_PKISecured(file, false)) {
			if (pdf) {
				Document doc = new Document(PageSize.A4.rotate());
				// The writer is attached before open so everything added to the document goes into
				// the stream.
				PdfWriter.getInstance(doc, out);
				doc.open();
				doc.add(new Paragraph(title, new Font(Font.HELVETICA, 14, Font.BOLD)));
				PdfPTable table = new PdfPTable(columns.length);
				table.setWidthPercentage(100);
				// A table of header rows alone is not drawn, so the header repeats only above data rows.
				table.setHeaderRows(rows.isEmpty() ? 0 : 1);
				for (String column : columns) {
					table.addCell(new Phrase(column, new Font(Font.HELVETICA, 8, Font.BOLD)));
				}
				for (Object[] row : rows) {
					for (Object value : row) {
						table.addCell(new Phrase(text(value), new Font(Font.HELVETICA, 8)));
					}
				}
				doc.add(table);
				// close writes the end of the PDF, and a file without it is incomplete.
				doc.close();
			} else {
				PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
				writer.print(csvLine(columns));
				for (Object[] row : rows) {
					writer.print(csvLine(row));
				}
				// The PrintWriter is never closed, so flush is what pushes its buffered text into
				// the stream before try-with-resources closes it.
				writer.flush();
			}
		} catch (Exception ex) {
			logger.log(Level.INFO, "Exception in writing report " + file.getName(), ex);
			PKISecurityUtil.deleteFile_PKISecured(file);
			// The partial file is removed before the exception is rethrown, so callers never get a
			// half-written report.
			throw ex;
		}
	}

	private static String csvLine(Object[] values) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			// Every value is quoted and inner quotes are doubled, so a"b becomes "a""b" and null
			// becomes "".
			sb.append(i > 0 ? "," : "").append('"').append(text(values[i]).replace("\"", "\"\"")).append('"');
		}
		// Each line, header included, ends with CRLF.
		return sb.append("\r\n").toString();
	}
}
