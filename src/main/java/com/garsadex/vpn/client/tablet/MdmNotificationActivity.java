/*
 * Lists the notifications held by the MDM service and opens one in a detail screen when it is
 * tapped. If SettingCache.offlineFlag is false, the screen goes to WelcomeActivity and closes.
 * Otherwise it binds MdmService. Once connected, it fetches the items, turns each into a
 * NotifyItem row with a formatted date, and posts the new list through mHandler. The handler swaps
 * in mMessages and rebuilds the adapter. A registered callback repeats the fetch whenever the
 * service reports a new notification. onDestroy removes that callback and unbinds.
 */
package com.garsadex.vpn.client.tablet;

import android.app.ActionBar;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.vpn.client.service.manager.SFApplication;
import com.garsadex.vpn.client.service.mdm.IMdmManager;
import com.garsadex.vpn.client.service.mdm.IMdmNewNotifyCallback;
import com.garsadex.vpn.client.service.mdm.MdmNotifyItem;
import com.garsadex.vpn.client.service.mdm.MdmService;
import com.garsadex.vpn.client.service.setting.SettingCache;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.client.tablet.resource.BaseActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MdmNotificationActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	private static final String TAG = "MdmNotificationActivity";

	/**
	 * Only message code mHandler acts on; obj carries the freshly built row list.
	 */
	private static final int MSG_REFRESH_LIST = 0;

	public static final String EXTRAS_KEY_DATE = "extras.date";
	
	public static final String EXTRAS_KEY_MESSAGE = "extras.message";

	private NotifyItemAdapter mAdapter;

	private SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	/**
	 * The no-argument Handler uses the looper of the constructing thread, which for an activity is
	 * the main thread, so list swaps and ListView updates happen there even when the fetch ran on
	 * a binder thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_REFRESH_LIST) {
				// With no list attached, the previous rows are kept but still rebound.
				if (msg.obj != null) {
					mMessages = (ArrayList) msg.obj;
				}
				loadMessages();
			}
		}
	};

	/**
	 * READ of 0 means unread and shows the icon; any other value hides it.
	 */
	final class NotifyItem {
		public int ICON_ID;
		public String MESSAGE;
		public String DATE;
		public int READ;
		public int ID;

		NotifyItem(int id, int resId, String message, String date, int read) {
			ID = id;
			ICON_ID = resId;
			MESSAGE = message;
			DATE = date;
			READ = read;
		}
	}

	final class ViewHolder {
		public ImageView icon;
		public TextView message;
		public TextView date;
	}

	final class NotifyItemAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		NotifyItemAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mMessages.size();
		}

		/**
		 * Returns no item or id; onItemClick reads mMessages by position instead.
		 */
		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A recycled row already carries its ViewHolder in the tag, which saves repeating the
			// findViewById lookups.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.mdm_notification_list_item, null);
				holder.icon = (ImageView) convertView.findViewById(R.id.msg_icon);
				holder.message = (TextView) convertView.findViewById(R.id.msg_text);
				holder.date = (TextView) convertView.findViewById(R.id.msg_date);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			NotifyItem item = (NotifyItem) mMessages.get(position);
			if (item != null) {
				// Resource 0 clears the background, so a recycled view never keeps the icon of a
				// previously unread row.
				holder.icon.setBackgroundResource(item.READ == 0 ? item.ICON_ID : 0);
				holder.message.setText(item.MESSAGE);
				holder.date.setText(item.DATE);
			}

			return convertView;
		}

	}

	/**
	 * Raw list of NotifyItem, replaced whole by the handler rather than edited in place.
	 */
	ArrayList mMessages = new ArrayList();
	IMdmManager mMdmManager;

	/**
	 * A new adapter is attached on each refresh, so the ListView rereads its count and rows from
	 * the current mMessages.
	 */
	final void loadMessages() {
		mAdapter = new NotifyItemAdapter(this);
		ListView list = (ListView) findViewById(R.id.msg_list);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(this);
	}

	/**
	 * Runs from onServiceConnected and from the binder callback. It builds a separate list and
	 * hands it over by message, never touching mMessages itself. Any failure, such as a remote
	 * error, is logged and leaves the shown list unchanged.
	 */
	final void sendRefreshListCommand() {
		List<MdmNotifyItem> items;
		try {
			items = mMdmManager.getNotifyItems();
			ArrayList newMessages = new ArrayList();
			for (MdmNotifyItem item : items) {
				// Date(long) takes milliseconds since the epoch, so getDate is read as
				// milliseconds.
				Date date = new Date(item.getDate());
				String dateText;
				// SimpleDateFormat is not thread-safe, and callback fetches may run on several
				// binder threads at once.
				synchronized (mDateFormat) {
					dateText = mDateFormat.format(date);
				}
				NotifyItem it = new NotifyItem(item.getId(), R.drawable.soter_ic_notify, item.getMessage(), dateText,
						item.getRead());
				newMessages.add(it);
			}

			mHandler.obtainMessage(MSG_REFRESH_LIST, newMessages).sendToTarget();
		} catch (Exception e) {
			Log.error(TAG, "get notification fail", e);
		}

	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		if (!SettingCache.offlineFlag) {
			Intent i = new Intent(this, WelcomeActivity.class);
			startActivity(i);
			finish();
		} else {
			setContentView(R.layout.mdm_notification_activity);
			getWindow().setBackgroundDrawableResource(R.drawable.soter_bg);
			getActionBar().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_USE_LOGO);
			getActionBar().setTitle(R.string.notification_message);
			// Bound through the application context, so onDestroy must unbind through that same
			// context.
			SFApplication.getAppContext().bindService(new Intent(this, MdmService.class), mConnection, Context.BIND_AUTO_CREATE);
		}

	}

	@Override
	public void onDestroy() {
		try {
			// Still null if the service never connected.
			if (mMdmManager != null) {
				mMdmManager.unregisterNewNotifyCallback(mNewNotifyCallback);
			}

			SFApplication.getAppContext().unbindService(mConnection);

		} catch (Exception e) {
			Log.error(TAG, "unbind mdm service fail", e);
		}
		super.onDestroy();
	}

	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// A null result leaves the list empty and no callback registered.
			mMdmManager = IMdmManager.Stub.asInterface(service);
			if (mMdmManager == null) {
				return;
			}

			try {
				// The first fetch comes before registering, so the list fills without waiting for
				// a new notification.
				sendRefreshListCommand();
				mMdmManager.registerNewNotifyCallback(mNewNotifyCallback);
			} catch (Exception e) {
				Log.error(TAG, "get notification fail", e);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {

		}
	};

	/**
	 * Called on a binder thread, so it only refetches; the handler applies the result.
	 */
	IMdmNewNotifyCallback mNewNotifyCallback = new IMdmNewNotifyCallback.Stub() {
		@Override
		public void onNewNotify() {
			sendRefreshListCommand();
		}
	};

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// Ignores positions beyond the current rows.
		if (position >= mMessages.size()) {
			return;
		}
		ImageView icon = (ImageView) view.findViewById(R.id.msg_icon);
		icon.setBackgroundResource(0);
		NotifyItem item = (NotifyItem) mMessages.get(position);
		// Clearing the icon and setting READ locally keeps the row marked read when rebound,
		// whatever the service call does.
		item.READ = 1;
		try {
			if (mMdmManager != null) {
				mMdmManager.setNotifyItemRead(item.ID);
			}
		} catch (Exception e) {
			Log.error(TAG, "update read state fail", e);
		}

		Intent intent = new Intent(this, MdmNotificationDetailActivity.class);
		// Passes the already formatted date and text under the keys MdmNotificationDetailActivity
		// reads.
		intent.putExtra(EXTRAS_KEY_DATE, item.DATE);
		intent.putExtra(EXTRAS_KEY_MESSAGE, item.MESSAGE);
		startActivity(intent);
	}

}
