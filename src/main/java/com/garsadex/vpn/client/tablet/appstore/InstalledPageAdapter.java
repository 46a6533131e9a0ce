/*
 * Splits a flat list of app entries into pages of fixed size, showing each page as an
 * `InstalledFragment`. The page count stays 0 until `setPageCapacity` gives a positive size. Each
 * time a page is instantiated, its fragment is refilled with its slice of the list. Page clicks
 * are relayed to a single listener, and the index within the page is dropped.
 */
package com.garsadex.vpn.client.tablet.appstore;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentPagerAdapter;
import android.util.Log;
import android.view.ViewGroup;

import com.garsadex.vpn.client.service.appstore.AppEntry;

import java.util.ArrayList;
import java.util.List;

public class InstalledPageAdapter extends FragmentPagerAdapter 
			implements InstalledFragment.OnItemClickListener
{
	private static final String TAG = "AppStore.PageAdapter";
	private List mData = new ArrayList();
	private int mMaxItemPerPage = 0;

	public interface OnItemClickListener {
		public void onItemClick(AppEntry data);
	}
	
	private OnItemClickListener mListener = null;

	public InstalledPageAdapter(FragmentManager fm, List data) {
		super(fm);
		if (data != null) {
			mData.addAll(data);
		}
	}
	
	public void addItems(List items) {
		mData.addAll(items);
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
	public int getCount() {
		if (mMaxItemPerPage > 0) {
			// Rounds up, so a partly filled last page still counts as a page: 25 entries at 12 per
			// page give (25+11)/12 = 3.
			return (mData.size() + mMaxItemPerPage - 1) / mMaxItemPerPage;
		}
		return 0;
	}

	@Override
	public Fragment getItem(int position) {
		InstalledFragment frag = new InstalledFragment();
		// Each page fragment reports its clicks back to this adapter.
		frag.setOnItemClickListener(this);
		return frag;
	}
	
	@Override
	public int getItemPosition(Object object) {
		//always refresh fragment 
		return POSITION_NONE;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Log.d(TAG, "instantiateItem: " + position);
		InstalledFragment fragment = (InstalledFragment) super.instantiateItem(container, position);
		
		if (mMaxItemPerPage > 0) {
			int start = position * mMaxItemPerPage;
			int end = start + mMaxItemPerPage;
			// The last page is clipped: position 2 at 12 per page runs from 24 to 36, cut to 25,
			// leaving one entry.
			if (end > mData.size()) {
				end = mData.size();
			}
			// Clearing first stops a reused fragment from keeping entries from an earlier fill.
			fragment.clearData();
			for(int i = start; i < end; ++i) {
				fragment.addItems((AppEntry) mData.get(i));
			}
			fragment.updateView();
		}
		return fragment;
	}
	
	@Override
	public void onClick(int index, AppEntry data) {
		if (mListener != null) {
			mListener.onItemClick(data);
		}
	}
	
	public void setOnItemClickListener(OnItemClickListener listener) {
		mListener = listener;
	}
	
	public void setPageCapacity(int maxItemPerPage) {
		mMaxItemPerPage = maxItemPerPage;
	}
}
