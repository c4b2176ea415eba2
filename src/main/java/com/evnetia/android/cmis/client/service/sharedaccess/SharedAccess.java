/*
 * Defines a binder interface and both of its ends: Stub, which the service extends, and Proxy,
 * which asInterface hands to callers in other processes. Each call is a transaction numbered from
 * IBinder.FIRST_CALL_TRANSACTION. The proxy writes the interface token, then any arguments, then
 * clientInfo last, and the stub reads them in the same order before calling its own
 * implementation. Every reply starts with the no-exception header, followed by a 1/0 int for a
 * boolean, a presence flag plus fields for a single object, or a typed list.
 */
package com.evnetia.android.cmis.client.service.sharedaccess;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.evnetia.android.cmis.client.fragments.AdministrationFragment.AdministrationSettings;
import com.evnetia.android.cmis.client.sync.CloudServices.CloudService;
import com.evnetia.cookie.Entry;

import java.util.List;

/**
 * The binder interface of the shared service: lets the apps of one signer share the selected cloud
 * service, the service list, the login cookies and the administration settings. Every call carries
 * the caller's telemetry context as clientInfo.
 */
public interface SharedAccess extends IInterface {

	CloudService getLocalEntry(byte[] clientInfo) throws RemoteException;

	void submitEntry(CloudService entry, byte[] clientInfo) throws RemoteException;

	void applyUpdate(AdministrationSettings info, byte[] clientInfo) throws RemoteException;

	void broadcastUpdate(String action, String cloudUrl, String syncUrl, byte[] clientInfo) throws RemoteException;

	void saveEntries(List<Entry> entries, byte[] clientInfo) throws RemoteException;

	boolean hasAccess(int syncMode, byte[] clientInfo) throws RemoteException;

	List<CloudService> loadEntries(byte[] clientInfo) throws RemoteException;

	void publishEntry(CloudService entry, byte[] clientInfo) throws RemoteException;

	List<Entry> loadSharedEntries(byte[] clientInfo) throws RemoteException;

	void shareEntry(CloudService entry, byte[] clientInfo) throws RemoteException;

	AdministrationSettings getSyncInfo(byte[] clientInfo) throws RemoteException;

	boolean isConnected(byte[] clientInfo) throws RemoteException;

	boolean requestSync(byte[] clientInfo) throws RemoteException;

	/**
	 * The service side: unmarshals each transaction and calls the method of the same number.
	 */
	abstract class Stub extends Binder implements SharedAccess {
		/**
		 * Each proxy call writes this string as its interface token and enforceInterface checks
		 * it, so both ends must use the same string.
		 */
		static final String DESCRIPTOR = "com.evnetia.android.cmis.client.service.sharedaccess.SharedAccess";
		/**
		 * The codes run consecutively from FIRST_CALL_TRANSACTION up to REQUEST_SYNC. The range
		 * check in onTransact relies on REQUEST_SYNC being the highest, and the proxy and stub
		 * must share this numbering.
		 */
		static final int GET_LOCAL_ENTRY = IBinder.FIRST_CALL_TRANSACTION;
		static final int SUBMIT_ENTRY = GET_LOCAL_ENTRY + 1;
		static final int APPLY_UPDATE = GET_LOCAL_ENTRY + 2;
		static final int BROADCAST_UPDATE = GET_LOCAL_ENTRY + 3;
		static final int SAVE_ENTRIES = GET_LOCAL_ENTRY + 4;
		static final int HAS_ACCESS = GET_LOCAL_ENTRY + 5;
		static final int LOAD_ENTRIES = GET_LOCAL_ENTRY + 6;
		static final int PUBLISH_ENTRY = GET_LOCAL_ENTRY + 7;
		static final int LOAD_SHARED_ENTRIES = GET_LOCAL_ENTRY + 8;
		static final int SHARE_ENTRY = GET_LOCAL_ENTRY + 9;
		static final int GET_SYNC_INFO = GET_LOCAL_ENTRY + 10;
		static final int IS_CONNECTED = GET_LOCAL_ENTRY + 11;
		static final int REQUEST_SYNC = GET_LOCAL_ENTRY + 12;

		public Stub() {
			// Registers this object under DESCRIPTOR, so that queryLocalInterface in asInterface
			// returns it to callers in the same process.
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * The local Stub when the service runs in this process, else a proxy that marshals the
		 * calls.
		 */
		public static SharedAccess asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}
			// A binder in this process returns the Stub itself, so calls skip parceling; any other
			// binder is wrapped in a Proxy.
			IInterface local = binder.queryLocalInterface(DESCRIPTOR);
			if (local instanceof SharedAccess) {
				return (SharedAccess) local;
			}
			return new Proxy(binder);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			// Answers the framework's descriptor query, which carries no interface token.
			if (code == INTERFACE_TRANSACTION) {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			// Codes outside this interface's range fall through to Binder's own handling.
			if (code < GET_LOCAL_ENTRY || code > REQUEST_SYNC) {
				return super.onTransact(code, data, reply, flags);
			}
			// Throws SecurityException if the token that the proxy's start() wrote does not match.
			data.enforceInterface(DESCRIPTOR);
			switch (code) {
				case GET_LOCAL_ENTRY:
					// writeParcelable writes the no-exception header itself, which is why this
					// code and GET_SYNC_INFO are skipped after the switch.
					writeParcelable(reply, getLocalEntry(data.createByteArray()));
					break;
				case SUBMIT_ENTRY:
					// Arguments are read in the order the proxy wrote them: the flagged object
					// first, then clientInfo.
					submitEntry(readParcelable(data, CloudService.CREATOR), data.createByteArray());
					break;
				case APPLY_UPDATE:
					applyUpdate(readParcelable(data, AdministrationSettings.CREATOR), data.createByteArray());
					break;
				case BROADCAST_UPDATE:
					broadcastUpdate(data.readString(), data.readString(), data.readString(), data.createByteArray());
					break;
				case SAVE_ENTRIES:
					saveEntries(data.createTypedArrayList(Entry.CREATOR), data.createByteArray());
					break;
				case HAS_ACCESS:
					// A boolean result goes out as 1 or 0 after the header, and the case returns
					// at once so the shared header below is not written again.
					boolean access = hasAccess(data.readInt(), data.createByteArray());
					reply.writeNoException();
					reply.writeInt(access ? 1 : 0);
					return true;
				case LOAD_ENTRIES:
					List<CloudService> services = loadEntries(data.createByteArray());
					reply.writeNoException();
					reply.writeTypedList(services);
					return true;
				case PUBLISH_ENTRY:
					publishEntry(readParcelable(data, CloudService.CREATOR), data.createByteArray());
					break;
				case LOAD_SHARED_ENTRIES:
					List<Entry> entries = loadSharedEntries(data.createByteArray());
					reply.writeNoException();
					reply.writeTypedList(entries);
					return true;
				case SHARE_ENTRY:
					shareEntry(readParcelable(data, CloudService.CREATOR), data.createByteArray());
					break;
				case GET_SYNC_INFO:
					writeParcelable(reply, getSyncInfo(data.createByteArray()));
					break;
				case IS_CONNECTED:
					boolean connected = isConnected(data.createByteArray());
					reply.writeNoException();
					reply.writeInt(connected ? 1 : 0);
					return true;
				// Only REQUEST_SYNC reaches here, because the range check admits thirteen codes
				// and the other twelve have their own cases.
				default:
					boolean requested = requestSync(data.createByteArray());
					reply.writeNoException();
					reply.writeInt(requested ? 1 : 0);
					return true;
			}
			// Void calls get only the header. The two object getters already wrote theirs, and a
			// second header would shift the presence flag the proxy reads.
			if (code != GET_LOCAL_ENTRY && code != GET_SYNC_INFO) {
				reply.writeNoException();
			}
			return true;
		}

		/** Writes the no-exception header and the value behind a presence flag. */
		static void writeParcelable(Parcel reply, Parcelable value) {
			reply.writeNoException();
			if (value != null) {
				reply.writeInt(1);
				// The return-value flag tells the object it is being written as a result rather
				// than as an argument.
				value.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
			} else {
				reply.writeInt(0);
			}
		}

		static <T> T readParcelable(Parcel in, Parcelable.Creator<T> creator) {
			// For example, a leading int of 0 yields null without touching the creator, while any
			// nonzero value makes the creator read the fields that follow.
			return in.readInt() != 0 ? creator.createFromParcel(in) : null;
		}

		/**
		 * The argument-side twin of writeParcelable: it uses the same presence flag but writes no
		 * header and uses write flags 0.
		 */
		static void writeArgument(Parcel out, Parcelable value) {
			if (value != null) {
				out.writeInt(1);
				value.writeToParcel(out, 0);
			} else {
				out.writeInt(0);
			}
		}

		/**
		 * The client side for a service in another process.
		 */
		private static class Proxy implements SharedAccess {
			private final IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			/** Sends one call; the reply is read by the caller and recycled afterwards. */
			private Parcel call(int code, Parcel data) throws RemoteException {
				Parcel reply = Parcel.obtain();
				try {
					// Flags 0 make this a blocking two-way call. readException rethrows any
					// exception the service wrote in place of the no-exception header.
					remote.transact(code, data, reply, 0);
					reply.readException();
				} catch (RemoteException | RuntimeException e) {
					reply.recycle();
					throw e;
				} finally {
					// The request parcel is recycled whether or not the call succeeds, so callers
					// must not use data after call returns.
					data.recycle();
				}
				return reply;
			}

			private Parcel start() {
				Parcel data = Parcel.obtain();
				// Every request starts with the token that the stub's enforceInterface checks.
				data.writeInterfaceToken(DESCRIPTOR);
				return data;
			}

			private Parcel start(Parcelable value) {
				Parcel data = start();
				writeArgument(data, value);
				return data;
			}

			private void callVoid(int code, Parcel data, byte[] clientInfo) throws RemoteException {
				// clientInfo is always written last, matching the stub, which reads it after any
				// other arguments.
				data.writeByteArray(clientInfo);
				call(code, data).recycle();
			}

			private boolean callBoolean(int code, Parcel data, byte[] clientInfo) throws RemoteException {
				data.writeByteArray(clientInfo);
				Parcel reply = call(code, data);
				try {
					// Any nonzero int counts as true; the stub writes 1 or 0.
					return reply.readInt() != 0;
				} finally {
					reply.recycle();
				}
			}

			private <T> T callParcelable(int code, byte[] clientInfo, Parcelable.Creator<T> creator) throws RemoteException {
				Parcel data = start();
				data.writeByteArray(clientInfo);
				Parcel reply = call(code, data);
				try {
					return readParcelable(reply, creator);
				} finally {
					reply.recycle();
				}
			}

			private <T> List<T> callList(int code, byte[] clientInfo, Parcelable.Creator<T> creator) throws RemoteException {
				Parcel data = start();
				data.writeByteArray(clientInfo);
				Parcel reply = call(code, data);
				try {
					// Reads the list that the stub wrote with writeTypedList, using the matching
					// creator.
					return reply.createTypedArrayList(creator);
				} finally {
					reply.recycle();
				}
			}

			@Override
			public CloudService getLocalEntry(byte[] clientInfo) throws RemoteException {
				return callParcelable(GET_LOCAL_ENTRY, clientInfo, CloudService.CREATOR);
			}

			@Override
			public void submitEntry(CloudService entry, byte[] clientInfo) throws RemoteException {
				callVoid(SUBMIT_ENTRY, start(entry), clientInfo);
			}

			@Override
			public void applyUpdate(AdministrationSettings info, byte[] clientInfo) throws RemoteException {
				callVoid(APPLY_UPDATE, start(info), clientInfo);
			}

			@Override
			public void broadcastUpdate(String action, String cloudUrl, String syncUrl, byte[] clientInfo) throws RemoteException {
				Parcel data = start();
				// The order must match the stub's three readString calls: action, then cloudUrl,
				// then syncUrl.
				data.writeString(action);
				data.writeString(cloudUrl);
				data.writeString(syncUrl);
				callVoid(BROADCAST_UPDATE, data, clientInfo);
			}

			@Override
			public void saveEntries(List<Entry> entries, byte[] clientInfo) throws RemoteException {
				Parcel data = start();
				// The stub reads this back with createTypedArrayList before reading clientInfo.
				data.writeTypedList(entries);
				callVoid(SAVE_ENTRIES, data, clientInfo);
			}

			@Override
			public boolean hasAccess(int syncMode, byte[] clientInfo) throws RemoteException {
				Parcel data = start();
				// syncMode goes before clientInfo because the stub reads it first, with readInt.
				data.writeInt(syncMode);
				return callBoolean(HAS_ACCESS, data, clientInfo);
			}

			@Override
			public List<CloudService> loadEntries(byte[] clientInfo) throws RemoteException {
				return callList(LOAD_ENTRIES, clientInfo, CloudService.CREATOR);
			}

			@Override
			public void publishEntry(CloudService entry, byte[] clientInfo) throws RemoteException {
				callVoid(PUBLISH_ENTRY, start(entry), clientInfo);
			}

			@Override
			public List<Entry> loadSharedEntries(byte[] clientInfo) throws RemoteException {
				return callList(LOAD_SHARED_ENTRIES, clientInfo, Entry.CREATOR);
			}

			@Override
			public void shareEntry(CloudService entry, byte[] clientInfo) throws RemoteException {
				callVoid(SHARE_ENTRY, start(entry), clientInfo);
			}

			@Override
			public AdministrationSettings getSyncInfo(byte[] clientInfo) throws RemoteException {
				return callParcelable(GET_SYNC_INFO, clientInfo, AdministrationSettings.CREATOR);
			}

			@Override
			public boolean isConnected(byte[] clientInfo) throws RemoteException {
				// Sends nothing beyond the token and clientInfo.
				return callBoolean(IS_CONNECTED, start(), clientInfo);
			}

			@Override
			public boolean requestSync(byte[] clientInfo) throws RemoteException {
				return callBoolean(REQUEST_SYNC, start(), clientInfo);
			}
		}
	}
}
