/*
 * Gathers the settings a remote session needs into public fields. setOptions reads the launch
 * Bundle, then setRappParam layers on the gateway's reply, which may be applied again later and
 * only overwrites keys that its Bundle carries. The derived flags isSrap and supportSensor are
 * recomputed each time those methods run. setVpnCfg fills in the gateway address from the
 * connection's service.
 */
package com.garsadex.vpn.rdp.proto;

import android.os.Bundle;

import java.net.InetSocketAddress;

/** A connection's settings: what RdpResource asks for, completed by the gateway's Rapp reply. */
public final class Options
{
    private final RdpConn conn;

    public int rcType;
    public int rcId;
    public String rcName;
    public int loginMode;
    public int width;
    public int height;
    public int bpp;
    public int port;
    public int vpnVersion;
    public int retainTime;
    public int svpnId;
    public int serverId;
    public int storageid;
    public int arSize;
    public int logonVCFlag;
    public int performance;

    public String vpnUser;
    public String username;
    public String password;
    public String domain;
    public String ip;
    public String apppath;
    public String appparam;
    public String directory;
    public String filepath;
    public InetSocketAddress vpnAddress;

    public boolean clipboardIncomingEnabled;
    public boolean clipboardOutgoingEnabled;
    public boolean soundPlay;
    public boolean soundRecord;
    public boolean sdcardEnabled;
    public boolean sdcardW2CEnabled;
    public boolean console;
    public boolean useCookie;
    public boolean isSrap;
    /**
     * The only field that starts true; neither setOptions nor setRappParam touches it.
     */
    public boolean newRapp = true;
    public boolean autoKeyboard;
    public boolean reuseSessions;
    public boolean useRdp;
    public boolean autoResolution;
    public boolean isPretendRc;
    public boolean autoReconnect;
    public boolean usesSensor;
    public boolean supportSensor;
    public SrapOptions srapOptions;

    public Options(RdpConn conn)
    {
        this.conn = conn;
    }

    public void setOptions(Bundle bundle) throws RdpException
    {
        // Absent keys fall back to these defaults: resource type 1, 16 bpp, a size of 0 x 0 and
        // every switch off.
        rcType = bundle.getInt("rctype", 1);
        vpnUser = bundle.getString("vpnUser");
        autoKeyboard = bundle.getBoolean("showkeyboard", false);
        autoReconnect = bundle.getBoolean("autoreconn", false);
        usesSensor = bundle.getBoolean("autorotate", false);
        width = bundle.getInt("width", 0);
        height = bundle.getInt("height", 0);
        bpp = bundle.getInt("bpp", 16);
        console = bundle.getBoolean("console", false);
        autoResolution = bundle.getBoolean("autoresolution", false);
        arSize = bundle.getInt("arsize", 0);
        reuseSessions = bundle.getBoolean("reuse", false);
        useRdp = bundle.getBoolean("useRdp", false);
        clipboardIncomingEnabled = bundle.getBoolean("clipboardIncoming", false);
        clipboardOutgoingEnabled = bundle.getBoolean("clipboardOutgoing", false);
        soundPlay = bundle.getBoolean("soundplay", false);
        soundRecord = bundle.getBoolean("soundrecord", false);
        sdcardEnabled = bundle.getBoolean("sdcardEnable", false);
        sdcardW2CEnabled = bundle.getBoolean("sdcardW2CEnable", false);
        performance = bundle.getInt("rdpPerformance", 0);
        srapOptions = (SrapOptions) bundle.getSerializable("srapOptions");
        // SRAP is on exactly when the Bundle holds an SrapOptions object under srapOptions.
        isSrap = (srapOptions != null);
        storageid = bundle.getInt("storageid", 0);
        filepath = bundle.getString("filepath");
        rcName = bundle.getString("rcname");
        domain = bundle.getString("domain");
        // Called last so that the RemoteApp check in setRappParam sees this Bundle's rcType.
        setRappParam(bundle);
    }

    /** Takes the parts of the gateway's Rapp reply (or of the resource itself for a desktop). */
    public void setRappParam(Bundle bundle)
    {
        // Each read defaults to the field's current value, so a Bundle lacking a key leaves that
        // field as it was, and a second call only overwrites what it carries.
        rcId = bundle.getInt("rcid", rcId);
        // The version is kept as a byte in the Bundle; the current value is narrowed to a byte as
        // the default and widened back, so a version above 127 reads back negative.
        vpnVersion = bundle.getByte("version", (byte) vpnVersion);
        retainTime = bundle.getInt("retaintime", retainTime);
        svpnId = bundle.getInt("svpnid", svpnId);
        serverId = bundle.getInt("serverid", serverId);
        loginMode = bundle.getInt("loginMode", loginMode);
        isPretendRc = bundle.getBoolean("pretend_rc", isPretendRc);
        ip = bundle.getString("ip", ip);
        // When no port is set yet and none is given, the standard RDP port 3389 is used; a port
        // already set is kept.
        port = bundle.getInt("port", port == 0 ? 3389 : port);
        username = bundle.getString("username", username);
        password = bundle.getString("password", password);
        apppath = bundle.getString("apppath", apppath);
        appparam = bundle.getString("appparam", appparam);
        directory = bundle.getString("appdir", directory);
        boolean isRapp = (rcType == 2) || (rcType == 3) || (rcType == 5);
        // Worked cases with version 2: a desktop (type 1) gets true, and a RemoteApp (type 2) gets
        // true only if retainTime > 0, so 60 gives true and 0 gives false. Any other version gives
        // false.
        supportSensor = (vpnVersion == 2) && (!isRapp || retainTime > 0);
    }

    /** The gateway the engine reaches the remote host through. */
    public void setVpnCfg()
    {
        // Reads the address from the connection's csService at call time; later changes there are
        // not seen until this is called again.
        vpnAddress = conn.csService.getServerAddress();
    }

    @Override
    public String toString()
    {
        // The password and vpnUser are not part of the text.
        return "rcType=" + rcType + ", rcId=" + rcId + ", rcName=" + rcName + ", host=" + ip + ":" + port
                + ", user=" + username + ", size=" + width + "x" + height + ", bpp=" + bpp
                + ", vpnVersion=" + vpnVersion + ", retainTime=" + retainTime + ", svpnId=" + svpnId
                + ", srap=" + isSrap + ", reuse=" + reuseSessions + ", apppath=" + apppath;
    }
}
