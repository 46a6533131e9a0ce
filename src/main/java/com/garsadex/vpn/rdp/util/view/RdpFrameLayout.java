/*
 * A frame layout that places its children exactly as FrameLayout does; MagnifierView uses this
 * type as the boundary where it stops summing ancestor offsets.
 */
package com.garsadex.vpn.rdp.util.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class RdpFrameLayout extends FrameLayout
{
	public RdpFrameLayout(Context context)
	{
		super(context);
	}

	public RdpFrameLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public RdpFrameLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
	}
}
