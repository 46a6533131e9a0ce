/*
 * Fills a two-row list that never changes in size: position 0 is the installed apps and position 1
 * is all apps. getView reuses rows, sets the label, and highlights the row equal to the selected
 * index. The flag on the all-apps row shows only while hideFlag() has not been called and
 * AppManager2 reports hasPinnedTop.
 */
package com.garsadex.vpn.client.tablet.appstore;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsadex.vpn.client.service.appstore.AppManager2;
import com.garsadex.vpn.client.tablet.R;

/**
 * The app store's two rows in the group pane: 0 the installed apps, 1 all apps, flagged while the list has a
 * new app that the user has not looked at.
 */
public class AppStoreAdapter extends BaseAdapter {
	private final LayoutInflater mInflater;
	/**
	 * -1 matches no position, so no row is highlighted.
	 */
	private int mSelectIndex = -1;
	/**
	 * Once set, it is never cleared for this adapter.
	 */
	private boolean mFlagHidden = false;

	public AppStoreAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	public void setSelectIndexId(int index) {
		mSelectIndex = index;
	}

	public void hideFlag() {
		mFlagHidden = true;
	}

	@Override
	public int getCount() {
		return 2;
	}

	@Override
	public Object getItem(int position) {
		// Each item is just its position, either 0 or 1.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = mInflater.inflate(R.layout.app_list_item, parent, false);
		}
		int name = (position == 0) ? R.string.app_store_installed : R.string.app_store_all;
		((TextView) view.findViewById(R.id.app_store_item_name)).setText(name);
		// Only position 1 can show the flag.
		boolean flag = position == 1 && !mFlagHidden && AppManager2.getInstance().hasPinnedTop();
		((ImageView) view.findViewById(R.id.app_store_item_flag)).setVisibility(flag ? View.VISIBLE : View.GONE);
		// 0x3f000000 is black at alpha 0x3f, about 25 percent; 0 is fully transparent.
		view.setBackgroundColor(position == mSelectIndex ? 0x3f000000 : 0);
		return view;
	}
}
