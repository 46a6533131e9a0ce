/*
 * Timer that schedules one ReconnectionTask: after 2 s for attempt 2, or after 30 s for attempt 1.
 */
package com.garsadex.vpn.client.rdp.tablet;

import java.util.Timer;

/**
 * 断线重连计时器。
 */
class ReconnectionTimer extends Timer
{
	final RdpViewActivity activity;
	int attempt = 0;

	public ReconnectionTimer(RdpViewActivity activity)
	{
		super("Reconnection Timer");
		this.activity = activity;
	}

	public void scheduleReconnect(int attempt)
	{
		// Stored first so that the task reports it; any other value is stored but schedules
		// nothing.
		this.attempt = attempt;

		if (attempt == 2)
		{
			schedule(new ReconnectionTask(this), 2000);
		}
		else if (attempt == 1)
		{
			schedule(new ReconnectionTask(this), 30000);
		}
	}
}
