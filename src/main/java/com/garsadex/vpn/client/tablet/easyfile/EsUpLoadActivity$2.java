/*
 * Handles the OK button by checking the chosen local file, then either running the name-conflict
 * check or first warning about a non-WiFi network.
 */
package com.garsadex.vpn.client.tablet.easyfile;

import com.garsadex.vpn.client.tablet.R;
import android.view.View;
import android.widget.Toast;

import com.garsadex.vpn.client.service.easyfile.ESCommon;
import com.garsadex.vpn.client.service.easyfile.EsUtil;

import java.io.File;

class EsUpLoadActivity$2 implements View.OnClickListener
{
	final EsUpLoadActivity activity;
	
	EsUpLoadActivity$2(EsUpLoadActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick(View view)
	{
		// mFilePath is joined to the user's local home directory by plain string concatenation,
		// with no separator added.
		File file = new File(ESCommon.getInstance().getUserLocalHomeDir()
				+ activity.mFilePath);
		if (file.exists())
		{
			// An oversized selection is reported and the screen closes without uploading.
			if (EsUtil.isFileSizeLarge(activity.mTemSelect))
			{
				Toast.makeText(activity,
						R.string.str_upload_folder_max,
						Toast.LENGTH_SHORT).show();

				activity.finish();
				return;
			}

			// detectNetwork returns false only on a connected non-WiFi network while check_wifi is
			// 0; the warning then shows the transfer size.
			if (activity.detectNetwork())
			{
				activity.checkSameFile();
			}
			else
			{
				String str = activity.getString(R.string.str_file_transfer_tips,
						EsUtil.convertUnit(activity,
								EsUtil.getFileSize(activity.mTemSelect)));
				activity.showNetworkDialog("check_wifi", str);
			}
		}
		else
		{
			Toast.makeText(activity,
					R.string.easyfile_upload_filenotexist,
					Toast.LENGTH_SHORT).show();
			activity.finish();
		}
	}
}
