package com.garsadex.vpn.rdp.util.view;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.garsadex.vpn.client.rdp.session.RdpView;
import com.garsadex.vpn.rdp.util.DensityUtil;

/**
 * This class handles all the touch interactions.
 */
public class TouchHandler
{
	private RdpView session = null;
	private GestureDetector gestureDetector = null;
	private GestureListener listener = null;

	public TouchHandler(RdpView session)
	{
		this.session = session;
		this.listener = new GestureListener(session);
		this.gestureDetector = new GestureDetector(this.listener);
		this.gestureDetector.setIsLongpressEnabled(false);
	}
	
	/**
	 * These variables are for gesture recognition & processing
	 */
	private float[] downPositions = { 0, 0 }, lastPositions = { 0, 0 }, startPositions = { 0, 0 }, currentPositions = { 0, 0 };
	private float pinchSpan = 1.0f, centerX = 0, centerY = 0, lastCenterY = 0;
	private long lastTapTime = 0, lastUpTime = 0;
	private int gestureMode = 0; // 0-uninitialized, 1-vertical, 2-pinch, 4-horizontal(right end), 8-vertical(right end)
	
	private boolean handleSingleTouch(MotionEvent event)
	{
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
			{
				// Starts a single finger interaction
				this.listener.mode = 1;
				// Clear the flags
				this.listener.flags = 0;
				// Clear the moved state
				this.listener.moved = false;
				// Record the down position
				this.listener.downX = event.getX();
				this.listener.downY = event.getY();
				this.listener.deltaX = 0;
				this.listener.deltaY = 0;
				this.listener.pointerId = 0;

				// Start a timer for the long press
				this.listener.startLongPress(event.getX(), event.getY());
				break;
			}

			case MotionEvent.ACTION_UP:
				// Up event comes in, stop the long press detection.
				this.listener.cancelLongPress();
				this.handleTouchUp(event);
				this.session.fling();
				break;
		}
		return this.gestureDetector.onTouchEvent(event);
	}

	private void handleTouchUp(MotionEvent event)
	{
		// Send long release event
		if ((this.listener.flags & 1) != 0 &&			// Long press triggered
				(this.listener.flags & 8) == 0)				// Button is not released yet
		{
			// Set the released flag
			this.listener.flags |= 8;

			if ((this.listener.flags & 4) == 0)					// Button is not dragged
			{
				// Simulate a down-up event
				this.session.sendMouseEvent(8192, 0, event.getX(), event.getY());
				this.session.sendMouseEvent(8192, 1, event.getX(), event.getY());

				this.listener.setEventTime(event.getEventTime());
			}
			else
			{
				// Ensure we don't exceeds the size of the view.
				float x = this.clampedX(event);
				float y = this.clampedY(event);

				// Simulate a move-up event
				this.session.sendMouseMove(2, x, y);
				this.session.sendMouseMove(1, x, y);
			}
		}
	}
	
	private boolean handleMultiTouch(MotionEvent event)
	{
		switch (event.getAction() & MotionEvent.ACTION_MASK)
		{
			case MotionEvent.ACTION_POINTER_DOWN:  // DOWN event for finger 2, 3, 4, ...
			{
				// Starts a two finger interaction
				this.listener.mode = 2;
				// Cancel the pending long press
				this.listener.cancelLongPress();
				// Set the drag flag
				this.listener.flags |= 4;
				// Release the finger 1 properly
				this.handleTouchUp(event);
				// Clear the gesture mode
				this.gestureMode = 0;
				// Record the down position
				this.downPositions[0] = event.getX(0);
				this.downPositions[1] = event.getX(1);
				this.lastPositions[0] = event.getY(0);
				this.lastPositions[1] = event.getY(1);
				this.startPositions[0] = event.getX(0);
				this.startPositions[1] = event.getX(1);
				this.currentPositions[0] = event.getY(0);
				this.currentPositions[1] = event.getY(1);
				// Record center X and Y
				this.centerX = (event.getX(0) + event.getX(1)) / 2;
				this.centerY = (event.getY(0) + event.getY(1)) / 2;
				this.pinchSpan = this.pointerSpan(event);
				this.lastCenterY = this.centerY;
				break;
			}

			case MotionEvent.ACTION_POINTER_UP:  // UP event for finger 2, 3, 4, ...
			{
				// Single tap
				int slop = DensityUtil.dpToPx(this.session.getContext(), 8);
				if (event.getEventTime() - event.getDownTime() < 200L &&
						(Math.pow(event.getX(0) - this.downPositions[0], 2) + Math.pow(event.getY(0) - this.lastPositions[0], 2) < Math.pow(slop, 2) &&
								Math.pow(event.getX(1) - this.downPositions[1], 2) + Math.pow(event.getY(1) - this.lastPositions[1], 2) < Math.pow(slop, 2)))
				{
					this.lastUpTime = event.getEventTime();
	
					// Zoom out if the motion event matches the interval
					if (Math.abs(this.lastUpTime - this.lastTapTime) > 200L)
					{
						this.session.zoomOut();
					}
				}
				
				// Releases two-fingers handler
				this.session.fling();

				this.listener.setEventTime(event.getEventTime());
	
				// Move to suitable mode according to actions of fingers
				if ((event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) != 0)
				{
					this.listener.mode = 1;
				}
				break;
			}
				
			case MotionEvent.ACTION_MOVE:
			{
				// Ignore move events shortly after a three-finger tap.
				if (event.getEventTime() - this.lastTapTime < 200L)
					return true;
				
				if ((this.gestureMode == 0) || (this.gestureMode & 0xc) != 0)
				{
					this.gestureMode = this.detectGestureMode(event);
				}
				
				// Perform gesture functions according to the current mode
				if (this.gestureMode == 1)
				{
					// Send a wheel event
					float cY = (event.getY(0) + event.getY(1)) / 2;
					int steps = (int) (Math.abs(this.lastCenterY - cY) / this.session.getScale() / DensityUtil.dpToPx(this.session.getContext(), 32));
					for (int i = 0; i < steps; i += 1)
					{
						this.session.sendWheel((int) (this.lastCenterY - cY), this.centerX, this.centerY);
					}
					this.lastCenterY =
						(cY - this.lastCenterY ) < 0 ?
							this.lastCenterY - steps * DensityUtil.dpToPx(this.session.getContext(), 32):
							this.lastCenterY + steps * DensityUtil.dpToPx(this.session.getContext(), 32);
				}
				else if (this.gestureMode == 2)
				{
					// Performs a pinch function
					float newPinchSpan = this.pointerSpan(event);
					float factor = newPinchSpan / this.pinchSpan;
					this.session.zoomAt(factor, this.centerX, this.centerY);
					this.pinchSpan = newPinchSpan;
				}				
				else if (this.gestureMode == 4)
				{
					int steps = (int) ((int) (Math.abs(this.startPositions[1] - event.getX(1)) / this.session.getScale()) / DensityUtil.dpToPx(this.session.getContext(), 32));
					for (int i = 0; i < steps; i += 1)
					{
						this.session.sendClick((int) (this.startPositions[1] - event.getX(1)), this.downPositions[1], this.lastPositions[1]);
					}
					if ((event.getX(1) - this.startPositions[1]) < 0)
						this.startPositions[1] -= steps * DensityUtil.dpToPx(this.session.getContext(), 32);
					else
						this.startPositions[1] += steps * DensityUtil.dpToPx(this.session.getContext(), 32);
				}
				else if (this.gestureMode == 8)
				{
					int steps = (int) (Math.abs(this.currentPositions[1] - event.getY(1)) / this.session.getScale() / DensityUtil.dpToPx(this.session.getContext(), 32));
					for (int i = 0; i < steps; i += 1)
					{
						this.session.sendWheel((int) (this.currentPositions[1] - event.getY(1)), this.downPositions[1], this.lastPositions[1]);
					}
					if ((event.getY(1) - this.currentPositions[1]) < 0)
						this.currentPositions[1] -= steps * DensityUtil.dpToPx(this.session.getContext(), 32);
					else
						this.currentPositions[1] += steps * DensityUtil.dpToPx(this.session.getContext(), 32);
				}
				break;
			}
		}

		return true;
	}
	
	/**
	 * Returns the predefined gesture mode according to the motion event
	 * @param event The motion event to be analyzed
	 * @return The predefined gesture mode
	 */
	private int detectGestureMode(MotionEvent event)
	{
		// Movement of each finger since the down event
		float[] finger0Delta = { event.getX(0) - this.downPositions[0], event.getY(0) - this.lastPositions[0] };
		float[] finger1Delta = { event.getX(1) - this.downPositions[1], event.getY(1) - this.lastPositions[1] };

		double dotProduct = finger0Delta[0] * finger1Delta[0] + finger0Delta[1] * finger1Delta[1];
		double dis0 = Math.sqrt(finger0Delta[0] * finger0Delta[0] + finger0Delta[1] * finger0Delta[1]);
		double dis1 = Math.sqrt(finger1Delta[0] * finger1Delta[0] + finger1Delta[1] * finger1Delta[1]);
		
		if ((dis0 < DensityUtil.dpToPx(this.session.getContext(), 6)) && (dis1 > DensityUtil.dpToPx(this.session.getContext(), 6)))
		{
			if (this.gestureMode != 0)
				return this.gestureMode;
			
			if (Math.abs(event.getX(1) - this.downPositions[1]) > Math.abs(event.getY(1) - this.lastPositions[1]))
			{
				// Horizontal right end
				return 4;
			}

			// Vertical right end
			return 8;
		}

		if (dis0 < DensityUtil.dpToPx(this.session.getContext(), 4) || dis1 < DensityUtil.dpToPx(this.session.getContext(), 4))
		{
			return this.gestureMode;
		}

		double product = dis0 * dis1;
		double cosTheta = 0;
		if (product > 0)
		{
			cosTheta = dotProduct / product;
		}

		if ((finger0Delta[1] * finger1Delta[1] > 0) && (cosTheta >= 0.5))
		{
			return 1;
		}

		return 2;
	}
	
	private boolean handleThreeFingerTouch(MotionEvent event)
	{
		switch (event.getAction() & MotionEvent.ACTION_MASK)
		{
			case MotionEvent.ACTION_POINTER_DOWN:
			{
				this.listener.mode = 3;
				this.listener.cancelLongPress();
				this.listener.flags |= 4;
				this.handleTouchUp(event);
				break;
			}
				
			case MotionEvent.ACTION_POINTER_UP:
			{
				if ((event.getEventTime() - event.getDownTime()) < 200L)
				{
					this.session.zoomIn();
					this.lastTapTime = event.getEventTime();
				}
				this.listener.setEventTime(event.getEventTime());
				break;
			}
		}

		return true;
	}
	
	/**
	 * This method is used to calculate the distance between two fingers.
	 * This is useful for calculation zooming factors.
	 * @param event The motion event to be analyzed
	 * @return Returns the distance between two fingers
	 */
	private float pointerSpan(MotionEvent event)
	{
		float l = event.getX(0) - event.getX(1);
		float r = event.getY(0) - event.getY(1);

		return ((float) Math.sqrt(l * l + r * r));
	}

	/**
	 * Get X of the cursor and ensure it won't be out of bounds.
	 *
	 * @param event The touch motion event.
	 * @return The x position.
	 */
	private float clampedX(MotionEvent event)
	{
		// x is out of range
		float max = this.session.getViewWidth() - 1.0f;
		return event.getX() > max ? max : event.getX();
	}

	/**
	 * Get Y of the cursor and ensure it won't be out of bound.
	 *
	 * @param event The touch motion event.
	 * @return The y position.
	 */
	private float clampedY(MotionEvent event)
	{
		// y is out of range
		float max = this.session.getVisibleHeight() - 1.0f;
		return event.getY() > max ? max : event.getY();
	}

	public boolean onTouchEvent(MotionEvent event)
	{
		switch(event.getPointerCount())
		{
		case 1:
            return this.handleSingleTouch(event);
			
		case 2:
			return this.handleMultiTouch(event);
			
		case 3:
			return this.handleThreeFingerTouch(event);
			
		default:
			return false;
		}
	}
}
