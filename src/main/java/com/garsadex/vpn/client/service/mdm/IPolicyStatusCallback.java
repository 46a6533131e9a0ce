/*
 * The Java that the aidl tool writes for IPolicyStatusCallback.aidl (no aidl tool in this build):
 * interface IPolicyStatusCallback { void reportPolicyStatus(boolean deviceInvalid, boolean rooted,
 *         boolean appInvalid, int passwordFormat, long latestConnectTime); }
 */
package com.garsadex.vpn.client.service.mdm;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPolicyStatusCallback extends IInterface {

	void reportPolicyStatus(boolean deviceInvalid, boolean rooted, boolean appInvalid, int passwordFormat,
			long latestConnectTime) throws RemoteException;

	/**
	 * Service side of the status report. The proxy packs the five values into one transaction, and
	 * onTransact unpacks them in the same order.
	 */
	abstract class Stub extends Binder implements IPolicyStatusCallback {
		private static final String DESCRIPTOR = "com.garsadex.vpn.client.service.mdm.IPolicyStatusCallback";
		static final int TRANSACTION_reportPolicyStatus = IBinder.FIRST_CALL_TRANSACTION;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * A local binder yields the object itself, a remote binder yields a Proxy, and null yields
		 * null.
		 */
		public static IPolicyStatusCallback asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			if (local instanceof IPolicyStatusCallback) {
				return (IPolicyStatusCallback) local;
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			if (code == TRANSACTION_reportPolicyStatus) {
				data.enforceInterface(DESCRIPTOR);
				// Java evaluates arguments left to right, so the reads follow the parcel order:
				// three flags as ints, where any nonzero value means true, then the password
				// format, then the time as a long. For example, the ints 1, 0, 0, 2 and the long 0
				// arrive as true, false, false, 2, 0.
				reportPolicyStatus(data.readInt() != 0, data.readInt() != 0, data.readInt() != 0, data.readInt(),
						data.readLong());
				reply.writeNoException();
				return true;
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IPolicyStatusCallback {
			private final IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			@Override
			public void reportPolicyStatus(boolean deviceInvalid, boolean rooted, boolean appInvalid,
					int passwordFormat, long latestConnectTime) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// Each flag is written as 1 or 0, matching the nonzero test on the reading
					// side.
					data.writeInt(deviceInvalid ? 1 : 0);
					data.writeInt(rooted ? 1 : 0);
					data.writeInt(appInvalid ? 1 : 0);
					data.writeInt(passwordFormat);
					data.writeLong(latestConnectTime);
					// Blocks until the callback returns. When MdmManager is the caller, this
					// happens inside registerPolicyStatusCallback, so the report arrives before
					// registration returns.
					mRemote.transact(TRANSACTION_reportPolicyStatus, data, reply, 0);
					reply.readException();
				} finally {
					// Both parcels go back to the pool whether transact succeeds or throws.
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
