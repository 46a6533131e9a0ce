/*
 * Translates one resource map into a Bundle of RDP session options and passes it to
 * RdpSessionManager.connect. open first applies a per-instance burst limit, then branches on the
 * lowercased svc value. Terminal service desktops take their connection details from the stored
 * desktop config, while REMOTEOPEN documents and the remaining application types take resolution
 * and bpp from user settings. Clipboard, sound, disk mapping, optional SRAP options and the
 * performance bitmask are added last for every branch. Call setListener before open for a listener
 * to receive connect callbacks or the too-many-connects notice.
 */
package com.garsadex.vpn.client.service.resource;

import android.content.Context;
import android.os.Bundle;

import com.garsadex.vpn.client.rdp.RdpSessionListener;
import com.garsadex.vpn.client.rdp.RdpSessionManager;
import com.garsadex.vpn.client.service.setting.ConnectionSettings;
import com.garsadex.vpn.client.service.setting.SettingCache;
import com.garsadex.vpn.client.service.setting.SystemConfiguration;
import com.garsadex.vpn.client.service.utils.AppUtils;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.rdp.proto.SrapOptions;

import java.util.Map;

public class RdpResource extends ResourceBase {

    private static final String TAG = "f";

    /**
     * Passed to every connect call and notified when a burst is refused. It stays null if
     * setListener is never called.
     */
    private RdpSessionListener rdpListener = null;
    /**
     * Start of the current 15 second burst window and the number of opens counted inside it, both
     * kept per instance.
     */
    private long lastConnectTime = 0;
    private int connectCount = 0;

    /**
     * Builds the rdpPerformance bitmask from four user settings, each defaulting to false. 0x20
     * and 0x40 are always set, and smooth font adds 0x80. Drag window, animation and theming each
     * add their disable bits when they are off.
     */
    private void applyPerformanceFlags(Bundle options)
    {
        SettingCache settings = SettingCache.getInstance();

        boolean rdpSmoothFont = settings.getBoolean(
                "settings.rdpSmoothFont", false);
        boolean rdpDragWindow = settings.getBoolean(
                "settings.rdpDragWindow", false);
        boolean rdpAnimation = settings.getBoolean(
                "settings.rdpAnimation", false);
        boolean rdpTheming = settings.getBoolean(
                "settings.rdpTheming", false);

        // With all four settings off the mask is 0x20|0x40|0x02|0x04|0x01|0x08 = 0x6F (111); with
        // all four on it is 0x20|0x40|0x80 = 0xE0 (224).
        int flags = 0;

        if (rdpSmoothFont)
        {
            flags |= 0x20 | 0x40 | 0x80;
        }
        else
        {
            flags |= 0x20 | 0x40;
        }

        if (!rdpDragWindow)
        {
            flags |= 0x02; // ENABLE_DISABLE_FULLWINDOWDRAG
        }

        if (!rdpAnimation)
        {
            flags |= 0x04; // ENABLE_DISABLE_MENUANIMATIONS
        }

        if (!rdpTheming)
        {
            flags |= 0x01 | 0x08; // ENABLE_DISABLE_WALLPAPER | ENABLE_DISABLE_THEMING
        }

        options.putInt("rdpPerformance", flags);
    }

    /**
     * Counts opens inside a 15 second window that starts at the first open after the previous
     * window expired; the window does not slide. Since lastConnectTime starts at 0, the first call
     * resets the count and starts the window. Calls two to five inside it raise the count to 1
     * through 4 and pass, and the sixth makes it 5 and is refused. Every later call in that window
     * is refused too, because the count only grows. Returns true to block, after notifying the
     * listener if one is set.
     */
    private boolean checkRateLimit(){
        long now = System.currentTimeMillis();
        if(now - lastConnectTime < 15000L){
            ++connectCount;
            if(connectCount > 4){
                if(rdpListener != null){
                    rdpListener.onConnectTooMuch();
                }
                return true;
            }
        }else{
            connectCount = 0;
            lastConnectTime = now;
        }

        return false;
    }

    @Override
    public OpenResult open(Context context, Map rcData) {

        // A refused burst returns failure before any option is built.
        if(checkRateLimit()){
            return OpenResult.failure;
        }

        // svc, id and name must all be present in the map. svc is lowercased once, so later checks
        // compare it against lowercased literals.
        String svc  = rcData.get("svc").toString().toLowerCase();
        String rcId = rcData.get("id").toString();
        String rcName = rcData.get("name").toString();

        SettingCache settings = SettingCache.getInstance();
        SystemConfiguration config = SystemConfiguration.getInstance();
        Bundle options = new Bundle();
        options.putString("vpnUser", settings.getString("settings.userName", ""));
        options.putBoolean("showkeyboard",
                settings.getBoolean("settings.rdpAutoShowKeyBoard", false));
        options.putBoolean("autoreconn",
                settings.getBoolean("settings.rdpReconnect", false));
        options.putBoolean("autorotate",
                settings.getBoolean("settings.rdpAutoRotate", false));

        // Terminal service desktops take their connection settings from the desktop config stored
        // under the resource id.
        if (svc.equals("Terminal Service".toLowerCase())) {
            Log.d(TAG, "visit rdp desktop resource.");

            ConnectionSettings rcSettings = settings.getDesktopConfig(rcId);
            String username = (String) rcData.get("username");
            String password = (String) rcData.get("password");

            // Credentials from the map win. Only when no username is supplied are both fields
            // replaced by the stored token and cookie, so a map password without a username is
            // discarded.
            if (null == username) {
                username = rcSettings.getToken();
                password = rcSettings.getCookie();
            }

            options.putInt("rctype", 1);
            // parseInt throws NumberFormatException on a non-numeric id, and the same holds in the
            // other branches.
            options.putInt("rcid", Integer.parseInt(rcId));
            options.putString("rcname", rcSettings.getHost());
            options.putString("ip", rcSettings.getAccount());
            options.putInt("port", rcSettings.getPort());
            options.putString("username", username);
            options.putString("password", password);
            options.putBoolean("autoresolution", rcSettings.isAutoReconnect());
            options.putInt("arsize", rcSettings.getProtocolVersion());
            options.putInt("width", rcSettings.getRetryCount());
            options.putInt("height", rcSettings.getTimeoutSeconds());
            options.putInt("bpp", rcSettings.getMaxConnections());
            options.putBoolean("console", rcSettings.isSecureMode());
            options.putString("domain", rcSettings.getSessionId());
        } else if (svc.equalsIgnoreCase("REMOTEOPEN")) {
            Log.d(TAG, "visit rdp open documents resource.");

            options.putInt("rcid", Integer.parseInt(rcId));
            options.putString("rcname", rcName);
            options.putBoolean("autoresolution", (Boolean) settings.getSettingOrDefault("settings.rdpAutoResolution", true));
            // The default auto-resolution size is 1 on phones and 2 on tablets, the same as in the
            // application branch.
            options.putInt("arsize", settings.getInt("settings.rdpARSize", !AppUtils.isTabletApp() ? 1 : 2));
            options.putInt("width", (Integer) settings.getSettingOrDefault("settings.rdpWidth", 0));
            options.putInt("height", (Integer) settings.getSettingOrDefault("settings.rdpHeight", 0));
            options.putInt("bpp", (Integer) settings.getSettingOrDefault("settings.rdpBpp", 16));
            options.putInt("retaintime", (int) config.getSessionKeepTime());
            options.putBoolean("reuse", config.isAppReuseEnabled());
            options.putInt("rctype", 5);
            options.putInt("storageid", Integer.valueOf(rcData.get("storageid").toString()));
            options.putString("filepath", rcData.get("filepath").toString());
            android.util.Log.e(TAG,"SETTING_RDPOPEN = " + settings.getBoolean("settings.openRDP", false));
            options.putBoolean("useRdp", settings.getBoolean("settings.openRDP",false));
        } else {
            // Any other svc is handled as an application: the app_path entry becomes appparam, and
            // rctype is chosen from the svc below.
            Log.d(TAG, "visit rdp application resource.");

            options.putInt("rcid", Integer.parseInt(rcId));
            options.putString("rcname", rcName);
            options.putBoolean("autoresolution", (Boolean) settings.getSettingOrDefault("settings.rdpAutoResolution", true));
            options.putInt("arsize", settings.getInt("settings.rdpARSize",	AppUtils.isTabletApp() ? 2 : 1));
            options.putInt("width", (Integer) settings.getSettingOrDefault("settings.rdpWidth", 0));
            options.putInt("height", (Integer) settings.getSettingOrDefault("settings.rdpHeight", 0));
            options.putInt("bpp", (Integer) settings.getSettingOrDefault("settings.rdpBpp", 16));
            options.putString("appparam", rcData.get("app_path").toString());
            options.putInt("retaintime", (int) config.getSessionKeepTime());
            options.putBoolean("reuse", config.isAppReuseEnabled());
            android.util.Log.e(TAG, "SETTING_RDPOPEN = " + settings.getBoolean("settings.openRDP", false));
            options.putBoolean("useRdp", settings.getBoolean("settings.openRDP", false));
            if (svc.equals("SHAREDESK".toLowerCase())) {
                options.putInt("rctype", 3);
            } else if(svc.equals("REMOTEAPP".toLowerCase())) {
                options.putInt("rctype", 2);
            } else if(svc.equals("VIRTUALDESK".toLowerCase())) {
                options.putInt("rctype", 4);
            } else {
                // For an svc not listed here no rctype is stored, and a warning is logged when the
                // log level allows it.
                if (3 >= Log.level) {
                    Log.warn(TAG, "UnSuport RDP RC, svc is " + svc);
                }

            }
        }
        // Shared by all branches: clipboard and disk mapping follow the system configuration, and
        // sound follows user settings, with playback on and recording off by default.
        options.putBoolean("clipboardIncoming", config.isClipboardFullyMapped());
        options.putBoolean("clipboardOutgoing", config.isClipboardMapped());
        options.putBoolean("soundplay", (Boolean)settings.getSettingOrDefault("settings.rdpSndPlay", true));
        options.putBoolean("soundrecord", (Boolean)settings.getSettingOrDefault("settings.rdpSndRecord", false));
        options.putBoolean("sdcardEnable", config.isDiskMapped());
        options.putBoolean("sdcardW2CEnable", config.isDiskFullyMapped());

        SrapOptions srapOptions = config.getSrapOptions();
        // SRAP options are included only when the configuration provides them.
        if (null != srapOptions) {
            options.putSerializable("srapOptions", srapOptions);
        }

        // Runs after every other option is set, adding rdpPerformance to the same Bundle.
        applyPerformanceFlags(options);

        RdpSessionManager sessionManager = RdpSessionManager.getInstance();

        // Returning success here means only that the request reached the session manager; the
        // session's own outcome arrives through the listener.
        sessionManager.connect(options, rdpListener);

        return OpenResult.success;
    }

    public void setListener(RdpSessionListener listener){
        this.rdpListener = listener;
    }

    /**
     * Rejects remoteapp, sharedesk and virtualdesk, and accepts every other svc value, including
     * terminal service and remoteopen.
     */
    @Override
    public boolean supports(Map rcData) {
        String svc = rcData.get("svc").toString().toLowerCase();
        if(svc == null){
            return false;
        }

        if(svc.equals("REMOTEAPP".toLowerCase())){
            return false;
        }

        if(svc.equals("SHAREDESK".toLowerCase())){
            return false;
        }

        if(svc.equals("VIRTUALDESK".toLowerCase())){
            return false;
        }

        return true;
    }
}
