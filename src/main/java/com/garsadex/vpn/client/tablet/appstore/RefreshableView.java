package com.garsadex.vpn.client.tablet.appstore;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

/**
 * Pull to refresh: holds the app list; pulling the list down from its top and letting go asks the listener to
 * refresh (on a thread of its own), until finishRefreshing().
 */
public class RefreshableView extends LinearLayout implements View.OnTouchListener {

    public interface PullToRefreshListener {
        void onRefresh();
    }

    /** How far (in pixels) the list must be pulled before letting go refreshes it. */
    private static final int PULL_DISTANCE = 100;

    public boolean loadOnce;
    private ListView listView;
    private PullToRefreshListener listener;
    private float downY = -1;
    private boolean refreshing;

    public RefreshableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        loadOnce = true;
    }

    public void setListView(ListView listView) {
        this.listView = listView;
    }

    public void setOnRefreshListener(PullToRefreshListener listener, int id) {
        this.listener = listener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean atTop = listView.getFirstVisiblePosition() == 0
                && (listView.getChildCount() == 0 || listView.getChildAt(0).getTop() >= 0);
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            downY = atTop ? event.getRawY() : -1;
            break;
        case MotionEvent.ACTION_UP:
            if (downY >= 0 && atTop && event.getRawY() - downY > PULL_DISTANCE && !refreshing && listener != null) {
                refreshing = true;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onRefresh();
                    }
                }).start();
            }
            downY = -1;
            break;
        default:
            break;
        }
        return false;
    }

    public void finishRefreshing() {
        refreshing = false;
    }
}
