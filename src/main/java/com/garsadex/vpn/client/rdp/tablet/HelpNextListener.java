/*
 * Advances the help overlay to its next tutorial image, keeping the page counter, indicator and
 * image in step through fields shared on RdpHelpLayout, and hides the overlay when clicked on the
 * last page.
 */
package com.garsadex.vpn.client.rdp.tablet;

import android.view.View;
import android.view.View.OnClickListener;

/**
 * “下一步”和“完成”点击事件监听器。
 */
class HelpNextListener implements OnClickListener
{
	final RdpHelpLayout layout;

	HelpNextListener(RdpHelpLayout layout)
	{
		this.layout = layout;
	}
	
	@Override
	public void onClick(View v)
	{
		if (layout.currentPage < (layout.imageResIds.length - 1))
		{
			++layout.currentPage;
			layout.indicator.moveToPage(layout.currentPage);
			layout.imageView.setBackgroundResource(layout.imageResIds[layout.currentPage]);
		}
		else
		{
			((RdpViewActivity) layout.context).hideHelp();
		}
		// Runs after either branch and restores any button that is not shown; HelpPreviousListener
		// hides the previous button on page 0.
		if (!layout.previousButton.isShown())
		{
			layout.previousButton.setVisibility(View.VISIBLE);
		}
		if (!layout.nextButton.isShown())
		{
			layout.nextButton.setVisibility(View.VISIBLE);
		}
	}
}
