/*
 * Guards file access by resolving each file's canonical path and refusing any that is neither the
 * server home nor below it, before deleting it or opening a stream on it. A separate startup check
 * fails when the server home is not a directory, then logs a warning for each entry of its conf
 * folder that others may write.
 */
package com.calvodex.pki.security;

import com.calvodex.pki.util.PKIServerUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PKISecurityUtil {
	private static Logger logger = Logger.getLogger(PKISecurityUtil.class.getName());

	/**
	 * Refuses a file whose canonical path lies outside the server home.
	 */
	private static File checkInServerHome(File file) throws Exception {
		String home = new File(PKIServerUtil.server_home).getCanonicalPath();
		String path = file.getCanonicalPath();
		// The separator suffix stops a sibling such as /opt/server2 from passing when home is
		// /opt/server; canonical paths have already resolved '..' and symbolic links.
		if (!path.equals(home) && !path.startsWith(home + File.separator)) {
			throw new SecurityException("File outside the server home: " + path);
		}
		return file;
	}

	public static boolean deleteFile_PKISecured(File file) throws Exception {
		return checkInServerHome(file).delete();
	}

	public static FileOutputStream getFileOutputStream_PKISecured(File file, boolean append) throws Exception {
		return new FileOutputStream(checkInServerHome(file), append);
	}

	public static FileInputStream getFileInputStream_PKISecured(File file) throws Exception {
		return new FileInputStream(checkInServerHome(file));
	}

	/**
	 * Checks that the server home exists and warns of each file under conf/ that others may write.
	 */
	public static void doSecurityChecks() throws Exception {
		File home = new File(PKIServerUtil.server_home);
		if (!home.isDirectory()) {
			throw new Exception("Server home not found: " + home);
		}
		File[] confFiles = new File(home, "conf").listFiles(); //NO I18N
		// listFiles gives null when conf is missing or unreadable, so the permission scan is
		// skipped rather than failing.
		if (confFiles == null) {
			return;
		}
		for (File file : confFiles) {
			try {
				String perms = PosixFilePermissions.toString(Files.getPosixFilePermissions(file.toPath()));
				// The permission string reads like rw-rw-r--, so index 7 is the write bit for
				// others: rw-rw-rw- warns, rw-r--r-- does not.
				if (perms.charAt(7) == 'w') {
					logger.log(Level.WARNING, "File writable by others: " + file);
				}
			} catch (UnsupportedOperationException ex) {
				logger.log(Level.FINE, "No POSIX permissions for " + file);
			}
		}
	}
}
