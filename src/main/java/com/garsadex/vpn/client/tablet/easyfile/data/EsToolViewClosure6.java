/*
 * Dialog button handler that asks EsUtil to fill an Intent for opening the stored path with an
 * app, then acts on the returned code. Code 0 starts the activity, codes 132 and 133 each show a
 * toast, and any other code does nothing.
 */
package com.garsadex.vpn.client.tablet.easyfile.data;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.garsadex.vpn.client.service.easyfile.EsUtil;

class EsToolViewClosure6 implements DialogInterface.OnClickListener {
	final EsToolView toolView;
	final Context context;
	final String pathFile;

	EsToolViewClosure6(EsToolView view, Context context, String s) {
		this.toolView = view;
		this.context = context;
		this.pathFile = s;
	}

	@Override
	public void onClick(DialogInterface arg0, int arg1) {
		Intent i = new Intent();
		int openState = EsUtil.openFileWithApp(context, i, this.pathFile);

		if (0 == openState) {
			// startActivity can still throw for a filled Intent, so that failure shows the same
			// toast as code 133.
			try {
				this.context.startActivity(i);

			} catch (Exception e) {
				Toast.makeText(this.context,
						2131493187,
						Toast.LENGTH_SHORT).show();
			}

		} else if (132 == openState) {
			Toast.makeText(this.context,
					2131493177,
					Toast.LENGTH_SHORT).show();
		} else if (133 == openState) {
			Toast.makeText(this.context,
					2131493187,
					Toast.LENGTH_SHORT).show();
		}
	}
}
