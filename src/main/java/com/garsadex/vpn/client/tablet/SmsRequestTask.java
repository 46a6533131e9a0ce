/*
 * Background request that asks the server to send an SMS code, then updates the resend button.
 * onPreExecute disables the clicked view and doInBackground calls SmsAuth.postSmsCode.
 * onPostExecute then either starts a one-second countdown on the timer shared with the SMS dialog,
 * or shows an error notice and re-enables the view. The countdown length is kept in the activity's
 * mSmsIntervalTime.
 */
package com.garsadex.vpn.client.tablet;

import android.os.AsyncTask;
import android.view.View;

import com.garsadex.vpn.client.service.auth.SmsAuth;
import com.garsadex.vpn.client.service.setting.SettingCache;

class SmsRequestTask extends AsyncTask<Void, Void, Integer> {
	final AuthActivityClosure30 parent;
	final View view;
	private final SmsAuth mAuth;
	
	SmsRequestTask(AuthActivityClosure30 o, View v) {
		mAuth = new SmsAuth();
		parent = o;
		view = v;
	}

	/**
	 * 请求服务器发送短信验证码.
	 */
	@Override
	protected Integer doInBackground(Void... params) {
		// This runs off the UI thread, so the result code is only turned into UI changes in
		// onPostExecute.
		int result = mAuth.postSmsCode();
		return Integer.valueOf(result);
	}
	

	/**
	 * 重新发送短信验证码的按钮倒计时.
	 */
	@Override
	protected void onPostExecute(Integer result) {
		if (result == 0) {
			// A missing setting gives 30 seconds; a value that is not a number makes parseInt
			// throw NumberFormatException.
			final String interval = (String)SettingCache.getInstance().getSetting("settings.sms.countdown");
			if (interval == null) {
				parent.activity.mSmsIntervalTime = 30;
			} else {
				parent.activity.mSmsIntervalTime = Integer.parseInt(interval);
			}
			view.setTag(parent.activity.mSmsIntervalTime);
			view.setEnabled(false);
			parent.btnReget.setText(parent.activity.getString(R.string.resms) + "(" + parent.activity.mSmsIntervalTime + ")");
			final AuthActivity.RegetSmsTimerTask task
				= parent.activity.new RegetSmsTimerTask(parent.btnReget);
			try {
				// The first tick comes after one second, then one every second.
				parent.timer.schedule(task, 1000, 1000);
			} catch (IllegalStateException e) {
				// the code dialog is gone and its timer cancelled
			}
			// The send time is stored on the activity only after a successful request.
			parent.activity.mLastSmsGeneration = System.currentTimeMillis();
		} else {
			int textResId = 2131493442;
			// Every failure code except 2 also closes the SMS dialog when the notice is dismissed.
			boolean cancelSmsAuth = false;
			switch(result) {
			case -1:
				textResId = 2131492898;
				cancelSmsAuth = true;
				break;
			case 1:
				textResId = 2131493440;
				cancelSmsAuth = true;
				break;
			case 2:
				textResId = 2131493443;
				break;
			case 3:
				textResId = 2131493448;
				cancelSmsAuth = true;
				break;
			case 4:
				textResId = 2131493439;
				cancelSmsAuth = true;
				break;
			default:
				cancelSmsAuth = true;
				break;
			}

			final String info = parent.activity.getString(textResId);
			final String title = parent.activity.getString(R.string.confirm_dlg_title);
			parent.activity.showMessageBox(title, info, android.R.drawable.ic_dialog_alert, new SmsErrorDialogListener(this, cancelSmsAuth));
			view.setEnabled(true);
		}
	}

	@Override
	protected void onPreExecute() {
		// Disabling the view blocks repeat taps while the request runs; only the failure path
		// re-enables it here.
		view.setEnabled(false);
	}
}
