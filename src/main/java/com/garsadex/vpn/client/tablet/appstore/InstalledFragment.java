/*
 * Shows a grid of app entries, each drawn as its label with the app icon above it, from the list
 * `mData`. Callers fill the list with `addItems` or `clearData`, then call `updateView` to redraw.
 * `updateView` has an effect only after `onCreateView` has built the adapter; a grid built later
 * reads the list as it is then. Grid clicks go to the registered listener along with the entry at
 * that position. `getMaxItemCount` estimates how many items fit in a grid of a given pixel size.
 */
package com.garsadex.vpn.client.tablet.appstore;

import com.garsadex.vpn.client.tablet.R;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.garsadex.vpn.client.service.appstore.AppEntry;
import com.garsadex.vpn.client.service.appstore.AppManager;

import java.util.ArrayList;
import java.util.List;

public class InstalledFragment extends Fragment {

	private GridView mGridView = null;
	
	/**
	 * Shared with `GridAdapter`, which reads it directly; entries are kept in insertion order, and
	 * duplicates are allowed.
	 */
	List mData = new ArrayList();
	GridAdapter mAdapter = null;
	OnItemClickListener mListener = null;

	public interface OnItemClickListener {
		public void onClick(int index, AppEntry data);
	}
	
	/**
	 * Returns 0 when there is no context or either size is zero. Adding one spacing to the width
	 * converts n items with n-1 gaps into n equal slots. For example, width 1000, padding 20,
	 * spacing 10 and item 150 give (1000-40+10)/160 = 6 per row. Height 600, padding 20, spacing
	 * 10 and item 180 give (600-20+10)/190 = 3 rows, so 18 items.
	 */
	public static int getMaxItemCount(Context context, int gridWidth, int gridHeight) {
		if (context == null || gridWidth == 0 || gridHeight == 0) {
			return 0;
		}   
		Resources res = context.getResources();
		final int itemWidth = res.getDimensionPixelSize(R.dimen.app_grid_item_width);
		final int itemHeight = res.getDimensionPixelSize(R.dimen.app_grid_item_height);
		final int paddingVertical = res.getDimensionPixelSize(R.dimen.app_grid_padding_vertical);
		final int paddingHorizontal = res.getDimensionPixelSize(R.dimen.app_grid_padding_horizontal);
		final int spacingHorizontal = res.getDimensionPixelSize(R.dimen.app_grid_spacing_horizontal);
		final int spacingVertical = res.getDimensionPixelSize(R.dimen.app_grid_spacing_vertical);
		
		int rowItemCount = (gridWidth - paddingHorizontal * 2 + spacingHorizontal) / (itemWidth + spacingHorizontal);
		int rowCount = (gridHeight - paddingVertical + spacingVertical) / (itemHeight + spacingVertical);
		int maxItemCount = rowItemCount * rowCount;
		
		return maxItemCount;
	}
	
	public void addItems(AppEntry... entries) {
		for (int i = 0; i < entries.length; i++) {
			mData.add(entries[i]);
		}
	}
	
	public void clearData() {
		mData.clear();
	}
	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.pager_installed_apps, container, false);
		mGridView = (GridView) view.findViewById(R.id.grid_app);
		mAdapter = new GridAdapter(getActivity());
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				if (mListener != null) {
					// `getItem` returns null for an out-of-range position, so the listener can
					// receive a null entry.
					mListener.onClick(position, (AppEntry) mAdapter.getItem(position));
				}
			}
		});		
		return view;
	}
	
	public void setOnItemClickListener(OnItemClickListener listener) {
		mListener = listener;
	}
	
	public void updateView() {
		if (mAdapter != null) mAdapter.notifyDataSetChanged();
	}
	
	class GridAdapter extends BaseAdapter {
		private Context mContext = null;
		private Drawable mDefaultIcon = null;
		
		/**
		 * The fallback icon is loaded once and reused for every entry whose own icon cannot be
		 * obtained.
		 */
		public GridAdapter(Context context) {
			mContext = context;
			mDefaultIcon = mContext.getResources().getDrawable(R.drawable.ic_android);
		}
		
		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns null instead of throwing when the position is outside the current list.
			if (position >=0 && position < mData.size()) {
				return mData.get(position);
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			TextView text = null;
			// Unlike `getItem`, this lookup has no bounds check; it relies on the grid asking only
			// for positions below `getCount`.
			AppEntry data = (AppEntry) mData.get(position);
			
			// The icon is cached on the entry itself, so it is looked up only on the first draw.
			// Any exception falls back to the default icon.
			if (data.icon == null) {
				try {
					data.icon = AppManager.getAppIcon(mContext, data.packageName, mDefaultIcon);
				} catch (Exception e) {
					data.icon = mDefaultIcon;
				}
			}
			
			int size = mContext.getResources().getDimensionPixelSize(R.dimen.app_grid_item_icon_size);
			// `setCompoundDrawables` draws using the drawable's own bounds, so without this the
			// icon would have no size.
			data.icon.setBounds(0, 0, size, size);
			if (view == null) {
				LayoutInflater inflater = LayoutInflater.from(mContext);
				view = inflater.inflate(R.layout.grid_item_installed_app, parent, false);
			}
			// The item layout's root view is cast to a `TextView`, and the icon is placed on its
			// top side.
			text = (TextView) view;
			text.setCompoundDrawables(null, data.icon, null, null);
			text.setText(data.label);
			return view;
		}
	}
}
