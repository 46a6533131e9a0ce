/*
 * List adapter behind SessionsMListDialog that flattens the RDP session map into rows. Each
 * session gets a session row. Sessions with rcType 2 or 5 also get one program row per named,
 * non-directory entry in their connection's rdpProgramMap, but only when the manager's port is at
 * least 4. Records are never removed; getCount and getItem skip records marked deleted and program
 * rows whose isAppShown is false, so flipping those flags and calling notifyDataSetChanged changes
 * what is listed. Tapping a session row's delete icon flags it (and, for rcType 2 or 5, its
 * programs), closes the session, and dismisses the dialog once the hidden count reaches the record
 * count.
 */
package com.garsadex.vpn.client.tablet.resource;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsadex.vpn.client.rdp.RdpSessionManager;
import com.garsadex.vpn.client.rdp.session.RdpSession;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.client.tablet.R;
import com.garsadex.vpn.rdp.proto.FileItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class SessionsMAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * Owning dialog. getView and onClick write its rappSessionCount and hiddenItems counters.
     */
    final SessionsMListDialog dialog;

    //records for the rows of the session manager page
    public List smRecords = null;


    public SessionsMAdapter(SessionsMListDialog dialog, Map sessions) {
        this.dialog = dialog;

        // smRecords keeps each session record followed by its program records, in the map's
        // iteration order.
        smRecords = new ArrayList<SessionsMListDialog.SMRecord>();

        // The raw map is read as Integer to RdpSession, and only its values are used.
        for (RdpSession session : ((Map<Integer, RdpSession>) sessions).values()) {
            SessionsMListDialog.SMRecord recordSession = new SessionsMListDialog.SMRecord();

            recordSession.isSession = true;
            recordSession.rcType = session.getOptions().rcType;
            // lastActivity is the key that ties a session to its program rows and is what
            // closeSession receives.
            recordSession.sessionID = session.lastActivity;
            recordSession.szTitle = session.getOptions().rcName;

            // A lone session of rcType 2 or 5 (port at least 4) starts with isAppShown true, so
            // the first tap in onItemClick collapses its program rows.
            if (sessions.size() == 1
                    && (session.getOptions().rcType == 2
                    || session.getOptions().rcType == 5)
                    && RdpSessionManager.getInstance().getPort() >= 4) {
                recordSession.isAppShown = true;
            }

            smRecords.add(recordSession);

            // Program rows are built only when the port is at least 4.
            if (RdpSessionManager.getInstance().getPort() < 4) continue;
            if (session.getOptions().rcType == 2
                    || session.getOptions().rcType == 5) {
                // Iterating inside the map's lock makes other code synchronizing on the same map
                // wait until the rows are built.
                synchronized (session.getConnection().getConn().rdpProgramMap) {
                    for (FileItem item : (Collection<FileItem>) session.getConnection().getConn().rdpProgramMap.values()) {
                        // Directories and entries with an empty name get no row.
                        if (item.isDirectory || item.name.length() == 0) {
                            continue;
                        }

                        SessionsMListDialog.SMRecord recordApp = new SessionsMListDialog.SMRecord();
                        recordApp.isSession = false;
                        recordApp.rcType = session.getOptions().rcType;
                        recordApp.sessionID = session.lastActivity;
                        recordApp.iconDrawable = item.icon;
                        recordApp.szTitle = item.name;

                        // Program rows start visible only when there is exactly one session;
                        // otherwise they stay hidden until their session row is tapped.
                        if (sessions.size() == 1) {
                            recordApp.isAppShown = true;
                        }

                        smRecords.add(recordApp);
                    }
                }
            }
        }
    }

    @Override
    public int getCount() {
        // Counts visible records. One session with three hidden program rows gives 1; after the
        // session row is tapped, it gives 4.
        int count = 0;
        Iterator iter = smRecords.iterator();
        while (iter.hasNext()) {
            SessionsMListDialog.SMRecord i = (SessionsMListDialog.SMRecord) iter.next();
            if (!i.isDelFlag) {
                if (i.isSession || i.isAppShown) {
                    count++;
                }
            }
        }

        return count;
    }

    @Override
    public Object getItem(int position) {
        // Walks the same filter as getCount, so position 1 is the second visible record, not
        // smRecords.get(1). Returns null when position is past the visible records.
        int count = 0;
        Iterator iter = smRecords.iterator();
        while (iter.hasNext()) {
            SessionsMListDialog.SMRecord i = (SessionsMListDialog.SMRecord) iter.next();
            if (!i.isDelFlag) {
                if (i.isSession || i.isAppShown) {
                    if (count == position) {
                        return i;
                    }

                    count++;
                }
            }
        }

        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SessionsMListDialog.SMRecord session = null;

        // rappSessionCount restarts at position 0 and grows with each rcType 2 or 5 session row
        // drawn, numbering their titles in the order rows are drawn.
        if (0 == position) {
            dialog.rappSessionCount = 0;
        }

        session = (SessionsMListDialog.SMRecord) getItem(position);
        if (null == session) {
            Log.error(SessionsMListDialog.TAG, "out of bound, position:" + position);
            // With no record for the position, the recycled view, which may be null, is returned
            // unchanged.
            return convertView;
        }

        View v = null;
        if (session.isSession) {
            // A new view is inflated for every row; convertView is not reused.
            v = LayoutInflater.from(dialog.getActivity()).inflate(R.layout.sessionsm_session_item, parent, false);

            TextView titleView = (TextView) v.findViewById(R.id.session_title);
            String szTitle = null;
            if (session.rcType == 2 || session.rcType == 5) {
                dialog.rappSessionCount++;
                szTitle = v.getContext().getString(R.string.title_mobile_appseesion) + dialog.rappSessionCount;
            } else {
                szTitle = session.szTitle;
            }

            titleView.setText(szTitle);

            ImageView img = (ImageView) v.findViewById(R.id.delete_session);
            img.setOnClickListener(this);
            // The delete icon carries the record as its tag so onClick can find which session to
            // close.
            img.setTag(session);
        } else {
            v = LayoutInflater.from(dialog.getActivity()).inflate(R.layout.sessionsm_program_item, parent, false);
            TextView appview = (TextView) v.findViewById(R.id.sessionm_program_title);
            appview.setText(session.szTitle);

            ImageView iconview = (ImageView) v.findViewById(R.id.sessionm_program_icon);
            iconview.setImageDrawable(session.iconDrawable);
        }

        // The row tag is what SessionsMListDialog.onItemClick reads to find the record.
        v.setTag(session);
        return v;
    }

    @Override
    public void onClick(View v) {
        SessionsMListDialog.SMRecord session = (SessionsMListDialog.SMRecord) v.getTag();
        if (session == null) return;

        // Only the delete ImageView closes anything; the dismiss check below runs for any click
        // that has a tagged record.
        if ((v instanceof ImageView)) {
            //close session
            session.isDelFlag = true;
            dialog.hiddenItems++;

            //close the apps sharing the same session
            if (session.rcType == 2 || session.rcType == 5) {
                // Every record with the same sessionID, meaning the same lastActivity, is flagged.
                // The session record is already flagged, so it is not counted twice.
                Iterator iter = smRecords.iterator();
                while (iter.hasNext()) {
                    SessionsMListDialog.SMRecord i = (SessionsMListDialog.SMRecord) iter.next();
                    if (i.sessionID == session.sessionID && !i.isDelFlag) {
                        i.isDelFlag = true;
                        dialog.hiddenItems++;
                    }
                }
            }

            // The list is refreshed before closeSession is called, so the rows disappear even
            // while the session is being closed.
            notifyDataSetChanged();

            RdpSessionManager.getInstance().closeSession(session.sessionID);
        }

        // hiddenItems is compared with all records, visible or not. Deleting one session that has
        // two programs adds 3, so with 3 records in total the dialog closes.
        if (dialog.hiddenItems >= smRecords.size()) {
            dialog.dismiss();
        }
    }
}
