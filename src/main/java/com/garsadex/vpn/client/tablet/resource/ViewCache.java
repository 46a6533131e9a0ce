/*
 * Holds one list row's child views, looking each one up by id on first request and returning the
 * same instance afterwards. RcListDataAdapter stores an instance as the row's tag, so a recycled
 * row reuses these lookups instead of searching the view tree on every bind.
 */
package com.garsadex.vpn.client.tablet.resource;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsadex.vpn.client.tablet.R;

public class ViewCache {
	final RcListFragment fragment;
	private View baseView;
	
	private TextView nameTextView;
	private TextView noteTextView;
	private ImageView imageView;
	private ImageView favorView;
	private ImageButton configButton;
	
	public ViewCache(RcListFragment fragment, View baseView) {
		this.fragment = fragment;
		this.baseView = baseView;
	}
	
	public ImageButton getConfigButtonView() {
		// Every getter follows this pattern; if the id is absent, findViewById returns null and
		// the next call searches again.
		if (configButton == null) {
			configButton = (ImageButton)baseView.findViewById(R.id.config_button);
		}
		return configButton;
	}
	
	public ImageView getFavorView() {
		if (favorView == null) {
			favorView = (ImageView) baseView.findViewById(R.id.favor_star);
		}
		return favorView;
	}
	
	public ImageView getImageView() {
		if (imageView == null) {
			imageView = (ImageView)baseView.findViewById(R.id.item_img);
		}
		return imageView;
	}
	
	public TextView getNameView() {
		if (nameTextView == null) {
			nameTextView = (TextView)baseView.findViewById(R.id.item_name);
		}
		return nameTextView;
	}
	
	public TextView getNoteView() {
		if (noteTextView == null) {
			noteTextView = (TextView)baseView.findViewById(R.id.item_note);
		}
		return noteTextView;
	}
}
