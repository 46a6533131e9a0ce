/*
 * Click handler that wraps its one file in a new list and asks the tool view to confirm deleting
 * it through the given file manager. It then closes the popup and tags the file with the user data
 * "delete".
 */
package com.garsadex.vpn.client.tablet.easyfile.data;

import android.view.View;

import com.garsadex.vpn.client.service.easyfile.BaseFM;
import com.garsadex.vpn.client.service.easyfile.ESFile;

import java.util.ArrayList;

class EsToolViewClosure9 implements View.OnClickListener {

	final EsToolView toolView;
	final ESFile item;
	final BaseFM fm;

	EsToolViewClosure9(EsToolView view, ESFile file, BaseFM fm) {
		this.toolView = view;
		this.item = file;
		this.fm = fm;
	}

	@Override
	public void onClick(View arg0) {
		ArrayList list = new ArrayList();
		list.add(item);
		this.toolView.showConfirmDelete(fm, list);
		this.toolView.dismissPopWindow();

		this.item.setUserData(new String("delete"));
	}
}
