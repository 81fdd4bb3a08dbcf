package com.calvodex.pki.report;

import com.calvodex.pki.api.impl.PkiExportUtil;

import java.util.HashMap;
import java.util.List;

public class PKIReportsUtil {
	private static PKIReportsUtil inst = null;
	/** Export ReportType to the report name that PkiExportUtil.checkRoleValid knows; other types keep their name. */
	private static HashMap<String, String> reportNames = new HashMap<>();

	static {
		reportNames.put("SSL_Report", "SSLCertificateReport"); //NO I18N
		reportNames.put("Wildcard_Certificate_Report", "WildcardCertificateReport"); //NO I18N
		reportNames.put("SHA1_Report", "SHA1CertReport"); //NO I18N
		reportNames.put("1024CertReport", "SHA1CertReport"); //NO I18N
		reportNames.put("LetsEncrypt_Report", "LetsRequestReport"); //NO I18N
		reportNames.put("ByPass_Report", "BuyPassRequestReport"); //NO I18N
		reportNames.put("ZeroSSL_Report", "ZeroSSLRequestReport"); //NO I18N
		reportNames.put("NotRotatedKeysReport", "KeyRotationReport"); //NO I18N
		reportNames.put("Private_Key_And_Rotation_Report", "PrivateKeyReport"); //NO I18N
		reportNames.put("Audit_Report", "UserAudit"); //NO I18N
	}

	public static PKIReportsUtil getInstance() {
		if (inst == null) {
			inst = new PKIReportsUtil();
		}
		return inst;
	}

	public boolean checkIfUserHaveAccessOnReport(String reportType, List roleList, boolean isLetsEncrypt) {
		String name = isLetsEncrypt ? "LetsRequestReport" : reportNames.getOrDefault(reportType, reportType); //NO I18N
		return new PkiExportUtil().checkRoleValid(roleList, name);
	}
}
