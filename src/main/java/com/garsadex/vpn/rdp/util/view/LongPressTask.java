package com.garsadex.vpn.rdp.util.view;

import java.util.TimerTask;

// Tasks for the long press timer.
class LongPressTask extends TimerTask
{
	final GestureListener owner;
	private float pivotX = 0;
	private float pivotY = 0;

	public LongPressTask(GestureListener owner, float pivotX, float pivotY)
	{
		this.owner = owner;
		this.pivotX = pivotX;
		this.pivotY = pivotY;
	}

	public void dispatchPending()
	{
		this.owner.session.sendMouseMove(0, this.pivotX, this.pivotY);
	}

	@Override
	public void run()
	{
		// Mark the long press as detected.
		this.owner.flags |= 1;
		this.owner.session.resetZoom();
	}
}
