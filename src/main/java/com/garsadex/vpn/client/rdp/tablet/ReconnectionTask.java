/*
 * Runs on the timer's thread and posts a message with what 10 to the activity's handler, carrying
 * the timer's attempt and the current session; the handler does the UI work.
 */
package com.garsadex.vpn.client.rdp.tablet;

import android.os.Message;

import java.util.TimerTask;

/**
 * 断线重连任务。
 */
class ReconnectionTask extends TimerTask
{
	final ReconnectionTimer timer;

	ReconnectionTask(ReconnectionTimer timer)
	{
		this.timer = timer;
	}
	
	@Override
	public void run()
	{
		Message msg = Message.obtain();
		msg.what = 10;
		msg.arg1 = timer.attempt;
		msg.obj = timer.activity.curSession;
		timer.activity.handler.sendMessage(msg);
	}
}
