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
		if (layout.index < (layout.imageIds.length - 1))
		{
			++layout.index;
			layout.pageIndicator.moveToPage(layout.index);
			layout.imageView.setBackgroundResource(layout.imageIds[layout.index]);
		}
		else
		{
			((RdpViewActivity) layout.activity).hideHelp();
		}
		if (!layout.previousButton.isShown())
		{
			layout.previousButton.setVisibility(View.VISIBLE);
		}
		if (layout.nextButton.isShown())
		{
			layout.nextButton.setVisibility(View.INVISIBLE);
		}
	}
}
