/*
 * Tracks why the screen is locked as bit flags. It drives a lock object loaded by reflection from
 * "<package name>.mdm.ScreenLock", which has init(Context), lock() and unLock(). lock() runs only
 * when the first reason is added, and unLock() only when the last reason is cleared. For example,
 * ROOT (1) then LOST (2) gives 3; clearing ROOT leaves 2 and the screen stays locked; clearing
 * LOST gives 0 and unLock() runs.
 */
package com.garsadex.vpn.client.service.mdm.operation;

import android.content.Context;

import com.garsadex.vpn.client.service.utils.logger.Log;

import java.lang.reflect.Method;

public class ScreenLock {

	private static final String TAG = "ScreenLock";
	
	public static final int FLAG_LOCK_NONE = 0;
	public static final int FLAG_LOCK_ROOT = 1;
	public static final int FLAG_LOCK_LOST = 2;
	public static final int FLAG_LOCK_ADMIN = 4;
    
	private Method mLockMethod;
	private Method mUnlockMethod;
	private Object mLockObject;
    private Context mContext;
	private int mLockFlags;
	
	public ScreenLock(Context context) {
		
		mLockFlags = FLAG_LOCK_NONE;
		mContext = context;
	}
	
	/**
	 * Unknown or combined values such as 3 fall back to "FLAG_LOCK_NONE".
	 */
	private String getLockFlagString(int flag) {
		
		switch(flag) {
		case FLAG_LOCK_NONE:
			return "FLAG_LOCK_NONE";
			
		case FLAG_LOCK_ROOT:
			return "FLAG_LOCK_ROOT";
		
		case FLAG_LOCK_LOST:
			return "FLAG_LOCK_LOST";
		
		case FLAG_LOCK_ADMIN:
			return "FLAG_LOCK_ADMIN";
			
		default:
			break;
		}
		
		return "FLAG_LOCK_NONE";
	}
	
	/**
	 * Creates the object once and caches it; on failure all three fields are reset, so the next
	 * call tries again.
	 */
	private boolean reflectLockObject() {

		if (mLockObject != null) {
			return true;
		}

		try {

			// create object ScreenLock
			String clsName = mContext.getPackageName() + ".mdm.ScreenLock";

			Class<?> cls = Class.forName(clsName);
			mLockObject = cls.newInstance();
			cls.getMethod("init", Context.class).invoke(mLockObject, mContext);

			mLockMethod = cls.getMethod("lock");
			mUnlockMethod = cls.getMethod("unLock");
			
			return true;
		}
		catch (Exception e) {

			mLockObject = null;
			mLockMethod = null;
			mUnlockMethod = null;
			e.printStackTrace();

			return false;
		}
	}
	
	public void lockScreen(int flag) {
		
		Log.info(TAG, "lock flag:" + getLockFlagString(flag));
		
		if (mLockFlags == FLAG_LOCK_NONE && reflectLockObject()) {

			try {
				mLockMethod.invoke(mLockObject);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The flag is recorded even when reflection or lock() fails.
		mLockFlags |= flag;
	}

	public void unLockScreen(int flag) {
		
		Log.info(TAG, "unlock flag:" + getLockFlagString(flag));
		
		// ADMIN clears every reason at once; any other flag clears only its own bit.
		if (flag == FLAG_LOCK_ADMIN) {
			mLockFlags = FLAG_LOCK_NONE;
		}
		else {
			mLockFlags &= (~flag);
		}
		
		if (mLockFlags == FLAG_LOCK_NONE && reflectLockObject()) {
			
			try {
				mUnlockMethod.invoke(mLockObject);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
