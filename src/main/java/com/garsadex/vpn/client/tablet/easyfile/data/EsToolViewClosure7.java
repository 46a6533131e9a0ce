/*
 * Popup click handler that opens its one file through the given file manager and then closes the
 * tool view's popup window.
 */
package com.garsadex.vpn.client.tablet.easyfile.data;

import android.view.View;

import com.garsadex.vpn.client.service.easyfile.BaseFM;
import com.garsadex.vpn.client.service.easyfile.ESFile;

class EsToolViewClosure7 implements View.OnClickListener {
	final EsToolView toolView;
	final BaseFM fm;
	final ESFile item;

	EsToolViewClosure7(EsToolView view, BaseFM fm, ESFile file) {
		this.toolView = view;
		this.fm = fm;
		this.item = file;
	}

	@Override
	public void onClick(View arg0) {
		this.fm.openFile(this.item);
		this.toolView.dismissPopWindow();
	}
}
