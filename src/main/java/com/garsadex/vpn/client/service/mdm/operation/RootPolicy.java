/*
 * MDM policy that reports whether the device is rooted and acts on a rooted device. onUpdatePolicy
 * first sends a "notify" alert with root_type "1" or "0", then reads RootCheck. A value of 1 runs
 * doRootCheck with RootOperation, 0 lifts the root lock, and any other value returns false.
 * onStart must run before updates, since mParent is used to lock and unlock.
 */
package com.garsadex.vpn.client.service.mdm.operation;

import android.content.Context;

import com.garsadex.vpn.client.service.mdm.PlistHelper;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;

public class RootPolicy implements IMdmPolicy {
	
	private static final String VALUE_NOT_ROOTED = "0";
	private static final String VALUE_ROOTED = "1";
	private static final String KEY_ROOT_TYPE = "root_type";
	private static final String TAG = "RootPolicy";
	private static final String KEY_ROOT_CHECK = "RootCheck";
	private static final String KEY_ROOT_OPERATION = "RootOperation";
	
	private static final int VALUE_DO_CHECK = 0x1;
	private static final int VALUE_DONT_CHECK = 0x0;
	
	private static final int VALUE_LOCK_DEVICE = 0x0;
	private static final int VALUE_ERASE_DEVICE = 0x1;
	
	private MdmPolicyManager mParent;
	private Context mContext;
	
	/**
	 * Clearing the policy does the same as stopping it: the root lock reason is removed.
	 */
	@Override
	public void onClear() {
		
		onStop();
	}
	
	private void reportRootStatus() {
		NSDictionary response = PlistHelper.makeBaseResponse("", "Acknowledged");
		
		response.put("request_type", "notify");
		response.put(KEY_ROOT_TYPE, RootManager.isRooted() ? VALUE_ROOTED : VALUE_NOT_ROOTED);
		
		MdmPolicyManager.sendAlertResponse(response);		
	}
	
	/**
	 * Returns true without acting when no su binary is found. RootOperation 0 adds the root lock
	 * reason, and 1 factory-resets the device, which requires an active device admin. Other values
	 * log an error and return false.
	 */
	private boolean doRootCheck(int op) {
		
		if(!RootManager.isRooted()) {
			return true;
		}
		
		switch(op) {
		case VALUE_LOCK_DEVICE: {
				Log.info(TAG, "lock rooted device");
				mParent.lockScreen(ScreenLock.FLAG_LOCK_ROOT);
			}
			break;
			
		case VALUE_ERASE_DEVICE: {
				Log.info(TAG, "erase rooted device");
				
				if(!MdmPolicyManager.isAdminActive()) {
					Log.error(TAG, "MDM Admin required");
					return false;
				}
				
				// The root lock reason is removed before the factory reset.
				mParent.unLockScreen(ScreenLock.FLAG_LOCK_ROOT);
				MdmOperation.restoreFactory(null);
			}
			break;
				
		default:
			Log.error(TAG, "unknown root operation:" + op);
			return false;
		}
		
		return true;
	}
	
	public void undoRootCheck() {
		mParent.unLockScreen(ScreenLock.FLAG_LOCK_ROOT);
	}

	@Override
	public void onStart(Context context, MdmPolicyManager stub) {
		mContext = context;
		mParent = stub;
		
	}

	@Override
	public void onStop() {
		undoRootCheck();
	}

	@Override
	public boolean onUpdatePolicy(NSDictionary policy, boolean stopBeforeStart) {
		reportRootStatus();
		// A missing key yields NS_INVALID_NUM, which goes through the same switch as any other
		// value.
		NSNumber rootCheck = (NSNumber)policy.getOrDefault(KEY_ROOT_CHECK, MdmPolicyManager.NS_INVALID_NUM);
		
		switch(rootCheck.intValue()) {
		case VALUE_DO_CHECK: {
				NSNumber rootOperation = (NSNumber)policy.getOrDefault(KEY_ROOT_OPERATION, MdmPolicyManager.NS_INVALID_NUM);
				
				return doRootCheck((rootOperation).intValue());
			}
		case VALUE_DONT_CHECK: {
				undoRootCheck();
				return true;
			}
		}
		return false;
	}
}
