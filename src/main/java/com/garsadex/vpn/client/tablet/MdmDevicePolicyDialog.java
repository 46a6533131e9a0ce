/*
 * Shows the device's MDM policy status (whether the policy applies, the root state, the password
 * quality, the app policy and the last connect time) as a two-column list. The dialog binds to
 * MdmService and registers a callback. Each status report is stored in fields and then handed to
 * the main-thread Handler, which marks the data as loaded and rebuilds the list. Before the first
 * report arrives, the list shows the labels with empty values. onDestroy unregisters the callback,
 * drops pending messages and unbinds.
 */
package com.garsadex.vpn.client.tablet;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.garsadex.vpn.client.service.manager.SFApplication;
import com.garsadex.vpn.client.service.mdm.IMdmManager;
import com.garsadex.vpn.client.service.mdm.IPolicyStatusCallback;
import com.garsadex.vpn.client.service.mdm.MdmService;
import com.garsadex.vpn.client.tablet.setting.BaseDialogFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MdmDevicePolicyDialog extends BaseDialogFragment {
	private static final String TAG = "MdmDevicePolicyDialog";
	private static final long CONNECTION_TIMEOUT = 5000;
	private View mRootView = null;
	
	private static final int MSG_REFRESH_LIST = 0;
	private static final int MSG_SERVICE_ERROR = 1;
	
	/**
	 * Non-null only between a successful connection and a disconnect or destroy; every use checks
	 * it for null.
	 */
	IMdmManager mMdmManager;
	boolean mDeviceInvalid = false;
	boolean mIsRooted = false;
	int mPasswordFormat = 0;
	boolean mAppInvalid = false;
	long mLatestConnectTime = 0;
	/**
	 * Becomes true on the first status report; until then onRefreshList shows blank values rather
	 * than the field defaults.
	 */
	boolean mInited = false;
	
	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Registering the callback starts the status reports; if it throws, the user sees an
			// error toast instead of an endless blank list.
			mMdmManager = IMdmManager.Stub.asInterface(service);
			try {
				mMdmManager.registerPolicyStatusCallback(mPolicyStatusCallback);
			} catch (Exception e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(MSG_SERVICE_ERROR);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The unregister call is attempted even though the service may already be gone;
			// exceptions are swallowed and the reference is cleared anyway.
			if (mMdmManager != null) {
				try {
					mMdmManager
							.unregisterPolicyStatusCallback(mPolicyStatusCallback);
				} catch (Exception e) {
					e.printStackTrace();
				}
				mMdmManager = null;
			}
		}
	};

	IPolicyStatusCallback mPolicyStatusCallback = new IPolicyStatusCallback.Stub() {

		// May run off the main thread, so it only copies the values and posts MSG_REFRESH_LIST
		// instead of touching views here.
		@Override
		public void reportPolicyStatus(boolean deviceInvalid, boolean rooted,
				boolean appInvalid, int passwordFormat, long latestConnectTime)
				throws RemoteException {
			mDeviceInvalid = deviceInvalid;
			mIsRooted = rooted;
			mAppInvalid = appInvalid;
			mPasswordFormat = passwordFormat;
			mLatestConnectTime = latestConnectTime;
			mHandler.sendEmptyMessage(MSG_REFRESH_LIST);
		}

	};
	
	/**
	 * Binds to the Looper of the thread that creates the fragment; list rebuilds and toasts happen
	 * here rather than in the binder callbacks.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case MSG_REFRESH_LIST:
				mInited = true;
				onRefreshList();
				break;
			case MSG_SERVICE_ERROR:
				Toast.makeText(SFApplication.getAppContext(), "服务发生错误", Toast.LENGTH_LONG).show();
				break;
			}
		}
	};

	/**
	 * Builds five label/value rows and sets a new SimpleAdapter on the list. In the uninitialised
	 * branch there are four blanks plus the empty connectTime, so the two lists always stay the
	 * same length for the index loop.
	 */
	final void onRefreshList() {
		
		ArrayList<String> keyList = new ArrayList<String>();
	    keyList.add(getString(R.string.vsg_setting_mdm_apply_status_title));
	    keyList.add(getString(R.string.vsg_setting_mdm_rooted_title));
	    keyList.add(getString(R.string.vsg_setting_mdm_passwordformat_title));
	    keyList.add(getString(R.string.vsg_setting_mdm_apps_title));
	    keyList.add(getString(R.string.vsg_setting_mdm_last_active_title));
	    
	    ArrayList<String> valueList = new ArrayList<String>();
	    
	    String connectTime = "";
	    if(false == mInited) {
	    	valueList.add("");
	    	valueList.add("");
	    	valueList.add("");
	    	valueList.add("");
	    } else {
		    String status = getString(mDeviceInvalid?R.string.vsg_setting_mdm_apply_status_invalid:R.string.vsg_setting_mdm_apply_status_valid);
		    valueList.add(status);
		    String rooted = getString(mIsRooted?R.string.vsg_setting_mdm_rooted_true:R.string.vsg_setting_mdm_rooted_false);
		    valueList.add(rooted);
		    String passwordQuality = "";
		    // Password format codes: 1 is numeric, 2 is alphanumeric, and any other value,
		    // including the initial 0, is shown as unspecified.
		    switch(mPasswordFormat) {
		    case 1:
		    	passwordQuality = getString(R.string.vsg_setting_mdm_passwordformat_NUMERIC);
		    	break;
		    case 2:
		    	passwordQuality = getString(R.string.vsg_setting_mdm_passwordformat_ALPHANUMERIC);
		    break;
		    default:
		    	passwordQuality = getString(R.string.vsg_setting_mdm_passwordformat_UNSPECIFIED);
			    break;
		    }
		    valueList.add(passwordQuality);
		    String appinvalid = getString(mAppInvalid?R.string.vsg_setting_mdm_extend_policy_dialog1:R.string.vsg_setting_mdm_extend_policy_dialog2);
		    valueList.add(appinvalid);
		    // The time is taken as milliseconds since the epoch and formatted in the local time
		    // zone.
		    Date date = new Date(mLatestConnectTime);
		    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		    connectTime = sdf.format(date);
	    }
	    
	    valueList.add(connectTime);
	    
	    String[] from = {"desc","text"};   
	    int[] to = {R.id.desc,R.id.text};   
	    
	    List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();   
	    for(int i=0;i<keyList.size();i++) {   
	    	Map<String, Object> listItem = new HashMap<String, Object>();   
	    	listItem.put("desc", keyList.get(i));   
	    	listItem.put("text", valueList.get(i));   
	    	listItems.add(listItem);   
	    }   
	    
	    SimpleAdapter simpleAdapter = new SimpleAdapter(getActivity(), listItems, R.layout.mdm_info_item, from, to);   
	    ListView listView = (ListView)mRootView.findViewById(R.id.mdm_info_list);
	    listView.setAdapter(simpleAdapter);   
	    
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.vsg_setting_mdm_device_info_title));
		builder.setPositiveButton(R.string.vsg_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		// Must be inflated before onRefreshList, which looks up the list view inside it.
		mRootView = LayoutInflater.from(getActivity()).inflate(
				R.layout.mdm_info, null);
		
		builder.setView(mRootView);
		
		onRefreshList();
		// Binds through the application context, so the binding is not tied to the activity;
		// onDestroy unbinds through the same context.
		SFApplication.getAppContext().bindService(new Intent(getActivity(), MdmService.class), mConnection, Context.BIND_AUTO_CREATE);

		return builder.create();
	}
	
	@Override
	public void onDestroy() {
		if (mMdmManager != null) {
			try {
				mMdmManager
						.unregisterPolicyStatusCallback(mPolicyStatusCallback);
			} catch (Exception e) {
				e.printStackTrace();
			}
			mMdmManager = null;
		}
		// Drops queued refreshes so no message tries to rebuild the list after the fragment is
		// gone.
		mHandler.removeCallbacksAndMessages(null);
		try {
			// unbindService throws if this connection is not registered, so the call is wrapped.
			SFApplication.getAppContext().unbindService(mConnection);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

}
