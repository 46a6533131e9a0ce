/*
 * Turns a horizontal fling into a one-item step by sending the gallery a left or right key press
 * instead of a free scroll; the context must be an Activity, whose display width sets the
 * threshold.
 */
package com.garsadex.vpn.rdp.util.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

public class CommonGallery extends Gallery
{
	public CommonGallery(Context context)
	{
		super(context);
	}

	public CommonGallery(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public CommonGallery(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	private float horizontalDistance(MotionEvent e1, MotionEvent e2)
	{
		return e2.getX() - e1.getX();
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2,float velocityX,float velocityY)
	{
		Activity activity = (Activity) this.getContext();
		
		float absIntervalX = ((Activity)activity).getWindowManager().getDefaultDisplay().getWidth() * 0.1f;
		
		// On a 1080-pixel-wide display the threshold is 108, so a 200-pixel rightward drag sends
		// the left key.
		if(horizontalDistance(e1, e2) > absIntervalX) {
			onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT,null);
		}
		else if(horizontalDistance(e1, e2) < -absIntervalX) {
			onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT,null);
		}
		else {
			// Short flings are not consumed and the gallery does not scroll.
			return false;
		}

		return true;
	}
}
