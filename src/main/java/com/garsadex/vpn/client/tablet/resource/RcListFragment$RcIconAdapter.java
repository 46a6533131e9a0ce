/*
 * Adapter that shows one page of resource maps as icon cells in a GridView. The constructor and
 * update copy the slice of the full list that belongs to a page, whose size is mAppCount ×
 * mRankCount taken from the fragment. getView fills a recycled cell through ViewIconCache: it
 * picks the image from the item's type and svc fields, shows or hides the favorite star according
 * to the fragment's showIconFavor flag, and wires the config button. Star clicks go to
 * RcListFragment$RcIconAdapter$2 and config clicks go to RcListFragment$RcIconAdapter$1.
 */
package com.garsadex.vpn.client.tablet.resource;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garsadex.vpn.client.service.resource.IconLoader;
import com.garsadex.vpn.client.service.resource.WebResource;
import com.garsadex.vpn.client.service.setting.RcSettings;
import com.garsadex.vpn.client.service.utils.logger.Log;

import java.util.ArrayList;
import java.util.Map;

//资源icon的adapter
public class RcListFragment$RcIconAdapter extends BaseAdapter {

    /**
     * Holds only the current page's items; the constructor and update each replace it with a new
     * list.
     */
    private ArrayList mData = new ArrayList();
    private Context mContext;
    final RcListFragment fragment;

    public RcListFragment$RcIconAdapter(RcListFragment fragment, Context mContext, ArrayList list, int page, GridView gridView) {
        this.fragment = fragment;
        Log.trace();
        this.mContext = mContext;
        this.mData = new ArrayList();
        // Page slice: with mAppCount 4 and mRankCount 3, page 2 covers indexes 24 to 35. The loop
        // stops at the end of the list, so the last page may be short and a page past the end is
        // empty.
        int start = page * fragment.mAppCount * fragment.mRankCount;
        int end = start + fragment.mAppCount * fragment.mRankCount;

        for(int index = start; index < end && index < list.size(); ++index) {
            this.mData.add(list.get(index));
        }

    }

    /**
     * The listener is attached again on every call because the ImageView may be recycled for a
     * different item.
     */
    private void showFavorStar(ImageView imageView, Map map) {
        Log.trace();
        imageView.setVisibility(View.VISIBLE);
        if (RcSettings.getInstance().getFavorites().contains(map)) {
            Log.trace();
            imageView.setBackgroundResource(2131099727);
        } else {
            Log.trace();
            imageView.setBackgroundResource(2131099796);
        }

        imageView.setOnClickListener(new RcListFragment$RcIconAdapter$2(this, map, imageView));
    }

    public int getCount() {
        Log.trace();
        return this.mData.size();
    }

    public Object getItem(int position) {
        Log.trace();
        return this.mData.get(position);
    }

    /**
     * Every item reports id 0, so ids cannot tell items apart.
     */
    public long getItemId(int position) {
        Log.trace();
        return 0L;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        Map item = (Map) this.mData.get(position);
        CharSequence name = (CharSequence) item.get("name");
        // svc must be present, because toString on a missing value throws; it is lowercased so
        // that the comparisons below ignore case.
        String svc = item.get("svc").toString().toLowerCase();
        ViewIconCache cache;
        // New cells are inflated once and sized to an mScale square; recycled cells reuse the
        // ViewIconCache kept in their tag.
        if (convertView == null) {
            convertView = (LinearLayout) LayoutInflater.from(this.mContext).inflate(2131296334, parent, false);
            convertView.setLayoutParams(new AbsListView.LayoutParams(this.fragment.mScale, this.fragment.mScale));
            cache = new ViewIconCache(this.fragment, convertView);
            convertView.setTag(cache);
        } else {
            cache = (ViewIconCache) convertView.getTag();
        }

        // Clearing the image and its tag first stops a recycled cell from keeping the previous
        // item's picture or tag.
        cache.getAppImage().setImageDrawable(null);
        cache.getAppImage().setTag(null);
        cache.getAppName().setText(name);
        // In favorites mode the star is live; otherwise a fixed image is set and hidden as
        // INVISIBLE, so it still takes up its space.
        if (this.fragment.showIconFavor) {
            this.showFavorStar(cache.getFavorImage(), item);
        } else {
            cache.getFavorImage().setImageResource(2131099728);
            cache.getFavorImage().setVisibility(View.INVISIBLE);
        }

        RcSettings settings = RcSettings.getInstance();
        String groupId = (String) item.get("rc_grp_id");
        // If rc_grp_id names no known group, the method returns here with only the name and star
        // set.
        if (settings.getGroup(groupId) == null) {
            return convertView;
        } else {
            // type is stored as a string, and a non-numeric value throws NumberFormatException;
            // values other than 0, 1 and 2 get no image.
            int type = Integer.parseInt((String) item.get("type"));
            if (1 == type) {
                // The parent GridView's tag must hold its row number as an Integer; the REMOTEAPP
                // branch unboxes it.
                Integer rowNumInteger = (Integer) parent.getTag();
                // For row 2 and position 5 the tag becomes "2rc5".
                cache.getAppImage().setTag(rowNumInteger + "rc" + position);
                if (svc.equals("Terminal Service".toLowerCase())) {
                    cache.getAppImage().setImageResource(2131099856);
                } else if (svc.equals("SHAREDESK".toLowerCase())) {
                    cache.getAppImage().setImageResource(2131099857);
                } else if (svc.equals("VIRTUALDESK".toLowerCase())) {
                    cache.getAppImage().setImageResource(2131099858);
                } else if (!svc.equals("REMOTEAPP".toLowerCase())) {
                    if (((WebResource) this.fragment.getVisitor(item)).isWebService(item)) {
                        cache.getAppImage().setImageResource(2131099854);
                    } else {
                        cache.getAppImage().setImageResource(2131099853);
                    }
                } else {
                    // The loader is created lazily on the fragment, so every page shares one
                    // instance.
                    if (this.fragment.mImageLoader == null) {
                        //加载资源图标
                        this.fragment.mImageLoader = new IconLoader();
                    }

                    String iconUrl = (String) item.get("rc_logo");
                    // The key combines row and position: row 2, position 5 gives 205, and it stays
                    // distinct only while position is below 100; if loadIcon returns null, a
                    // default image is shown.
                    Drawable icon = this.fragment.mImageLoader.loadIcon(iconUrl, rowNumInteger.intValue() * 100 + position, this.fragment);
                    if (icon != null) {
                        cache.getAppImage().setImageDrawable(icon);
                    } else {
                        cache.getAppImage().setImageResource(2131099855);
                    }
                }
            } else if (0 == type) {
                cache.getAppImage().setImageResource(2131099859);
            } else if (2 == type) {
                if (((WebResource) this.fragment.getVisitor(item)).isWebService(item)) {
                    cache.getAppImage().setImageResource(2131099854);
                } else {
                    cache.getAppImage().setImageResource(2131099853);
                }
            }

            // The config button is shown only when the visitor supports the item and favorites
            // mode is on; its tag carries the item's id for the click handler.
            if (this.fragment.getVisitor(item).supports(item) && this.fragment.showIconFavor) {
                cache.getConfigImage().setVisibility(View.VISIBLE);
                cache.getConfigImage().setTag(item.get("id"));
                cache.getConfigImage().setOnClickListener(new RcListFragment$RcIconAdapter$1(this));
            } else {
                cache.getConfigImage().setVisibility(View.GONE);
            }

            return convertView;
        }
    }

    /**
     * Rebuilds the slice for the given page with the same arithmetic as the constructor.
     */
    public void update(ArrayList list, int page) {
        this.mData = new ArrayList();
        int start = page * this.fragment.mAppCount * this.fragment.mRankCount;
        int end = start + this.fragment.mAppCount * this.fragment.mRankCount;

        for(int index = start; index < end && index < list.size(); ++index) {
            this.mData.add(list.get(index));
        }

        // Without this call the GridView would keep showing the old slice.
        this.notifyDataSetChanged();
    }
}
