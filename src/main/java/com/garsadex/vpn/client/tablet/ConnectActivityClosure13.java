/*
 * Runnable that closes dialog 9 and reacts to a negative result code: -3 shows dialog 3, -2 shows
 * dialog 2, and -1 shows either dialog 11 or a redirect toast.
 */
package com.garsadex.vpn.client.tablet;

import android.widget.Toast;

class ConnectActivityClosure13 implements Runnable {
    final ConnectActivity activity;
    final int code1;

    ConnectActivityClosure13(ConnectActivity paramConnectActivity, int paramInt) {
        this.activity = paramConnectActivity;
        this.code1 = paramInt;
    }

    public void run() {
        activity.dismissDialog(9);
        // Any other code, such as 0, only dismisses dialog 9.
        switch (code1) {
            case -3:
                activity.showDialog(3);
                break;
            case -2:
                activity.showDialog(2);
                break;
            case -1:
            	// dingtalkAuth selects dialog 11; without it, a long toast is shown.
            	if(AutologinActivity.dingtalkAuth){
            		activity.showDialog(11);
            	}else{
            		Toast.makeText(activity, R.string.string_type_redirect, Toast.LENGTH_LONG).show();	
            	}
            	break;
        }
    }
}
