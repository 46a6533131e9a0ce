/*
 * Sorts AppDownloadInfo by timestamp, newest first: a smaller timestamp for A gives 1, a larger
 * one gives -1, and equal timestamps give 0.
 */
package com.garsadex.vpn.client.service.appstore;

import java.util.Comparator;

class AppTimeComparator implements Comparator {

    public int compareApps(AppDownloadInfo appA, AppDownloadInfo appB)
    {
        long interval = appA.getTimestamp() - appB.getTimestamp();

        if(interval < 0L)
            return 1;
        return interval <= 0L ? 0 : -1;
    }

    public int compare(Object objA, Object objB)
    {
        return compareApps((AppDownloadInfo)objA, (AppDownloadInfo)objB);
    }
}
