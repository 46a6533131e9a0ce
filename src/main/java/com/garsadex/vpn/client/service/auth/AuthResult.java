package com.garsadex.vpn.client.service.auth;

/** The gateway's answer to an EMM authorization check: its code, the check interval in minutes, the rank. */
public class AuthResult {
    public int code;
    public int minutes;
    public int count;

    public AuthResult(int code, int minutes, int count) {
        this.code = code;
        this.minutes = minutes;
        this.count = count;
    }
}
