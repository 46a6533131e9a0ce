/*
 * Hides the keyboard input panel once its slide-out animation has finished, by setting the panel
 * to View.GONE. Starting or repeating the animation does nothing.
 */
package com.garsadex.vpn.client.rdp.tablet;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;

/** The input panel has slid out: hide it. */
class PanelAnimationListener implements AnimationListener
{
	final KeyboardInputPanel inputPanel;

	PanelAnimationListener(KeyboardInputPanel inputPanel)
	{
		this.inputPanel = inputPanel;
	}

	@Override
	public void onAnimationEnd(Animation animation)
	{
		// The panel stays visible while it slides and leaves the layout only after the animation
		// ends, so the slide is never cut short.
		inputPanel.setPanelVisibility(View.GONE);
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
