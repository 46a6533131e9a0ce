/*
 * Backs the list of remote programs shown over an RDP session, with one row per RefreshItem in a
 * map taken from RdpSessionManager. getView builds the rows and records them in viewMap, so that
 * updateProgramStates and onProgramEvent can find one session's rows as events arrive and update
 * them in place. A row matches a session when its endTime equals the session's lastActivity and
 * its startTime is non-zero. When the map is reloaded, viewMap is cleared on the next getView call
 * rather than at once.
 */
package com.garsadex.vpn.client.rdp.tablet;

import com.garsadex.vpn.client.tablet.R;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsadex.vpn.client.rdp.RdpSessionManager;
import com.garsadex.vpn.client.rdp.session.RdpSession;
import com.garsadex.vpn.client.rdp.session.RefreshItem;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.client.tablet.resource.RcNavActivity;
import com.garsadex.vpn.rdp.proto.FileItem;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class ProgramListAdapter extends BaseAdapter implements OnClickListener
{
	private static final String TAG = "d";

	/**
	 * Indexed by program state; a state at or beyond the nine entries falls back to the first
	 * colour, so state 3 is green and state 12 is white.
	 */
	private static final int[] TEXT_COLORS = { Color.WHITE, Color.WHITE, Color.GRAY,
			Color.GREEN, Color.RED, Color.RED, Color.WHITE, Color.RED, Color.RED};

	private Context context = null;
	/**
	 * Snapshot that getCount and getView read; it is replaced by a fresh getSessionInfos(false)
	 * call after a close and on some events.
	 */
	private Map programMap = null;
	/**
	 * Row view for each program, keyed by the RefreshItem itself; a TreeMap built without a
	 * comparator orders its keys by their natural ordering.
	 */
	private Map viewMap = null;
	/**
	 * Set whenever programMap is reloaded, so the next getView drops stale rows before building
	 * new ones.
	 */
	private boolean needsRefresh = false;

	public ProgramListAdapter(Context context, Map programMap)
	{
		this.context = context;
		this.programMap = programMap;
		this.viewMap = new TreeMap();
	}

	private String getStatusText(int index)
	{
		String[] statusText = context.getResources().getStringArray(2130771974);
		
		// An out-of-range state reuses the first string, which matches the colour fallback in
		// TEXT_COLORS.
		if (index >= statusText.length)
		{
			return statusText[0];
		}
		else
		{
			return statusText[index];
		}
	}

	private void updateIcon(View convertView, RefreshItem program)
	{
		ImageView iconImage = (ImageView) convertView.findViewById(R.id.imageProgIcon);
		iconImage.setImageDrawable(program.icon);
	}

	private void closeProgram(RdpSession session, RefreshItem program)
	{
		// Zeroing startTime stops this item from matching in updateProgramStates and
		// onProgramEvent, even before the list is rebuilt.
		program.startTime = 0;
		RdpSessionManager.getInstance().closeSession(program.endTime);

		if (context instanceof RdpViewActivity)
		{
			((RdpViewActivity) context).getToolBar().refreshInfo();
			((RdpViewActivity) context).onSessionRemoved(session);
		}

		programMap = RdpSessionManager.getInstance().getSessionInfos(false);
		needsRefresh = true;

		// With no programs left, the list is hidden through whichever host activity owns it;
		// otherwise the rows are rebuilt.
		if (programMap.size() == 0)
		{
			if (context instanceof RdpViewActivity)
			{
				((RdpViewActivity) context).dismissProgramList();
			}
			else if (context instanceof RcNavActivity)
			{
				((RcNavActivity) context).hideProgramList();
			}
		}
		else
		{
			notifyDataSetChanged();
		}
	}

	// true when the session has neither named programs nor tray entries left
	private boolean hasNoPrograms(RdpSession session)
	{
		int count = 0;

		// Iterated under the map's own lock, the same lock this class takes for every read of that
		// map.
		synchronized(session.getConnection().getConn().rdpProgramMap)
		{
			for (FileItem program : (Collection<FileItem>) session.getConnection().getConn().rdpProgramMap.values())
			{
				if (!program.isDirectory && program.name.length() != 0)
				{
					++count;
				}
			}
		}
		
		int trayCount = session.getConnection().getConn().getTrayCount();
		return count == 0&&trayCount==0;
	}

	private void updateName(View convertView, RefreshItem program)
	{
		TextView progNameText = (TextView) convertView.findViewById(R.id.textProgName);
		progNameText.setText(program.name);
	}

	private void showError(View convertView, RefreshItem program)
	{
		if (program.state == 2)
		{
			Log.error(TAG, "program errror!");
		}

		updateStatus(convertView, program);
	}

	private void updateStatus(View convertView, RefreshItem program)
	{
		ImageView closeImage = (ImageView) convertView.findViewById(R.id.imageProgClose);
		TextView progStatusText = (TextView) convertView.findViewById(R.id.textProgStatus);

		// State 1 shows the close button, tagged with the item so that onClick knows which program
		// to close; any other state shows its status text instead.
		if (program.state == 1)
		{
			closeImage.setVisibility(View.VISIBLE);
			progStatusText.setVisibility(View.INVISIBLE);
			closeImage.setOnClickListener(this);
			closeImage.setTag(program);
		}
		else
		{
			closeImage.setVisibility(View.INVISIBLE);
			progStatusText.setVisibility(View.VISIBLE);
			progStatusText.setText(getStatusText(program.state));
			progStatusText.setTextColor(program.state < TEXT_COLORS.length ? TEXT_COLORS[program.state]
					: TEXT_COLORS[0]);
		}
	}

	public void updateProgramStates(RdpSession session, int flags)
	{
		if (session == null)
			return;

		Set viewSet = viewMap.keySet();

		for (Object element : viewSet)
		{
			RefreshItem program = (RefreshItem) element;

			if (program.endTime == session.lastActivity && program.startTime != 0)
			{
				// Only the exact value 0x40000001 closes a row; closeProgram replaces programMap,
				// and the loop stops after the first matching row.
				if (flags == 0x40000001)
				{
					closeProgram(session, program);
					break;
				}
				else
				{
					View convertView = (View) viewMap.get(program);

					FileItem appItem = null;

					// The 0x10000000 bit is checked before 0x20000000. With it set, the state
					// comes from the connection entry's kind, or becomes 1, the closable state,
					// when the entry is gone.
					if ((flags & 0x10000000) != 0)
					{
						synchronized(session.getConnection().getConn().rdpProgramMap)
						{
							appItem = (FileItem) session.getConnection().getConn().rdpProgramMap
								.get(program.lastUpdate);
						}

						if (appItem == null)
						{
							program.state = 1;
						}
						else
						{
							program.state = appItem.kind;
						}
					}
					else if ((flags & 0x20000000) != 0)
					{
						program.state = 8;
					}
					else
					{
						program.state = 7;
					}

					updateStatus(convertView, program);
				}
			}
		}

		notifyDataSetChanged();
	}

	public void onProgramEvent(RdpSession session, long lastUpdate, int type)
	{
		FileItem appItem = null;

		if (session == null)
		{
			return;
		}

		// Types 1 and 6 only reload the whole map; getView then rebuilds every row because
		// needsRefresh makes it clear viewMap.
		if (type == 1 || type == 6)
		{
			if (context instanceof RdpViewActivity)
			{
				((RdpViewActivity) context).getToolBar().refreshInfo();
			}

			programMap = RdpSessionManager.getInstance().getSessionInfos(false);
			needsRefresh = true;
		}
		else
		{
			Set viewSet = viewMap.keySet();

			for (Object element : viewSet)
			{
				RefreshItem program = (RefreshItem) element;

				// Unlike updateProgramStates, the row must also match the event's lastUpdate, so
				// only rows of that one program change.
				if (session.lastActivity == program.endTime && program.lastUpdate == lastUpdate
						&& program.startTime != 0)
				{
					View convertView = (View) viewMap.get(program);

					switch (type)
					{
						case 2:
							// If the session has no named programs and no tray entries left, the
							// row is closed; otherwise the map is reloaded.
							if (hasNoPrograms(session))
							{
								closeProgram(session, program);
								continue;
							}
							else
							{
								if (context instanceof RdpViewActivity)
								{
									((RdpViewActivity) context).getToolBar().refreshInfo();
								}
								programMap = RdpSessionManager.getInstance()
										.getSessionInfos(false);
								needsRefresh = true;
								continue;
							}

						case 3:
							synchronized(session.getConnection().getConn().rdpProgramMap)
							{
								appItem = (FileItem) session.getConnection().getConn().rdpProgramMap
									.get(lastUpdate);
							}

							if (appItem != null)
							{
								program.name = appItem.name;
								updateName(convertView, program);
							}
							break;

						case 4:
							synchronized(session.getConnection().getConn().rdpProgramMap)
							{
								appItem = (FileItem) session.getConnection().getConn().rdpProgramMap
									.get(lastUpdate);
							}

							if (appItem != null)
							{
								program.icon = appItem.icon;
								updateIcon(convertView, program);
							}
							break;

						case 5:
							synchronized(session.getConnection().getConn().rdpProgramMap)
							{
								appItem = (FileItem) session.getConnection().getConn().rdpProgramMap
									.get(lastUpdate);
							}

							if (appItem != null)
							{
								program.state = appItem.kind;
								showError(convertView, program);
							}
							break;
					}
				}
			}
		}

		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return programMap.size();
	}

	@Override
	public Object getItem(int position)
	{
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (needsRefresh)
		{
			viewMap.clear();
			needsRefresh = false;
		}

		if (position < 0 || position >= programMap.size())
		{
			return convertView;
		}

		// Row order follows programMap's iteration order, and the array is built again for every
		// row requested.
		Object[] programs = programMap.values().toArray();
		RefreshItem program = (RefreshItem) programs[position];

		// A new row is inflated on every call, and the recycled view passed in is not reused.
		convertView = LayoutInflater.from(context).inflate(2131296336, parent, false);
		convertView.setTag(program);

		ImageView iconImage = (ImageView) convertView.findViewById(R.id.imageProgIcon);
		iconImage.setImageDrawable(program.icon);

		TextView progNameText = (TextView) convertView.findViewById(R.id.textProgName);
		progNameText.setText(program.name);
		updateStatus(convertView, program);
		
		// States 2 and 5 turn on auto refresh, with this adapter as the target; every other state
		// turns it off.
		if(program.state == 2 || program.state == 5)
		{
			program.setAutoRefresh(true, this);
		}
		else
		{
			program.setAutoRefresh(false, null);
		}

		viewMap.put(program, convertView);

		return convertView;
	}

	@Override
	public void onClick(View v)
	{
		RdpSession session = null;
		RefreshItem program = (RefreshItem)v.getTag();

		// The state is set to 2 before the session lookup, so it stays 2 even when the session is
		// missing.
		program.state = 2;

		session = RdpSessionManager.getInstance().getSession(program.endTime);
		if (null == session)
		{
			Log.error(TAG, "do not exist session, id is:" + program.endTime);
			return;
		}

		int port = RdpSessionManager.getInstance().getPort();
		int rcType = session.getOptions().rcType;
		// With a port of at least 4 and an rcType other than 1, 3 or 4, the option code is sent
		// and the row is redrawn. Otherwise the program is closed locally at once: port 5 with
		// rcType 2 sends the code, while port 3 closes the program.
		if (port >= 4 && rcType != 1 && rcType != 3
				&& rcType != 4) {
			session.getConnection().sendAppOption(61474, program.lastUpdate);
			// The close image's parent is passed in, because updateStatus looks up the close image
			// and the status text inside it.
			updateStatus((View) v.getParent(), program);
		} else {
			closeProgram(session, program);
		}
	}
}
