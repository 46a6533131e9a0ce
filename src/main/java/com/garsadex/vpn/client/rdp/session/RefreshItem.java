/*
 * Holds one list row's times, state, name and icon. It can also arm a one-shot timer that, ten
 * seconds later, sets state to 1 and has the adapter refreshed.
 */
package com.garsadex.vpn.client.rdp.session;

import android.graphics.drawable.Drawable;
import android.widget.BaseAdapter;

import java.util.Timer;

/**
 * 刷新节点，
 *
 */
public class RefreshItem implements Comparable<Object> {
    public long startTime = 0;  // 项开始时间
    public long endTime = 0;    // 结束时间
    public long lastUpdate = 0;
    public long duration = 0;
    
    public int state = 0;       // 项状态
    
    public String name = null;  // 项名称
    public Drawable icon = null;    
    private Timer refreshTimer = null;
    
    /**
     * 开启或关闭刷新
     */
    public void setAutoRefresh(boolean on, BaseAdapter adapter) {
        if (on) {
            refreshTimer = new Timer();
            // Runs once after 10000 ms, not repeatedly; turning refresh off before then cancels
            // the pending run.
            refreshTimer.schedule(new RefreshTask(this, adapter), 10000L);
        } else {
            if (refreshTimer != null) {
                refreshTimer.cancel();
                refreshTimer = null;
            }
        }
    }

    @Override
    public int compareTo(Object obj) {
        // Orders by the difference of hash codes, so two objects with equal hash codes compare as
        // 0.
        return (this.hashCode() - obj.hashCode());
    }
}
