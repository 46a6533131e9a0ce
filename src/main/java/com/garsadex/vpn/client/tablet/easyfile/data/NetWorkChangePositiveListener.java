/*
 * Positive-button handler for the mobile-network dialog. It saves "check_wifi" as 0 when
 * no-more-hints is checked and as 1 otherwise, and suppresses further dialogs until detectNetwork
 * sets the flag again. It then asks the transfer manager to resume its last tasks and dismisses
 * the dialog.
 */
package com.garsadex.vpn.client.tablet.easyfile.data;

import android.content.DialogInterface;
import android.widget.CheckBox;

import com.garsadex.vpn.client.service.easyfile.EsUtil;
import com.garsadex.vpn.client.service.easyfile.TransferFM;

class NetWorkChangePositiveListener implements DialogInterface.OnClickListener {

	final NetWorkChangeBroadReciver receiver;
	final CheckBox chkNoMoreHints;

	NetWorkChangePositiveListener(NetWorkChangeBroadReciver reciver, CheckBox box) {

		this.receiver = reciver;
		this.chkNoMoreHints = box;
	}

	@Override
	public void onClick(DialogInterface arg0, int arg1) {
		int t = this.chkNoMoreHints.isChecked() ? 0 : 1;
		EsUtil.putConfig(this.receiver.mContext, "check_wifi", t);
		this.receiver.show3GDialog = false;
		TransferFM.getInstance().initContext(this.receiver.mContext)
				.resumeLastAllTask();
		arg0.dismiss();
	}
}
