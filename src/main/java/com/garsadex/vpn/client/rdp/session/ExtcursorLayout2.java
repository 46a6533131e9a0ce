/*
 * Works like ExtcursorLayout but inflates p_extcursor_layout2 and also looks up a MagnifierView.
 * It keeps the root RelativeLayout, content layout, CursorView, HolderImageView and magnifier from
 * a single inflation. The getters hand back those same instances on every call, so the cursor,
 * holder and magnifier are shared by whoever asks for them.
 */
package com.garsadex.vpn.client.rdp.session;

import com.garsadex.vpn.client.tablet.R;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.garsadex.vpn.rdp.util.view.CursorView;
import com.garsadex.vpn.rdp.util.view.HolderImageView;
import com.garsadex.vpn.rdp.util.view.MagnifierView;

/**
 * 带鼠标视图和放大镜的布局
 *
 */
public class ExtcursorLayout2 
{
    private CursorView cursor = null;
    private HolderImageView holder = null;
    private MagnifierView magnifier = null;
    private RelativeLayout contentLayout = null;
    private RelativeLayout rootView = null;
    
    public ExtcursorLayout2(Context context) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            
        // Inflated without a parent, so the caller must attach the root itself; a view of another
        // type under any id below makes its cast throw.
        rootView = (RelativeLayout) inflater.inflate(R.layout.p_extcursor_layout2, null);
        contentLayout = (RelativeLayout) rootView.findViewById(R.id.contentlayout);
        cursor = (CursorView) rootView.findViewById(R.id.cursor);
        holder = (HolderImageView) rootView.findViewById(R.id.holder);
        magnifier = (MagnifierView) rootView.findViewById(R.id.magnifier);
    }
    
    public View getRootView() {
        return rootView;
    }
    
    public View getContentLayout() {
        return contentLayout;
    }
    
    public CursorView getCursor() {
        return cursor;
    }
    
    public HolderImageView getHolder() {
        return holder;
    }
    
    public MagnifierView getMagnifier() {
        return magnifier;
    }
}
