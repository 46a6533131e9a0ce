/*
 * When the toolbar button's animation ends, clears the animation and reattaches the button to the
 * root layout at the bottom centre, with a bottom margin from dpToPx(4).
 */
package com.garsadex.vpn.client.rdp.tablet;

import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.garsadex.vpn.rdp.util.DensityUtil;

class ToolbarAnimationListener implements AnimationListener
{
	final RdpViewActivity activity;

	ToolbarAnimationListener(RdpViewActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onAnimationEnd(Animation animation)
	{
		activity.toolbarBtn.clearAnimation();
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		params.bottomMargin = DensityUtil.dpToPx(activity, 4);
		// A view that still has a parent cannot be added again, so the button is removed before it
		// is re-added with the new rules.
		activity.rootLayout.removeView(activity.toolbarBtn);
		activity.rootLayout.addView(activity.toolbarBtn, params);
	}

	@Override
	public void onAnimationRepeat(Animation animation)
	{
	}

	@Override
	public void onAnimationStart(Animation animation)
	{
	}
}
