/*
 * An image view that can be pinned to explicit bounds: after setFixedBounds, any layout pass that
 * offers different bounds is overridden by laying the view out again at the stored ones.
 */
package com.garsadex.vpn.rdp.util.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that keeps the bounds given to setFixedBounds.
 */
public class HolderImageView extends ImageView
{
	private int left = -1, top = -1, right = -1, bottom = -1;
	private boolean hasFixedBounds = false;

	public HolderImageView(Context context)
	{
		super(context);
	}

	public HolderImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public HolderImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public void setFixedBounds(int left, int top, int right, int bottom)
	{
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
		this.hasFixedBounds = true;

		super.layout(left, top, right, bottom);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		// Laying out again with the stored bounds calls onLayout with matching values, which takes
		// the else branch, so the correction stops after one round; before setFixedBounds the -1
		// fields are ignored.
		if (this.hasFixedBounds &&
				(this.left != left ||
				this.top != top ||
				this.right != right ||
				this.bottom != bottom))
		{
			super.layout(this.left, this.top, this.right, this.bottom);

		}
		else
		{
			super.onLayout(changed, left, top, right, bottom);
		}
	}
}
