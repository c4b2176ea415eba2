/*
 * Immutable event that reports the outcome of one web service request to a ResultListener. It
 * carries the issuing WebServiceManager as source, along with the request kind, payload, error,
 * name, success, cache and retry flags, and duration. RequestKind lets any type act as a kind;
 * RequestType lists the kinds known here, and getRequestKindName maps them to strings.
 */
package com.talrania.android.utils.webservice;

import java.util.EventObject;

public class RequestEvent extends EventObject {
	/**
	 * Marker interface with no methods, so kinds from other enums can travel in the same event.
	 */
	public interface RequestKind {
	}

	public enum RequestType implements RequestKind {
		RequestInvitation, RequestTeamRoomBaseInfo, AnswerInvitation,
		CreateTeamRoom, Invite, RequestTeamRoomInfo,
		GetMobileAppConfiguration,
		FscCryptConfiguration, FscCertList, FscCertListIntegrity, FscGetKey, FscPutKey, FscGetAuthZToken,
		SecWrappedKey, SecExportWrappedKey, SecModifyWrappedKey, SecGenerateWrappedKey,
		SecGetTrustStore, SecGetCertStore, SecSignRequest, SecGetSignCertificateAndKey,
		DeviceBindingSet, DeviceBindingGet, DeviceBindingUpdate
	}

	private final Object payload;
	private final RequestKind requestKind;
	private final String requestName;
	private final boolean success;
	private final boolean retry;
	private final Throwable error;
	private final boolean cached;
	private final long durationMs;

	/**
	 * cached comes before retry in the parameter list, so callers must pass the two flags in that
	 * order.
	 */
	public RequestEvent(WebServiceManager source, RequestKind kind,
			Throwable e, Object payload, String requestName, boolean success,
			boolean cached, boolean retry, long durationMs) {
		super(source);
		this.error = e;
		this.payload = payload;
		this.requestName = requestName;
		this.requestKind = kind;
		this.durationMs = durationMs;
		this.success = success;
		this.retry = retry;
		this.cached = cached;
	}

	public boolean isSuccess() {
		return this.success;
	}

	public boolean isCached() {
		return this.cached;
	}

	/**
	 * Returns the same flag as isCached.
	 */
	public boolean isCachedResult() {
		return this.cached;
	}

	public boolean isRetry() {
		return this.retry;
	}

	/**
	 * Depends only on the error and not on the success flag, so one event can carry both success
	 * and an error.
	 */
	public boolean hasError() {
		return this.error != null;
	}

	public WebServiceManager getManager() {
		return (WebServiceManager) super.getSource();
	}

	public Throwable getError() {
		return this.error;
	}

	@Override
	public Object getSource() {
		return getManager();
	}

	public Object getPayload() {
		return this.payload;
	}

	public RequestKind getRequestKind() {
		return this.requestKind;
	}

	public long getDurationMs() {
		return this.durationMs;
	}

	public String getRequestKindName() {
		// A null kind, or a kind not from RequestType, gives an empty string, and so does any
		// RequestType constant that has no case here.
		if (requestKind instanceof RequestType) {
			switch ((RequestType) requestKind) {
			case AnswerInvitation:
				return "AnswerInvitation";
			case CreateTeamRoom:
				return "CreateTeamRoom";
			case Invite:
				return "Invite";
			case RequestInvitation:
				return "RequestInvitation";
			case RequestTeamRoomBaseInfo:
				return "RequestTeamRoomBaseInfo";
			case RequestTeamRoomInfo:
				return "RequestTeamRoomInfo";
			case GetMobileAppConfiguration:
				return "GetMobileAppConfiguration";
			case FscCryptConfiguration:
				return "FscCryptConfiguration";
			case FscCertList:
				return "FscCertList";
			case FscCertListIntegrity:
				return "FscCertListIntegrity";
			case FscGetKey:
				return "FscGetKey";
			case FscPutKey:
				return "FscPutKey";
			case FscGetAuthZToken:
				return "FscGetAuthZToken";
			case SecWrappedKey:
				return "SecWrappedKey";
			case SecExportWrappedKey:
				return "SecExportWrappedKey";
			case SecModifyWrappedKey:
				return "SecModifyWrappedKey";
			case SecGenerateWrappedKey:
				return "SecGenerateWrappedKey";
			case SecGetTrustStore:
				return "SecGetTrustStore";
			case SecGetCertStore:
				return "SecGetCertStore";
			case SecSignRequest:
				return "SecSignRequest";
			case SecGetSignCertificateAndKey:
				return "SecGetSignCertificateAndKey";
			case DeviceBindingSet:
				return "DeviceBindingSet";
			case DeviceBindingGet:
				return "DeviceBindingGet";
			case DeviceBindingUpdate:
				return "DeviceBindingUpdate";
			default:
				break;
			}
		}
		return "";
	}

}
