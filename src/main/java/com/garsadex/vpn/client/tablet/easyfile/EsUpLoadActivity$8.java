/*
 * OK in the non-WiFi warning dialog: stores the checkbox state under the given key, then continues
 * to the name-conflict check.
 */
package com.garsadex.vpn.client.tablet.easyfile;

import android.content.DialogInterface;
import android.widget.CheckBox;

import com.garsadex.vpn.client.service.easyfile.EsUtil;

class EsUpLoadActivity$8 implements DialogInterface.OnClickListener
{
	final EsUpLoadActivity activity;
	final CheckBox checkBox;
	final String key;
	
	EsUpLoadActivity$8(EsUpLoadActivity activity, CheckBox check, String key)
	{
		this.activity = activity;
		this.checkBox = check;
		this.key = key;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// With the check_wifi key used by the OK button, a saved 1 makes detectNetwork return true
		// on non-WiFi networks, skipping this dialog next time.
		int value = (checkBox.isChecked() ? 1 : 0);
		EsUtil.putConfig(activity, key, value);
		activity.checkSameFile();
		dialog.dismiss();
	}
}
