/*
 * Shows the date and text of one notification, received as intent extras from
 * MdmNotificationActivity. When SystemConfiguration reports no modules or the locale has changed,
 * it logs a warning and calls ProcessUtils.restartECToEntry instead of showing anything.
 */
package com.garsadex.vpn.client.tablet;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.garsadex.vpn.client.service.setting.SystemConfiguration;
import com.garsadex.vpn.client.service.utils.AppUtils;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.client.tablet.resource.BaseActivity;
import com.garsadex.vpn.client.tablet.utils.ProcessUtils;

public class MdmNotificationDetailActivity extends BaseActivity {
	private static final String TAG = "MdmNotifyDetailActivity";

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		if (SystemConfiguration.getInstance().isNoModules() || AppUtils.hasLocaleChanged()) {
			// The process state was lost, so start over from the entry screen
			super.onCreate(null);
			Log.warn(TAG, "EC has crash. so restart");
			ProcessUtils.restartECToEntry(this);
		} else {
			setContentView(R.layout.mdm_notification_detail);
			getWindow().setBackgroundDrawableResource(R.drawable.white);
			final ActionBar bar = getActionBar();
			// getActionBar can return null when the window has no action bar, so styling is
			// skipped then.
			if (bar != null) {
				bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.soter_bg));
				bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_USE_LOGO);
				bar.setTitle(R.string.notification_detail);
			}
			Intent intent = getIntent();
			if (intent != null) {
				Bundle bundle = intent.getExtras();
				if (bundle != null) {
					String date = bundle.getString(MdmNotificationActivity.EXTRAS_KEY_DATE);
					// Each extra is applied on its own; a missing one leaves that view's text from
					// the layout.
					if (date != null) {
						TextView dateView = (TextView) findViewById(R.id.detail_date);
						dateView.setText(date);
					}
					String message = bundle.getString(MdmNotificationActivity.EXTRAS_KEY_MESSAGE);
					if (message != null) {
						TextView messageView = (TextView) findViewById(R.id.detail_message);
						messageView.setText(message);
					}
				}
			}
		}
	}
}
