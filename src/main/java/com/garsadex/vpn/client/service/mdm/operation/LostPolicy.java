/*
 * Locks the screen or triggers a factory reset when the device goes longer than a configured
 * number of days without an MDM connection. The time of the last connection is saved in lost.mark
 * and reloaded by onStart. Each CONNECT_STATUS broadcast is routed through MyHandler; if
 * NetworkThread reports connected, the timestamp is refreshed, the timer is rescheduled and any
 * lock this policy set is released. onUpdatePolicy reads LostCheck, LostTimeout and LostOperation
 * and reschedules a one-shot task that posts back to the handler. onStart must come before any
 * other call, because it creates the handler, executor and date format.
 */
package com.garsadex.vpn.client.service.mdm.operation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;

import com.garsadex.vpn.client.service.mdm.NetworkThread;
import com.garsadex.vpn.client.service.mdm.config.MdmConfig;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class LostPolicy implements IMdmPolicy {

	private static final String TAG = "LostPolicy";

	private static final String LOST_TIMEMARK_FILE_NAME = "lost.mark";
	private static final int MSG_CHECK_TIMER = 2;
	private static final int MSG_CONNECT_STATUS_CHANGED = 1;

	public static final String ACTION_MDM_CONNECTED = "com.garsadex.vpn.client.service.intent.action.MDM_CONNECTED";

	private static final String KEY_LOST_CHECK = "LostCheck";
	private static final String KEY_LOST_OPERATION = "LostOperation";
	private static final String KEY_LOST_TIMEOUT = "LostTimeout";

	private static final int VALUE_DISABLE_CHECK = 0;
	private static final int VALUE_ENABLE_CHECK = 1;
	/**
	 * Only a LostOperation value equal to VALUE_LOCK selects LOCK; every other value, including
	 * the invalid default, selects ERASE.
	 */
	private static int VALUE_LOCK = 0;
	private static int VALUE_ERASE = 1;

	enum LostOperation {
		LOCK, ERASE
	};

	static class MyHandler extends Handler {

		/**
		 * The weak reference lets the policy be collected while messages are still queued;
		 * handleMessage then drops them.
		 */
		WeakReference mPolicyRef = null;

		public MyHandler(LostPolicy policy) {
			super();
			mPolicyRef = new WeakReference(policy);
		}

		@Override
		public void handleMessage(Message msg) {
			LostPolicy policy = (LostPolicy) mPolicyRef.get();
			if (policy == null) {
				return;
			}
			switch (msg.what) {
			case MSG_CONNECT_STATUS_CHANGED:
				policy.onConnectStatusChanged();
				break;
			case MSG_CHECK_TIMER:
				policy.onCheckTimer();
			}
		}
	}

	private String mLostTimemarkFileName;
	private Context mContext;

	private MdmPolicyManager mParent;
	private boolean mEnableCheck;
	private boolean mDeviceLocked = false;
	private Date mLostTime;
	private long mLostTimeoutDays;
	private MyHandler mHandler;
	LostOperation mLostOperation;
	SimpleDateFormat mDateFormat;
	private ScheduledExecutorService mTimer;
	private ScheduledFuture mTask;

	/**
	 * Returns null when the file is missing or unparsable, and onStart then stores the current
	 * time instead.
	 */
	private Date getLostTimemark() {
		try {
			File f = new File(mLostTimemarkFileName);
			if (f.exists()) {
				String value = MdmConfig.loadFile(mLostTimemarkFileName);
				return mDateFormat.parse(value);
			} else {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Forwards to the handler so status changes and timer checks both run on the handler's thread.
	 */
	BroadcastReceiver mConnectStatusReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			mHandler.sendEmptyMessage(MSG_CONNECT_STATUS_CHANGED);
		}

	};

	final void onCheckTimer() {
		if (!mEnableCheck) {
			return;
		}
		Date now = new Date();
		long start = mLostTime.getTime();
		long end = now.getTime();
		// Converts days to milliseconds in long arithmetic; for example, 3 days gives 259,200,000
		// ms.
		long timeoutmil = mLostTimeoutDays * 24 * 3600 * 1000;
		if (end - start > timeoutmil) {
			onDeviceLost();
		}
	}

	final void onConnectStatusChanged() {
		if (NetworkThread.getInstance().isConnected()) {
			// Every successful connection restarts the lost clock, so "lost" means the time since
			// the last connection.
			mLostTime = new Date();
			saveLostTimermark(mLostTime);
			setLostTimer();
			if (mDeviceLocked) {
				Log.info(TAG, "device state changed(LOST to UNLOST)");
				// Unlocks only a lock this policy applied, using the same argument 2 that
				// onDeviceLost passes to lockScreen.
				mParent.unLockScreen(2);
				mDeviceLocked = false;
			}
		}
	}

	private void onDeviceLost() {
		if (mLostOperation == LostOperation.LOCK) {
			mParent.lockScreen(2);
			mDeviceLocked = true;
		} else {
			MdmOperation.restoreFactory(null);
		}
	}

	private void saveLostTimermark(Date markTime) {
		String timemarkstr = mDateFormat.format(markTime);
		MdmConfig.saveFile(mLostTimemarkFileName, timemarkstr);
	}

	/**
	 * If the deadline has already passed, acts at once. Otherwise it schedules a one-shot check at
	 * the deadline; for example, with a lost time of 10:00, a one-day timeout and a current time
	 * of 12:00, diff is 22 hours.
	 */
	private void setLostTimer() {
		if (!mEnableCheck) {
			return;
		}
		long start = mLostTime.getTime();
		long now = new Date().getTime();
		long end = start + mLostTimeoutDays * 24 * 3600 * 1000;
		if (end < now) {
			onDeviceLost();
		} else {
			long diff = end - now;
			// The earlier pending check is cancelled so that only the latest deadline fires.
			if (mTask != null) {
				mTask.cancel(false);
			}
			mTask = mTimer.schedule(new Runnable() {

				@Override
				public void run() {
					// Posts instead of calling onCheckTimer directly, so the check runs on the
					// handler thread rather than the executor thread.
					mHandler.sendEmptyMessage(MSG_CHECK_TIMER);
				}

			}, diff, TimeUnit.MILLISECONDS);
		}
	}

	@Override
	public void onClear() {
		onStop();
	}

	@Override
	public void onStart(Context context, MdmPolicyManager policyManager) {
		mContext = context;
		mParent = policyManager;

		mEnableCheck = false;
		mLostTimeoutDays = 0;
		mLostOperation = LostOperation.LOCK;
		// Handler() binds to the calling thread's Looper, so onStart has to run on a thread that
		// has one.
		mHandler = new MyHandler(this);
		mTimer = Executors.newSingleThreadScheduledExecutor();

		mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		mLostTimemarkFileName = (new File(context.getFilesDir(),
				LOST_TIMEMARK_FILE_NAME)).getAbsolutePath();

		mLostTime = getLostTimemark();
		if (mLostTime == null) {
			mLostTime = new Date();
			saveLostTimermark(mLostTime);
		}
		Log.info(TAG, "lostTime " + mLostTime.toString());

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.garsadex.vpn.client.service.intent.action.CONNECT_STATUS");
		mContext.registerReceiver(mConnectStatusReceiver, filter);
		return;
	}

	@Override
	public void onStop() {
		// Discards the scheduled check and any queued messages so no lock or erase fires after the
		// policy stops.
		mTimer.shutdownNow();
		mHandler.removeCallbacksAndMessages(null);
		mContext.unregisterReceiver(mConnectStatusReceiver);
		return;
	}

	@Override
	public boolean onUpdatePolicy(NSDictionary policy, boolean basicUpdated) {
		// A missing key falls back to NS_INVALID_NUM; checking is enabled only when the value is
		// exactly 1.
		NSNumber booleanNumber = (NSNumber) policy.getOrDefault(KEY_LOST_CHECK,
				MdmPolicyManager.NS_INVALID_NUM);
		if (booleanNumber.intValue() == VALUE_ENABLE_CHECK) {
			mEnableCheck = true;
		} else {
			mEnableCheck = false;
		}
		NSNumber intNumber = (NSNumber) policy.getOrDefault(KEY_LOST_TIMEOUT,
				MdmPolicyManager.NS_INVALID_NUM);
		mLostTimeoutDays = intNumber.longValue();

		NSNumber operationNumber = (NSNumber) policy.getOrDefault(
				KEY_LOST_OPERATION, MdmPolicyManager.NS_INVALID_NUM);
		mLostOperation = operationNumber.intValue() == VALUE_LOCK ? LostOperation.LOCK
				: LostOperation.ERASE;
		// Runs even when checking is disabled, in which case setLostTimer returns without
		// scheduling.
		setLostTimer();
		if (mEnableCheck && mLostOperation == LostOperation.ERASE) {
			// Erase needs device admin. The new settings stay in place, but false tells the caller
			// the policy cannot be fully applied.
			if (!MdmPolicyManager.isAdminActive()) {
				Log.error(
						TAG,
						"MDM Admin required");
				return false;
			}
		}
		return true;
	}
}
