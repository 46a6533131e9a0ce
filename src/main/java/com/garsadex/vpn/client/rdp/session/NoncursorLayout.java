/*
 * Inflates p_noncursor_layout without a parent and keeps its root RelativeLayout and the
 * HolderImageView with id holder. Unlike the cursor layouts, it has no content layout or cursor
 * view, and the caller must attach the root to display it.
 */
package com.garsadex.vpn.client.rdp.session;

import com.garsadex.vpn.client.tablet.R;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.garsadex.vpn.rdp.util.view.HolderImageView;

/**
 * 不带鼠标视图的布局
 *
 */
public class NoncursorLayout {
    private HolderImageView holder = null;
    private RelativeLayout rootView = null;
    
    public NoncursorLayout(Context context) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            
        rootView = (RelativeLayout) inflater.inflate(R.layout.p_noncursor_layout, null);
        holder = (HolderImageView) rootView.findViewById(R.id.holder);
    }
    
    public View getRootView() {
        return rootView;
    }
    
    public HolderImageView getHolder() {
        return holder;
    }
}
