/*
 * Orders UrlEntry objects by their time field in descending order, so a sort puts the largest
 * timestamp first.
 */
package com.garsadex.vpn.client.service.setting;

import java.util.Comparator;

class EntryTimeComparator implements Comparator<UrlEntry> {
    final SettingCache cache;
    
    
    EntryTimeComparator(SettingCache cache) {
        this.cache = cache;
    }

    @Override
    public int compare(UrlEntry arg0, UrlEntry arg1) {
        return compareByTime(arg0, arg1);
    }

    // newest entries first
    public int compareByTime(UrlEntry arg0, UrlEntry arg1) {
        // The arguments are swapped to reverse the order, and Long.compare avoids the overflow
        // that subtracting two longs could cause.
        return Long.compare(arg1.time, arg0.time);
    }
}
