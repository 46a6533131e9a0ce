package com.garsadex.vpn.client.service.mdm.register;

import android.os.FileObserver;
import android.os.Handler;

import com.garsadex.vpn.client.service.mdm.MdmService;
import com.garsadex.vpn.client.service.utils.logger.Log;

/** Watches one of the enrolment files (register plist, mdm.cfg, cert.p12): once it is deleted the MDM service stops. */
public class RegisterCfgFileObserver extends FileObserver {
	private static final String TAG = "RegisterCfgFileObserver";
	private final String mPath;

	public RegisterCfgFileObserver(String path, int mask) {
		super(path, mask);
		mPath = path;
	}

	@Override
	public void onEvent(int event, String path) {
		if ((event & DELETE_SELF) == 0) {
			return;
		}
		Log.info(TAG, "mdm config file deleted: " + mPath);
		Handler handler = MdmService.getHandler();
		if (handler != null) {
			handler.sendEmptyMessage(MdmService.MDM_SERVICE_MSG_CLOSE_SERVICE);
		}
	}
}
