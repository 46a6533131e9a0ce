/*
 * Inflates p_extcursor_layout once in the constructor and keeps the root RelativeLayout and three
 * children found by id: the content layout, a CursorView and a HolderImageView. Each getter
 * returns the same instance every time, so all callers share those views.
 */
package com.garsadex.vpn.client.rdp.session;

import com.garsadex.vpn.client.tablet.R;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.garsadex.vpn.rdp.util.view.CursorView;
import com.garsadex.vpn.rdp.util.view.HolderImageView;

/**
 * 带鼠标视图的布局
 *
 */
public class ExtcursorLayout 
{
    private CursorView cursor = null;
    private HolderImageView holder = null;
    private RelativeLayout contentLayout = null;
    private RelativeLayout rootView = null;
    
    public ExtcursorLayout(Context context) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            
        // No parent is passed, so the root is detached and the caller must add it to a view
        // hierarchy before it can be shown.
        rootView = (RelativeLayout) inflater.inflate(R.layout.p_extcursor_layout, null);
        contentLayout = (RelativeLayout) rootView.findViewById(R.id.contentlayout);
        cursor = (CursorView) rootView.findViewById(R.id.cursor);
        holder = (HolderImageView) rootView.findViewById(R.id.holder);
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
}
