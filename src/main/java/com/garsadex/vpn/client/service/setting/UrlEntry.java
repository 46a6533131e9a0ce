/*
 * Pairs a URL with a long timestamp; EntryTimeComparator sorts entries by time, and toString
 * prints both fields.
 */
package com.garsadex.vpn.client.service.setting;

class UrlEntry {
    final SettingCache cache;
    
    public String url;
    public long time;
    
    public UrlEntry(SettingCache cache, String url, long time) {
        this.cache = cache;
        this.url = url;
        this.time = time;
    }
    
    @Override
    public String toString() {
        return String.format("{url=\"%s\", time=%d}", url, time);
    }
}
