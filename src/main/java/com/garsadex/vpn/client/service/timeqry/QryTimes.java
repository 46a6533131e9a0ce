/*
 * Holds query timing values in public fields, next to a reference to the owning TimeQryService.
 */
package com.garsadex.vpn.client.service.timeqry;

// 查询时间
public class QryTimes {

    public long nextQueryTime;
    public long lastQueryTime;
    public long interval;
    public long startTime;

    public QryTimes(TimeQryService service) {
        this.service = service;
    }

    final TimeQryService service;
}
