/*
 * Shows two toggle rows, Wi-Fi and remote transfer, and stores each as 1 or 0 through EsUtil under
 * the keys "check_wifi" and "check_remote". Each row is a map holding a display name and an
 * integer tag. initUI rebuilds the rows on every onStart, and the adapter picks a row builder by
 * tag and sets the checkbox from the stored value. Both a row tap and a direct checkbox click
 * write the new value back.
 */
package com.garsadex.vpn.client.tablet.setting;

import com.garsadex.vpn.client.tablet.R;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.vpn.client.service.easyfile.EsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class StorageSettingFragment extends BaseFragment implements AdapterView.OnItemClickListener
{

  private static final String TAG = "StorageSettingFragment";
  
  /**
   * Row tags read by onItemClick and the adapter; initUI adds no row tagged TAG_LOCATION, and a
   * tap on such a row would be ignored.
   */
  private static final int TAG_LOCATION = 1;
  private static final int TAG_WIFI = 2;
  private static final int TAG_REMOTE = 3;

  
  private int lastLocaionIndex = -1;
  SettingNavActivity parentActivity;
  private ListView listView;

  


  /**
   * The insertion order fixes the positions: Wi-Fi is row 0 and remote transfer is row 1.
   */
  protected void initUI()
  {    
    TextView titleTv = (TextView) getView().findViewById(R.id.text_title);
    titleTv.setText(R.string.title_storage_setting);
    listView = (ListView) getView().findViewById(R.id.listview);
    ArrayList dataList = new ArrayList();

    Map map_wifi = new HashMap();
    map_wifi.put("name", getString(R.string.in_wifi));
    map_wifi.put("tag", TAG_WIFI);
    dataList.add(map_wifi);

    Map map_remote = new HashMap();
    map_remote.put("name", getString(R.string.remote_transfer));
    map_remote.put("tag", TAG_REMOTE);
    dataList.add(map_remote);
    
    
    LocaiontEditAdapter adapter = new LocaiontEditAdapter(this, parentActivity, dataList);
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(this);
    

  }
  
  
  /**
   * This screen shows no dialogs.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    return null;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View view = inflater.inflate(R.layout.fragment_storage_setting, container, false);   
    parentActivity = (SettingNavActivity)getActivity();
    return view;
  }

  @SuppressWarnings("rawtypes")
  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    Map map = (Map) parent.getItemAtPosition(position);
    
    CheckBox checkBox;
    String prefKey;
    // The tag is stored as an Integer in initUI and unboxed here for the switch.
    switch ((Integer) map.get("tag"))
    {
    case TAG_LOCATION:       
      return;

    case TAG_WIFI:
      checkBox = (CheckBox) view.findViewById(R.id.check_box);
      checkBox.setChecked(!checkBox.isChecked());
      int isSelectedValue = checkBox.isChecked() ? 1: 0;
      prefKey = "check_wifi";
      EsUtil.putConfig(parentActivity, prefKey, isSelectedValue);
      return;
      
    case TAG_REMOTE:
      checkBox = (CheckBox) view.findViewById(R.id.check_box);
      checkBox.setChecked(!checkBox.isChecked());
      isSelectedValue = checkBox.isChecked() ? 1: 0;
      prefKey = "check_remote";
      EsUtil.putConfig(parentActivity, prefKey, isSelectedValue);
      
    default:
      return;
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    initUI();
  }

  /**
   * Builds every row anew from the stored config instead of reusing convertView, so a redrawn
   * checkbox always reflects the persisted value.
   */
  @SuppressWarnings("rawtypes")
  static class LocaiontEditAdapter extends BaseAdapter
  {
    final StorageSettingFragment fragment;
    private Context mContext = null;
    private ArrayList data = null;

    public LocaiontEditAdapter(StorageSettingFragment fragment, Context context, ArrayList data)
    {
      super();
      this.fragment = fragment;
      mContext = context;
      this.data = data;
    }

    @Override
    public int getCount()
    {
      return data.size();
    }

    @Override
    public Object getItem(int position)
    {
      return data.get(position);
    }

    @Override
    public long getItemId(int position)
    {
      return 0;
    }
    
    /**
     * Only a stored value of exactly 1 checks the box; any other value leaves it unchecked. The
     * listener is attached after setChecked, so setting the initial state writes nothing.
     */
    private View createRemoteOption(String lable, ViewGroup parent)
    {
      int value = EsUtil.getConfig(fragment.parentActivity, "check_remote", 1);
      boolean selected = (value == 1);
      
      LayoutInflater inflater = LayoutInflater.from(mContext);
      View view = inflater.inflate(R.layout.select_location_item, parent, false);
      TextView textLabel = (TextView) view.findViewById(R.id.name);
      textLabel.setText(lable);
      
      CheckBox checkBox = (CheckBox) view.findViewById(R.id.check_box);
      checkBox.setChecked(selected);
      checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
      {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
          
          EsUtil.putConfig(fragment.parentActivity, "check_remote", isChecked ? 1: 0);
        }
      });
      
      return view;
      
    }
    
    /**
     * Same as createRemoteOption, but it reads and writes "check_wifi".
     */
    private View createWifiOption(String lable, ViewGroup parent)
    {
      int value = EsUtil.getConfig(fragment.parentActivity, "check_wifi", 1);
      boolean selected = (value == 1);
      
      LayoutInflater inflater = LayoutInflater.from(mContext);
      View view = inflater.inflate(R.layout.select_location_item, parent, false);
      TextView textLabel = (TextView) view.findViewById(R.id.name);
      textLabel.setText(lable);
      
      CheckBox checkBox = (CheckBox) view.findViewById(R.id.check_box);
      checkBox.setChecked(selected);
      checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
      {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
          
          EsUtil.putConfig(fragment.parentActivity, "check_wifi", isChecked ? 1: 0);
        }
      });
      
      return view;
      
    }

    /**
     * Dispatches on the row's tag; a tag other than Wi-Fi or remote yields null.
     */
    @SuppressWarnings("unchecked")
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
      Map map = (Map) getItem(position);
      int itemTag = ((Integer) map.get("tag")).intValue();
      String lable = (String) map.get("name");
      switch (itemTag)
      {
      case StorageSettingFragment.TAG_WIFI:
        return createWifiOption(lable, parent);
         
      case StorageSettingFragment.TAG_REMOTE:
        return createRemoteOption(lable, parent);
      default:
        return null;
      }
    }

  }

}
