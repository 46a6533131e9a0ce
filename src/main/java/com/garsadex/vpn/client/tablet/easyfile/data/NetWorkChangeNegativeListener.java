/*
 * Negative-button handler for the mobile-network dialog. It suppresses the dialog until
 * detectNetwork sets the flag again, and saves "check_wifi" as 0 when no-more-hints is checked and
 * as 1 otherwise. It then dismisses the dialog and leaves paused transfers paused.
 */
package com.garsadex.vpn.client.tablet.easyfile.data;

import android.content.DialogInterface;
import android.widget.CheckBox;

import com.garsadex.vpn.client.service.easyfile.EsUtil;

class NetWorkChangeNegativeListener implements DialogInterface.OnClickListener {
	final NetWorkChangeBroadReciver receiver;
	final CheckBox chkNoMoreHints;

	NetWorkChangeNegativeListener(NetWorkChangeBroadReciver reciver, CheckBox box) {
		this.receiver = reciver;
		this.chkNoMoreHints = box;
	}

	@Override
	public void onClick(DialogInterface arg0, int arg1) {
		this.receiver.show3GDialog = false;
		int t = this.chkNoMoreHints.isChecked() ? 0 : 1;
		EsUtil.putConfig(this.receiver.mContext, "check_wifi", t);
		arg0.dismiss();
	}
}
