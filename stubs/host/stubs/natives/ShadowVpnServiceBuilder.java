/*
 * Records builder settings in public lists and fields, and keeps the last builder established
 * statically until reset.
 */
package stubs.natives;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * The tunnel interface is a device: this shadow of VpnService.Builder keeps what the app sets (address, routes,
 * DNS servers, MTU, session) and establish() gives a file for the interface. The last one built is kept for the
 * host and tests to read.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    private static ShadowVpnServiceBuilder established;

    @RealObject
    private VpnService.Builder builder;
    public final List<String> addresses = new ArrayList<String>();
    public final List<String> routes = new ArrayList<String>();
    public final List<String> dnsServers = new ArrayList<String>();
    public int mtu;
    public String session;

    public static synchronized ShadowVpnServiceBuilder established() {
        return established;
    }

    public static synchronized void reset() {
        established = null;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return builder;
    }

    @Implementation
    protected VpnService.Builder setMtu(int value) {
        mtu = value;
        return builder;
    }

    @Implementation
    protected VpnService.Builder setSession(String value) {
        session = value;
        return builder;
    }

    /**
     * Ignores the package, where Android throws NameNotFoundException for one not installed.
     */
    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        return builder;
    }

    /**
     * Opens a temp file, where Android opens a tun device.
     */
    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        File tun = File.createTempFile("tun", null);
        synchronized (ShadowVpnServiceBuilder.class) {
            established = this;
        }
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
