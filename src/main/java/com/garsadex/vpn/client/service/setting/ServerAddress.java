package com.garsadex.vpn.client.service.setting;

/** The gateway's real line: its address (an IP or a host name) and port. */
public class ServerAddress {
    private final String address;
    private final int port;

    public ServerAddress(String address, int port) {
        this.address = address;
        this.port = port;
    }

    public String getAddress() {
        return address;
    }

    public String getHost() {
        return address;
    }

    public String getIp() {
        return address;
    }

    public int getPort() {
        return port;
    }
}
