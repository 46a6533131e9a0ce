/*
 * A toggle button that swaps between two background drawables and, when given an RdpView, reports
 * each state change to it as an input event; select and deselect act only on a real change of
 * state, so repeated calls send nothing.
 */
package com.garsadex.vpn.client.rdp.tablet;

import com.garsadex.vpn.client.tablet.R;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.garsadex.vpn.client.rdp.session.RdpView;

public class KtSelectButton extends Button
{
	private int [] backgroundResIds = {R.drawable.partial_transparent_background, R.drawable.partial_transparent_text};
	private boolean selected = false;
	
    public KtSelectButton(Context context)
    {
        super(context);
    }

    public KtSelectButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public KtSelectButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public boolean isOn()
    {
    	return selected;
    }

    public void select(RdpView rdpView, int key)
    {
    	if (selected)
    		return;

    	selected = true;

    	setBackgroundResource(backgroundResIds[1]);
    	
    	if (rdpView != null)
    	{
    		int uFlags = 0;
    		// Bit 0x80 of key is moved into flag 0x0100: for key 0x9D this sends flags 0x0100 with
    		// key 0x1D.
    		if ((key & 0x80) != 0)
    		{
	    		uFlags |= 0x0100;
    			key &= ~0x80;
    		}

    		rdpView.sendInputEvent(4, uFlags, key);
    	}
    }

    public void deselect(RdpView rdpView, int key)
    {
    	if (!selected)
    		return;

    	selected = false;

    	setBackgroundResource(backgroundResIds[0]);
    	
    	if (rdpView != null)
    	{
    		// Release flags start at 49152 (0xC000), so a key with bit 0x80 set is sent with flags
    		// 0xC100.
    		int uFlags = 49152;
    		if ((key & 0x80) != 0)
    		{
    			uFlags |= 0x0100;
    			key &= ~0x80;
    		}
    		rdpView.sendInputEvent(4, uFlags, key);
    	}
    }
}
