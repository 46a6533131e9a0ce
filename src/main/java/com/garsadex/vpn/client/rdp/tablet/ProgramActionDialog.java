/*
 * Shows a two-button dialog for one remote program of one session. The button clicks go to
 * ProgramDialogPositiveListener and ProgramDialogNegativeListener, which read this fragment's
 * session and program fields.
 */
package com.garsadex.vpn.client.rdp.tablet;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.garsadex.vpn.client.rdp.session.RdpSession;
import com.garsadex.vpn.client.rdp.session.RefreshItem;

/**
 * 远程应用操作弹框。
 */
public class ProgramActionDialog extends DialogFragment
{
	final ProgramListView listView;

	RdpSession session = null;
	RefreshItem program = null;

	/**
	 * The framework recreates fragments through the no-argument constructor, which leaves session
	 * and program null, so onResume dismisses such an instance.
	 */
	public ProgramActionDialog()
	{
		super();
		this.listView = null;
	}

	public ProgramActionDialog(ProgramListView view, RdpSession session, RefreshItem program)
	{
		super();
		this.listView = view;
		this.session = session;
		this.program = program;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Without both values there is nothing to act on, so the plain Dialog from the superclass
		// is returned.
		if (session != null && program != null)
		{
			String[] statusText = listView.context.getResources().getStringArray(2130771974);
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(statusText[4]);
			builder.setPositiveButton(2131493353,
					new ProgramDialogPositiveListener(this));
			builder.setNegativeButton(2131493352,
					new ProgramDialogNegativeListener(this));

			return builder.create();
		}

		return super.onCreateDialog(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		if (session == null || program == null)
		{
			super.dismiss();
		}
	}
}
