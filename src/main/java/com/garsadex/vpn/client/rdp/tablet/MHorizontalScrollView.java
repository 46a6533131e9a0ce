/*
 * A horizontal scroll view that copies the scroll offsets the framework passes to onOverScrolled
 * into public fields, so other code can read the position reached after each scroll step.
 */
package com.garsadex.vpn.client.rdp.tablet;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class MHorizontalScrollView extends HorizontalScrollView
{
	public int scrollX = 0, scrollY = 0;

	public MHorizontalScrollView(Context context)
	{
		super(context);
	}

	public MHorizontalScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public MHorizontalScrollView(Context context, AttributeSet attrs,
			int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY)
	{
		super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
		this.scrollX = scrollX;
		this.scrollY = scrollY;
	}
}
