/*
 * Runs product startup: start() logs license details, applies rebranding, database functions and
 * encryption setup when the KMP flag is on, then does shared setup such as schedule-failure
 * updates, product naming, authenticator registration, temporary-directory cleanup, agent SSL
 * discovery loading and server certificate import. Most state is shared through static fields of
 * PKIServerUtil and PKIClientUtil, and PKIClientUtil.isKMP, set by the first call in start(),
 * decides which steps run. After the main block it writes the client URL, probes .NET availability
 * and starts a background ARN population thread. The remaining lifecycle methods do little beyond
 * forwarding create() in KMP mode.
 */
package com.calvodex.pki;

import com.adventnet.cli.CLISession;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.mfw.Starter;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.mfw.message.MessageListener;
import com.adventnet.mfw.message.Messenger;
import com.adventnet.mfw.service.Service;
import com.adventnet.passtrix.AuditUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.ResourceUtils;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.client.util.ScheduleUtil;
import com.adventnet.passtrix.ed.PMPAPI;
import com.adventnet.passtrix.ed.PassTrixDBOnPremUtil;
import com.adventnet.passtrix.ed.PassTrixOnPremUtil;
import com.adventnet.passtrix.service.PassTrixService;
import com.adventnet.passtrix.utils.HAUtils;
import com.adventnet.passtrix.utils.PGSQLServerFunctions;
import com.adventnet.passtrix.utils.SQLServerProcedure;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.pki.agent.ssl.discovery.AgentSSLDiscoveryUtil;
import com.calvodex.pki.api.impl.AdminSettings;
import com.calvodex.pki.api.impl.PKIRebrandUtil;
import com.calvodex.pki.api.impl.PKIServerCertificate;
import com.calvodex.pki.license.PKILicenseMgmt;
import com.calvodex.pki.role.PKIRoles;
import com.calvodex.pki.schedule.ScheduleAudit;
import com.calvodex.pki.security.PKISecurityUtil;
import com.calvodex.pki.ssl.SSLUtil;
import com.calvodex.pki.util.PKIClientUtil;
import com.calvodex.pki.util.PKIServerUtil;
import com.me.tools.zcutil.METrack;

import java.io.File;
import java.io.FileOutputStream;
import java.security.Security;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.JSONObject;

public class StartupService implements Service {

    private Logger logger = Logger.getLogger(StartupService.class.getName());
    /**
     * Holds the usage tracker started by startMETrackService; stays null when the tracker is
     * disabled or its setup fails.
     */
    private METrack meTrack = null;

    public void start() throws Exception {
        // Must run first, because isKMP is read throughout start() and later by the startup
        // listener.
        PKIClientUtil.getInstance().setIsKMP();
        try {
            // The "version" and "build" entries are used both for logging here and for buildNum
            // and version further down.
            HashMap map = PKILicenseMgmt.getInstance().getLicenseInfo();
            // productFullName still holds its value from before rebranding at this point.
            logger.log(Level.INFO, PKIServerUtil.productFullName + "Build version : " + map.get("version")+"-- Build Number : "+map.get("build"));

            logger.log(Level.INFO, "LicenseTo : "+PKILicenseMgmt.getLicenseTo()+" -- LicenseExpireDate : "+PKILicenseMgmt.getLicenseExpireDate()+" -- LicenseType : "+PKILicenseMgmt.getLicenseType());
            if (PKIClientUtil.isKMP) {
                HashMap<String, String> reb = PKIRebrandUtil.getNewBrandName();

                // Rebrand values are copied into PKIServerUtil static fields that later startup
                // code and other classes read.
                PKIServerUtil.productName = reb.get("productName");
                PKIServerUtil.productFullName = reb.get("productFullName");
                PKIServerUtil.brandPlusProductName = reb.get("brandPlusProductName");
                PKIServerUtil.productKey = reb.get("productKey");
                PKIServerUtil.logolocation = reb.get("fileName");
                PKIServerUtil.setKmpBuildNumber((String)map.get("build"));
                PKISecurityUtil.doSecurityChecks();
                // For SQL Server the SSL configuration is checked before its functions are
                // created; any other database gets the PostgreSQL functions.
                if (PersistenceHandler.isMSSQL) {
                        ClientUtil.checkSSLConfigured();
                        SQLServerProcedure.createSQLFunctions();
                } else {
                    PGSQLServerFunctions.createSQLFunctions();
                }
                AuditUtils.populateI18NData();
                HAUtils.updatePMPArchitecture(); //NO I18N
                PMPAPI.initializePMPED();
                PassTrixDBOnPremUtil.encryptDatabaseUserPassword();
                PassTrixOnPremUtil.encryptServerKeystorePassword();
                PassTrixOnPremUtil.validateServerKeyStore(); //No i18n
                // Privacy settings are populated only while PKI_PIIHIDEREPORTSCHEDULE has no rows,
                // so restarts with existing rows skip this.
                if (PersistenceHandler.getRowCount("PKI_PIIHIDEREPORTSCHEDULE", "ID") <= 0) {
                    PKIServerUtil.getInstance().populatePrivacySettingsXML();
                }
                // An empty license map yields empty strings rather than nulls for PKIDetails.
                String buildNum = !map.isEmpty()?(String)map.get("build"):""; //No I18N
                String version = !map.isEmpty()?(String)map.get("version"):""; //No I18N
                
                String dbName = PersistenceInitializer.getConfigurationValue("DBName"); //NO I18N
                String dbType = ResourceUtils.getDBVersionString(dbName); //No I18N
                PKIDetails.printPKIDetails(dbType, buildNum, version);
                
            }
            /**
             * Set Schedule Discovery Thread running.
             */
            PKIClientUtil.getInstance().setSchDiscThread();
            logger.log(Level.INFO, "Keymanager Startup service.");
            ScheduleAudit.getInstance().keyRotationFailureUpdateOnServerStartup();
            ScheduleAudit.getInstance().discoveryFailureUpdateOnServerStartup();
            PKIServerUtil.getInstance().setWebappsPath();
            PKIServerUtil.getInstance().setProductFullName();
            PKIServerUtil.getInstance().setProductName();
            PKIServerUtil.getInstance().setProductEmail();
            PKIServerUtil.getInstance().setProductKey();
            PKIServerUtil.getInstance().setbrandPlusProductName();

            // Only non-KMP mode uses the bundled default logo; in KMP mode the logo path came from
            // the rebrand "fileName" entry.
            if (!PKIClientUtil.isKMP) {
                PKIServerUtil.logolocation = PKIServerUtil.webappsPath + System.getProperty("file.separator") + "images" + System.getProperty("file.separator") + "default-logo.svg";
            }

            Security.addProvider(new BouncyCastleProvider());
            if (PKIClientUtil.isKMP) {
                //NO i18n
                PersistenceHandler.updateAuthConfig("Authenticator", "com.calvodex.pki.util.PKIAuthenticator");
                PersistenceHandler.updateAuthConfig("ADAuthenticator", "com.calvodex.pki.util.PKIADAuthenticator");
                PersistenceHandler.updateAuthConfig("RadiusAuthenticator", "com.calvodex.pki.util.PKIRadiusAuthenticator");
                PersistenceHandler.updateAuthConfig("LDAPAuthenticator", "com.calvodex.pki.ldap.PKILDAPAuthenticator");
                PersistenceHandler.handleScharXmlPopulatedValues();
                initializeCLILicense();

                /*** Change admin status of FWBackup to enabled ***/
                ScheduleUtil schUtil = new ScheduleUtil();
                // Looks up the FWBackupSchedule task instance and sets its admin status to 3,
                // which the log line below reports as enabled.
                Long fwBackupTaskInstanceId = ScheduleUtil.getTaskInstanceId("FWBackupSchedule"); //No I18N
                Scheduler schedulerInstance = (Scheduler) BeanUtil.lookup("Scheduler");
                schedulerInstance.setTaskInputAdminStatus(fwBackupTaskInstanceId, 3);

                logger.log(Level.INFO, " Changed the admin_status of FWBackupSchedule to Enable");
                PKIRoles.roleOperations();
            }
            if (PKIClientUtil.isKMP) {
                startMETrackService();
                // The rec directory is cleared only in KMP mode, while newCert and bin/certs are
                // cleared on every start.
                clearDirectory(PKIServerUtil.server_home + PKIServerUtil.FS + "rec"); //No I18N
            }
            clearDirectory(PKIServerUtil.server_home + PKIServerUtil.FS + "newCert"); //No I18N
            clearDirectory(PKIServerUtil.server_home + PKIServerUtil.FS + "bin" + PKIServerUtil.FS + "certs"); //No I18N

            if (PersistenceInitializer.isColdStart()) {
                 // The kmp web folder is emptied only on a cold start.
                 clearDirectory(PKIServerUtil.server_home + PKIServerUtil.webappsPath + PKIServerUtil.FS + "kmp");
            }
            // Unlike clearDirectory, this cleanup has no local catch, so a failure here reaches
            // the outer catch and aborts startup.
            File certFileDelete = new File(PKIServerUtil.server_home + PKIServerUtil.FS + "bin" + PKIServerUtil.FS + "certs");
            if (certFileDelete.exists()) {
                FileUtils.cleanDirectory(certFileDelete);
            }

            // Disable keystore type compatibility mode
            Security.setProperty("keystore.type.compat", "false");
            // Security.addProvider skips a provider whose name is already installed, so this call
            // only has an effect if the earlier registration did not happen.
            Security.addProvider(new BouncyCastleProvider());

            AgentSSLDiscoveryUtil.loadAgentSSLDiscoveriesMap();
            logger.log(Level.INFO, " AgentSSL Discoveries loaded successfully");
			// Failing to import the server certificate must not stop startup, so the error is
			// logged and startup goes on.
			if (PKIClientUtil.isKMP) {
				try {
					// The certificate is imported after keystore compatibility mode has been
					// turned off above.
					PKIServerCertificate.getInstance().addServerCertificateFromKeystore();
				} catch (Exception ex) {
					logger.log(Level.SEVERE, "Exception in adding the server certificate from the keystore:", ex);
				}
			}

        } catch (Exception ex) {
            // Only the message is kept; the new exception carries neither the original type nor
            // its cause.
            logger.log(Level.SEVERE, ex.getMessage());
            throw new Exception(ex.getMessage());
        } finally {
        	
            // Registered in finally, so the listener is subscribed even when startup fails; in KMP
            // mode it prints the connect URL once startupNotification arrives.
            Messenger.subscribe("startupNotification", new MessageListener() {
                @Override
                public void onMessage(Object message) {
                    if (PKIClientUtil.isKMP) {
                        ConsoleOut.println("Connect to : https://"+ClientUtil.getServerName().toLowerCase()+":"+PKIClientUtil.getServerPort()+"/"); //NO I18N
                    }
                }
            }, true, null);
        }
        
        if(PKIClientUtil.isKMP)
        {
        	
        	FileOutputStream fos = null;
        	String clientURL = "https://"+ClientUtil.getServerName().toLowerCase()+":"+PKIClientUtil.getServerPort()+"/";
        	 try {
                 System.setProperty("clientURL", clientURL); //No I18N
                 // Overwrites conf/webclient.conf under server.home with the URL before the web
                 // client is opened.
                 fos = new FileOutputStream(new File(System.getProperty("server.home") + File.separator+"conf"+ File.separator + "webclient.conf"));
                 fos.write(clientURL.getBytes());
                 fos.close();
                 Starter.openWebClient();
             }
             catch(Exception e)
             {
            	 // Failures here are only printed, and startup continues.
            	 e.printStackTrace();
             } 
        	 finally
        	 {
        		 // Covers a failure before the close in the try block; closing an already closed
        		 // FileOutputStream has no effect.
        		 if(fos!=null)
        		 {
        			 try
        			 {
        			 fos.close();
        			 }
        			 catch(Exception ee)
        			 {
        				 ee.printStackTrace();
        			 }
        		 }
        	 }
        	
        }
        
        try
        {
        logger.log(Level.INFO, "Checking .Net version from command:");
        // Queries the Windows registry for the version value of the .NET Framework 4 full install.
        String cmd=  "reg query \"HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\NET Framework Setup\\NDP\\v4\\full\" /v version" ;
        HashMap map = ProcessUtil.execProcess(cmd);
        logger.log(Level.INFO, "Result map::"+map);
        String errorMsg= (String)(map.get("errMsg"));
        // An empty errMsg from the process run counts as .NET being present; a null errMsg throws
        // here and lands in the catch below, leaving the flag unchanged.
        PKIClientUtil.isDotNetAvailable=errorMsg.equals("");
        logger.log(Level.INFO, " Error message while checking .net version is:"+errorMsg);
        ProcessBuilder builder = null;
        if(PKIClientUtil.isDotNetAvailable)
        {
            // A second check runs GetDotNetStatus.exe from the server bin folder; after trimming,
            // only the output "1" keeps the flag true, so "1\r\n" gives true while "0" or null
            // gives false.
            String command = PKIServerUtil.getInstance().serverBin + "GetDotNetStatus.exe" ;
            builder = new ProcessBuilder(command);
            HashMap installStateMap = ProcessUtil.execProcess(builder);
            logger.log(Level.INFO, "Result map of installstate::"+installStateMap);
            String installStateErrorMsg=(String)(installStateMap.get("errMsg"));
            logger.log(Level.INFO, " Error message while checking .net installstate is:"+installStateErrorMsg);
            String result = (String)(installStateMap.get("result"));
            logger.log(Level.INFO, " Result of .net installstate is:"+result);
            PKIClientUtil.isDotNetAvailable=result!=null&& "1".equals(result.trim());
        }

        logger.log(Level.INFO, "isDotNetAvailable:"+PKIClientUtil.isDotNetAvailable);
        }
        catch(Exception e)
        {
        	// Any failure is logged at INFO only, and isDotNetAvailable keeps its last assigned
        	// value.
        	logger.log(Level.INFO, "Exception in executing command to find isDotNetAvailable"+e.getMessage());
        }
        logger.log(Level.INFO, "isNewCertIfNewSerialNo::"+SSLUtil.getIsNewCertIfNewSerialNo());
        logger.log(Level.INFO, "getting the fingerprint sha type "+ SSLUtil.getFingerprintShaType().toString());
        
        logger.log(Level.INFO, "isToSendExpiryNotificationForPrevVersion:::"+SSLUtil.getExpiryNotifyForPrevVersion());
        
        // ARN population runs on its own thread, so start() returns without waiting for it.
        Thread arnThread=new Thread(new PKIAWSArnPopulationTask());
        arnThread.start();
        
        

    }

   
    public void stop() throws Exception {
    }

    public void destroy() throws Exception{
    }

    /**
     * Forwards creation to PassTrixService only in KMP mode; otherwise dobj is ignored.
     */
    public void create(DataObject dobj) throws Exception{
        if(PKIClientUtil.isKMP) {
        PassTrixService pobj=new PassTrixService();
        pobj.create(dobj);
        }
    }

    /**
     * Empties a directory but keeps the directory itself; a missing directory is skipped, and
     * errors are logged without a stack trace so a partial cleanup does not stop startup.
     */
    public void clearDirectory(String dirName) {
        try {
            File filesInsideDirectoryToDelete = new File(dirName);
            if (filesInsideDirectoryToDelete.exists()) {
                FileUtils.cleanDirectory(filesInsideDirectoryToDelete);
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception while clearing directory :" + dirName);
        }
    }

    /**
     * Method to initialize CLISession. Done for the purpose
     * of getting the proper license file.
     */
    private void initializeCLILicense() {
        try {
            // Called only for its side effect; the returned value is ignored.
            CLISession.isSetDebug();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in initializing CLISession for the purpose of getting for proper license file"); //No I18N
        }
    }

    /**
     * Starts the tracker on its own thread only when the admin setting enables it; errors are
     * logged at FINEST and so do not interrupt startup.
     */
    private void startMETrackService() {
        try {

            if (AdminSettings.getInstance().isMeTrackerEnabled()) {
                String confDir = System.getProperty("server.home") + File.separator + "conf";
                Properties meTrackProp = getMETrackProxyProp();
                // Receives the conf directory, the server home and the proxy properties, which are
                // null for a direct connection.
                meTrack = new METrack(confDir, System.getProperty("server.home"), "mickeylite", null, null, true, meTrackProp); //No I18N
                Thread me = new Thread(meTrack);
                me.start();
                logger.log(Level.INFO, "Starting METracker .. "); //NO i18n
            } else {
                logger.log(Level.INFO, "METracker disabled .."); //NO i18n
            }
        } catch (Exception ex) {
            logger.log(Level.FINEST, "Exception Startion METrack" + ex.getMessage());
        }
    }

    /**
     * Returns null when DIRECT_CONNECTION is 1 or when reading the proxy settings fails; otherwise
     * host and port are always set, and username and password only when present and not JSON null.
     * Example: DIRECT_CONNECTION 0, PROXY_HOST "proxy", PROXY_PORT "3128", no username gives
     * {host=proxy, port=3128}.
     */
    public Properties getMETrackProxyProp() throws Exception {
        Properties meTrackProxyProp = null;
        try {
            JSONObject proxyObj = AdminSettings.getInstance().getProxyServer();
            if (proxyObj.getInt("DIRECT_CONNECTION") != 1) {
                String proxy_server = proxyObj.getString("PROXY_HOST");
                String proxy_port = proxyObj.getString("PROXY_PORT");
                String proxy_username = null;
                if (!proxyObj.isNull("PROXY_USERNAME")) {
                    proxy_username = proxyObj.getString("PROXY_USERNAME");
                }
                String proxy_password = null;
                // Created only after host and port have been read, so a missing PROXY_HOST or
                // PROXY_PORT throws into the catch and the method returns null.
                meTrackProxyProp = new Properties();
                if (!proxyObj.isNull("PROXY_PASSWORD")) {
                    proxy_password = proxyObj.getString("PROXY_PASSWORD");
                }
                if (proxy_username != null) {
                    meTrackProxyProp.setProperty("username", proxy_username);
                }
                if (proxy_password != null) {
                    meTrackProxyProp.setProperty("password", proxy_password);
                }
                meTrackProxyProp.setProperty("host", proxy_server);
                meTrackProxyProp.setProperty("port", proxy_port);
            }
        } catch (Exception e) {
            logger.log(Level.FINEST, e.getMessage());
            meTrackProxyProp = null;
        }
        return meTrackProxyProp;
    }
}
