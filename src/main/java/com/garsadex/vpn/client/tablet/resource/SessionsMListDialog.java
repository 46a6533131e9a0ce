/*
 * DialogFragment that shows the open RDP sessions from RdpSessionManager in a cancelable
 * AlertDialog with an OK button. Its list is backed by a SessionsMAdapter built once from the
 * session map, and that adapter writes rappSessionCount and hiddenItems back into this fragment.
 * Tapping a session row flips isAppShown. For rcType 2 or 5 with port at least 4, the flip covers
 * every record sharing its sessionID and the list is refreshed, which shows or hides that
 * session's program rows.
 */
package com.garsadex.vpn.client.tablet.resource;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.garsadex.vpn.client.rdp.RdpSessionManager;
import com.garsadex.vpn.client.tablet.R;

import java.util.Iterator;

/**
 * show list of session
 */
public class SessionsMListDialog extends DialogFragment implements AdapterView.OnItemClickListener {
    final static String TAG = "SessionsMListDialog";

    /**
     * list of session managed currently
     */
    private ListView mSessionsMListView = null;

    /**
     * Running number that SessionsMAdapter.getView uses to title rcType 2 or 5 session rows; reset
     * whenever position 0 is drawn.
     */
    int rappSessionCount = 0;
    /**
     * Number of records flagged deleted. The adapter dismisses the dialog once this reaches the
     * total record count.
     */
    int hiddenItems = 0;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.sessionsm_list_dialog, null);
        mSessionsMListView = (ListView) view.findViewById(R.id.sessions_list);
        mSessionsMListView.setOnItemClickListener(this);
        // The adapter copies the sessions into records at creation, so sessions opened later show
        // only in a newly created dialog.
        mSessionsMListView.setAdapter(new SessionsMAdapter(this, RdpSessionManager.getInstance().getSessionMap()));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.sessionm_full)
                .setView(view)
                .setPositiveButton(R.string.a_ok, new SessionsMDismissListener(this))
                .setCancelable(true);
        Dialog dialog = builder.create();

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The record comes from the row tag set in getView.
        SMRecord record = (SMRecord) view.getTag();
        if (record == null) return;

        // Program rows ignore taps.
        if (!record.isSession) return;

        boolean bAppShown = record.isAppShown;

        if (RdpSessionManager.getInstance().getPort() >= 4) {
            // rcType 1, 3 and 4 sessions never get program rows, so the flag is flipped without
            // refreshing the list.
            if (record.rcType == 1
                    || record.rcType == 3
                    || record.rcType == 4) {
                record.isAppShown = !bAppShown;
                return;
            }

            SessionsMAdapter adapter = (SessionsMAdapter) mSessionsMListView.getAdapter();
            Iterator iter = adapter.smRecords.iterator();
            while (iter.hasNext()) {
                SMRecord i = (SMRecord) iter.next();
                // All records of the session get the negation of the tapped row's value, which was
                // read before the loop. They end up equal even if they differed before.
                if (i.sessionID == record.sessionID) {
                    i.isAppShown = !bAppShown;
                }
            }

            adapter.notifyDataSetChanged();
        } else
        {
            // With port below 4 the adapter built no program rows, so only the flag changes.
            record.isAppShown = !bAppShown;
        }
    }

    /**
     * One list row: a session when isSession is true, otherwise a program belonging to the session
     * whose lastActivity equals sessionID. isDelFlag hides the row for good, and isAppShown
     * decides whether a program row is listed.
     */
    public static class SMRecord {

        public int rcType = 0;
        public boolean isDelFlag = false;
        public boolean isSession = true;
        public boolean isAppShown = false;

        public long sessionID = 0;
        public String szTitle = null;
        public Drawable iconDrawable = null;
    }
}
