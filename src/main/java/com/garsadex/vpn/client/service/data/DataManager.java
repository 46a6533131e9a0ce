/*
 * Sends HTTP requests to the global host from SettingCache through HttpConnect, passing the auth
 * cipher from SystemConfiguration as cookies. requestGet, requestPost and request all go through
 * doRequest, which joins host and path, returns a string or bytes, and returns null when the host
 * is missing or the request throws. A lazily created single instance is reached through
 * getInstance.
 */
package com.garsadex.vpn.client.service.data;

import com.garsadex.vpn.client.service.setting.SettingCache;
import com.garsadex.vpn.client.service.setting.SystemConfiguration;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.client.service.utils.network.HttpConnect;

import java.util.HashMap;
import java.util.Map;

public class DataManager {
    private static DataManager instance = null;

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public synchronized static DataManager getInstance(){
        if(instance == null){
            instance = new DataManager();
        }
        return instance;
    }

    private String getGlobalHost(){
        return (String)SettingCache.getInstance().getGlobal("global_host");
    }

    public Object requestGet(String url){
        // GET with an empty parameter map and returnType 2, so the result is bytes, not a string.
        Object o = doRequest(url, new HashMap(), "GET", 2);
        return o;
    }

    public Object requestPost(String url, Map params){
        return request(url, params, "POST");
    }

    // returns the response as a string
    public Object request(String url, Map params, String method ){
        return doRequest(url, params, method, 1);
    }

    // returnType 1 returns a string, any other value returns bytes
    public Object doRequest(String url, Map params, String method, int returnType){
        Object data = null;

        String host = getGlobalHost();

        if(host == null){
            Log.error("DataManager", "Request fail and host is null. url:"+url);
            return data;
        }

        String path = host;

        // One trailing slash is dropped before the url is appended: host abc/ with url
        // /por/conf.csp?type=cs gives abc/por/conf.csp?type=cs.
        if(host.lastIndexOf("/")== host.length()-1){
            path = host.substring(0, host.length()-1);
        }

        path = path + url;

        String cookies = SystemConfiguration.getInstance().getAuthCipher();

        try {
            // The method name is uppercased, so a lowercase get or post is accepted.
            if(returnType==1){
                data = new HttpConnect().requestStringWithURL(path, params, method.toUpperCase(), cookies);
            } else {
                data = new HttpConnect().requestBytesWithURL(path, params, method.toUpperCase(), cookies);
            }
        } catch (Exception e) {
            // request failed, null is returned
            Log.error("DataManager", "Request fail. url:"+url+" error:"+e);
        }

        // Null on a missing host or a failed request, so callers must check for it.
        return data;
    }

    public Object fetchConfig(){
        return requestPost("/por/conf.csp?type=cs", new HashMap());
    }

    public Object fetchResourceList(){
        return requestPost("/por/rclist.csp?type=cs", new HashMap());
    }
}
