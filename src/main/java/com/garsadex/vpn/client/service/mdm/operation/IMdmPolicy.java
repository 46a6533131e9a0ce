/*
 * Lifecycle contract for an MDM policy: it is started with a context and manager, fed policy
 * dictionaries, then stopped or cleared.
 */
package com.garsadex.vpn.client.service.mdm.operation;

import android.content.Context;

import com.dd.plist.NSDictionary;

public interface IMdmPolicy {

	public void onStart(Context context, MdmPolicyManager parent);

	public void onStop();

	public void onClear();

	public boolean onUpdatePolicy(NSDictionary dictionary, boolean basicUpdated);
}
