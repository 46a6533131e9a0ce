/*
 * Singleton broadcast receiver that checks the active network on each connectivity change. It acts
 * only when all three hold: detectNetwork returns false, the dialog is not suppressed and a
 * transfer is pending. It then pauses every transfer task and shows a dialog that cannot be
 * cancelled. The dialog's listeners save the no-more-hints choice to "check_wifi" and clear
 * show3GDialog. The context from the latest broadcast is kept for the dialog and listeners, and
 * destroy drops it along with the instance.
 */
package com.garsadex.vpn.client.tablet.easyfile.data;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.garsadex.vpn.client.service.easyfile.ESFile;
import com.garsadex.vpn.client.service.easyfile.EsUtil;
import com.garsadex.vpn.client.service.easyfile.TransferFM;
import com.garsadex.vpn.client.service.setting.SettingCache;
import com.garsadex.vpn.client.tablet.R;

import java.util.ArrayList;

public class NetWorkChangeBroadReciver extends BroadcastReceiver {
	private static NetWorkChangeBroadReciver instance;

	Context mContext;
	boolean show3GDialog;
	private int mNetType;
	private int mNetSubType;
	private Dialog mDialog;
	private String netType;

	private NetWorkChangeBroadReciver() {
		this.show3GDialog = true;
		this.mDialog = null;
	}

	/**
	 * A task counts as pending if its status is at most 1; a null list or an offline login means
	 * none are pending.
	 */
	private boolean checkTransfer() {

		ArrayList list = SettingCache.getInstance().getTransferInfos();
		if (list != null) {

			if (SettingCache.getInstance().isOfflineLogin()) {
				return false;
			}
			for (int i = 0; i < list.size(); i++) {
				if (((ESFile) list.get(i)).getEsTransferTask().getStatus() <= 1) {
					return true;
				}
			}
		}
		return false;
	}

	private void clean() {
		this.mContext = null;
		this.mDialog = null;
	}

	public static void destroy() {

		if (instance != null) {
			instance.clean();
		}
		instance = null;
	}

	public static NetWorkChangeBroadReciver getInstance() {

		if (instance == null) {
			instance = new NetWorkChangeBroadReciver();
		}

		return instance;
	}

	/**
	 * Returns false only for a connected network whose type is not 1 while "check_wifi" is 1. No
	 * connection (after a toast), type 1 (ConnectivityManager.TYPE_WIFI) or another setting return
	 * true. Type 1 and the changed-setting case also set show3GDialog back to true.
	 */
	protected boolean detectNetwork() {

		NetworkInfo ni = ((ConnectivityManager) this.mContext
				.getSystemService("connectivity")).getActiveNetworkInfo();
		if ((ni == null) || (!ni.isConnected())) {

			Toast.makeText(this.mContext, 2131492985,
					Toast.LENGTH_SHORT).show();
			return true;
		}

		netType = "";

		this.mNetType = ni.getType();
		this.mNetSubType = ni.getSubtype();

		if (this.mNetType == 1) {
			this.show3GDialog = true;
			return true;
		} else {
			// The code labels subtypes 1 and 2 as 2G and all others as 3G.
			netType = ((this.mNetSubType == 1) || (this.mNetSubType == 2)) ? " (2G)"
					: " (3G)";

			if (EsUtil.getConfig(this.mContext, "check_wifi", 1) == 1) {
				return false;
			}

			this.show3GDialog = true;
			return true;
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();
		
		if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
			this.mContext = context;
			if ((!detectNetwork()) && (this.show3GDialog) && (checkTransfer())) {

				showNetworkDialog();
			}
		}
	}

	protected void showNetworkDialog() {

		// Returns early while a dialog is showing, so repeated broadcasts neither stack dialogs
		// nor pause tasks again.
		if ((this.mDialog != null) && (this.mDialog.isShowing())) {
			return;
		}

		// Tasks pause before the user answers, so only the positive button resumes them.
		TransferFM.getInstance().initContext(this.mContext).pauseAllTask();
		View v = LayoutInflater.from(this.mContext).inflate(
				2131296374, null);
		final CheckBox chkNoMoreHints = (CheckBox) v
				.findViewById(R.id.chk_no_more_hints);
		((TextView) v.findViewById(R.id.txt_hint_message))
				.setText(2131492963);
		this.mDialog = new AlertDialog.Builder(this.mContext)
				.setTitle(2131493076)
				.setIcon(android.R.drawable.ic_dialog_info).setView(v)
				.setCancelable(false)
				.setPositiveButton(2131493484,
					new NetWorkChangePositiveListener(this, chkNoMoreHints))
				.setNegativeButton(2131493490,
					new NetWorkChangeNegativeListener(this, chkNoMoreHints))
				.create();
		this.mDialog.show();
	}
}
