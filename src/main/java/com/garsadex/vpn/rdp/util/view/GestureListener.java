package com.garsadex.vpn.rdp.util.view;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.garsadex.vpn.client.rdp.session.RdpView;
import com.garsadex.vpn.rdp.util.DensityUtil;

import java.util.Timer;

/**
 * Callbacks of the GestureDetector used by TouchHandler.
 */
public class GestureListener extends GestureDetector.SimpleOnGestureListener
{
	// These variables are for gesture detection
	public int mode = 0; // 1-single finger, 2-two fingers, 3-three fingers
	public int flags = 0; // 1-long press, 2-pending press dispatched, 4-drag, 8-released
	public boolean moved = false;
	public float downX = 0, downY = 0, deltaX = 0, deltaY = 0;
	public int pointerId = 0;

	/**
	 * The session for RDP
	 */
	RdpView session = null;

	/**
	 * Constructs an instance of the event handling for {@link android.view.GestureDetector}
	 * @param session The session for RDP
	 */
	public GestureListener(RdpView session)
	{
		this.session = session;
		this.touchSlop = DensityUtil.dpToPx(this.session.getContext(), this.touchSlop);
	}

	//----------------------------------------- Long Press Handling -----------------------------------------//
	/** event time */
	private long eventTime = 0;
	/** Used to schedule tasks for long presses. */
	private Timer timer = null;
	/** The long press runnable task. */
	private LongPressTask pendingTask = null;
	/** If the final movement is bigger than this value, we consider this is a drag. */
	private int touchSlop = 6; // 6dp

	/**
	 * Cancel the pending long press.
	 */
	public void cancelLongPress()
	{
		// ACTION_DOWN starts the timer task, and ACTION_UP and ACTION_MOVE cancel it.
		if (this.timer != null)
		{
			this.timer.cancel();
			this.timer = null;
			// Notify that the long press ended.
			this.session.notifyListener(false, 0, 0);
		}
	}

	/**
	 * Schedule a long press at the given position.
	 */
	public void startLongPress(float x, float y)
	{
		if (this.timer != null)
			this.timer.cancel();
		this.pendingTask = new LongPressTask(this, x, y);
		this.timer = new Timer();
		this.timer.schedule(this.pendingTask, 1000L);

		// Notify that a long press started.
		this.session.notifyListener(true, (int) x, (int) y);
	}

	/**
	 * Set the event time of the event handler.
	 * @param eventTime The global time stamp of the event handler.
	 */
	public void setEventTime(long eventTime)
	{
		this.eventTime = eventTime;
	}

	// Overriding methods

	@Override
	public boolean onDoubleTap(MotionEvent e)
	{
		return true;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e)
	{
		if (this.mode == 1 && e.getEventTime() - this.eventTime > 300L)
		{
			if (e.getAction() == MotionEvent.ACTION_DOWN || e.getAction() == MotionEvent.ACTION_UP)
			{
				// Reposition the cursor.
				this.session.updateCursorPos(e.getX(), e.getY());
			}
		}
		return true;
	}

	@Override
	public boolean onDown(MotionEvent e)
	{
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		if ((this.flags & 1) != 0 || this.session.getCursorMode() != 0)
			return true;

		this.session.inertiaPan(velocityX, velocityY);

		return true;
	}

	@Override
	public void onLongPress(MotionEvent e)
	{
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
		if (this.mode != 1)
		{
			return true;
		}

		if (e2.getEventTime() - this.eventTime >= 300L)
		{
			this.deltaX = e2.getX() - this.downX;
			this.deltaY = e2.getY() - this.downY;

			if (!this.moved && Math.abs(this.deltaX) <= this.touchSlop && Math.abs(this.deltaY) <= this.touchSlop)
			{
				// Ignore movements within the touch slop.
				return true;
			}
			this.moved = true;

			if ((this.flags & 1) != 0 && (this.flags & 2) == 0)
			{
				// Dispatch the pending long press once.
				this.flags |= 2;
				if (this.pendingTask != null)
					this.pendingTask.dispatchPending();
			}

			this.flags |= 4;
			this.cancelLongPress();

			if ((this.flags & 1) != 0 && (this.session.getCursorMode() == 0))
			{
				this.session.sendMouseMove(MotionEvent.ACTION_MOVE, e2.getX(), e2.getY());
			}
			else if ((this.flags & 8) == 0)
			{
				// Slide the screen
				this.session.onDrag(distanceX, distanceY);
			}
		}

		return true;
	}

	@Override
	public void onShowPress(MotionEvent e)
	{
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e)
	{
		if (this.mode == 1 && e.getEventTime() - this.eventTime > 300L)
		{
			// Reposition the cursor.
			this.session.updateCursorPos(e.getX(), e.getY());
		}
		return true;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e)
	{
		return true;
	}
} // End of GestureListener.
