/*
 * Dialog button handler for a selection of files. It first deletes any file with the first entry's
 * name from the "__local" folder under the user's local home directory. It then runs checks in
 * order: storage capacity, then the tool view's network check, then EsUtil.isAvailable. The first
 * failed check ends the chain with a toast or a dialog, and when all pass the tool view checks for
 * the same file.
 */
package com.garsadex.vpn.client.tablet.easyfile.data;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.garsadex.vpn.client.service.easyfile.ESCommon;
import com.garsadex.vpn.client.service.easyfile.ESFile;
import com.garsadex.vpn.client.service.easyfile.EsUtil;

import java.io.File;
import java.util.ArrayList;

class EsToolViewClosure5 implements DialogInterface.OnClickListener {
	final EsToolView toolView;
	final ArrayList temSelect;
	final Context context;

	EsToolViewClosure5(EsToolView view, ArrayList list, Context context) {
		this.toolView = view;
		this.temSelect = list;
		this.context = context;
	}

	@Override
	public void onClick(DialogInterface arg0, int arg1) {
		// Only the first selected entry names the local file; an empty list makes get(0) throw
		// before anything is deleted.
		String name = ((ESFile) temSelect.get(0)).getName();
		String path = ESCommon.getInstance().getUserLocalHomeDir()
				+ "/__local" + File.separator + name;

		File file = new File(path);
		file.delete();

		if (!EsUtil.capacityEnough(context, temSelect)) {
			Toast.makeText(context, 2131492931, Toast.LENGTH_SHORT).show();
		} else {
			// 检查网络
			if (!this.toolView.detectNetwork()) {
				String message = context.getString(2131492962,
						EsUtil.convertUnit(context,
								EsUtil.getFileSize(temSelect)));
				this.toolView.showNetworkDialog("check_wifi", message);
			} else {
				if (!EsUtil.isAvailable(context)) {
					this.toolView.showCapacityDialog();
				} else {
					this.toolView.checkSameFile();
				}
			}
		}
	}
}
