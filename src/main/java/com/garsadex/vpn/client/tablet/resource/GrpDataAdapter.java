/*
 * Lists two fixed rows, Favourites at position 0 and History at 1, then one row per group map,
 * labelled by its "name" value; update swaps the list and redraws. A row is highlighted when its
 * position equals the fragment's mGrpSelectedIndex, so that index counts the fixed rows too.
 */
package com.garsadex.vpn.client.tablet.resource;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garsadex.vpn.client.tablet.R;

import java.util.ArrayList;
import java.util.Map;

/**
 * The group pane's rows: Favourites, History, then the gateway's resource groups; the selected one is marked.
 */
class GrpDataAdapter extends BaseAdapter {
    final RcGrpFragment fragment;
    private final LayoutInflater mInflater;
    private ArrayList mGroups;

    GrpDataAdapter(RcGrpFragment fragment, Context context, ArrayList groups) {
        this.fragment = fragment;
        this.mInflater = LayoutInflater.from(context);
        this.mGroups = groups;
    }

    public void update(ArrayList groups) {
        mGroups = groups;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Three groups give five rows; an empty list still gives the two fixed rows.
        return 2 + mGroups.size();
    }

    @Override
    public Object getItem(int position) {
        // Position 4 reads mGroups.get(2); the fixed rows have no item and give null.
        return position < 2 ? null : mGroups.get(position - 2);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = mInflater.inflate(R.layout.rc_grp_list_item, parent, false);
        }
        TextView name = (TextView) view.findViewById(R.id.grp_name);
        if (position == 0) {
            name.setText(R.string.rclist_favorite);
        } else if (position == 1) {
            name.setText(R.string.rclist_history);
        } else {
            name.setText((String) ((Map) mGroups.get(position - 2)).get("name"));
        }
        // Set on every bind, the 0 clear included, because a recycled view may carry another
        // position's highlight.
        view.setBackgroundColor(position == fragment.mGrpSelectedIndex ? 0x3f000000 : 0);
        return view;
    }
}
