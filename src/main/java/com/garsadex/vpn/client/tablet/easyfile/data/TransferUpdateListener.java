/*
 * Single-method callback that receives an Intent through update.
 */
package com.garsadex.vpn.client.tablet.easyfile.data;

import android.content.Intent;

public abstract interface  TransferUpdateListener {
	
	
	public abstract void update(Intent arg0);
	
}
