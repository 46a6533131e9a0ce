/*
 * Turns an MDM command dictionary into a stored message and a system notification. onNotification
 * reads the "Command" entry, base64-decodes its content and saves it with a timestamp converted
 * from seconds to milliseconds. It then posts a notification whose tap opens
 * MdmNotifyLaunchActivity. A five-slot ring of notification ids caps how many of these stay
 * visible: each new post cancels the id in the slot it reuses. The ring and the id counter are
 * instance state, so the cap holds only per instance.
 */
package com.garsadex.vpn.client.service.mdm.operation;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.garsadex.vpn.client.service.mdm.ResourceUtil;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.dd.plist.Base64;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSString;

public class MdmNotification
{
	private static final String TAG = "MdmMessage";
	public static final String ACTION_NOFITY = "com.garsadex.vpn.client.service.action.NOTIFY";
	public static final String REQUEST_TYPE = "Message";
	public static final String EXTRA_NOTIFICATION_MORE = "com.garsadex.vpn.client.service.extra.notification.more";

	private static final String KEY_DATE = "time";
	private static final String KEY_CONTENT = "Content";

	private static final int MAX_COUNT = 5;
	/**
	 * Ring of posted notification ids; zero marks an empty slot, and assigned ids start at 1000
	 * and only rise.
	 */
	private int[] mNotifyIds = new int[MAX_COUNT];
	private int mNotifyIndex = 0;
	private int mNotifyId = 1000;

	private static final int MAX_TICKER_LENGTH = 20;

	private NotificationManager mNotifyManager;
	private PowerManager mPowerManager;
	private Context mContext;

	public MdmNotification(Context context)
	{
		mContext = context;
		mNotifyManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mPowerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);

		for (int i = 0; i < mNotifyIds.length; i++)
		{
			mNotifyIds[i] = 0;
		}
	}

	public void onNotification(NSDictionary args)
	{
		if (args == null)
		{
			return;
		}

		NSDictionary cmd = (NSDictionary) args.objectForKey("Command");

		if (cmd == null)
		{
			return;
		}

		String hint = mContext.getString(ResourceUtil.getStringId(mContext,
				"mdm_notification"));
		// A missing Content entry falls back to an empty string instead of failing the cast.
		String text = ((NSString) cmd.getOrDefault(KEY_CONTENT, new NSString(""))).getContent();

		byte[] data = null;
		String ctn = null;
		try
		{
			data = Base64.decode(text);
			ctn = new String(data);
		} catch (Exception e)
		{
			// If decoding fails, the message is dropped: nothing is saved and nothing is shown.
			Log.error(TAG, "decode notification msg fail", e.getCause());
			return;
		}

		// The command time is in seconds and defaults to now in seconds, so 12 is stored below as
		// 12000 milliseconds.
		long time = ((NSNumber) cmd.getOrDefault(KEY_DATE, NSNumber.wrap(System
				.currentTimeMillis() / 1000))).longValue();

		MdmDb.saveNotification(mContext, time * 1000, ctn);

		Intent intent = new Intent(mContext, MdmNotifyLaunchActivity.class);

		// Ticker truncation: a 25-character message becomes its first 20 characters plus "...",
		// while a 20-character one is kept whole.
		String subCtn = ctn.length() <= MAX_TICKER_LENGTH ? ctn.substring(0, ctn.length())
				: ctn.substring(0, MAX_TICKER_LENGTH) + "...";
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Request code 0 with FLAG_UPDATE_CURRENT makes every notification share and refresh one
		// PendingIntent.
		PendingIntent pi = PendingIntent.getActivity(mContext, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new Notification.Builder(mContext).setContentTitle(hint)
				.setContentText(ctn).setTicker(subCtn)
				.setContentIntent(pi)
				.setWhen(System.currentTimeMillis())
				.setSmallIcon(ResourceUtil.getDrawableId(mContext,
						"notification_online")).getNotification();

		/*
		 * Cancel the notification when it is clicked, and alert only once
		 */
		notification.flags = Notification.FLAG_AUTO_CANCEL
				| Notification.FLAG_ONLY_ALERT_ONCE;

		notification.defaults |= Notification.DEFAULT_SOUND
				| Notification.DEFAULT_LIGHTS;

		/*
		 * Vibrate only while the screen is off
		 */
		if (!mPowerManager.isScreenOn())
			notification.defaults |= Notification.DEFAULT_VIBRATE;

		// The index advances before use, so the first post takes slot 1. Ids 1000 to 1004 fill
		// slots 1 to 4 and then 0. The sixth post returns to slot 1, cancels 1000 and stores 1005.
		mNotifyIndex = (mNotifyIndex + 1) % MAX_COUNT;
		if (mNotifyIds[mNotifyIndex] != 0)
			mNotifyManager.cancel(mNotifyIds[mNotifyIndex]);

		mNotifyIds[mNotifyIndex] = mNotifyId++;
		mNotifyManager.notify(mNotifyIds[mNotifyIndex], notification);
	}
}
