/*
 * Shows a dialog that lists connection state, user name, online duration, traffic volume and
 * hardware id as name/value rows in a ListView. onCreateDialog inflates the layout and calls
 * initUI, which fills listData once from getValues. When the login is not offline, initUI also
 * takes the activity's time query service, sets its wakeup on and starts a one-second timer. Each
 * tick rebuilds the state, duration and flow rows on the UI thread and swaps them into listData by
 * position. Cancelling, dismissing or pressing OK stops the timer, and the cancel and OK paths
 * also turn the wakeup back off.
 */
package com.garsadex.vpn.client.tablet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.garsadex.vpn.client.service.auth.HidAuth;
import com.garsadex.vpn.client.service.setting.SettingCache;
import com.garsadex.vpn.client.service.setting.SystemConfiguration;
import com.garsadex.vpn.client.service.timeqry.QryTimes;
import com.garsadex.vpn.client.service.timeqry.TimeQryService;
import com.garsadex.vpn.client.tablet.setting.BaseDialogFragment;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ServiceStatusDialog extends BaseDialogFragment {
    private static final int DURATION_SHOW_SIMGLE = 10;
    /**
     * Byte thresholds equal to the literals that makeFlowInfo compares against.
     */
    private static final int FLOW_GB = 1073741824;
    private static final int FLOW_KB = 1024;
    private static final int FLOW_MB = 1048576;
    /**
     * Row positions in listData, in the order initUI builds them; the timer passes the same
     * numbers 0, 2 and 3 as literals.
     */
    private static final int LIST_ITEM_DURATION = 2;
    private static final int LIST_ITEM_FLOW = 3;
    private static final int LIST_ITEM_HCODE = 4;
    private static final int LIST_ITEM_STATE = 0;
    private static final int LIST_ITEM_USER = 1;
    private static final int STAE_LIST_LENGTH = 5;
    /**
     * One map per row, with keys state_name and state_value, bound to the list by the
     * SimpleAdapter made in initUI.
     */
    List listData = new ArrayList();
    ListView lv = null;
    /**
     * Reused row maps: initUI sets their names, and every tick overwrites only state_value before
     * putting the map back into its row.
     */
    HashMap durationItem = new HashMap();
    HashMap flowItem = new HashMap();
    HashMap stateItem = new HashMap();
    /**
     * A java.util.Timer cannot take new tasks once cancelled, and a TimerTask can be scheduled
     * only once, so durationTask must run at most once per instance.
     */
    final Timer timer = new Timer();
    TimeQryService timeQry = null;
    // refreshes the state, duration and flow rows once a second on the UI thread
    private TimerTask task = new TimerTask() {
        @Override
        public void run() {
            // The fragment may already be detached when the timer fires, so the tick is skipped
            // instead of posting to a missing activity.
            final Activity activity = ServiceStatusDialog.this.getActivity();
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked again because the fragment can detach between posting and running on
                    // the UI thread.
                    if (ServiceStatusDialog.this.getActivity() == null) {
                        return;
                    }
                    ServiceStatusDialog.this.durationItem.put("state_value", ServiceStatusDialog.this.getDuration());
                    ServiceStatusDialog.this.stateItem.put("state_value", ServiceStatusDialog.this.getStatus());
                    ServiceStatusDialog.this.flowItem.put("state_value", ServiceStatusDialog.this.makeFlowInfo());
                    ServiceStatusDialog.this.reloadListView(2, ServiceStatusDialog.this.durationItem);
                    ServiceStatusDialog.this.reloadListView(0, ServiceStatusDialog.this.stateItem);
                    ServiceStatusDialog.this.reloadListView(3, ServiceStatusDialog.this.flowItem);
                }
            });
        }
    };
    private View rootView = null;

    private void durationTask() {
        // The first tick comes after one second, then one follows every second until the timer is
        // cancelled.
        this.timer.schedule(this.task, 1000L, 1000L);
    }

    // online time formatted as hh:mm:ss
    final String getDuration() {
        int time;
        Object hour;
        Object minute;
        Object second;
        if (this.timeQry != null) {
            // Milliseconds become whole seconds; with no service, as after offline login, the time
            // stays 0 and the result is 00:00:00.
            time = (int) (this.timeQry.getOnlineTime() / 1000);
        } else {
            time = 0;
        }
        int tmp = time;
        int hours = tmp / 3600;
        int tmp2 = tmp % 3600;
        int minute2 = tmp2 / 60;
        int second2 = tmp2 % 60;
        // Example: 3725 seconds gives 1 hour with 125 left, then 2 minutes and 5 seconds, so
        // "01:02:05"; hours of 10 or more print unpadded.
        if (minute2 == 0) {
            minute = "00";
        } else if (minute2 < 10) {
            minute = "0" + minute2;
        } else {
            minute = Integer.valueOf(minute2);
        }
        if (second2 == 0) {
            second = "00";
        } else if (second2 < 10) {
            second = "0" + second2;
        } else {
            second = Integer.valueOf(second2);
        }
        if (hours == 0) {
            hour = "00";
        } else if (hours < 10) {
            hour = "0" + hours;
        } else {
            hour = Integer.valueOf(hours);
        }
        return String.format("%s:%s:%s", hour, minute, second);
    }

    final String getStatus() {
        int i;
        boolean isOnline = false;
        // Only a state of 1 counts as connected; a missing service reads as offline.
        if (this.timeQry != null && 1 == this.timeQry.getState()) {
            isOnline = true;
        }
        if (isOnline) {
            i = R.string.serviceconnectstatus;
        } else {
            i = R.string.serviceoffline;
        }
        return getString(i);
    }

    private String[] getValues() {
        // The order must match the name array in initUI, since rows pair name[i] with value[i].
        String[] data = new String[5];
        String uname = (String) SettingCache.getInstance().getSetting("settings.userName");
        String ret = getStatus();
        data[0] = ret;
        data[1] = uname;
        data[2] = getDuration();
        data[3] = makeFlowInfo();
        HidAuth hid = new HidAuth(getActivity(), false);
        data[4] = hid.getHardwareId();
        return data;
    }

    final String makeFlowInfo() {
        String ret;
        // The cast assumes the host activity is SvpnActivity; a null flux record shows as 0.0B.
        QryTimes qryTimes = ((SvpnActivity) getActivity()).getFluxInfo();
        if (qryTimes == null) {
            return "0.0B";
        }
        DecimalFormat format = new DecimalFormat("###.00");
        // The total is the sum of these two fields, scaled by the largest unit it strictly
        // exceeds: 1572864 is over 1048576, so 1.5 formatted with ###.00 gives "1.50MB", while
        // exactly 1024 stays "1024.0B".
        long curApFlux = qryTimes.startTime + qryTimes.lastQueryTime;
        float curAPFluxFloat = (float) curApFlux;
        if (curApFlux > 1073741824) {
            ret = String.valueOf(format.format(curAPFluxFloat / 1.0737418E9f)) + "GB";
        } else if (curApFlux > 1048576) {
            ret = String.valueOf(format.format(curAPFluxFloat / 1048576.0f)) + "MB";
        } else if (curApFlux > 1024) {
            ret = String.valueOf(format.format(curAPFluxFloat / 1024.0f)) + "KB";
        } else {
            ret = String.valueOf(curAPFluxFloat) + "B";
        }
        return ret;
    }

    final void reloadListView(int itemIndex, Map mapData) {
        // Guards against positions past the end, such as a dropped hardware id row; set replaces
        // an existing row instead of adding one.
        if (this.listData.size() > itemIndex) {
            this.listData.set(itemIndex, mapData);
            ((SimpleAdapter) this.lv.getAdapter()).notifyDataSetChanged();
        }
    }

    protected void initUI() {
        // With offline login timeQry stays null, so status, duration and the timer all fall back
        // to their offline behaviour.
        if (!SettingCache.getInstance().isOfflineLogin()) {
            this.timeQry = ((SvpnActivity) getActivity()).mTimeQueryservice;
            // The wakeup stays on until onCancel or the OK button sets it to false.
            this.timeQry.setWakeup(true);
        }
        // Labels by row position; the state row's label is the login time string, which stateItem
        // reuses so that refreshed rows keep the same label.
        String[] name = {getString(R.string.logintime), getString(R.string.username), getString(R.string.duration), getString(R.string.flow), getString(R.string.hardwareid)};
        this.durationItem.put("state_name", getString(R.string.duration));
        this.flowItem.put("state_name", getString(R.string.flow));
        this.stateItem.put("state_name", getString(R.string.logintime));
        String[] value = getValues();
        int length = name.length;
        String isHidUser = (String) SystemConfiguration.getInstance().getValue(3, "Other.isHidUser");
        // the last row (hardware id) is left out when the hid user flag says no
        if (isHidUser != null && isHidUser.equals(SystemConfiguration.flagNo)) {
            length--;
        }
        for (int i = 0; i < length; i++) {
            HashMap map = new HashMap();
            map.put("state_name", name[i]);
            map.put("state_value", value[i]);
            this.listData.add(map);
        }
        SimpleAdapter adapter = new SimpleAdapter(getActivity(), this.listData, R.layout.service_state_list, new String[]{"state_name", "state_value"}, new int[]{R.id.state_name, R.id.state_value});
        // rootView must already be inflated, which onCreateDialog does before calling initUI.
        this.lv = (ListView) this.rootView.findViewById(R.id.service_liststate);
        this.lv.setAdapter(adapter);
        if (!SettingCache.getInstance().isOfflineLogin()) {
            durationTask();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // This is the cancel path; the OK button dismisses without cancelling, so its handler
        // turns the wakeup off itself.
        if (this.timeQry != null && !SettingCache.getInstance().isOfflineLogin()) {
            this.timeQry.setWakeup(false);
        }
        super.onCancel(dialog);
        // Stops the timer thread; purge drops cancelled tasks from its queue.
        this.timer.cancel();
        this.timer.purge();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.servicestatus));
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (ServiceStatusDialog.this.timeQry != null && !SettingCache.getInstance().isOfflineLogin()) {
                    ServiceStatusDialog.this.timeQry.setWakeup(false);
                }
                ServiceStatusDialog.this.timer.cancel();
            }
        });
        // Inflated with no parent because the AlertDialog hosts it through setView; initUI reads
        // views from it, so it must come first.
        this.rootView = LayoutInflater.from(getActivity()).inflate(R.layout.service_state, null);
        initUI();
        builder.setView(this.rootView);
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Covers every way the dialog closes; calling cancel on an already cancelled Timer has no
        // effect.
        this.timer.cancel();
    }
}
