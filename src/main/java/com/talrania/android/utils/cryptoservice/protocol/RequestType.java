/*
 * Names the service operations and maps each one to the wire names used in JSON payloads: the
 * request name sent as the payload type, and the response name that the reply's payload type must
 * match. Both switches cover all nine constants, so the empty-string start value is returned for
 * none of them.
 */
package com.talrania.android.utils.cryptoservice.protocol;

public enum RequestType {
	OpConfigGroup,
	OpReencrypt,
	OpGetAuditLog,
	OpGenerateWrappedKey,
	OpModifyWrappedKey,
	OpExportWrappedKey,
	OpDecrypt,
	OpSign,
	OpGetKey;

	/**
	 * Each name is the operation in lower camel case plus "Request"; for example, OpGetKey gives
	 * "getKeyRequest". A null argument throws NullPointerException at the switch.
	 */
	public static String getRequestName(final RequestType operation) {
		String requestName = "";
		switch (operation) {
		case OpConfigGroup:
			requestName = "configGroupRequest";
			break;
		case OpReencrypt:
			requestName = "reencryptRequest";
			break;
		case OpGetAuditLog:
			requestName = "getAuditLogRequest";
			break;
		case OpGenerateWrappedKey:
			requestName = "generateWrappedKeyRequest";
			break;
		case OpModifyWrappedKey:
			requestName = "modifyWrappedKeyRequest";
			break;
		case OpExportWrappedKey:
			requestName = "exportWrappedKeyRequest";
			break;
		case OpDecrypt:
			requestName = "decryptRequest";
			break;
		case OpSign:
			requestName = "signRequest";
			break;
		case OpGetKey:
			requestName = "getKeyRequest";
			break;
		}
		return requestName;
	}

	/**
	 * Mirrors getRequestName with "Response"; for example, OpGenerateWrappedKey gives
	 * "generateWrappedKeyResponse". ResponseEnvelope compares the reply's type against this value.
	 */
	public static String getResponseName(final RequestType operation) {
		String responseName = "";
		switch (operation) {
		case OpConfigGroup:
			responseName = "configGroupResponse";
			break;
		case OpReencrypt:
			responseName = "reencryptResponse";
			break;
		case OpGetAuditLog:
			responseName = "getAuditLogResponse";
			break;
		case OpGenerateWrappedKey:
			responseName = "generateWrappedKeyResponse";
			break;
		case OpModifyWrappedKey:
			responseName = "modifyWrappedKeyResponse";
			break;
		case OpExportWrappedKey:
			responseName = "exportWrappedKeyResponse";
			break;
		case OpDecrypt:
			responseName = "decryptResponse";
			break;
		case OpSign:
			responseName = "signResponse";
			break;
		case OpGetKey:
			responseName = "getKeyResponse";
			break;
		}
		return responseName;
	}
}
