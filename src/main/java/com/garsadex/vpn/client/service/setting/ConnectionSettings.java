/*
 * Mutable holder for one connection's parameters: host and port, the session values token, cookie,
 * session id and account, and tuning values such as retry count, timeout, connection limit,
 * reconnect, protocol version and secure mode. Each field has a plain getter and setter. No setter
 * validates its argument, so null, negative or out-of-range values are stored exactly as given.
 * Fields that were never set keep the Java defaults of null, 0 or false.
 */
package com.garsadex.vpn.client.service.setting;

public class ConnectionSettings {
    /**
     * SettingCache given to the constructor; final, so it stays fixed for the object's lifetime.
     */
    final SettingCache cache;
    private String host;
    /**
     * No range check is made; the port stays 0 until setPort is called.
     */
    private int port;
    private String token;
    private String cookie;
    private String sessionId;
    private String account;
    private int retryCount;
    private int timeoutSeconds;
    private int maxConnections;
    private boolean autoReconnect;
    private int protocolVersion;
    private boolean secureMode;
    
    
    public ConnectionSettings(SettingCache cache) {
        this.cache = cache;
    }
    
    
    public String getHost() {
        return host;
    }
    
    public void setPort(int port) {
        this.port = port;
    }


    public void setHost(String host) {
        this.host = host;
    }


    public void setAutoReconnect(boolean autoReconnect) {
        this.autoReconnect = autoReconnect;
    }


    public String getAccount() {
        return account;
    }


    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }


    public void setAccount(String account) {
        this.account = account;
    }


    public void setSecureMode(boolean secureMode) {
        this.secureMode = secureMode;
    }


    public int getPort() {
        return port;
    }


    public void setTimeoutSeconds(int timeoutSeconds) {
        this.timeoutSeconds = timeoutSeconds;
    }


    public void setToken(String token) {
        this.token = token;
    }


    public String getToken() {
        return token;
    }


    public void setMaxConnections(int maxConnections) {
        this.maxConnections = maxConnections;
    }


    public void setCookie(String cookie) {
        this.cookie = cookie;
    }


    public String getCookie() {
        return cookie;
    }


    public void setProtocolVersion(int protocolVersion) {
        this.protocolVersion = protocolVersion;
    }


    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }


    public String getSessionId() {
        return sessionId;
    }


    public int getRetryCount() {
        return retryCount;
    }


    public int getTimeoutSeconds() {
        return timeoutSeconds;
    }


    public int getMaxConnections() {
        return maxConnections;
    }


    public boolean isAutoReconnect() {
        return autoReconnect;
    }


    public int getProtocolVersion() {
        return protocolVersion;
    }


    public boolean isSecureMode() {
        return secureMode;
    }
}
