package com.garsadex.vpn.client.service.timeqry;

/**
 * exception class extend from Exception
 */
public class TimeQryException extends Exception {

    public TimeQryException(String msg) {
        super(msg);
    }

}
