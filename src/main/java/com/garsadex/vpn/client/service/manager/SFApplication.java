/*
 * Android application class that runs process-wide setup when the app starts and holds static
 * references that other code reads through getInstance and getAppContext. onCreate initializes, in
 * this order, the service manager, logging, the work manager, the network work manager (only once
 * the disclaimer is agreed) and the event bus. Trim-memory callbacks are passed on to an optional
 * TrimMemoryListener.
 */
package com.garsadex.vpn.client.service.manager;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.garsadex.vpn.client.service.init.AppState;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.client.service.work.AWorkManager;
import com.garsadex.vpn.client.service.work.WorkManager;
import com.garsadex.vpn.client.tablet.eventbus.GarsadexEventBus;
import com.garsadex.vpn.client.tablet.utils.ProcessUtils;

import java.io.FileNotFoundException;

public class SFApplication extends Application {
	
	public static Context getAppContext() {
		return appContext;
	}

	private static Context appContext;
	private static BluetoothAdapter bluetoothAdapter;
	
	public static void setBluetoothAdapter(BluetoothAdapter bluetoothAdapter) {
		SFApplication.bluetoothAdapter = bluetoothAdapter;
	}
	private static SFApplication instance;

	public static SFApplication getInstance() {
		return instance;
	}

    public SFApplication() {
		super();
	}
    
    
    
    private TrimMemoryListener trimListener = null;
    
    @Override
    public void onTrimMemory(int level) {
    	super.onTrimMemory(level);
    	// Without a registered listener the level only reaches the superclass.
    	if(trimListener != null)
    		trimListener.onTrim(level);
    }
    
    @Override
    protected void attachBaseContext(Context base) {
    	super.attachBaseContext(base);
        // attachBaseContext runs before onCreate, so getInstance returns this object earlier than
        // getAppContext returns non-null.
        instance = this;
    }

    @Override
    public void onCreate() {
		super.onCreate();
		Log.info("SFApplication", "EasyConn application onCreate...");
		appContext = this;
		ServiceManager.getInstance().init();
				// A logging setup failure is only printed, and startup continues without it.
				try {
					Log.init(getApplicationContext());
					Log.setLogType(getApplicationContext(), 2);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
		
		// remember the current version number
		SharedPreferences sPreference = PreferenceManager.getDefaultSharedPreferences(this);
			int versionInt = sPreference.getInt("lastVersionInt", 1376);
			// Stores 38 under lastVersionInt whenever the saved value differs, including a first
			// run where the default 1376 is read.
			if (versionInt != 38){
				sPreference.edit().putInt("lastVersionInt", 38).apply();
			}
        AppState.setApplication(this);
        WorkManager.init(this.getApplicationContext());
        //只有当新版本的弹窗同意以后才开始net work manager 工作
        if (ProcessUtils.getAgreeDisclaimerValue()) {
            AWorkManager.getInstance(appContext).start();
        }
        GarsadexEventBus.getInstance().init();
    }

}
