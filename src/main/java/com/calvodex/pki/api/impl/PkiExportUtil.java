/*
 * Serves downloads of generated PKI report files, plus a few other exports, for the REST API.
 * processRequest first decides, once per call, whether the caller is an administrator and whether
 * the requested report may be exported, and stores both answers in two instance fields. Three
 * dispatchers (SSL, SSH, common) and a separate handler for per-certificate exports then read
 * those fields and pick one export method by the ReportType parameter. Each export method asks
 * PKIReports for a file and returns it in a map under the key "File". processRequest streams that
 * file to the response and then deletes it, except for schedule-audit files.
 */
package com.calvodex.pki.api.impl;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.passtrix.role.util.PMPUserUtil;
import com.calvodex.pki.acme.ACMEIntegration;
import com.calvodex.pki.admin.usermgmt.UserManagementUtil;
import com.calvodex.pki.api.ApiRequestParams;
import com.calvodex.pki.api.PKIApiAuthentication;
import com.calvodex.pki.api.RESTApiModule;
import com.calvodex.pki.mail.EmailScheduleReportUtil;
import com.calvodex.pki.report.PKIReports;
import com.calvodex.pki.report.PKIReportsUtil;
import com.calvodex.pki.restapi.SSLCertificatesApi;
import com.calvodex.pki.samlsso.SAMLUtil;
import com.calvodex.pki.security.PKISecurityUtil;
import com.calvodex.pki.util.PKIClientUtil;
import com.calvodex.pki.util.PKIServerUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Registered as a REST module. Only the request-wide method does work here; the GET, PUT and
 * DELETE hooks are empty.
 */
public class PkiExportUtil implements RESTApiModule{

    private static Logger logger = Logger.getLogger(PkiExportUtil.class.getName());
    /**
     * Set at the start of each processRequest call: true only when the isKMP flag is set and the
     * current API user's role is Administrator in any case. Read by the dispatchers to gate
     * admin-only exports.
     */
    boolean isAdmin = false;
    /**
     * Set at the start of each processRequest call. It is true for administrators as defined
     * above; for everyone else it holds the per-report access check's answer, and it stays false
     * when that check throws. Every branch of apiTypeDissociator, and the user-credential export,
     * requires it.
     */
    boolean canReportBeExported = false;
    
    /**
     * Synchronized on the instance, so two requests handled by the same object cannot interleave
     * their writes and reads of isAdmin and canReportBeExported. The flags must be computed before
     * any dispatcher runs, because every dispatcher reads them.
     */
    @Override
    public synchronized void processRequest(ApiRequestParams params) throws Exception {
        // Roles of the authenticated credential. They are passed to the per-report access check
        // for non-administrators.
        List roleList = AuthUtil.getUserCredential().getRoles();
        // The else branch resets both flags to false, so no value carries over from an earlier
        // request on this instance.
        if(PKIClientUtil.isKMP && "Administrator".equalsIgnoreCase(PKIApiAuthentication.getInstance().getUserRole())){
            isAdmin = true;
            canReportBeExported = true;
        }
        else{
            isAdmin = false;
            canReportBeExported = false;
        }
        
        // Non-administrators get report-level access from PKIReportsUtil, keyed by ReportType. The
        // letsEncrypt flag is true only when the parameter equals "yes" exactly.
        if(!isAdmin){
            try {
                canReportBeExported = PKIReportsUtil.getInstance().checkIfUserHaveAccessOnReport(params.request.getParameter("ReportType"), roleList, (params.request.getParameter("letsEncrypt") != null && params.request.getParameter("letsEncrypt").equals("yes")));
            }
            catch (Exception ex) {
                // On failure canReportBeExported keeps the false value from the else branch above,
                // so the request ends in a 403 or an empty response.
                logger.log(Level.INFO, "Exception while checking roles for exporting reports");
            }
        }
        
        ServletOutputStream stream = null;
        BufferedInputStream buf = null;
        File file = null;
        try
        {   
            HttpServletResponse response = params.response;
            
            HashMap map = new HashMap();
            // OTHER exports write straight to the response, so the method returns before a file is
            // looked up. The finally block still runs, but file is null there, so nothing is
            // deleted.
            if ("OTHER".equalsIgnoreCase(params.request.getParameter("type"))) {
                otherApiDissociator(params.request, params.response);
                return;
            }
            
            // apiName is matched without case. For any other name, map stays the empty HashMap
            // created above, and the request ends below with 403 or 404.
            if(params.apiName.equalsIgnoreCase("export")){
                map = apiTypeDissociator(params.request);
            }
            else if(params.apiName.equalsIgnoreCase("nonReportExports")){
                map = nonReportExportHandler(params.request);
            }
            // A null map comes only from commonApiDissociator, when an audit export is refused; an
            // empty map gives a null file.
            file = map == null ? null : (File) map.get("File");
            if (file == null) {
                // No report file: refused when the user may not export it, else not found
                response.sendError(map == null || !canReportBeExported ? HttpServletResponse.SC_FORBIDDEN : HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            // The download name comes from the generated file itself; processRequest does not read
            // the "FileName" entry that the export methods put in the map.
            String fileName = file.getName();
            response.setContentType("application/octet-stream");
            response.setDateHeader("Expires", 0L);
            response.addHeader("Content-Disposition", "attachment; filename=" + fileName);
            // Headers must all be set before getOutputStream is written to. Once the body starts,
            // the response is committed and headers or status can no longer change.
            response.setContentLength((int)file.length());
            response.setHeader("Cache-Control", "must-revalidate, post-check=0, pre-check=0");
            response.setHeader("Pragma", "public");
            stream = response.getOutputStream();
            // The file is read through PKISecurityUtil's secured stream helper. The buffer lets
            // the single-byte reads below come from memory, not from one call to the file per
            // byte.
            buf = new BufferedInputStream(PKISecurityUtil.getFileInputStream_PKISecured(file));
            int readBytes = 0;
            // Copies one byte at a time until read returns -1 at end of file.
            while ((readBytes = buf.read()) != -1) {
                stream.write(readBytes);
            }
        }
        catch(Exception ex){
            logger.log(Level.INFO, "Exception in Exporting reports :",ex);
            ex.printStackTrace();
            // A 500 can be sent only while nothing has been committed. If streaming has already
            // started, the error is only logged and the client receives a truncated body.
            if (!params.response.isCommitted()) params.response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
        finally {
            try{
                // buf is null when the request ended before the stream was opened, for example on
                // the OTHER path or on a 403 or 404. The empty catch absorbs the resulting
                // exception.
                buf.close();
            }catch(Exception e){}
            // Generated report files are removed after every attempt, successful or not, once one
            // was produced. Files for ReportType scheduleAudit (any case) are kept on disk.
            if (file != null && !"scheduleAudit".equalsIgnoreCase(params.request.getParameter("ReportType"))) PKISecurityUtil.deleteFile_PKISecured(file);
        }
    }

    /**
     * Empty body: this module writes nothing for this hook.
     */
    @Override
    public void processGet(ApiRequestParams params) throws Exception {

    }

    /**
     * Empty body: this module writes nothing for this hook.
     */
    @Override
    public void processPut(ApiRequestParams params) throws Exception {

    }

    /**
     * Empty body: this module writes nothing for this hook.
     */
    @Override
    public void processDelete(ApiRequestParams params) throws Exception {

    }

    /**
     * Picks the SSL, SSH or common dispatcher by the type parameter, ignoring case. Each branch
     * also requires canReportBeExported, so a refused or unknown type returns the empty map. That
     * makes processRequest answer 403 when export is refused and 404 otherwise.
     */
    public HashMap apiTypeDissociator(HttpServletRequest request){
        HashMap map = new HashMap();
        
        // request.getParameter("type") is dereferenced directly. A request without type throws
        // here, and processRequest's catch answers 500.
        if(request.getParameter("type").equalsIgnoreCase("SSL") && canReportBeExported){
            map = sslApiDissociator(request);
        }
        else if(request.getParameter("type").equalsIgnoreCase("SSH") && canReportBeExported){
            map = sshApiDissociator(request);
        }
         else if(request.getParameter("type").equalsIgnoreCase("COMMON") && canReportBeExported){
             map = commonApiDissociator(request);
        }
        
        return map;
    }
    
    /**
     * Handles exports that write their own response body instead of returning a file. If no branch
     * matches, or the caller lacks the needed flag, nothing is written. Exceptions from the export
     * methods are logged and not rethrown, so processRequest sees a normal return.
     */
    public void otherApiDissociator(HttpServletRequest request, HttpServletResponse response) {
        try {
            // The user-credential export needs canReportBeExported here and again inside
            // exportusercredential, which adds its own Administrator check.
            if ("usercredential".equalsIgnoreCase(request.getParameter("ReportType")) && canReportBeExported) {
                exportusercredential(request, response);
            } else if ("downloadSSOMetadata".equalsIgnoreCase(request.getParameter("ReportType")) && isAdmin) {
                exportdownloadSSOMetadata(request, response);
            } else if ("downloadSSOCert".equalsIgnoreCase(request.getParameter("ReportType")) && isAdmin) {
                exportdownloadSSOCert(request, response);
            }
        }
        catch (Exception e) {logger.log(Level.INFO, "Exception in report api:", e);}
    }
    
    /**
     * Looks up the role name required for a report name in a fixed table and tests whether list
     * contains it. Several report names share one role; for example, every SSL-family report maps
     * to "SSL_Report". Any exception inside the lookup returns false.
     */
    public boolean checkRoleValid(List list,String repType){
        boolean valid = false;
        try{
             HashMap hashMap = new HashMap();
             hashMap.put("SSHResourceReport","SSHResource_Report");
             hashMap.put("LandingServersReport","Key_Report");
             hashMap.put("PrivateKeyReport","Key_Report");
             hashMap.put("KeyRotationReport","Key_Report");
             hashMap.put("KeyDeployment","Key_Report");
             hashMap.put("ServerAccessAudit","ServerAccess_Report");
             hashMap.put("UsersReport","SSHResource_Report");
             hashMap.put("SSLCertificateReport","SSL_Report");
             hashMap.put("SSLRequestReport","SSL_Report");
             hashMap.put("SSLExpiryReport","SSL_Report");
             hashMap.put("WildcardCertificateReport","SSL_Report");
             hashMap.put("PKIDeployedServersSyncStatusReport","SSL_Report");
             hashMap.put("ADSSLCertificateReport","SSL_Report");
             hashMap.put("SignReport","SSL_Report");
             hashMap.put("SHA1CertReport","SSL_Report");
             hashMap.put("DeploymentReport","SSL_Report");
             hashMap.put("SSLVulnerabilitiesReport","SSL_Report");
             hashMap.put("MSCARenewalReport","SSL_Report");
             hashMap.put("AWSCertificatesReport","AWS");
             hashMap.put("AWSCertificatesRequestReport","AWS");
             hashMap.put("AzureCertificatesReport","Azure");
             hashMap.put("AzureCertificateRequestReport","Azure");
             hashMap.put("PKIMDMCertificatesReport","SSL_Report");
             hashMap.put("MSCACertificatesRevokeReport","SSL_Report");
             hashMap.put("MSCACertificatesReport","SSL_Report");
             hashMap.put("LetsRequestReport","SSL_Report");
             hashMap.put("BuyPassRequestReport","SSL_Report");
             hashMap.put("ZeroSSLRequestReport","SSL_Report");
             hashMap.put("GoDaddyOrdersReport","SSL_Report");
             hashMap.put("SSLStoreOrdersReport","SSL_Report");
             hashMap.put("DigiCertOrdersReport","SSL_Report");
             hashMap.put("GlobalSignOrdersReport","SSL_Report");
             hashMap.put("SectigoOrdersReport","SSL_Report");
             hashMap.put("AllKeysReport","AllKeys_Report");
             hashMap.put("UserAudit","Audit_Report");
             hashMap.put("EncryptionKeysReport","KEYSTORE_Report");
             hashMap.put("PGPKeysReport","PGP");
             hashMap.put("LoadBalancerCertificateReport","SSL_Report");
             hashMap.put("scheduleAudit","View_schedule_Audit");
             hashMap.put("DiscoveredKeys","Discovered_Key_Import");
             // A report name absent from the table yields null, so the answer depends on
             // list.contains(null).
             String roleName = (String) hashMap.get(repType);
             valid = list.contains(roleName);
        }
        catch (Exception ex) {
            logger.log(Level.INFO, "Exception at checking roles");
            return false;
        }
        // DetailedAuditDiscovery has no table entry and is granted whenever the lookup did not
        // throw. Example: roles ["Audit_Report"] with repType "detailedauditdiscovery" gives valid
        // false, then the name matches ignoring case, so the result is true.
        if (!valid && repType.equalsIgnoreCase("DetailedAuditDiscovery")) return true; //No I18N
        else return valid;
    }
    
    /**
     * Sends the SAML service-provider metadata that SAMLUtil builds as a download. The file name
     * is taken from the fileName parameter and placed inside double quotes in Content-Disposition.
     */
    public void exportdownloadSSOMetadata(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String filename = request.getParameter("fileName");
        String metaString = SAMLUtil.createSPMetaData();
        // The metadata string is encoded as UTF-8 bytes before it is copied out.
        InputStream in = new ByteArrayInputStream(metaString.getBytes("UTF-8"));
        response.setContentType("application/octet-stream"); 
        response.setHeader("Pragma", "public");
        response.setHeader("Cache-Control", "max-age=0");
        response.setHeader("Content-Disposition", "attachment; filename=\"" + filename + "\"");
        int k;
        // Uses getWriter, which the servlet API allows only if getOutputStream was not taken
        // earlier in the same response. processRequest returns on the OTHER path before it ever
        // calls getOutputStream. Each write(int) call sends one value from the byte stream.
        while ((k=in.read())!=-1) {
            response.getWriter().write(k);
        }
    }
    
    /**
     * Same download pattern as the metadata export, but the body is SAMLUtil's certificate string
     * encoded as UTF-8. It is written through getWriter byte by byte, under the caller-supplied
     * fileName.
     */
    public void exportdownloadSSOCert(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String filename = request.getParameter("fileName");
        InputStream in = new ByteArrayInputStream(SAMLUtil.getCertAsString().getBytes("UTF-8"));
        response.setContentType("application/octet-stream"); 
        response.setHeader("Pragma", "public");
        response.setHeader("Cache-Control", "max-age=0");
        response.setHeader("Content-Disposition", "attachment; filename=\"" + filename + "\"");
        int k;
        while ((k=in.read())!=-1) {
            response.getWriter().write(k);
        }
    }
    
    /**
     * Streams a user-credential text file built by PKIReports from the RequestType, ReportType and
     * fileContent parameters. The download is always named usercredential.txt. Nothing in this
     * method deletes the generated file; only processRequest's finally block deletes files, and
     * this path does not pass through it.
     */
    public void exportusercredential(HttpServletRequest request, HttpServletResponse response) throws Exception {
        ServletOutputStream stream = null;
        BufferedInputStream buf = null;
        // Checked again here even though otherApiDissociator already tested it. This keeps the
        // guard when the method is called directly.
        if(canReportBeExported) {
        try
        {   File file = null;
            String fileName = "usercredential.txt";
            String fileContent = request.getParameter("fileContent");
            // Only a role equal to "Administrator", with exact case, gets past this point. Any
            // other role returns with nothing written.
            if (!PKIApiAuthentication.getInstance().getUserRole().equals("Administrator"))return; //No I18N
            // Any failure from here on, including a null file at the length call, is caught below
            // and only logged.
            file=  PKIReports.getInstance().getUserCredentialFile(request.getParameter("RequestType"),request.getParameter("ReportType"),fileContent);
            response.setContentType("application/octet-stream");
            response.setDateHeader("Expires", 0L);
            response.addHeader("Content-Disposition", "attachment; filename=" + fileName);
            response.setContentLength((int)file.length());
            response.setHeader("Cache-Control", "must-revalidate, post-check=0, pre-check=0");
            response.setHeader("Pragma", "public");
            // The output stream is used here. The SSO exports use the writer instead; the two are
            // never mixed within one request.
            stream = response.getOutputStream();
            buf = new BufferedInputStream(new FileInputStream(file));
            int readBytes = 0;
            while ((readBytes = buf.read()) != -1) {
                stream.write(readBytes);
            }
        }
        catch (Exception e) {logger.log(Level.INFO, "Exception in report api:", e); }
        finally {  if (buf != null) buf.close();  }
       
       }}

    /**
     * Maps SSH-side ReportType values, ignoring case, to their export methods; the first match
     * wins. Only processRequest's export path reaches this method, after apiTypeDissociator has
     * confirmed canReportBeExported.
     */
    public HashMap sshApiDissociator(HttpServletRequest request){
        HashMap map = new HashMap();
        try{
            if ("SSH_User_Report".equalsIgnoreCase(request.getParameter("ReportType"))) {
                map = exportUsersReport(request);
            } else if ("SSH_Resource_Report".equalsIgnoreCase(request.getParameter("ReportType"))) {
                map = exportSSHResourceReport(request);
            } else if("LandingServer_Report".equalsIgnoreCase(request.getParameter("ReportType"))){
                map = exportLandingServersReport(request);
            }else if("Private_Key_And_Rotation_Report".equalsIgnoreCase(request.getParameter("ReportType"))){
                map = exportPrivateKeyReport(request);
            }else if("KeyRotationReport".equalsIgnoreCase(request.getParameter("ReportType"))){
                map = exportKeyRotationReport(request);
            }else if ("Public_Key_Deployment_Report".equalsIgnoreCase(request.getParameter("ReportType"))) {
                map = exportKeyDeployment(request);
            }else if ("ServerAccessAudit".equalsIgnoreCase(request.getParameter("ReportType"))) {
                map = exportServerAccessAudit(request);
            }else if ("NotRotatedKeysReport".equalsIgnoreCase(request.getParameter("ReportType"))) {
                map = exportNotRotatedKeysReport(request);
            }else if ("DiscoveredKeys".equalsIgnoreCase(request.getParameter("ReportType"))) {
            map = exportDiscoveredKeys(request);
        }
        }
        catch (Exception e) {logger.log(Level.INFO, "Exception in report api:", e); }
        return map;
    }
    
    /**
     * Maps SSL-side ReportType values to their export methods. Almost all comparisons ignore case,
     * and the first match wins. An unknown value or a thrown exception returns the empty map,
     * which processRequest turns into 404.
     */
    public HashMap sslApiDissociator(HttpServletRequest request) {
        HashMap map = new HashMap();
        try{
        if ("SSL_Report".equalsIgnoreCase(request.getParameter("ReportType"))) {
            map = exportCertificateReport(request);
        } else if ("SSLExpiryReport".equalsIgnoreCase(request.getParameter("ReportType"))) {
            map = exportExpiryReport(request);
        } else if ("Wildcard_Certificate_Report".equalsIgnoreCase(request.getParameter("ReportType"))) {
            map = exportWildCardCertificates(request);
        } else if ("SSLRequestReport".equalsIgnoreCase(request.getParameter("ReportType"))) {
            map = exportSSLRequestReport(request);
        } else if ("Certificate_Sign_Report".equalsIgnoreCase(request.getParameter("ReportType"))) {
            map = exportSignCertificateReport(request);
        } else if("Deployment_Report".equalsIgnoreCase(request.getParameter("ReportType"))){
            map = exportDeploymentReport(request);
        } else if("LetsEncrypt_Report".equalsIgnoreCase(request.getParameter("ReportType"))){
            map = exportLetReport(request);
        } else if("ByPass_Report".equalsIgnoreCase(request.getParameter("ReportType"))){
            map = exportBuyPassReport(request);
        }else if("ZeroSSL_Report".equalsIgnoreCase(request.getParameter("ReportType"))){
            map = exportZeroSSLReport(request);
        }else if("Godaddy_Report".equalsIgnoreCase(request.getParameter("ReportType"))){
            map = exportGoDaddyOrderReport(request);
        }else if("SSL_Store_Report".equalsIgnoreCase(request.getParameter("ReportType"))){
            map= exportSSLOrderReport(request);
        }else if("DigiCert_Report".equalsIgnoreCase(request.getParameter("ReportType"))){
            map= exportDigiCertOrderReport(request);
        }else if("GlobalSign_Report".equalsIgnoreCase(request.getParameter("ReportType"))){
            map= exportGlobalSignOrderReport(request);
        }
          else if("SSLVulnerabilitiesReport".equalsIgnoreCase(request.getParameter("ReportType"))){
            map = exportSSLVulnerabilitiesReport(request);
        }else if("MSCARenewalReport".equalsIgnoreCase(request.getParameter("ReportType"))){
              map = exportMSCARenewalReport(request);
        }else if("MSCACertificatesRevokeReport".equalsIgnoreCase(request.getParameter("ReportType"))){
              map = exportMSCARevokeReport(request);
        }else if("MSCA_Report".equalsIgnoreCase(request.getParameter("ReportType"))){
              map = exportMSCAReport(request);
        }else if("MDM_Report".equalsIgnoreCase(request.getParameter("ReportType"))){
              map = exportPKIMDMCertificatesReport(request);
        }else if("Deployed_Server_Sync_Report".equalsIgnoreCase(request.getParameter("ReportType"))){
              map = exportPKIDeployedServersSyncStatusReport(request);
        }else if("SHA1_Report".equalsIgnoreCase(request.getParameter("ReportType")) || "1024CertReport".equalsIgnoreCase(request.getParameter("ReportType")) || "SHA1CertReport".equals(request.getParameter("ReportType"))){
              map = exportSHA1CertReport(request);
          }else if("AD_User_Report".equalsIgnoreCase(request.getParameter("ReportType"))){
              map = exportADSSLCertificateReport(request);
        }else if("InventoryReport".equalsIgnoreCase(request.getParameter("ReportType"))){
              map = exportInventoryReport(request);
        }else if("SSLMultiserverReport".equalsIgnoreCase(request.getParameter("ReportType"))){
              map = exportSSLMultiserverReport(request);
        }else if("AWSCertificatesRequestReport".equalsIgnoreCase(request.getParameter("ReportType"))){
              map = exportAWSCertificatesRequestReport(request);
        }else if("AWS_Report".equalsIgnoreCase(request.getParameter("ReportType"))){
              map = exportAWSCertificatesReport(request);
        }else if("AzureSecretsReport".equalsIgnoreCase(request.getParameter("ReportType"))){
              map = exportAzureSecretsReport(request);
        }else if("SSLMultiserverForCertificateVersionReport".equalsIgnoreCase(request.getParameter("ReportType"))){
              map = exportSSLMultiserverForCertificateVersionReport(request);
        }
        else if ("Azure_Report".equalsIgnoreCase(request.getParameter("ReportType"))) {
            map = exportAzureCertificatesReport(request);
        }
        else if ("AzureCertificateRequestReport".equalsIgnoreCase(request.getParameter("ReportType"))) {
            map = exportAzureCertificateRequestReport(request);
        }
        else if ("SectigoOrdersReport".equalsIgnoreCase(request.getParameter("ReportType"))) {
            map = exportSectigoOrdersReport(request);
        }else if ("LoadBalancerCertificateReport".equalsIgnoreCase(request.getParameter("ReportType")) && isAdmin) {
            map = exportLoadBalancerCertificateReport(request);
        }else if("KubeCertificatesReport".equalsIgnoreCase(request.getParameter("ReportType"))){
            map = exportKubeCertificatesReport(request);
        }else if("JenkinsAccessReport".equalsIgnoreCase(request.getParameter("ReportType"))){
            map = exportJenkinsAccessReport(request);
        }
        }
        catch (Exception e) {logger.log(Level.INFO, "Exception in report api:", e); }
        return map;
    }
    
    /**
     * Handles reports not tied to SSL or SSH. Each match returns at once. scheduleAudit, the last
     * check, falls through to the shared return. No match leaves the empty map.
     */
    public HashMap commonApiDissociator(HttpServletRequest request) {
        HashMap map = new HashMap();
        try {
        if("All_Keys_Report".equalsIgnoreCase(request.getParameter("ReportType"))){
            map = exportAllKeysReport(request);
            return map;
        }
        if("KeyStore_Report".equalsIgnoreCase(request.getParameter("ReportType"))){
            map = exportEncryptionKeysReport(request);
            return map;
        }
        if("PGP_Keys_Report".equalsIgnoreCase(request.getParameter("ReportType"))){
            map = exportPGPKeysReport(request);
            return map;
        }
        // Outside isKMP mode an audit export also needs the Audit feature role. That role is
        // looked up from the login name through the user id.
        if("Audit_Report".equalsIgnoreCase(request.getParameter("ReportType"))){
            if (!PKIClientUtil.isKMP) {
                try {
                    List rolelist= PMPUserUtil.getFeatureRolesOfUser(UserManagementUtil.getUserId(PKIApiAuthentication.getInstance().getLoginName()));
                    // Returning null, not an empty map, is what makes processRequest send 403 for
                    // this refusal.
                    if (!rolelist.contains("Audit")) return null;
                }catch (Exception ep) {} 
            }
            map = exportUserAudit(request);
            return map;
        }
        if("DetailedAuditDiscovery".equalsIgnoreCase(request.getParameter("ReportType"))){
            map = exportDetailedAuditDiscovery(request);
            return map;
        }
        // The schedule-audit PDF comes from a schedule ID instead of report filters.
        // processRequest leaves this file on disk after sending it.
        if("scheduleAudit".equalsIgnoreCase(request.getParameter("ReportType"))){
            map = exportscheduleAudit(request);
        }
        }
        catch (Exception e) {logger.log(Level.INFO, "Exception in report api:", e); }
            return map;
    }
    
    /**
     * Produces the SSL certificate report. The download name depends on RequestType and on the
     * letsEncrypt and MSCA flags. The file comes from PKIReports.getReportFile with a null
     * schedule name and no extra query criteria.
     */
    public HashMap exportCertificateReport(HttpServletRequest request)throws Exception{
        HashMap<String,String> criteria = new HashMap();
        HashMap map = new HashMap();
        File file = null;
        String fileName = null;
        String reqType = request.getParameter("RequestType");
        String reportType = request.getParameter("ReportType");
        String scheduleName = null;
        // RequestType must be present: reqType.equals throws on null, and sslApiDissociator's
        // catch turns that into an empty map. A value other than exportPdf or exportCsv leaves
        // fileName null.
        if(reqType.equals("exportPdf")){
               fileName = "SSLCertificateReport.pdf";
        }else if(reqType.equals("exportCsv")){
               fileName = "SSLCertificateReport.csv";
        }
       
        if(request.getParameter("letsEncrypt") != null && request.getParameter("letsEncrypt").equals("yes")){
                criteria.put("letsEncrypt", request.getParameter("letsEncrypt"));
                String acmeServerId = request.getParameter("acmeServerId");
                // An absent acmeServerId, or "0", means all ACME servers. Any other value must
                // parse as a long, or NumberFormatException ends the export.
                String acmeServerName = ((acmeServerId == null || acmeServerId.equals("0")) ? "allacme" : ACMEIntegration.getInstance().getACMEServerNameFromServerId(Long.parseLong(acmeServerId)));
                String repFileName = "ACMECertificatesReport";
                // Example: letsEncrypt=yes, no acmeServerId, RequestType=exportCsv. The server
                // name is "allacme", no branch matches, and the name becomes
                // ACMECertificatesReport.csv.
                if ("Buypass Go SSL".equalsIgnoreCase(acmeServerName)) { //No I18N
                    repFileName = "BuypassGoSSLCertificatesReport"; //No I18N
                } else if ("ZeroSSL".equalsIgnoreCase(acmeServerName)) { //No I18N
                    repFileName = "ZeroSSLCertificatesReport"; //No I18N
                } else if ("Let's Encrypt".equalsIgnoreCase(acmeServerName)) { //No I18N
                    repFileName = "LetsEncryptCertificatesReport"; //No I18N
                }
                
                if(reqType.equals("exportPdf")){
                    fileName = repFileName + ".pdf";
                }else if(reqType.equals("exportCsv")){
                    fileName = repFileName + ".csv";
                }
       }
       
        // The MSCA block runs after the ACME block. With both letsEncrypt=yes and MSCA=true, the
        // final name is MSCACertificatesReport with the matching extension.
        if(request.getParameter("MSCA") != null && request.getParameter("MSCA").equals("true")){
                criteria.put("MSCA", request.getParameter("MSCA"));
                String repFileName = "MSCACertificatesReport";
                if(reqType.equals("exportPdf")){
                    fileName = repFileName + ".pdf";
                }else if(reqType.equals("exportCsv")){
                    fileName = repFileName + ".csv";
                }
       }
       
        criteria = EmailScheduleReportUtil.getInstance().getMapFromRequestParameters(request);
        file = PKIReports.getInstance().getReportFile(criteria,reqType,scheduleName,reportType,null);
        map.put("File",file);
        map.put("FileName",fileName);
        return map;
    }
    
    /**
     * Per-certificate-version server list. The name is cName plus ".csv" whatever RequestType
     * says. Unlike most exports here, the only criterion passed is certVersionId; the
     * request-parameter map is not used.
     */
    public HashMap exportSSLMultiserverForCertificateVersionReport(HttpServletRequest request)throws Exception{
         HashMap map = new HashMap();
         String fileName = request.getParameter("cName")+".csv";
         String reqType = request.getParameter("RequestType");
         String reportType = request.getParameter("ReportType");
         HashMap<String,String> criteria = new HashMap();
         criteria.put("certVersionId", request.getParameter("certVersionId"));
         File file = PKIReports.getInstance().getReportFile(criteria,reqType,null,reportType,null);
         map.put("File",file);
         map.put("FileName",fileName);
         return map;
    }
    
    /**
     * SSL expiry report. The name is set by RequestType, and the filters come from the request
     * through EmailScheduleReportUtil. It uses the same getReportFile call shape as the other
     * report exports.
     */
    public HashMap exportExpiryReport(HttpServletRequest request)throws Exception{
         HashMap<String,String> criteria = new HashMap();
         HashMap map = new HashMap();
         String reqType = request.getParameter("RequestType");
         String reportType = request.getParameter("ReportType");
         String scheduleName = null;
         String fileName = null;
         File file = null;
         if(reqType.equals("exportPdf")){
               fileName = "SSLExpiryReport.pdf";
         }else if(reqType.equals("exportCsv")){
               fileName = "SSLExpiryReport.csv";
          }
        criteria =  EmailScheduleReportUtil.getInstance().getMapFromRequestParameters(request);
        file = PKIReports.getInstance().getReportFile(criteria,reqType,scheduleName,reportType,null);
        map.put("File",file);
        map.put("FileName",fileName);
        return map;
    }
    
    /**
     * The base name starts as DeployedServersCertificateReport. Any non-empty wildcard parameter
     * switches it to WildcardCertificateReport; then the extension follows RequestType.
     */
    public  HashMap exportWildCardCertificates(HttpServletRequest request)throws Exception{
         HashMap<String,String> criteria = new HashMap();
         HashMap map = new HashMap();
         String reqType = request.getParameter("RequestType");
         String reportType = request.getParameter("ReportType");
         String scheduleName = null;
         String fileName = null;
         File file = null;
         fileName = "DeployedServersCertificateReport";
        criteria = EmailScheduleReportUtil.getInstance().getMapFromRequestParameters(request);
        // Example: wildcard=true with exportPdf gives WildcardCertificateReport.pdf. With no
        // wildcard parameter and exportCsv, the name is DeployedServersCertificateReport.csv.
        if(request.getParameter("wildcard") != null && !request.getParameter("wildcard").equals(""))
        {
            fileName = "WildcardCertificateReport";
        }
        
        if(reqType.equals("exportPdf")){
            fileName = fileName + ".pdf";       
        }else if(reqType.equals("exportCsv")){
            fileName = fileName + ".csv";
        }
        file = PKIReports.getInstance().getReportFile(criteria,reqType,scheduleName,reportType,null);
        map.put("File",file);
        map.put("FileName",fileName);
        return map;
    }
    
    /**
     * SSL request report. Here any RequestType other than exportPdf, for example "xlsx", selects
     * the .csv name; it is not left null.
     */
    public HashMap exportSSLRequestReport(HttpServletRequest request)throws Exception{
         HashMap<String,String> criteria = new HashMap();
         HashMap map = new HashMap();
         String reqType = request.getParameter("RequestType");
         String reportType = request.getParameter("ReportType");
         String scheduleName = null;
         String fileName = null;
         File file = null;
         if(reqType.equals("exportPdf")){
               fileName = "SSLRequestReport.pdf";
         }else{
               fileName = "SSLRequestReport.csv";
          }
        criteria = EmailScheduleReportUtil.getInstance().getMapFromRequestParameters(request);
        file = PKIReports.getInstance().getReportFile(criteria,reqType,scheduleName,reportType,null);
        map.put("File",file);
        map.put("FileName",fileName);
        return map;
    }

    /**
     * Certificate signing report: SignReport.pdf or .csv by RequestType, with filters taken from
     * the request parameters.
     */
    public HashMap exportSignCertificateReport(HttpServletRequest request)throws Exception{
         HashMap<String,String> criteria = new HashMap();
         HashMap map = new HashMap();
         String reqType = request.getParameter("RequestType");
         String reportType = request.getParameter("ReportType");
         String scheduleName = null;
         String fileName = null;
         File file = null;
         if(reqType.equals("exportPdf")){
               fileName = "SignReport.pdf";
         }else if(reqType.equals("exportCsv")){
               fileName = "SignReport.csv";
         }
        criteria = EmailScheduleReportUtil.getInstance().getMapFromRequestParameters(request);
        file = PKIReports.getInstance().getReportFile(criteria,reqType,scheduleName,reportType,null);
        map.put("File",file);
        map.put("FileName",fileName);
        return map;
    }

    /**
     * Deployment report: the name is fixed by RequestType, and the file is built from the
     * request-parameter filters.
     */
    public HashMap exportDeploymentReport(HttpServletRequest request)throws Exception{
         HashMap<String,String> criteria = new HashMap();
         HashMap map = new HashMap();
         String reqType = request.getParameter("RequestType");
         String reportType = request.getParameter("ReportType");
         String scheduleName = null;
         String fileName = null;
         File file = null;
         if(reqType.equals("exportPdf")){
               fileName = "DeploymentReport.pdf";
         }else if(reqType.equals("exportCsv")){
               fileName = "DeploymentReport.csv";
         }
        criteria = EmailScheduleReportUtil.getInstance().getMapFromRequestParameters(request);
        file = PKIReports.getInstance().getReportFile(criteria,reqType,scheduleName,reportType,null);
        map.put("File",file);
        map.put("FileName",fileName);
        return map;
    }
    
    /**
     * ACME request report for the LetsEncrypt_Report type. The filters are read before the name is
     * chosen; the order does not affect either value.
     */
    public HashMap exportLetReport(HttpServletRequest request)throws Exception{
         HashMap<String,String> criteria = new HashMap();
         HashMap map = new HashMap();
         String reqType = request.getParameter("RequestType");
         String reportType = request.getParameter("ReportType");
         String scheduleName = null;
         String fileName = null;
         File file = null;
         criteria = EmailScheduleReportUtil.getInstance().getMapFromRequestParameters(request);
         if(reqType.equals("exportPdf")){
               fileName = "LetsEncryptRequests.pdf";
         }else if(reqType.equals("exportCsv")){
               fileName = "LetsEncryptRequests.csv";
         }
        file = PKIReports.getInstance().getReportFile(criteria,reqType,scheduleName,reportType,null);
        map.put("File",file);
        map.put("FileName",fileName);
        return map;
        }
    
    /**
     * Request report for the ByPass_Report type, named BuypassGoSSLRequests with the extension
     * from RequestType.
     */
    public HashMap exportBuyPassReport(HttpServletRequest request)throws Exception{
         HashMap<String,String> criteria = new HashMap();
         HashMap map = new HashMap();
         String reqType = request.getParameter("RequestType");
         String reportType = request.getParameter("ReportType");
         String scheduleName = null;
         String fileName = null;
         File file = null;
         criteria = EmailScheduleReportUtil.getInstance().getMapFromRequestParameters(request);
         if(reqType.equals("exportPdf")){
               fileName = "BuypassGoSSLRequests.pdf";
         }else if(reqType.equals("exportCsv")){
               fileName = "BuypassGoSSLRequests.csv";
         }
        file = PKIReports.getInstance().getReportFile(criteria,reqType,scheduleName,reportType,null);
        map.put("File",file);
        map.put("FileName",fileName);
        return map;
        }
    
    /**
     * Request report for the ZeroSSL_Report type. The name depends only on RequestType.
     */
    public HashMap exportZeroSSLReport(HttpServletRequest request)throws Exception{
         HashMap<String,String> criteria = new HashMap();
         HashMap map = new HashMap();
         String reqType = request.getParameter("RequestType");
         String reportType = request.getParameter("ReportType");
         String scheduleName = null;
         String fileName = null;
         File file = null;
         criteria = EmailScheduleReportUtil.getInstance().getMapFromRequestParameters(request);
         if(reqType.equals("exportPdf")){
               fileName = "ZeroSSLRequests.pdf";
         }else if(reqType.equals("exportCsv")){
               fileName = "ZeroSSLRequests.csv";
         }
        file = PKIReports.getInstance().getReportFile(criteria,reqType,scheduleName,reportType,null);
        map.put("File",file);
        map.put("FileName",fileName);
        return map;
        }
    
    /**
     * Order report for Godaddy_Report. The PDF and CSV names are separate literals, chosen by
     * RequestType.
     */
    public HashMap exportGoDaddyOrderReport(HttpServletRequest request)throws Exception{
         HashMap<String,String> criteria = new HashMap();
         HashMap map = new HashMap();
         String reqType = request.getParameter("RequestType");
         String reportType = request.getParameter("ReportType");
         String scheduleName = null;
         String fileName = null;
         File file = null;
         criteria = EmailScheduleReportUtil.getInstance().getMapFromRequestParameters(request);
            if(reqType.equals("exportPdf")){
                fileName = "GodaddyOrders.pdf";
            }else if(reqType.equals("exportCsv")){
                fileName = "GoDaddyOrders.csv";
            }
        file = PKIReports.getInstance().getReportFile(criteria,reqType,scheduleName,reportType,null);
        map.put("File",file);
        map.put("FileName",fileName);
        return map;
        }
    
    /**
     * Order report for SectigoOrdersReport. The file comes from getReportFile with the
     * request-derived filters.
     */
    public HashMap exportSectigoOrdersReport(HttpServletRequest request)throws Exception{
         HashMap<String,String> criteria = new HashMap();
         HashMap map = new HashMap();
         String reqType = request.getParameter("RequestType");
         String reportType = request.getParameter("ReportType");
         String scheduleName = null;
         String fileName = null;
         File file = null;
         criteria = EmailScheduleReportUtil.getInstance().getMapFromRequestParameters(request);
            if(reqType.equals("exportPdf")){
                fileName = "SectigoOrders.pdf";
            }else if(reqType.equals("exportCsv")){
                fileName = "SectigoOrders.csv";
            }
        file = PKIReports.getInstance().getReportFile(criteria,reqType,scheduleName,reportType,null);
        map.put("File",file);
        map.put("FileName",fileName);
        return map;
        }
    
    /**
     * Order report for SSL_Store_Report, named SSLStoreOrders with the extension from RequestType.
     */
    public HashMap exportSSLOrderReport(HttpServletRequest request)throws Exception{
         HashMap<String,String> criteria = new HashMap();
         HashMap map = new HashMap();
         String reqType = request.getParameter("RequestType");
         String reportType = request.getParameter("ReportType");
         String scheduleName = null;
         String fileName = null;
         File file = null;
         criteria = EmailScheduleReportUtil.getInstance().getMapFromRequestParameters(request);
            if(reqType.equals("exportPdf")){
                fileName = "SSLStoreOrders.pdf";
            }else if(reqType.equals("exportCsv")){
                fileName = "SSLStoreOrders.csv";
            }
        file = PKIReports.getInstance().getReportFile(criteria,reqType,scheduleName,reportType,null);
        map.put("File",file);
        map.put("FileName",fileName);
        return map;
        }
    
     /**
      * Order report for DigiCert_Report, built like the other order reports from the
      * request-parameter filters.
      */
     public HashMap exportDigiCertOrderReport(HttpServletRequest request)throws Exception{
         HashMap<String,String> criteria = new HashMap();
         HashMap map = new HashMap();
         String reqType = request.getParameter("RequestType");
         String reportType = request.getParameter("ReportType");
         String scheduleName = null;
         String fileName = null;
         File file = null;
         criteria = EmailScheduleReportUtil.getInstance().getMapFromRequestParameters(request);
            if(reqType.equals("exportPdf")){
                fileName = "DigiCertOrders.pdf";
            }else if(reqType.equals("exportCsv")){
                fileName = "DigiCertOrders.csv";
            }
        file = PKIReports.getInstance().getReportFile(criteria,reqType,scheduleName,reportType,null);
        map.put("File",file);
        map.put("FileName",fileName);
        return map;
        }
    
     /**
      * Order report for GlobalSign_Report. The name follows RequestType, and an unknown
      * RequestType leaves it null.
      */
     public HashMap exportGlobalSignOrderReport(HttpServletRequest request)throws Exception{
         HashMap<String,String> criteria = new HashMap();
         HashMap map = new HashMap();
         String reqType = request.getParameter("RequestType");
         String reportType = request.getParameter("ReportType");
         String scheduleName = null;
         String fileName = null;
         File file = null;
         criteria = EmailScheduleReportUtil.getInstance().getMapFromRequestParameters(request);
            if(reqType.equals("exportPdf")){
                fileName = "GlobalSignOrders.pdf";
            }else if(reqType.equals("exportCsv")){
                fileName = "GlobalSignOrders.csv";
            }
        file = PKIReports.getInstance().getReportFile(criteria,reqType,scheduleName,reportType,null);
        map.put("File",file);
        map.put("FileName",fileName);
        return map;
        }
    
    /**
     * The name starts as a PDF name whatever RequestType says, and is replaced by the generated
     * file's own name whenever a file is returned.
     */
    public HashMap exportSSLVulnerabilitiesReport(HttpServletRequest request)throws Exception{
         HashMap<String,String> criteria = new HashMap();
         HashMap map = new HashMap();
         String reqType = request.getParameter("RequestType");
         String reportType = request.getParameter("ReportType");
         String scheduleName = null;
         String fileName = null;
         File file = null;
         fileName = "SSLVulnerabilitiesReport.pdf";
        criteria = EmailScheduleReportUtil.getInstance().getMapFromRequestParameters(request);
        file = PKIReports.getInstance().getReportFile(criteria,reqType,scheduleName,reportType,null);
        // Example: when getReportFile returns a file named x.csv, FileName becomes x.csv. When it
        // returns null, FileName stays SSLVulnerabilitiesReport.pdf.
        if(file!=null){fileName=file.getName();}
        map.put("File",file);
        map.put("FileName",fileName);
        return map;
    }

    /**
     * Renewal report for MSCARenewalReport, saved as CertificateRenewalReport with the extension
     * chosen by RequestType.
     */
    public HashMap exportMSCARenewalReport(HttpServletRequest request)throws Exception{
         HashMap<String,String> criteria = new HashMap();
         HashMap map = new HashMap();
         String reqType = request.getParameter("RequestType");
         String reportType = request.getParameter("ReportType");
         String scheduleName = null;
         String fileName = null;
         File file = null;
         if(reqType.equals("exportPdf")){
               fileName = "CertificateRenewalReport.pdf";
         }else if(reqType.equals("exportCsv")){
               fileName = "CertificateRenewalReport.csv";
         }
        criteria = EmailScheduleReportUtil.getInstance().getMapFromRequestParameters(request);
        file = PKIReports.getInstance().getReportFile(criteria,reqType,scheduleName,reportType,null);
        map.put("File",file);
        map.put("FileName",fileName);
        return map;
    }
    
    /**
     * Revocation report for MSCACertificatesRevokeReport, named MSCARevokeReport.pdf or .csv.
     */
    public HashMap exportMSCARevokeReport(HttpServletRequest request)throws Exception{
         HashMap<String,String> criteria = new HashMap();
         HashMap map = new HashMap();
         String reqType = request.getParameter("RequestType");
         String reportType = request.getParameter("ReportType");
         String scheduleName = null;
         String fileName = null;
         File file = null;
         if(reqType.equals("exportPdf")){
               fileName = "MSCARevokeReport.pdf";
         }else if(reqType.equals("exportCsv")){
               fileName = "MSCARevokeReport.csv";
         }
        criteria = EmailScheduleReportUtil.getInstance().getMapFromRequestParameters(request);
        file = PKIReports.getInstance().getReportFile(criteria,reqType,scheduleName,reportType,null);
        map.put("File",file);
        map.put("FileName",fileName);
        return map;
    }
    
    /**
     * Certificate report for MSCA_Report. It uses the same name as the MSCA branch of
     * exportCertificateReport, but through its own ReportType.
     */
    public HashMap exportMSCAReport(HttpServletRequest request)throws Exception{
         HashMap<String,String> criteria = new HashMap();
         HashMap map = new HashMap();
         String reqType = request.getParameter("RequestType");
         String reportType = request.getParameter("ReportType");
         String scheduleName = null;
         String fileName = null;
         File file = null;
         if(reqType.equals("exportPdf")){
               fileName = "MSCACertificatesReport.pdf";
         }else if(reqType.equals("exportCsv")){
               fileName = "MSCACertificatesReport.csv";
         }
        criteria = EmailScheduleReportUtil.getInstance().getMapFromRequestParameters(request);
        file = PKIReports.getInstance().getReportFile(criteria,reqType,scheduleName,reportType,null);
        map.put("File",file);
        map.put("FileName",fileName);
        return map;
    }
    
    /**
     * Report for MDM_Report, named MDMCertificatesReport with an extension set by RequestType.
     */
    public HashMap exportPKIMDMCertificatesReport(HttpServletRequest request)throws Exception{
         HashMap<String,String> criteria = new HashMap();
         HashMap map = new HashMap();
         String reqType = request.getParameter("RequestType");
         String reportType = request.getParameter("ReportType");
         String scheduleName = null;
         String fileName = null;
         File file = null;
         if(reqType.equals("exportPdf")){
               fileName = "MDMCertificatesReport.pdf";
         }
         else if(reqType.equals("exportCsv")){
               fileName = "MDMCertificatesReport.csv";
         }
        criteria = EmailScheduleReportUtil.getInstance().getMapFromRequestParameters(request);
        file = PKIReports.getInstance().getReportFile(criteria,reqType,scheduleName,reportType,null);
        map.put("File",file);
        map.put("FileName",fileName);
        return map;
    }
    
    
    /**
     * Sync-status report for Deployed_Server_Sync_Report. The base name is fixed first, then the
     * extension from RequestType is appended.
     */
    public HashMap exportPKIDeployedServersSyncStatusReport(HttpServletRequest request)throws Exception{
         HashMap<String,String> criteria = new HashMap();
         HashMap map = new HashMap();
         String reqType = request.getParameter("RequestType");
         String reportType = request.getParameter("ReportType");
         String scheduleName = null;
         String fileName = null;
         File file = null;
         fileName = "CertificateSyncStatusReport";
         criteria = EmailScheduleReportUtil.getInstance().getMapFromRequestParameters(request);
         
        if(reqType.equals("exportPdf")){
               fileName = fileName + ".pdf";
         }
         else if(reqType.equals("exportCsv")){
               fileName = fileName + ".csv";
         }
        
        file = PKIReports.getInstance().getReportFile(criteria,reqType,scheduleName,reportType,null);
        map.put("File",file);
        map.put("FileName",fileName);
        return map;
    }
    
    
    /**
     * Only an exact match on SHA1_Report selects the SHA-1 name; every other ReportType routed
     * here takes the 1024 name. Example: ReportType 1024CertReport with exportCsv gives
     * 1024CertificateReport.csv.
     */
    public HashMap exportSHA1CertReport(HttpServletRequest request)throws Exception{
         HashMap<String,String> criteria = new HashMap();
         HashMap map = new HashMap();
         String reqType = request.getParameter("RequestType");
         String reportType = request.getParameter("ReportType");
         String scheduleName = null;
         String fileName = null;
         File file = null;
         String repName = "";
         if(reportType.equals("SHA1_Report")){
             repName = "SHA1CertificateReport";
         }else{
             repName = "1024CertificateReport";
         }
          if(reqType.equals("exportPdf")){
               fileName = repName+".pdf";
         }else if(reqType.equals("exportCsv")){
               fileName = repName+".csv";
         }
         criteria = EmailScheduleReportUtil.getInstance().getMapFromRequestParameters(request);
       
         file = PKIReports.getInstance().getReportFile(criteria,reqType,scheduleName,reportType,null);
         map.put("File",file);
         map.put("FileName",fileName);
         return map;
    }
     /**
      * Calls from sslApiDissociator carry AD_User_Report, so they take the ADSSLCertificateReport
      * name. The SHA1_Report branch applies only when ReportType equals SHA1_Report exactly.
      */
     public HashMap exportADSSLCertificateReport(HttpServletRequest request)throws Exception{
         HashMap<String,String> criteria = new HashMap();
         HashMap map = new HashMap();
         String reqType = request.getParameter("RequestType");
         String reportType = request.getParameter("ReportType");
         String scheduleName = null;
         String fileName = null;
         File file = null;
         String repName = "";
         if(reportType.equals("SHA1_Report")){
             repName = "SHA1CertificateReport";
         }else{
             repName = "ADSSLCertificateReport";
         }
          if(reqType.equals("exportPdf")){
               fileName = repName+".pdf";
         }else if(reqType.equals("exportCsv")){
               fileName = repName+".csv";
         } 
         criteria = EmailScheduleReportUtil.getInstance().getMapFromRequestParameters(request);
         file = PKIReports.getInstance().getReportFile(criteria,reqType,scheduleName,reportType,null);
         map.put("File",file);
         map.put("FileName",fileName);
         return map;
    }
     /**
      * Inventory report, named InventoryReport.pdf or .csv, with filters from the request
      * parameters.
      */
     public HashMap exportInventoryReport(HttpServletRequest request)throws Exception{
         HashMap<String,String> criteria = new HashMap();
         HashMap map = new HashMap();
         String reqType = request.getParameter("RequestType");
         String reportType = request.getParameter("ReportType");
         String scheduleName = null;
         String fileName = null;
         File file = null;
         if(reqType.equals("exportPdf")){
               fileName = "InventoryReport.pdf";
         }else if(reqType.equals("exportCsv")){
               fileName = "InventoryReport.csv";
         }
        criteria = EmailScheduleReportUtil.getInstance().getMapFromRequestParameters(request);
        file = PKIReports.getInstance().getReportFile(criteria,reqType,scheduleName,reportType,null);
        map.put("File",file);
        map.put("FileName",fileName);
        return map;
    }
      /**
       * Server list for one certificate. The name is cName plus ".csv", and the only criterion is
       * cert_id. Reached directly from sslApiDissociator, and through exportSslMultipleServerData
       * after a per-certificate access check.
       */
      public HashMap exportSSLMultiserverReport(HttpServletRequest request)throws Exception{
          HashMap<String, String> criteria = new HashMap();
          HashMap map = new HashMap();
          String reqType = request.getParameter("RequestType");
          String reportType = request.getParameter("ReportType");
          String scheduleName = null;
          String fileName = null;
          File file = null;
          fileName = request.getParameter("cName") + ".csv";
          criteria.put("cert_id", request.getParameter("cert_id"));
          file = PKIReports.getInstance().getReportFile(criteria, reqType, scheduleName, reportType, null);
          map.put("File", file);
          map.put("FileName", fileName);
          return map;
      }
    /**
     * Report limited to keys PKIServerUtil reports as not rotated. This is the only export here
     * that passes a query Criteria as the last getReportFile argument.
     */
    public HashMap exportNotRotatedKeysReport(HttpServletRequest request) throws Exception{
        HashMap<String,String> criteria = new HashMap();
        HashMap map = new HashMap();
        String reqType = request.getParameter("RequestType");
        String reportType = request.getParameter("ReportType");
        String scheduleName = null;
        String fileName = null;
        File file = null;
        // toArray fills the array pre-sized to the list's size, so keyArr holds exactly the
        // returned ids in list order.
        ArrayList<Object> keyids=PKIServerUtil.getInstance().getNotRotatedKeyids();
        Object[] keyArr = new Object[keyids.size()];
        keyArr=keyids.toArray(keyArr);
        // An IN condition on the PRIVATEKEYID column of PKI_SSHPrivPubKeys restricts the report
        // rows to those ids.
        Criteria keycriteria = new Criteria(new Column("PKI_SSHPrivPubKeys", "PRIVATEKEYID"), keyArr, QueryConstants.IN);
        
        criteria = EmailScheduleReportUtil.getInstance().getMapFromRequestParameters(request);
       if(reqType.equals("exportPdf")){
               fileName = "NotRotatedKeysPDF.pdf";
         }else if(reqType.equals("exportCsv")){
               fileName = "NotRotatedKeysCSV.csv";
         }
         // The request-parameter filters and the key-id criteria travel as separate arguments.
         file = PKIReports.getInstance().getReportFile(criteria,reqType,scheduleName,reportType,keycriteria);
         map.put("File",file);
         map.put("FileName",fileName);
         return map;
    }
    
    /**
     * SSH users report: UsersReportPDF.pdf or UsersReportCSV.csv, depending on RequestType.
     */
    public HashMap exportUsersReport(HttpServletRequest request) throws Exception{
        HashMap<String,String> criteria = new HashMap();
        HashMap map = new HashMap();
        String reqType = request.getParameter("RequestType");
        String reportType = request.getParameter("ReportType");
        String scheduleName = null;
        String fileName = null;
        File file = null;
        criteria = EmailScheduleReportUtil.getInstance().getMapFromRequestParameters(request);
        if(reqType.equals("exportPdf")){
            fileName = "UsersReportPDF.pdf";
        }else if(reqType.equals("exportCsv")){
            fileName = "UsersReportCSV.csv";
        }
        file=  PKIReports.getInstance().getReportFile(criteria,reqType,scheduleName,reportType,null);
        map.put("File",file);
        map.put("FileName",fileName);
        return map;
    }
    
    /**
     * SSH resource report. The name is chosen before the filters are read; the two steps are
     * independent.
     */
    public HashMap exportSSHResourceReport(HttpServletRequest request) throws Exception{
        HashMap<String,String> criteria = new HashMap();
        HashMap map = new HashMap();
        String reqType = request.getParameter("RequestType");
        String reportType = request.getParameter("ReportType");
        String scheduleName = null;
        String fileName = null;
        File file = null;
        if(reqType.equals("exportPdf")){
               fileName = "SSHResourceReport.pdf";
         }else if(reqType.equals("exportCsv")){
               fileName = "SSHResourceReport.csv";
        }
        criteria = EmailScheduleReportUtil.getInstance().getMapFromRequestParameters(request);
        file = PKIReports.getInstance().getReportFile(criteria,reqType,scheduleName,reportType,null);
        map.put("File",file);
        map.put("FileName",fileName);
        return map;
    }
 
    /**
     * Landing-server report. One extra filter entry is added after the request filters are read.
     */
    public HashMap exportLandingServersReport(HttpServletRequest request) throws Exception{
         HashMap<String,String> criteria = new HashMap();
         HashMap map = new HashMap();
         String reqType = request.getParameter("RequestType");
         String reportType = request.getParameter("ReportType");
         String scheduleName = null;
         String fileName = null;
         File file = null;
         if(reqType.equals("exportPdf")){
               fileName = "LandingServersReport.pdf";
         }else if(reqType.equals("exportCsv")){
               fileName = "LandingServersReport.csv";
         }
        criteria = EmailScheduleReportUtil.getInstance().getMapFromRequestParameters(request);
        // This put must follow the reassignment from getMapFromRequestParameters. Written before
        // it, the entry would be on the discarded empty map.
        criteria.put("AssociationView","associationView");
        file =  PKIReports.getInstance().getReportFile(criteria,reqType,scheduleName,reportType,null);
        map.put("File",file);
        map.put("FileName",fileName);
        return map;
    }
    
    /**
     * Private-key and rotation report: PrivateKeyPDF.pdf or PrivateKeyCSV.csv.
     */
    public HashMap exportPrivateKeyReport(HttpServletRequest request) throws Exception{
        HashMap<String,String> criteria = new HashMap();
        HashMap map  = new HashMap();
        String reqType = request.getParameter("RequestType");
        String reportType = request.getParameter("ReportType");
        String scheduleName = null;
        String fileName = null;
        File file = null;
        criteria = EmailScheduleReportUtil.getInstance().getMapFromRequestParameters(request);
        if(reqType.equals("exportPdf")){
            fileName = "PrivateKeyPDF.pdf";
        }else if(reqType.equals("exportCsv")){
            fileName = "PrivateKeyCSV.csv";
        }
        file = PKIReports.getInstance().getReportFile(criteria,reqType,scheduleName,reportType,null);
        map.put("File",file);
        map.put("FileName",fileName);
        return map;   
    }
    
    /**
     * Key rotation report, named KeyRotationReport with the extension from RequestType.
     */
    public HashMap exportKeyRotationReport(HttpServletRequest  request) throws Exception{
        HashMap<String,String> criteria = new HashMap();
        HashMap map  = new HashMap();
        String reqType = request.getParameter("RequestType");
        String reportType = request.getParameter("ReportType");
        String scheduleName = null;
        String fileName = null;
        File file = null;
        criteria = EmailScheduleReportUtil.getInstance().getMapFromRequestParameters(request);
        if(reqType.equals("exportPdf")){
            fileName = "KeyRotationReport.pdf";
        }else if(reqType.equals("exportCsv")){
            fileName = "KeyRotationReport.csv";
        }
        file = PKIReports.getInstance().getReportFile(criteria,reqType,scheduleName,reportType,null);
        map.put("File",file);
        map.put("FileName",fileName);
        return map;  
    }
    
    /**
     * Public-key deployment report: KeyDeploymentReportPDF.pdf or KeyDeploymentReportCSV.csv.
     */
    public HashMap exportKeyDeployment(HttpServletRequest request) throws Exception{
        HashMap<String,String> criteria = new HashMap();
        HashMap map  = new HashMap();
        String reqType = request.getParameter("RequestType");
        String reportType = request.getParameter("ReportType");
        String scheduleName = null;
        String fileName = null;
        File file = null;
        criteria = EmailScheduleReportUtil.getInstance().getMapFromRequestParameters(request);
        if(reqType.equals("exportPdf")){
            fileName = "KeyDeploymentReportPDF.pdf";
        }else if(reqType.equals("exportCsv")){
            fileName = "KeyDeploymentReportCSV.csv";
        }
        file = PKIReports.getInstance().getReportFile(criteria,reqType,scheduleName,reportType,null);
        map.put("File",file);
        map.put("FileName",fileName);
        return map;
    }
    
    /**
     * Server access audit report, built from the request filters and named by RequestType.
     */
    public HashMap exportServerAccessAudit(HttpServletRequest request) throws Exception{
        HashMap<String,String> criteria = new HashMap();
        HashMap map  = new HashMap();
        String reqType = request.getParameter("RequestType");
        String reportType = request.getParameter("ReportType");
        String scheduleName = null;
        String fileName = null;
        File file = null;
        if(reqType.equals("exportPdf")){
            fileName = "ServerAccessAuditReport.pdf";
        }else if(reqType.equals("exportCsv")){
            fileName = "ServerAccessAuditReport.csv";
        }
        criteria = EmailScheduleReportUtil.getInstance().getMapFromRequestParameters(request);
        file = PKIReports.getInstance().getReportFile(criteria,reqType,scheduleName,reportType,null);
        map.put("File",file);
        map.put("FileName",fileName);
        return map;
    }
    
    /**
     * Discovered-keys report. The name ends in .pdf for every RequestType, while RequestType is
     * still passed to getReportFile.
     */
    public HashMap exportDiscoveredKeys(HttpServletRequest request) throws Exception {
        HashMap<String, String> criteria = new HashMap();
        HashMap map  = new HashMap();
        String reqType = request.getParameter("RequestType");
        String reportType = request.getParameter("ReportType");
        String scheduleName = null;
        String fileName = null;
        File file = null;
        criteria = EmailScheduleReportUtil.getInstance().getMapFromRequestParameters(request);
        // Example: RequestType exportCsv still yields FileName DiscoveredKeys.pdf.
        fileName = "DiscoveredKeys"+".pdf";
        file = PKIReports.getInstance().getReportFile(criteria,reqType,scheduleName,reportType,null);
        map.put("File",file);
        map.put("FileName",fileName);
        return map;
    }
    
    /**
     * All-keys report for All_Keys_Report, named AllKeysReport with the extension chosen by
     * RequestType.
     */
    public HashMap exportAllKeysReport(HttpServletRequest request) throws Exception{
        HashMap<String,String> criteria = new HashMap();
        HashMap map = new HashMap();
        String reqType = request.getParameter("RequestType");
        String reportType = request.getParameter("ReportType");
        String scheduleName = null;
        String fileName = null;
        File file = null;
        if(reqType.equals("exportPdf")){
            fileName = "AllKeysReport.pdf";
        }else if(reqType.equals("exportCsv")){
            fileName = "AllKeysReport.csv";
        }
        criteria = EmailScheduleReportUtil.getInstance().getMapFromRequestParameters(request);
        file = PKIReports.getInstance().getReportFile(criteria,reqType,scheduleName,reportType,null);
        map.put("File",file);
        map.put("FileName",fileName);
        return map;
    }
    
    /**
     * Key store report for KeyStore_Report, named KeyStoreReport.pdf or .csv.
     */
    public HashMap exportEncryptionKeysReport(HttpServletRequest request) throws Exception{
        HashMap<String,String> criteria = new HashMap();
        HashMap map  = new HashMap();
        String reqType = request.getParameter("RequestType");
        String reportType = request.getParameter("ReportType");
        String scheduleName = null;
        String fileName = null;
        File file = null;
        if(reqType.equals("exportPdf")){
            fileName = "KeyStoreReport.pdf";
        }else if(reqType.equals("exportCsv")){
            fileName = "KeyStoreReport.csv";
        }
        criteria = EmailScheduleReportUtil.getInstance().getMapFromRequestParameters(request);
        file = PKIReports.getInstance().getReportFile(criteria,reqType,scheduleName,reportType,null);
        map.put("File",file);
        map.put("FileName",fileName);
        return map;
    }
    
    /**
     * PGP key report. The base name is fixed, the filters are read, and then the extension is
     * appended by RequestType.
     */
    public HashMap exportPGPKeysReport(HttpServletRequest request) throws Exception{
        HashMap<String, String> criteria = new HashMap();
        HashMap map  = new HashMap();
        String reqType = request.getParameter("RequestType");
        String reportType = request.getParameter("ReportType");
        String scheduleName = null;
        String fileName = null;
        File file = null;
        fileName = "PGPKeysReport";
        criteria = EmailScheduleReportUtil.getInstance().getMapFromRequestParameters(request);
        if(reqType.equals("exportPdf")){
            fileName = fileName + ".pdf";
        }else if(reqType.equals("exportCsv")){
            fileName = fileName+".csv";
        }
        file = PKIReports.getInstance().getReportFile(criteria, reqType, scheduleName, reportType, null);
        map.put("File",file);
        map.put("FileName",fileName);
        return map;
    }
    
    
    /**
     * Audit report. The name depends on whether PKIServerUtil reports a stand-alone installation,
     * while the file request is the same in both cases.
     */
    public HashMap exportUserAudit(HttpServletRequest request)throws Exception{
        HashMap<String,String> criteria = new HashMap();
        HashMap map  = new HashMap();
        String reqType = request.getParameter("RequestType");
        String reportType = request.getParameter("ReportType");
        String scheduleName = null;
        String fileName = null;
        File file = null;
        criteria =  EmailScheduleReportUtil.getInstance().getMapFromRequestParameters(request);
        // Example: stand-alone with exportCsv gives UserAuditReportCSV.csv. Otherwise exportPdf
        // gives KeysAuditReportPDF.pdf.
        if(PKIServerUtil.isKMPStandAlone()){
              if(reqType.equals("exportPdf")){
               fileName = "UserAuditReportPDF.pdf";
            }else if(reqType.equals("exportCsv")){
               fileName = "UserAuditReportCSV.csv";
            }
        }
        else{
             if(reqType.equals("exportPdf")){
               fileName = "KeysAuditReportPDF.pdf";
            }else if(reqType.equals("exportCsv")){
               fileName = "KeysAuditReportCSV.csv";
            }
        }
        file = PKIReports.getInstance().getReportFile(criteria,reqType,scheduleName,reportType,null);
        map.put("File",file);
        map.put("FileName",fileName);
        return map;
    }
    
    /**
     * Detailed discovery audit report. Reached through commonApiDissociator when ReportType is
     * DetailedAuditDiscovery.
     */
    public HashMap exportDetailedAuditDiscovery(HttpServletRequest request) throws Exception{
        HashMap<String,String> criteria = new HashMap();
        HashMap map  = new HashMap();
        String reqType = request.getParameter("RequestType");
        String reportType = request.getParameter("ReportType");
        String scheduleName = null;
        String fileName = null;
        File file = null;
        if(reqType.equals("exportPdf")){
            fileName = "DetailedAuditDiscoveryReport.pdf";
        }else if(reqType.equals("exportCsv")){
            fileName = "DetailedAuditDiscoveryReport.csv";
        }
        criteria = EmailScheduleReportUtil.getInstance().getMapFromRequestParameters(request);
        file = PKIReports.getInstance().getReportFile(criteria,reqType,null,reportType,null);
        map.put("File",file);
        map.put("FileName",fileName);
        return map;
    }
    
    /**
     * AWS certificate report, named AWSCertificatesReport with the extension chosen by
     * RequestType.
     */
    public HashMap exportAWSCertificatesReport(HttpServletRequest request) throws Exception {
        HashMap<String, String> criteria = new HashMap();
        HashMap map = new HashMap();
        String reqType = request.getParameter("RequestType");
        String reportType = request.getParameter("ReportType");
        String scheduleName = null;
        String fileName = null;
        File file = null;
        if (reqType.equals("exportPdf")) {
            fileName = "AWSCertificatesReport.pdf";
        } else if (reqType.equals("exportCsv")) {
            fileName = "AWSCertificatesReport.csv";
        }
        criteria = EmailScheduleReportUtil.getInstance().getMapFromRequestParameters(request);
        file = PKIReports.getInstance().getReportFile(criteria, reqType, null, reportType, null);
        map.put("File", file);
        map.put("FileName", fileName);
        return map;
    }
    /**
     * Azure secrets report. Dispatched from the SSL dispatcher under ReportType
     * AzureSecretsReport.
     */
    public HashMap exportAzureSecretsReport(HttpServletRequest request) throws Exception {
        HashMap<String, String> criteria = new HashMap();
        HashMap map = new HashMap();
        String reqType = request.getParameter("RequestType");
        String reportType = request.getParameter("ReportType");
        String scheduleName = null;
        String fileName = null;
        File file = null;
        if (reqType.equals("exportPdf")) {
            fileName = "AzureSecretsReport.pdf";
        } else if (reqType.equals("exportCsv")) {
            fileName = "AzureSecretsReport.csv";
        }
        criteria = EmailScheduleReportUtil.getInstance().getMapFromRequestParameters(request);
        file = PKIReports.getInstance().getReportFile(criteria, reqType, null, reportType, null);
        map.put("File", file);
        map.put("FileName", fileName);
        return map;
    }
    
    /**
     * Azure certificate report for Azure_Report, named AzureCertificatesReport.pdf or .csv.
     */
    public HashMap exportAzureCertificatesReport(HttpServletRequest request) throws Exception {
        HashMap<String, String> criteria = new HashMap();
        HashMap map = new HashMap();
        String reqType = request.getParameter("RequestType");
        String reportType = request.getParameter("ReportType");
        String scheduleName = null;
        String fileName = null;
        File file = null;
        if (reqType.equals("exportPdf")) {
            fileName = "AzureCertificatesReport.pdf";
        } else if (reqType.equals("exportCsv")) {
            fileName = "AzureCertificatesReport.csv";
        }
        criteria = EmailScheduleReportUtil.getInstance().getMapFromRequestParameters(request);
        file = PKIReports.getInstance().getReportFile(criteria, reqType, null, reportType, null);
        map.put("File", file);
        map.put("FileName", fileName);
        return map;
    }
    
    /**
     * Report for KubeCertificatesReport. The download name is KubeTLSSecretsReport with the
     * extension chosen by RequestType.
     */
    public HashMap exportKubeCertificatesReport(HttpServletRequest request) throws Exception {
        HashMap<String, String> criteria = new HashMap();
        HashMap map = new HashMap();
        String reqType = request.getParameter("RequestType");
        String reportType = request.getParameter("ReportType");
        String scheduleName = null;
        String fileName = null;
        File file = null;
        if (reqType.equals("exportPdf")) {
            fileName = "KubeTLSSecretsReport.pdf";
        } else if (reqType.equals("exportCsv")) {
            fileName = "KubeTLSSecretsReport.csv";
        }
        criteria = EmailScheduleReportUtil.getInstance().getMapFromRequestParameters(request);
        file = PKIReports.getInstance().getReportFile(criteria, reqType, null, reportType, null);
        map.put("File", file);
        map.put("FileName", fileName);
        return map;
    }
    
    /**
     * Private, and called in the shown code only from sslApiDissociator's branch that also
     * requires isAdmin.
     */
    private HashMap exportLoadBalancerCertificateReport(HttpServletRequest request) throws Exception {
        HashMap<String, String> criteria = new HashMap();
        HashMap map = new HashMap();
        String reqType = request.getParameter("RequestType");
        String reportType = request.getParameter("ReportType");
        String scheduleName = null;
        String fileName = null;
        File file = null;
        if (reqType.equals("exportPdf")) {
            fileName = "LoadBalancerCertificateReport.pdf";
        } else if (reqType.equals("exportCsv")) {
            fileName = "LoadBalancerCertificateReport.csv";
        }
        criteria = EmailScheduleReportUtil.getInstance().getMapFromRequestParameters(request);
        file = PKIReports.getInstance().getReportFile(criteria, reqType, null, reportType, null);
        map.put("File", file);
        map.put("FileName", fileName);
        return map;
    }

    /**
     * Azure certificate request report, named AzureCertificateRequestReport by RequestType.
     */
    public HashMap exportAzureCertificateRequestReport(HttpServletRequest request) throws Exception {
        HashMap<String, String> criteria = new HashMap();
        HashMap map = new HashMap();
        String reqType = request.getParameter("RequestType");
        String reportType = request.getParameter("ReportType");
        String scheduleName = null;
        String fileName = null;
        File file = null;
        if (reqType.equals("exportPdf")) {
            fileName = "AzureCertificateRequestReport.pdf";
        } else if (reqType.equals("exportCsv")) {
            fileName = "AzureCertificateRequestReport.csv";
        }
        criteria = EmailScheduleReportUtil.getInstance().getMapFromRequestParameters(request);
        file = PKIReports.getInstance().getReportFile(criteria, reqType, null, reportType, null);
        map.put("File", file);
        map.put("FileName", fileName);
        return map;
    }
    
    /**
     * AWS certificate request report, named AWSCertificatesRequestReport.pdf or .csv.
     */
    public HashMap exportAWSCertificatesRequestReport(HttpServletRequest request) throws Exception {
        HashMap<String, String> criteria = new HashMap();
        HashMap map = new HashMap();
        String reqType = request.getParameter("RequestType");
        String reportType = request.getParameter("ReportType");
        String scheduleName = null;
        String fileName = null;
        File file = null;
        if (reqType.equals("exportPdf")) {
            fileName = "AWSCertificatesRequestReport.pdf";
        } else if (reqType.equals("exportCsv")) {
            fileName = "AWSCertificatesRequestReport.csv";
        }
        criteria = EmailScheduleReportUtil.getInstance().getMapFromRequestParameters(request);
        file = PKIReports.getInstance().getReportFile(criteria, reqType, null, reportType, null);
        map.put("File", file);
        map.put("FileName", fileName);
        return map;
    }
    
    /**
     * Fetches the stored PDF for one audit schedule, given by the ID parameter. The name comes
     * from the file, so a null file throws here, and the dispatcher's catch returns the empty map.
     */
    public HashMap exportscheduleAudit(HttpServletRequest request) throws Exception{
        HashMap map  = new HashMap();
        String fileName = null;
        File file = null;
        String scheduleid=request.getParameter("ID");
        // processRequest skips deletion for scheduleAudit, so this file stays available for later
        // downloads.
        file=  PKIReports.getInstance().AuditSchedulePdfFile(scheduleid);
        fileName=file.getName();
        map.put("File",file);
        map.put("FileName",fileName);
        return map;
    }

    /**
     * Entry for apiName nonReportExports. Access here is decided per certificate rather than by
     * canReportBeExported. An unmatched ReportType returns the empty map, which gives 404 or 403
     * depending on that flag.
     */
    public HashMap nonReportExportHandler(HttpServletRequest request) throws Exception{
        HashMap exportedFileMap = new HashMap();
        if("SSLMultiserverReport".equalsIgnoreCase(request.getParameter("ReportType"))){
            exportedFileMap = exportSslMultipleServerData(request);
        }
        else if("SSLMultiserverForCertificateVersionReport".equalsIgnoreCase(request.getParameter("ReportType"))){
            exportedFileMap = exportSSLMultiserverForCertificateVersionData(request);
        }
        return exportedFileMap;
    }
    
    /**
     * Returns the multi-server report only when the caller may see the certificate named by
     * cert_id; otherwise it returns an empty map.
     */
    public HashMap exportSslMultipleServerData(HttpServletRequest request)throws Exception{
        HashMap exportedFileMap = new HashMap();
        String certificateId = request.getParameter("cert_id");
        boolean isCertificateAccessable = false;
        // This uses the servlet container's role check, not the isAdmin field.
        if(request.isUserInRole("Administrator")){
            isCertificateAccessable = true;
        }
        else{
            // Non-admins are checked by InventoryAPI against this one certificate id.
            isCertificateAccessable = InventoryAPI.getInstance().checkIfTheUserCanAccessCertificate(certificateId);
        }
        if(isCertificateAccessable){
            exportedFileMap = exportSSLMultiserverReport(request);
        }
        return exportedFileMap;
    }
    
    /**
     * Resolves the certificate that owns certVersionId, checks access to that certificate, and
     * only then builds the version report. Otherwise an empty map is returned.
     */
    public HashMap exportSSLMultiserverForCertificateVersionData(HttpServletRequest request)throws Exception{
        HashMap exportedFileMap = new HashMap();
        String  versionId = request.getParameter("certVersionId");
        String certName = request.getParameter("cName");
        String username = PKIApiAuthentication.getInstance().getLoginName();
        long userId = UserManagementUtil.getInstance().getLoginID(username);
        // The version id is turned into its certificate id, then into a string, because the access
        // check takes the id as a String.
        long certificateId = SSLCertificatesApi.getInstance().getCertificateIdVersionNumber(versionId);
        String certificateIdString = String.valueOf(certificateId);
        boolean isCertificateAccessable=false;
        if(request.isUserInRole("Administrator")){
            isCertificateAccessable = true;
        }
        else{
            isCertificateAccessable = InventoryAPI.getInstance().checkIfTheUserCanAccessCertificate(certificateIdString);
        }
        if(isCertificateAccessable){
            exportedFileMap = exportSSLMultiserverForCertificateVersionReport(request);
        }
        return exportedFileMap;
    }
     /**
      * Jenkins access report, named JenkinsAccessReport.pdf or .csv. It is the last SSL dispatcher
      * branch.
      */
     public HashMap exportJenkinsAccessReport(HttpServletRequest request) throws Exception {
        HashMap<String, String> criteria = new HashMap();
        HashMap map = new HashMap();
        String reqType = request.getParameter("RequestType");
        String reportType = request.getParameter("ReportType");
        String scheduleName = null;
        String fileName = null;
        File file = null;
        if(reqType.equals("exportPdf")){
               fileName = "JenkinsAccessReport.pdf";
         }else if(reqType.equals("exportCsv")){
               fileName = "JenkinsAccessReport.csv";
        }
        criteria = EmailScheduleReportUtil.getInstance().getMapFromRequestParameters(request);
        file = PKIReports.getInstance().getReportFile(criteria,reqType,null,reportType,null);
        map.put("File",file);
        map.put("FileName",fileName);
        return map;
    }
}
