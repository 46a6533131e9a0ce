/*
 * Click handler that makes its one file the tool view's only selection, sets command code 3, runs
 * the view's operation with false and then closes the popup.
 */
package com.garsadex.vpn.client.tablet.easyfile.data;

import android.view.View;

import com.garsadex.vpn.client.service.easyfile.ESFile;

class EsToolViewClosure8 implements View.OnClickListener {

	final EsToolView toolView;
	final ESFile item;

	EsToolViewClosure8(EsToolView view, ESFile file) {
		this.toolView = view;
		this.item = file;
	}

	@Override
	public void onClick(View arg0) {
		this.toolView.mTemSelect.clear();
		this.toolView.mTemSelect.add(this.item);
		this.toolView.mCmd = 3;
		this.toolView.doOpeater(false);
		this.toolView.dismissPopWindow();
	}
}
