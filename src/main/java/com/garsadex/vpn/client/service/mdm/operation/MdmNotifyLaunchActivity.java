/*
 * Runs when the notification is tapped and picks a screen by whether the package name contains
 * "phone". It starts that screen through a reflective class lookup, then closes itself.
 */
package com.garsadex.vpn.client.service.mdm.operation;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garsadex.vpn.client.service.utils.logger.Log;

public class MdmNotifyLaunchActivity extends Activity
{
	private static final String TAG = "MdmNotifyLaunchActivity";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		String packageName = getPackageName();

		if (packageName.contains("phone"))
		{
			// Only the phone variant broadcasts the notify action before launching.
			sendBroadcast(new Intent(MdmNotification.ACTION_NOFITY));

			try
			{
				// If the target class is absent, the failure is only logged.
				Class<?> clazz = Class.forName(packageName + ".ResourceTabActivity");
				startActivity(new Intent(this, clazz));
			} catch (Exception e)
			{
				Log.error(TAG, "launch ResourceTabActivity fail", e);
			}
		} else
		{
			try
			{
				Class<?> clazz = Class.forName(packageName + ".MdmNotificationActivity");
				startActivity(new Intent(this, clazz));
			} catch (Exception e)
			{
				Log.error(TAG, "launch ResourceTabActivity fail", e);
			}
		}

		// Finishes in every case, so this screen never stays in the back stack.
		finish();
	}
}
