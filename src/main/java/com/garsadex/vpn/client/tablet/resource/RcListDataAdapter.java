/*
 * Binds a list of resource maps to list rows, recycling each row through a ViewCache kept in the
 * row's tag. For each row, getView looks up the resource's group in RcSettings. From the group
 * settings, the resource type and service, and the owning RcListFragment's flags and visitor, it
 * then picks what to show: the favourite star, the note, the icon and the config button. Clicks on
 * the config button and the star go to closure classes that receive this adapter. update swaps the
 * backing list and asks the list to redraw.
 */
package com.garsadex.vpn.client.tablet.resource;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garsadex.vpn.client.service.resource.IconLoader;
import com.garsadex.vpn.client.service.resource.WebResource;
import com.garsadex.vpn.client.service.setting.RcSettings;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.client.tablet.R;

import java.util.ArrayList;
import java.util.Map;

/**
 * Items are expected to be Map instances whose values under name, rc_grp_id, type and svc are
 * strings; getView casts them without checking.
 */
class RcListDataAdapter extends BaseAdapter {
	final RcListFragment fragment;
	private Context mContext;
	/**
	 * Backing list of resource maps; update replaces it as a whole rather than changing it in
	 * place.
	 */
	private ArrayList mData;
	
	public RcListDataAdapter(RcListFragment fragment, Context context, ArrayList data) {
		this.fragment = fragment;
		mContext = context;
		mData = data;
	}
	
	@Override
	public int getCount() {
		return mData.size();
	}
	
	@Override
	public Object getItem(int i) {
		return mData.get(i);
	}
	
	@Override
	public long getItemId(int i) {
		// Every item reports id 0, so the list cannot tell items apart by id.
		return 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewCache viewCache;
		// A row is inflated only when no recycled view is offered; its ViewCache rides along in
		// the tag, so later reuse skips the view lookups.
		if (convertView == null) {
			convertView = (RelativeLayout)LayoutInflater.from(mContext)
					.inflate(R.layout.rclistitem, parent, false);
			viewCache = new ViewCache(fragment, convertView);
			convertView.setTag(viewCache);
		} else {
			viewCache = (ViewCache)convertView.getTag();
		}
		
		// A recycled row keeps whatever the previous item left on it, so visibility, image and
		// image tag are reset before this item is bound.
		viewCache.getConfigButtonView().setVisibility(View.VISIBLE);
		viewCache.getNoteView().setVisibility(View.VISIBLE);
		viewCache.getImageView().setImageDrawable(null);
		viewCache.getImageView().setTag(null);

		final Map resource = (Map) mData.get(position);
		viewCache.getNameView().setText((String) resource.get("name"));
		
		Map group = RcSettings.getInstance().getGroup((String) resource.get("rc_grp_id"));
		// Without a group the row shows only its name; the config button and star are hidden and
		// the icon stays empty.
		if (group == null) {
			viewCache.getConfigButtonView().setVisibility(View.GONE);
			viewCache.getFavorView().setVisibility(View.GONE);
			return convertView;
		}
		
		if (fragment.showIconFavor) {
			showFavorStar(viewCache.getFavorView(), resource);
		}
		else {
			viewCache.getFavorView().setVisibility(View.GONE);
		}

		// The group's show_note value must be the string 1 to show the note; any other value hides
		// it.
		if (group.get("show_note").equals("1")) {
			viewCache.getNoteView().setText((CharSequence) resource.get("note"));
		}
		else {
			viewCache.getNoteView().setVisibility(View.GONE);
		}

		final int type = Integer.parseInt((String)resource.get("type")); 
		if (1 == type) {
			// Only type 1 rows tag their image with the position, e.g. row 3 gets rc3; other types
			// keep the null tag set above.
			viewCache.getImageView().setTag("rc" + position);
			
			final String service = resource.get("svc").toString().toLowerCase();
			// Service names compare case-insensitively, since both sides are lowercased.
			if(service.equals("SHAREDESK".toLowerCase())) {
				viewCache.getImageView().setImageResource(R.drawable.app_share);
			} else if (service.equals("VIRTUALDESK".toLowerCase())) {
				viewCache.getImageView().setImageResource(R.drawable.app_virtual);
			}
			
			else if(service.equals("Terminal Service".toLowerCase())) {
				viewCache.getImageView().setImageResource(R.drawable.app_terminal);
			} else if (service.equals("REMOTEAPP".toLowerCase())) {
				// The icon loader is created lazily and kept on the fragment, so all rows share
				// one instance.
				if (fragment.imageLoader == null)
				{
					fragment.imageLoader = new IconLoader();
				}
				
				String imageUrl = (String) resource.get("rc_logo");
				Drawable logo = fragment.imageLoader.loadIcon(imageUrl, position, fragment);
				// A null result from the loader falls back to the default icon.
				if (logo != null) {
					viewCache.getImageView().setImageDrawable(logo);
				}
				else
				{
					viewCache.getImageView().setImageResource(R.drawable.app_default);
				}
			}
			else {
				if (((WebResource)fragment.getVisitor(resource)).isWebService(resource)) {
					viewCache.getImageView().setImageResource(R.drawable.app_internet_http);
				} else {
					viewCache.getImageView().setImageResource(R.drawable.app_http);
				}
			}
		} else if(0 == type) {
			viewCache.getImageView().setImageResource(R.drawable.app_group);
		} else if(2 == type) {
			if (((WebResource)fragment.getVisitor(resource)).isWebService(resource)) {
				viewCache.getImageView().setImageResource(R.drawable.app_internet_http);
			} else {
				viewCache.getImageView().setImageResource(R.drawable.app_http);
			}
		}
		
		// In favourites-icon mode the config button is never shown; otherwise it appears only when
		// the resource's visitor supports the resource, and its tag carries the resource id for
		// the click handler.
		if (fragment.getVisitor(resource).supports(resource) == false || fragment.showIconFavor) {
			viewCache.getConfigButtonView().setVisibility(View.GONE);
		} else {
			viewCache.getConfigButtonView().setTag(resource.get("id"));
			viewCache.getConfigButtonView().setOnClickListener(new RcListFragmentRcListDataAdapterClosure(this));
		}
		
		return convertView;
	}
	
	private void showFavorStar(final ImageView imageView, final Map resource) {
	    Log.noOp();
		imageView.setVisibility(View.VISIBLE);
		
		int drawable;
		// Membership is decided by the favourites collection's contains, which compares maps by
		// equality of their entries.
		if (RcSettings.getInstance().getFavorites().contains(resource)) {
		    Log.noOp();
			drawable = R.drawable.favor_selected;
		}
		else {
		    Log.noOp();
			drawable = R.drawable.favor_unselected;
		}
		
		imageView.setImageResource(drawable);
		
		imageView.setOnClickListener(new RcListFragmentRcListDataAdapterClosure2(this, resource, imageView));
	}
	
	/**
	 * Replaces the list reference and triggers a redraw of the visible rows.
	 */
	public void update(ArrayList data) {
		mData = data;
		notifyDataSetChanged();
	}

}
