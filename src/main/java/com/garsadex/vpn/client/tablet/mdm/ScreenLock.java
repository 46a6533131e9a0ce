/*
 * Covers the whole screen with a system overlay window built from the lock layout, and removes it
 * again. init must run before lock or unLock, because it creates the WindowManager, the view and
 * the layout parameters those calls use. mLocked keeps lock and unLock idempotent, so the view is
 * added at most once and removed only while it is attached.
 */
package com.garsadex.vpn.client.tablet.mdm;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import com.garsadex.vpn.client.tablet.R;

public class ScreenLock
{
    private View mLockView;
    
    private WindowManager mWindowManager;
    
    private LayoutParams mLayoutParams;
    
    private boolean mLocked = false;
    
    public void init(Context context)
    {
        mWindowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        LayoutInflater inflater = LayoutInflater.from(context);
        mLockView = inflater.inflate(R.layout.lock, null);
        
        mLayoutParams = new WindowManager.LayoutParams();
        mLayoutParams.width = LayoutParams.MATCH_PARENT;
        mLayoutParams.height = LayoutParams.MATCH_PARENT;
        // These flags let the overlay dismiss the keyguard, show over the lock screen and fill the
        // full screen, including the area behind the status bar.
        mLayoutParams.flags = LayoutParams.FLAG_DISMISS_KEYGUARD | LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | LayoutParams.FLAG_FULLSCREEN | LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        mLayoutParams.type = LayoutParams.TYPE_SYSTEM_OVERLAY;
    }
    
    public void lock()
    {
        if (!mLocked)
        {
            mWindowManager.addView(mLockView, mLayoutParams);
            mLocked = true;
        }
    }
    
    public void unLock()
    {
        if (mLocked)
        {
            mWindowManager.removeView(mLockView);
            mLocked = false;
        }
        
    }
    
}
