/*
 * Turns horizontal flings into page changes on the fragment's paged icon layout. onFling compares
 * the horizontal travel with a tenth of the display width, moves mScrollLayout to the next or
 * previous screen, and refreshes the adapter for the screen now current. This relies on
 * mAdapterList holding one BaseAdapter per screen, in screen order. onDown and onScroll only defer
 * to the base listener.
 */
package com.garsadex.vpn.client.tablet.resource;

import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.BaseAdapter;

class RcListFragment$GestureListener extends GestureDetector.SimpleOnGestureListener {

    final RcListFragment fragment;

    RcListFragment$GestureListener(RcListFragment fragment) {
        this.fragment = fragment;
    }

    public boolean onDown(MotionEvent event) {
        return super.onDown(event);
    }

    public boolean onFling(MotionEvent downEvent, MotionEvent moveEvent, float velocityX, float velocityY) {
        WindowManager windowManager = (WindowManager) this.fragment.mParentActivity.getSystemService("window");
        Display display = windowManager.getDefaultDisplay();
        // Minimum swipe distance: on a display 1280 pixels wide, 1280 / 10 = 128, so travel must
        // be more than 128 pixels either way to count.
        int minDistance = display.getWidth() / 10;
        // With no scroll layout or no down event the fling is reported as unhandled; moveEvent is
        // dereferenced without a check.
        if (this.fragment.mScrollLayout != null && downEvent != null) {
            int curScreen;
            // Negative travel is a right-to-left swipe and moves to the next screen.
            if (moveEvent.getX() - downEvent.getX() < -minDistance) {
                this.fragment.mScrollLayout.startMoveNext(null);
                curScreen = this.fragment.mScrollLayout.getCurScreen();
                // The current screen is read right after the move starts; an index past the
                // adapter list returns false instead of throwing from get.
                if (curScreen >= this.fragment.mAdapterList.size()) {
                    return false;
                }

                ((BaseAdapter) this.fragment.mAdapterList.get(curScreen)).notifyDataSetChanged();
            } else if (moveEvent.getX() - downEvent.getX() > minDistance) {
                this.fragment.mScrollLayout.startMovePre(null);
                curScreen = this.fragment.mScrollLayout.getCurScreen();
                if (curScreen >= this.fragment.mAdapterList.size()) {
                    return false;
                }

                ((BaseAdapter) this.fragment.mAdapterList.get(curScreen)).notifyDataSetChanged();
            }

            // Reached after a page change or a swipe too short to count; the base class decides
            // the return value.
            return super.onFling(downEvent, moveEvent, velocityX, velocityY);
        } else {
            return false;
        }
    }

    public boolean onScroll(MotionEvent downEvent, MotionEvent moveEvent, float distanceX, float distanceY) {
        return super.onScroll(downEvent, moveEvent, distanceX, distanceY);
    }
}
