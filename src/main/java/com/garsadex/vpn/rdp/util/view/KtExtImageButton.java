/*
 * An image button that tracks its own selected flag and swaps its image only when that flag
 * changes.
 */
package com.garsadex.vpn.rdp.util.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class KtExtImageButton extends ImageButton
{
	public boolean selected = false;

	public KtExtImageButton(Context context)
	{
		super(context);
	}

	public KtExtImageButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public KtExtImageButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public void setSelectedImage(boolean isSelected, int imageResId)
	{
		// Repeating the current state ignores imageResId, so a first call with false changes
		// nothing.
		if (isSelected == this.selected)
		{
			return;
		}
		else
		{
			this.selected = isSelected;
		}

		this.setImageResource(imageResId);
	}
}
