package com.calvodex.pki.audit;

public class PKIOperations {
	/**
	 * Operation names written to the PKI audit table.
	 */
	public static class AuditTypes {
		public static final String UPDATE_FINGERPRINT_DATA = "Update Fingerprint Data"; //NO I18N
		public static final String ADD_ACME_SERVER = "Add ACME Server"; //NO I18N
		public static final String EDIT_ACME_SERVER = "Edit ACME Server"; //NO I18N
		public static final String DELETE_ACME_SERVER = "Delete ACME Server"; //NO I18N
	}
}
