/*
 * Backs the VPN address drop-down with the user names SettingCache returns in sorted order,
 * inflating one row per name. Each row's delete button carries a tag that getView refreshes with
 * this adapter and the row's position, so the delete listener knows which entry to remove.
 * deleteAddress drops the entry from the local list and asks the list to redraw.
 */
package com.garsadex.vpn.client.tablet;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garsadex.vpn.client.service.setting.SettingCache;

import java.util.ArrayList;

/**
 * VPN地址下拉框数据的适配器
 */
class ConnectActivity$VpnAddressAdapter extends BaseAdapter
{
  final ConnectActivity activity;
  private ArrayList mAddressList;

  public ConnectActivity$VpnAddressAdapter(ConnectActivity paramConnectActivity)
  {
    this.activity = paramConnectActivity;
    // The list is read once, at construction; after that it changes only through deleteAddress.
    mAddressList = SettingCache.getInstance().getSortedUserNames();
  }

  public int getCount()
  {
    return mAddressList.size();
  }

  public Object getItem(int position)
  {
    return mAddressList.get(position);
  }

  public long getItemId(int position)
  {
    return position;
  }

  public View getView(int position, View convertView, ViewGroup parent)
  {
    Object viewHolder;
    View view = convertView;
    if (view == null)
    {
      view = LayoutInflater.from(parent.getContext()).inflate(R.layout.vpn_address_item, null);
      
      // The tag and the listener are attached only when a row is first inflated; recycled rows
      // keep both.
      viewHolder = view.findViewById(R.id.vpn_address_delete);
      ((View)viewHolder).setTag(new ConnectActivity$VpnAddressDeleteTag(activity));
      ((View)viewHolder).setOnClickListener(new ConnectActivity$VpnAddressDeleteListener(activity));
    }
    ((TextView)view.findViewById(R.id.vpn_address_text)).setText((CharSequence)mAddressList.get(position));
    viewHolder = view.findViewById(R.id.vpn_address_delete);
    // The position is rewritten on every bind because a recycled row may show another entry: a row
    // built for position 0 and reused for position 5 must then delete entry 5.
    ConnectActivity$VpnAddressDeleteTag tag = (ConnectActivity$VpnAddressDeleteTag)((View)viewHolder).getTag();
    tag.adapter = this;
    tag.position = position;
    return view;
  }
  
  public void deleteAddress(int position){
	  mAddressList.remove(position);
	  notifyDataSetChanged();
  }
}
