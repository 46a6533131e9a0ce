/*
 * Builds the property-list dictionaries the client sends to the MDM server, each tagged with the
 * Android platform and the configured device_id.
 */
package com.garsadex.vpn.client.service.mdm;

import com.garsadex.vpn.client.service.mdm.config.MdmConfig;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;

public class PlistHelper {
    public static NSDictionary makeBaseResponse(NSDictionary plist, String status) {
        String cmd = null;
        if (plist != null) {
            // A missing CommandUUID falls back to an empty NSString, so the response still carries
            // the key; only a null plist omits it.
            NSString cmdUuid = (NSString) plist.getOrDefault("CommandUUID", new NSString(""));
            cmd = cmdUuid.getContent();
        }

        return makeBaseResponse(cmd, status);
    }

    public static NSDictionary makeBaseResponse(String cmd, String status) {
        NSDictionary re = new NSDictionary();

        re.put("Platform", "Android");
        re.put("UDID", MdmConfig.getProperty("device_id"));
        // The same device_id fills both identifier keys.
        re.put("mobileid", MdmConfig.getProperty("device_id"));

        if (cmd != null) {
            re.put("CommandUUID", cmd);
        }

        if (status != null) {
            re.put("Status", status);
        }

        return re;
    }

    /**
     * Idle status, with no CommandUUID.
     */
    public static NSDictionary makeIdleRequest() {
        NSDictionary re = new NSDictionary();

        re.put("Platform", "Android");
        re.put("UDID", MdmConfig.getProperty("device_id"));
        re.put("Status", "Idle");
        return re;
    }

}
