/*
 * Steps the help overlay back one tutorial image, updating the page counter, indicator and image
 * shared on RdpHelpLayout.
 */
package com.garsadex.vpn.client.rdp.tablet;

import android.view.View;
import android.view.View.OnClickListener;

/**
 * “上一步”点击事件监听器，点击后显示上一张教程图片。
 */
class HelpPreviousListener implements OnClickListener
{
	final RdpHelpLayout layout;

	HelpPreviousListener(RdpHelpLayout layout)
	{
		this.layout = layout;
	}
	
	@Override
	public void onClick(View v)
	{
		if (layout.currentPage > 0)
		{
			--layout.currentPage;
			layout.indicator.moveToPage(layout.currentPage);
			layout.imageView.setBackgroundResource(layout.imageResIds[layout.currentPage]);
			// On the first page a further click would change nothing, so the previous button is
			// hidden there.
			if (layout.currentPage == 0)
			{
				layout.previousButton.setVisibility(View.INVISIBLE);
			}
		}
	}
}
