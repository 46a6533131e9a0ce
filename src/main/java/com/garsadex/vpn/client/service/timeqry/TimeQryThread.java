package com.garsadex.vpn.client.service.timeqry;

/**
 * thread for sending and receiving data from AS
 */
class TimeQryThread extends Thread {
    final TimeQryService service;

    TimeQryThread(TimeQryService service, String name) {
        super(name);
        this.service = service;
    }

    @Override
    public void run() {
        service.runQueryLoop();
    }
}
