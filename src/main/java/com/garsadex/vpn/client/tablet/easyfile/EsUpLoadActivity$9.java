/*
 * OK in the new-folder dialog: checks the typed name, closes the dialog, and creates the folder in
 * the current remote path on a background thread.
 */
package com.garsadex.vpn.client.tablet.easyfile;

import android.content.DialogInterface;
import android.widget.EditText;

import com.garsadex.vpn.client.service.easyfile.EsUtil;

class EsUpLoadActivity$9 implements DialogInterface.OnClickListener
{
	final EsUpLoadActivity activity;
	final EditText text;
	
	EsUpLoadActivity$9(EsUpLoadActivity activity, EditText text)
	{
		this.activity = activity;
		this.text = text;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Empty raw text keeps the dialog open, so the user can still type a name.
		if (text.getEditableText().toString().equals(""))
		{
			activity.isDismiss(dialog, false);
			return;
		}

		String name = EsUtil.removeBlankString(text
				.getEditableText().toString());
		activity.isDismiss(dialog, true);

		// Nothing is created when removeBlankString leaves an empty name or when the view is at
		// the top-level list.
		if (name.equals("") || activity.mRemotePath.equals(""))
		{
			return;
		}

		//执行新建文件夹操作
		activity.showLoadProgress();
		new EsUpLoadActivity$9$1(this,name).start();
	}
}
