/*
 * Wraps a ProgramListView in a dialog fragment: the list is built and registered for updates when
 * the dialog is created, unregistered when it is dismissed, and the program-list toolbar button is
 * then reset.
 */
package com.garsadex.vpn.client.rdp.tablet;

import com.garsadex.vpn.client.tablet.R;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

public class ProgramListDialog extends DialogFragment
{
	private Context context = null;
	private ProgramListView listView = null;

	public ProgramListDialog(Context context)
	{
		this.context = context;
	}

	/**
	 * Used when the framework recreates the fragment; with no context stored, onCreateDialog falls
	 * back to the default dialog and onResume dismisses it.
	 */
	public ProgramListDialog()
	{
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		if (context == null)
			return super.onCreateDialog(savedInstanceState);

		listView = new ProgramListView(context);
		listView.register();

		Dialog dialog = new Dialog(getActivity());
		dialog.setTitle(R.string.button_progress_list);
		dialog.setContentView(listView.getView());

		return dialog;
	}

	@Override
    public void onDismiss(DialogInterface dialog)
    {
	    super.onDismiss(dialog);

	    if (listView != null)
	    	listView.unregister();

	    if (context != null && context instanceof RdpViewActivity)
	    	((RdpViewActivity)context).getToolBar().setButtonState(R.id.ktIbProgramList_RdpView_Tablet, false);
    }

	@Override
	public void onResume()
	{
		super.onResume();
		if (context == null)
			super.dismiss();
	}
}
