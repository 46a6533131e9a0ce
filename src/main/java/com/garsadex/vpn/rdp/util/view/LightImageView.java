/*
 * Shows a feedback image centered on a point and pins it there against later layout passes, then
 * shrinks and fades it over 400 ms and hides it through ImageHideListener. Pinning works through
 * setBoundsFixed and onLayout: the stored bounds win over any different bounds a parent assigns.
 */
package com.garsadex.vpn.rdp.util.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

public class LightImageView extends ImageView
{
	/**
	 * Index 0 is each animation's start value and index 1 is its end value.
	 */
	private static final float[] scaleXRange = { 1.0f, 0.1f };
	private static final float[] scaleYRange = { 1.0f, 0.1f };
	private static final float[] alphaRange = { 1.0f, 0.3f };

	private int left = -1, top = -1, right = -1, bottom = -1;
	private boolean hasFixedBounds = false;

	public LightImageView(Context context)
	{
		super(context);
	}

	public LightImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public LightImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	private void setBoundsFixed(int left, int top, int right, int bottom)
	{
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
		this.hasFixedBounds = true;

		super.layout(left, top, right, bottom);
	}

	/**
	 * Show an image with animation. The fade-out animation is automatically triggered.
	 *
	 * @param centered not used; the image is always centered at the given position.
	 * @param x        the layout x
	 * @param y        the layout y
	 */
	public void showAt(boolean centered, int x, int y)
	{
		// Uses the current size, so the view must already have one: an 80x60 image shown at (200,
		// 150) gets the bounds 160, 120, 240, 180.
		x -= (this.getWidth() >> 1);
		y -= (this.getHeight() >> 1);

		// Made visible again because the previous animation ended by hiding it.
		this.setVisibility(View.VISIBLE);

		this.setBoundsFixed(
				x,
				y,
				x + this.getWidth(),
				y + this.getHeight());

		// Show animation
		ScaleAnimation scaleAnimation = new ScaleAnimation(
				scaleXRange[0],
				scaleXRange[1],
				scaleYRange[0],
				scaleYRange[1],
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f
		);

		AlphaAnimation alphaAnimation = new AlphaAnimation(
				alphaRange[0],
				alphaRange[1]
		);

		// Passing true makes the parts share one interpolator; the scale pivots on the view's
		// center, so the image shrinks to 10 percent in place while fading to 30 percent opacity.
		AnimationSet set = new AnimationSet(true);
		set.addAnimation(scaleAnimation);
		set.addAnimation(alphaAnimation);
		set.setDuration(400L);
		set.setAnimationListener(new ImageHideListener(this));
		this.startAnimation(set);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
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
