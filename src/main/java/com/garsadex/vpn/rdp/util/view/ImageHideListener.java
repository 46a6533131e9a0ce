/*
 * Hides the LightImageView once its show animation ends; otherwise the view would return to full
 * size and opacity, because the animation set does not keep its final state.
 */
package com.garsadex.vpn.rdp.util.view;

import android.view.View;
import android.view.animation.Animation;

// Listener for image hiding animation.
class ImageHideListener implements Animation.AnimationListener
{
	final LightImageView view;

	ImageHideListener(LightImageView view)
	{
		this.view = view;
	}

	@Override
	public void onAnimationStart(Animation animation)
	{

	}

	@Override
	public void onAnimationEnd(Animation animation)
	{
		this.view.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onAnimationRepeat(Animation animation)
	{

	}
}
