/*
 * The Java that the aidl tool writes for IMdmNewNotifyCallback.aidl (no aidl tool in this build):
 * interface IMdmNewNotifyCallback { void onNewNotify(); }
 */
package com.garsadex.vpn.client.service.mdm;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMdmNewNotifyCallback extends IInterface {

	void onNewNotify() throws RemoteException;

	/**
	 * This is implemented where new-message news is wanted. MdmManager holds proxies to these
	 * objects and calls onNewNotify on each of them.
	 */
	abstract class Stub extends Binder implements IMdmNewNotifyCallback {
		private static final String DESCRIPTOR = "com.garsadex.vpn.client.service.mdm.IMdmNewNotifyCallback";
		static final int TRANSACTION_onNewNotify = IBinder.FIRST_CALL_TRANSACTION;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * A local binder yields the object itself, a remote binder yields a Proxy, and null yields
		 * null.
		 */
		public static IMdmNewNotifyCallback asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			if (local instanceof IMdmNewNotifyCallback) {
				return (IMdmNewNotifyCallback) local;
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			// The call carries no arguments, so only the token is checked before the
			// implementation runs.
			if (code == TRANSACTION_onNewNotify) {
				data.enforceInterface(DESCRIPTOR);
				onNewNotify();
				reply.writeNoException();
				return true;
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IMdmNewNotifyCallback {
			private final IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			/**
			 * The call is synchronous, so the caller, such as MdmManager's broadcast loop, waits
			 * until the listener's onNewNotify returns.
			 */
			@Override
			public void onNewNotify() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_onNewNotify, data, reply, 0);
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
