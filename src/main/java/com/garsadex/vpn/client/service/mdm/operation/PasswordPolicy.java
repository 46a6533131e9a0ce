/*
 * Enforces a device passcode policy, received as a property-list dictionary, through Android's
 * DevicePolicyManager. onStart sets up the system service, the admin component, a single-thread
 * scheduler and three broadcast receivers. onUpdatePolicy parses the settings, maps allowSimple
 * onto one of three strictness levels, applies the matching limits with setPasswordPolicy and then
 * calls checkPassword. While the current password fails isPasswordValid, checkPassword keeps a
 * once-a-minute task that opens NewPasswordActivity. Broadcasts for a stopped prompt, an expiry or
 * a change become Handler messages, so their follow-up work runs on the Handler's thread.
 */
package com.garsadex.vpn.client.service.mdm.operation;

import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;

import com.garsadex.vpn.client.service.mdm.register.AdminReceiver;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSString;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class PasswordPolicy implements IMdmPolicy {
	private final static String TAG = "PasswordPolicy";

	public final static String EXTRAS_KEY_DEVICE_ADMIN_REPORT = "PasswordPolicy.DeviceAdminReport";

	private final static String KEY_ALLOW_SIMPLE = "allowSimple";
	private final static String KEY_MIN_LENGTH = "minLength";
	private final static String KEY_MAX_INACTIVITY = "maxInactivity";
	private final static String KEY_MAX_GRACE_PERIODS = "maxGracePeriod";
	private final static String KEY_MAX_FAILED_ATTEMPTS = "maxFailedAttempts";
	private final static String KEY_PIN_HISTORY = "pinHistory";
	private final static String KEY_MAX_PINAGE_INDAYS = "maxPINAgeInDays";

	private final static String VALUE_TRUE = "true";
	private final static String VALUE_FALSE = "false";
	/**
	 * Default for absent numeric keys, so a missing key reads as 0, which the DevicePolicyManager
	 * setters treat as no limit.
	 */
	private final static NSNumber VALUE_CLEAR = NSNumber.wrap(0L);

	/**
	 * MSG_STOP_NEW_PASSWORD_TIMER is posted by the scheduled task, so the task is cancelled on the
	 * Handler's thread rather than from inside its own run.
	 */
	private final static int MSG_STOP_NEW_PASSWORD_TIMER = 1;
	private final static int MSG_NEWPASSWORD_STOPPED = 2;
	private final static int MSG_PASSWORD_EXPIRATION = 3;
	private final static int MSG_PASSWORD_CHANGED = 4;

	/**
	 * ANY requests no quality, SIMPLE requires some password plus a wipe threshold, and COMPLEX
	 * adds letters, digits, length, lock timeout, history and expiry.
	 */
	enum PASSWORD_FORMAT {
		ANY, SIMPLE, COMPLEX
	};

	private MdmPolicyManager mParent;
	private DevicePolicyManager mPolicyManager;
	private ComponentName mComponentName;

	// configurations
	private PASSWORD_FORMAT mPasswordFormat;
	private int mMinLength;
	private long mMaxInactivity;
	private long mMaxGracePeriod;
	private int mPinHistory;
	private long mMaxPinAgeInDays;
	private int mMaxFailedAttempts;

	Context mContext;
	private ScheduledExecutorService mTimer;
	/**
	 * At most one prompt task exists at a time; it is null when none is scheduled, because every
	 * cancel path clears it.
	 */
	ScheduledFuture mNewPasswordTask;

	private BroadcastReceiver mNewPasswordStopped = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			mHandler.sendEmptyMessage(MSG_NEWPASSWORD_STOPPED);
		}
	};

	private BroadcastReceiver mPasswordExpirationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			mHandler.sendEmptyMessage(MSG_PASSWORD_EXPIRATION);
		}
	};

	private BroadcastReceiver mPasswordChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			mHandler.sendEmptyMessage(MSG_PASSWORD_CHANGED);
		}
	};

	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs this object, so
	 * that thread must have one.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_STOP_NEW_PASSWORD_TIMER:
				if (mNewPasswordTask != null) {
					// cancel(false) lets a run already in progress finish instead of interrupting
					// it.
					mNewPasswordTask.cancel(false);
					mNewPasswordTask = null;
				}
				break;
			case MSG_NEWPASSWORD_STOPPED:
				// Messages sent with sendEmptyMessage carry no obj, so passwordValid is null and
				// the check is rerun; only a message carrying Boolean.TRUE cancels the task
				// directly.
				Boolean passwordValid = (Boolean) msg.obj;
				if (passwordValid != null && passwordValid) {
					if (mNewPasswordTask != null) {
						mNewPasswordTask.cancel(false);
						mNewPasswordTask = null;
					}
				} else {
					onNewPasswordStopped();
				}
				break;
			case MSG_PASSWORD_EXPIRATION:
				onPasswordExpiration();
				break;
			case MSG_PASSWORD_CHANGED:
				onPasswordChanged();
				break;
			}
		}
	};

	/**
	 * Cancelling first means repeated calls never leave two prompt tasks running. Nothing is
	 * scheduled when the password already passes.
	 */
	private void checkPassword() {
		if (mNewPasswordTask != null) {
			mNewPasswordTask.cancel(false);
			mNewPasswordTask = null;
		}

		if (isPasswordValid()) {
			return;
		}

		// With an initial delay of 0 the prompt appears at once, and each later run starts one
		// minute after the previous one ends. The executor must not have been shut down by onStop,
		// since it would reject the task.
		mNewPasswordTask = mTimer.scheduleWithFixedDelay(new Runnable() {

			@Override
			public void run() {
				if (!isPasswordValid()) {
					Intent newPasswordIntent = new Intent(mContext, NewPasswordActivity.class);
					// The flag is needed because mContext need not be an Activity, and starting an
					// activity from another kind of context requires a new task.
					newPasswordIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(newPasswordIntent);
				} else {
					mHandler.sendEmptyMessage(MSG_STOP_NEW_PASSWORD_TIMER);
				}
			}

		}, 0, 1, TimeUnit.MINUTES);
	}

	/**
	 * ANY always passes without asking the system. Otherwise the active password must meet the
	 * quality and length set by setPasswordPolicy, and it must also be unexpired when a maximum
	 * age is set. Any exception counts as invalid, so the prompt keeps repeating.
	 */
	final boolean isPasswordValid() {
		if (mPasswordFormat == PASSWORD_FORMAT.ANY) {
			return true;
		}

		try {
			if (!mPolicyManager.isActivePasswordSufficient()) {
				Log.a(TAG, "password format is invalid");
				return false;
			}

			if (mMaxPinAgeInDays != 0) {
				long expiration = mPolicyManager.getPasswordExpiration(mComponentName);
				// An expiration of 0 means none is set. A value 1000 ms before now gives -1000, so
				// the password counts as expired.
				if (expiration > 0 && (expiration - System.currentTimeMillis()) < 0) {
					Log.a(TAG,
							"password expired:" + mPolicyManager.getPasswordExpiration(mComponentName) + " now:"
									+ System.currentTimeMillis());
					return false;
				}

				Log.a(TAG,
						"password not expired:" + mPolicyManager.getPasswordExpiration(mComponentName) + " now:"
								+ System.currentTimeMillis());
			}

			return true;
		} catch (Exception ex) {
			Log.a(TAG, "check password fail", ex.getCause());
			ex.printStackTrace();
		}

		return false;
	}

	final void onNewPasswordStopped() {
		Log.a(TAG, "new password stopped");
		checkPassword();
	}

	/**
	 * Reapplying the timeout after a change restarts the expiry window from the new password.
	 */
	final void onPasswordChanged() {
		setPasswordExpiration();
	}

	final void onPasswordExpiration() {
		Log.a(TAG, "password expired");
		checkPassword();
	}

	private void setPasswordExpiration() {
		try {
			if (mPasswordFormat == PASSWORD_FORMAT.COMPLEX) {
				// mMaxPinAgeInDays is a long, so the product cannot overflow int. For example, 90
				// days gives 7,776,000,000 ms. Other formats get 0, meaning no expiry.
				mPolicyManager.setPasswordExpirationTimeout(mComponentName, mMaxPinAgeInDays * 24 * 60 * 60 * 1000);
			} else {
				mPolicyManager.setPasswordExpirationTimeout(mComponentName, 0);
			}
		} catch (Exception e) {
			Log.a(TAG, "set password expiration fail", e.getCause());
			e.printStackTrace();
		}
	}

	/**
	 * Nothing changes when the component is not an active admin. An exception part-way leaves the
	 * earlier setters already applied.
	 */
	private boolean setPasswordPolicy() {
		if (!mPolicyManager.isAdminActive(mComponentName)) {
			Log.a(TAG, "EC is not MDM Admin");
			return false;
		}

		try {
			if (mPasswordFormat == PASSWORD_FORMAT.ANY) {
				// ANY resets every limit to zero, undoing any stricter earlier policy.
				mPolicyManager.setPasswordQuality(mComponentName, DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
				mPolicyManager.setPasswordMinimumLength(mComponentName, 0);
				mPolicyManager.setPasswordMinimumNumeric(mComponentName, 0);
				mPolicyManager.setPasswordMinimumLetters(mComponentName, 0);
				mPolicyManager.setPasswordMinimumSymbols(mComponentName, 0);
				mPolicyManager.setMaximumTimeToLock(mComponentName, 0);
				mPolicyManager.setPasswordHistoryLength(mComponentName, 0);
				mPolicyManager.setMaximumFailedPasswordsForWipe(mComponentName, 0);
			} else if (mPasswordFormat == PASSWORD_FORMAT.SIMPLE) {
				mPolicyManager.setPasswordQuality(mComponentName, DevicePolicyManager.PASSWORD_QUALITY_SOMETHING);
				mPolicyManager.setPasswordMinimumLength(mComponentName, 0);
				mPolicyManager.setPasswordMinimumNumeric(mComponentName, 0);
				mPolicyManager.setPasswordMinimumLetters(mComponentName, 0);
				mPolicyManager.setPasswordMinimumSymbols(mComponentName, 0);
				mPolicyManager.setMaximumTimeToLock(mComponentName, 0);
				mPolicyManager.setPasswordHistoryLength(mComponentName, 0);
				// SIMPLE keeps only the wipe threshold from the settings.
				mPolicyManager.setMaximumFailedPasswordsForWipe(mComponentName, mMaxFailedAttempts);
			} else {
				mPolicyManager.setPasswordQuality(mComponentName, DevicePolicyManager.PASSWORD_QUALITY_COMPLEX);
				mPolicyManager.setPasswordMinimumLength(mComponentName, mMinLength);
				// COMPLEX quality requires at least one digit and one letter.
				mPolicyManager.setPasswordMinimumNumeric(mComponentName, 1);
				mPolicyManager.setPasswordMinimumLetters(mComponentName, 1);
				mPolicyManager.setPasswordMinimumSymbols(mComponentName, 0);
				// Minutes to milliseconds in long arithmetic, for example 5 gives 300000.
				mPolicyManager.setMaximumTimeToLock(mComponentName, mMaxInactivity * 60 * 1000);
				mPolicyManager.setPasswordHistoryLength(mComponentName, mPinHistory);
				mPolicyManager.setMaximumFailedPasswordsForWipe(mComponentName, mMaxFailedAttempts);
			}
			return true;
		} catch (Exception e) {
			Log.a(TAG, "fail", e.getCause());
			e.printStackTrace();
		}

		return false;
	}

	@Override
	public void onClear() {
		// Stops receivers and the timer before the limits are lowered. Calling onClear after
		// onStop would unregister the receivers twice, which throws.
		onStop();

		try {
			mPolicyManager.setPasswordExpirationTimeout(mComponentName, 0);
			mPolicyManager.setPasswordQuality(mComponentName, DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
			mPolicyManager.setPasswordMinimumLength(mComponentName, 0);
			mPolicyManager.setPasswordMinimumNumeric(mComponentName, 0);
			mPolicyManager.setPasswordMinimumLetters(mComponentName, 0);
			mPolicyManager.setPasswordMinimumSymbols(mComponentName, 0);
			mPolicyManager.setMaximumTimeToLock(mComponentName, 0);
			mPolicyManager.setPasswordHistoryLength(mComponentName, 0);
			mPolicyManager.setMaximumFailedPasswordsForWipe(mComponentName, 0);
		} catch (Exception e) {
			Log.a(TAG, "clear password fail", e.getCause());
			e.printStackTrace();
		}
	}

	@Override
	public void onStart(Context context, MdmPolicyManager parent) {
		mContext = context;
		mParent = parent;
		mPolicyManager = (DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
		mComponentName = new ComponentName(mContext, AdminReceiver.class);
		// Each onStart creates a fresh executor, because onStop shuts the previous one down.
		mTimer = Executors.newSingleThreadScheduledExecutor();

		// apply default configurations
		mPasswordFormat = PASSWORD_FORMAT.ANY;
		mMinLength = 0;
		mMaxInactivity = 0;
		mMaxGracePeriod = 0;
		mPinHistory = 0;
		mMaxPinAgeInDays = 0;
		mMaxFailedAttempts = 0;

		IntentFilter filter = new IntentFilter();
		// Each action gets its own receiver and filter, and all three forward to mHandler.
		filter.addAction("com.garsadex.vpn.client.service.action.NEWPASSWORD_STOPPED");
		mContext.registerReceiver(mNewPasswordStopped, filter);

		filter = new IntentFilter();
		filter.addAction("com.garsadex.vpn.client.service.action.PASSWORD_EXPIRATION");
		mContext.registerReceiver(mPasswordExpirationReceiver, filter);

		filter = new IntentFilter();
		filter.addAction("com.garsadex.vpn.client.service.action.PASSWORD_CHANGED");
		mContext.registerReceiver(mPasswordChangedReceiver, filter);
	}

	@Override
	public void onStop() {
		mContext.unregisterReceiver(mNewPasswordStopped);
		mContext.unregisterReceiver(mPasswordExpirationReceiver);
		mContext.unregisterReceiver(mPasswordChangedReceiver);

		// Shutdown stops the periodic prompt task from running again, and any later scheduling is
		// rejected.
		mTimer.shutdown();
	}

	@Override
	public boolean onUpdatePolicy(NSDictionary settings, boolean firstUpdate) {
		// Nothing is parsed or applied unless MdmPolicyManager.isAdminActive reports true.
		if (!MdmPolicyManager.isAdminActive()) {
			Log.a(TAG, "MDM Admin required");
			return false;
		}

		// A missing RequestType reads as empty and falls through to normal policy parsing.
		String requestType = ((NSString) settings.getOrDefault("RequestType", new NSString(""))).getContent();
		if (requestType.equals("ClearPasscode")) {
			try {
				mPolicyManager.setPasswordQuality(mComponentName, DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
				mPolicyManager.setPasswordMinimumLength(mComponentName, 0);
				mPolicyManager.setPasswordMinimumNumeric(mComponentName, 0);
				mPolicyManager.setPasswordMinimumLetters(mComponentName, 0);
				mPolicyManager.setPasswordMinimumSymbols(mComponentName, 0);
				// Quality and length limits are lowered first so that the empty password can meet
				// them. This path leaves mPasswordFormat unchanged and does not run checkPassword.
				if (!mPolicyManager.resetPassword("", 0)) {
					Log.a(TAG, "clear password fail");
					return false;
				}

				return true;
			} catch (Exception ex) {
				Log.a(TAG, "clear password exception");
				ex.printStackTrace();
			}

			return false;
		}

		try {
			// "true" gives SIMPLE, "false" gives COMPLEX, and any other value or a missing key
			// gives ANY.
			String temp = settings.getOrDefault(KEY_ALLOW_SIMPLE, new NSString("")).toString();
			mPasswordFormat = temp.equals(VALUE_TRUE) ? PASSWORD_FORMAT.SIMPLE : temp.equals(VALUE_FALSE) ? PASSWORD_FORMAT.COMPLEX
					: PASSWORD_FORMAT.ANY;

			// A value that is not an NSNumber throws ClassCastException and returns false. Fields
			// assigned before the failure keep their new values.
			mMinLength = ((NSNumber) settings.getOrDefault(KEY_MIN_LENGTH, VALUE_CLEAR)).intValue();
			mMaxInactivity = ((NSNumber) settings.getOrDefault(KEY_MAX_INACTIVITY, VALUE_CLEAR)).intValue();
			mMaxGracePeriod = ((NSNumber) settings.getOrDefault(KEY_MAX_GRACE_PERIODS, VALUE_CLEAR)).intValue();
			mPinHistory = ((NSNumber) settings.getOrDefault(KEY_PIN_HISTORY, VALUE_CLEAR)).intValue();

			// The first update only stores the age. Later updates reapply the expiration timeout
			// only when the age changes, so an unchanged age does not restart the expiry window.
			if (firstUpdate) {
				mMaxPinAgeInDays = ((NSNumber) settings.getOrDefault(KEY_MAX_PINAGE_INDAYS, VALUE_CLEAR)).intValue();
			} else {
				long maxPinAge = ((NSNumber) settings.getOrDefault(KEY_MAX_PINAGE_INDAYS, VALUE_CLEAR)).intValue();
				if (maxPinAge != mMaxPinAgeInDays) {
					mMaxPinAgeInDays = maxPinAge;
					setPasswordExpiration();
				} else {
					mMaxPinAgeInDays = maxPinAge;
				}
			}

			mMaxFailedAttempts = ((NSNumber) settings.getOrDefault(KEY_MAX_FAILED_ATTEMPTS, VALUE_CLEAR)).intValue();
		} catch (Exception e) {
			Log.a(TAG, "parse plist fail", e);
			return false;
		}

		// If the limits could not be applied, checkPassword is skipped and no prompt is scheduled.
		if (!setPasswordPolicy()) {
			return false;
		}

		// Runs on the caller's thread and schedules the prompt if the current password fails the
		// new policy.
		checkPassword();

		return true;
	}
}
