/*
 * Shows the programs of the open RDP sessions in a list and keeps it current by acting as a
 * Handler that register passes to the session manager. register and unregister must bracket the
 * time the list is in use; handleMessage forwards program events and state changes to the adapter,
 * and a tap either opens an action dialog, switches the current RdpViewActivity to the chosen
 * session, or starts a new one.
 */
package com.garsadex.vpn.client.rdp.tablet;

import com.garsadex.vpn.client.tablet.R;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.garsadex.vpn.client.rdp.RdpSessionManager;
import com.garsadex.vpn.client.rdp.session.RdpSession;
import com.garsadex.vpn.client.rdp.session.RefreshItem;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.client.tablet.resource.RcNavActivity;

public class ProgramListView extends Handler implements AdapterView.OnItemClickListener
{
	private final static String TAG = ProgramListView.class.getSimpleName();

	Context context = null;
	private ListView listView = null;
	private ProgramActionDialog actionDialog = null;

	public ProgramListView(Context context)
	{
		this.context = context;

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		listView = (ListView)inflater.inflate(R.layout.program_list, null);

		listView.setOnItemClickListener(this);
		listView.setAdapter(new ProgramListAdapter(context, RdpSessionManager.getInstance().getSessionInfos(true)));
	}

	final void startRdpView(Context context, long id)
	{
		Bundle args = new Bundle();
		args.putLong("sessionID", id);

		Intent intent = new Intent(context, RdpViewActivity.class);
		intent.putExtras(args);

		context.startActivity(intent);
	}

	public View getView()
	{
		return listView;
	}

	public void register()
	{
		RdpSessionManager.getInstance().notifySessions(2, this);
	}

	public void unregister()
	{
		RdpSessionManager.getInstance().dispatchToSessions(2, this);
	}

	@Override
	public void handleMessage(Message msg)
	{
		RdpSession rdpSession = (RdpSession)msg.obj;
		// Messages whose session is null or no longer in the manager's session map are dropped, so
		// updates for a closed session never reach the adapter.
		if (rdpSession == null || RdpSessionManager.getInstance().getSessionMap().containsValue(rdpSession) == false)
		{
			Log.error(TAG, "program listView handler message, msg obj is null.");
			return;
		}

		switch (msg.what)
		{
			case 9:
			{
				((ProgramListAdapter)listView.getAdapter()).onProgramEvent(rdpSession, msg.arg1, msg.arg2);
				break;
			}

			case 1:
			{
				((ProgramListAdapter)listView.getAdapter()).updateProgramStates(rdpSession, msg.arg1);
				break;
			}

			default:
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		RefreshItem refreshItem = (RefreshItem)view.getTag();
		if (refreshItem == null)
		{
			Log.error(TAG, "get rdp record fail, record is null.");
			return;
		}

		// The item's endTime field is used as the session key for the lookup.
		final RdpSession session = RdpSessionManager.getInstance().getSession(refreshItem.endTime);
		if (session == null)
		{
			Log.error(TAG, "do not exist session , id is:" + refreshItem.endTime);
			return;
		}

		// For rcType 2 or 5, an item in state 4 opens the action dialog and stops here; any other
		// state sends option 61475 with the item's lastUpdate value before switching views.
		if (session.getOptions().rcType == 2 || session.getOptions().rcType == 5)
		{
			if (refreshItem.state == 4)
			{
				// Any dialog still showing is dismissed first, so at most one action dialog from
				// this list is shown.
				if (actionDialog != null && actionDialog.isAdded())
					actionDialog.dismiss();

				actionDialog = new ProgramActionDialog(this, session, refreshItem);
				actionDialog.show(((Activity)context).getFragmentManager(), "kill program dialog");
				return;
			}

			session.getConnection().sendAppOption(61475, refreshItem.lastUpdate);
		}

		// Inside an RdpViewActivity the list closes and the activity switches to the session; from
		// any other context a new RdpViewActivity is started with the session's lastActivity value
		// as its sessionID extra.
		if (context instanceof RdpViewActivity)
		{
			((RdpViewActivity)context).dismissProgramList();
			if (session.getOptions().rcType != 2 && session.getOptions().rcType != 5 || refreshItem.state != 4)
				((RdpViewActivity)context).setSession(session);
		}
		else
		{
			if (context instanceof RcNavActivity)
				((RcNavActivity)context).hideProgramList();

			startRdpView(RdpSessionManager.getInstance().getContext(), session.lastActivity);
		}
	}
}
