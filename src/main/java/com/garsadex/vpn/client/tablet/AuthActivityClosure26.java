/*
 * List item listener for the certificate picker that starts certificate authentication with the
 * chosen file and its label.
 */
package com.garsadex.vpn.client.tablet;

import android.content.DialogInterface;

import java.io.File;

class AuthActivityClosure26 implements DialogInterface.OnClickListener {
	final AuthActivity activity;
	final File[] files;
	final String[] listItems;
	
	AuthActivityClosure26(AuthActivity act, File[] files, String[] items) {
		activity = act;
		this.files = files;
		this.listItems = items;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// files and listItems are parallel arrays; any index outside files' range, such as a
		// negative button code, does nothing.
		if (which >= 0 && which < files.length) {
			activity.doCertAuth(files[which], listItems[which]);
		}
	}
}
