/*
 * Binder that returns the TimeQryService given at construction to clients bound to that service.
 */
package com.garsadex.vpn.client.service.timeqry;

import android.os.Binder;

public class LocalBinder extends Binder {
    // 返回所属的服务
    public TimeQryService getService() {
        return service;
    }

    final TimeQryService service;

    public LocalBinder(TimeQryService service) {
        this.service = service;
    }
}
