/*
 * A relative layout that reports every size change, as new and old width and height, to the
 * listener given at construction, which must not be null.
 */
package com.garsadex.vpn.rdp.util.view;

import android.content.Context;
import android.widget.RelativeLayout;

public class SizeChangedLayout extends RelativeLayout
{
	private OnScrollChangedListener sizeListener = null;
	
	public SizeChangedLayout(Context context, OnScrollChangedListener listener)
	{
		super(context);
		this.sizeListener = listener;
	}
	
	@Override
	public void onSizeChanged (int w, int h, int oldw, int oldh)
	{
		this.sizeListener.onScrollChanged(w, h, oldw, oldh);
	}
}
