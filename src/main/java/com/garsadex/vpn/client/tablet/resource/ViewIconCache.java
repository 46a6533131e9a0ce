/*
 * Holds the child views of one icon-style item, resolving each by id the first time it is asked
 * for and reusing it afterwards, so repeated binds avoid walking the view tree. Each getter caches
 * into its own field; getRootView returns the view those lookups search.
 */
package com.garsadex.vpn.client.tablet.resource;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsadex.vpn.client.tablet.R;

public class ViewIconCache {
	final RcListFragment fragment;
	private View baseView;
	
	private TextView appName;
	private ImageView appImage;
	private ImageButton favorImage;
	private ImageButton configImage;
	
	public ViewIconCache (RcListFragment fragment, View baseView) {
		this.fragment = fragment;
		this.baseView = baseView;
	}
	
	public ImageView getAppImage() {
		// If the layout lacks the id, the field stays null and each later call repeats the search;
		// the other getters behave the same way.
		if (appImage == null) {
			appImage = (ImageView) baseView.findViewById(R.id.app_iamge);
		}
		
		return appImage;
	}
	
	public TextView getAppName() {
		if (appName == null) {
			appName =  (TextView) baseView.findViewById(R.id.app_name);
		}
		
		return appName;
	}
	
	public ImageButton getConfigImage() {
		if (configImage == null) {
			configImage = (ImageButton) baseView.findViewById(R.id.config_image);
		}
		
		return configImage;
	}
	
	public ImageButton getFavorImage() {
		if (favorImage == null) {
			favorImage = (ImageButton) baseView.findViewById(R.id.favor_image);
		}
		
		return favorImage;
	}
	
	/**
	 * Returns the view given at construction, the root that every lookup searches.
	 */
	public View getRootView() {
		return baseView;
	}
}
