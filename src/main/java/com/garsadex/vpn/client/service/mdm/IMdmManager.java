/*
 * The Java that the aidl tool writes for IMdmManager.aidl (no aidl tool in this build):
 * interface IMdmManager {
 *     List<MdmNotifyItem> getNotifyItems();
 *     void setNotifyItemRead(int id);
 *     void registerNewNotifyCallback(IMdmNewNotifyCallback callback);
 *     void unregisterNewNotifyCallback(IMdmNewNotifyCallback callback);
 *     void registerPolicyStatusCallback(IPolicyStatusCallback callback);
 *     void unregisterPolicyStatusCallback(IPolicyStatusCallback callback);
 * }
 */
package com.garsadex.vpn.client.service.mdm;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface IMdmManager extends IInterface {

	List<MdmNotifyItem> getNotifyItems() throws RemoteException;

	void setNotifyItemRead(int id) throws RemoteException;

	void registerNewNotifyCallback(IMdmNewNotifyCallback callback) throws RemoteException;

	void unregisterNewNotifyCallback(IMdmNewNotifyCallback callback) throws RemoteException;

	void registerPolicyStatusCallback(IPolicyStatusCallback callback) throws RemoteException;

	void unregisterPolicyStatusCallback(IPolicyStatusCallback callback) throws RemoteException;

	/**
	 * Service side: a subclass implements the six methods, and onTransact unpacks each incoming
	 * parcel and calls the matching one.
	 */
	abstract class Stub extends Binder implements IMdmManager {
		/**
		 * The proxy writes this interface token and enforceInterface checks it, so both processes
		 * must use the same string or each call fails with a SecurityException.
		 */
		private static final String DESCRIPTOR = "com.garsadex.vpn.client.service.mdm.IMdmManager";
		/**
		 * The codes follow the declaration order, starting at FIRST_CALL_TRANSACTION. Client and
		 * service must agree on them, so reordering the methods changes the meaning of every call.
		 */
		static final int TRANSACTION_getNotifyItems = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_setNotifyItemRead = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_registerNewNotifyCallback = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_unregisterNewNotifyCallback = IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_registerPolicyStatusCallback = IBinder.FIRST_CALL_TRANSACTION + 4;
		static final int TRANSACTION_unregisterPolicyStatusCallback = IBinder.FIRST_CALL_TRANSACTION + 5;

		/**
		 * attachInterface lets queryLocalInterface find this object when the caller is in the same
		 * process.
		 */
		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * A local binder yields the Stub itself, so calls are plain Java calls with no parceling.
		 * A remote binder is wrapped in a Proxy, and null yields null.
		 */
		public static IMdmManager asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			if (local instanceof IMdmManager) {
				return (IMdmManager) local;
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			// Each case checks the token, reads its arguments in the order the proxy writes them,
			// calls the implementation, and writes the no-exception header before any result.
			switch (code) {
			case TRANSACTION_getNotifyItems:
				data.enforceInterface(DESCRIPTOR);
				List<MdmNotifyItem> items = getNotifyItems();
				reply.writeNoException();
				// writeTypedList writes the size and then each item's writeToParcel. A null list
				// is written as -1, which createTypedArrayList reads back as null.
				reply.writeTypedList(items);
				return true;
			case TRANSACTION_setNotifyItemRead:
				data.enforceInterface(DESCRIPTOR);
				setNotifyItemRead(data.readInt());
				reply.writeNoException();
				return true;
			case TRANSACTION_registerNewNotifyCallback:
				data.enforceInterface(DESCRIPTOR);
				// Callbacks arrive as binders, and asInterface turns each one into a proxy for the
				// caller's callback object.
				registerNewNotifyCallback(IMdmNewNotifyCallback.Stub.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				return true;
			case TRANSACTION_unregisterNewNotifyCallback:
				data.enforceInterface(DESCRIPTOR);
				unregisterNewNotifyCallback(IMdmNewNotifyCallback.Stub.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				return true;
			case TRANSACTION_registerPolicyStatusCallback:
				data.enforceInterface(DESCRIPTOR);
				registerPolicyStatusCallback(IPolicyStatusCallback.Stub.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				return true;
			case TRANSACTION_unregisterPolicyStatusCallback:
				data.enforceInterface(DESCRIPTOR);
				unregisterPolicyStatusCallback(IPolicyStatusCallback.Stub.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				return true;
			// Codes not handled here, such as the system's interface query, go to Binder's default
			// handling.
			default:
				return super.onTransact(code, data, reply, flags);
			}
		}

		/**
		 * Client side: each method writes its arguments into a parcel and blocks in transact until
		 * the service replies, since flags 0 means a synchronous call.
		 */
		private static class Proxy implements IMdmManager {
			private final IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			/** Sends one call; the reply parcel is handed back unread past its exception header. */
			private Parcel call(int code, int arg, IInterface callback) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// setNotifyItemRead carries one int, getNotifyItems carries nothing, and the
					// four register calls carry one binder each. This must match what onTransact
					// reads for each code.
					if (code == TRANSACTION_setNotifyItemRead) {
						data.writeInt(arg);
					} else if (code != TRANSACTION_getNotifyItems) {
						// A null callback goes out as a null binder, which asInterface on the
						// service side turns back into null.
						data.writeStrongBinder(callback == null ? null : callback.asBinder());
					}
					mRemote.transact(code, data, reply, 0);
					// readException rethrows an exception that the service wrote into the reply
					// header. A normal reply is left positioned at its result.
					reply.readException();
					return reply;
				} catch (RemoteException | RuntimeException e) {
					reply.recycle();
					throw e;
				} finally {
					// The request parcel is never handed out, so it is recycled on every path.
					data.recycle();
				}
			}

			@Override
			public List<MdmNotifyItem> getNotifyItems() throws RemoteException {
				Parcel reply = call(TRANSACTION_getNotifyItems, 0, null);
				try {
					// Reads the list that writeTypedList wrote, rebuilding each item with
					// MdmNotifyItem.CREATOR.
					return reply.createTypedArrayList(MdmNotifyItem.CREATOR);
				} finally {
					reply.recycle();
				}
			}

			@Override
			public void setNotifyItemRead(int id) throws RemoteException {
				// There is no result to read, so the reply is recycled at once.
				call(TRANSACTION_setNotifyItemRead, id, null).recycle();
			}

			@Override
			public void registerNewNotifyCallback(IMdmNewNotifyCallback callback) throws RemoteException {
				call(TRANSACTION_registerNewNotifyCallback, 0, callback).recycle();
			}

			@Override
			public void unregisterNewNotifyCallback(IMdmNewNotifyCallback callback) throws RemoteException {
				call(TRANSACTION_unregisterNewNotifyCallback, 0, callback).recycle();
			}

			@Override
			public void registerPolicyStatusCallback(IPolicyStatusCallback callback) throws RemoteException {
				call(TRANSACTION_registerPolicyStatusCallback, 0, callback).recycle();
			}

			@Override
			public void unregisterPolicyStatusCallback(IPolicyStatusCallback callback) throws RemoteException {
				call(TRANSACTION_unregisterPolicyStatusCallback, 0, callback).recycle();
			}
		}
	}
}
