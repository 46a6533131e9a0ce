/*
 * Click listener on the resend button that starts an SmsRequestTask; the task reads btnReget and
 * timer through this listener.
 */
package com.garsadex.vpn.client.tablet;

import android.view.View;
import android.widget.Button;

import java.util.Timer;

class AuthActivityClosure30 implements View.OnClickListener {
	final AuthActivity activity;
	final Button btnReget;
	final Timer timer;
	
	AuthActivityClosure30(AuthActivity act, Button btn, Timer t) {
		activity = act;
		btnReget = btn;
		timer = t;
	}

	/**
	 * 处理按钮单击事件.
	 */
	@Override
	public void onClick(View v) {
		// Each click gets a new task, because an AsyncTask instance can be executed only once.
		final SmsRequestTask task = new SmsRequestTask(this, v);
		task.execute();
	}
}
