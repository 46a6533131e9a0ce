package stubs.natives;

import org.robolectric.annotation.Implements;

/**
 * The RDP engine's libraries (ngs, nvc*, curl, efs, svpn) that RdpSessionManager loads are not in the tree: this
 * empty shadow puts the class under Robolectric, which skips the loadLibrary calls. The engine's work is done by
 * the shadows of the classes that declare its natives.
 */
@Implements(className = "com.garsadex.vpn.client.rdp.RdpSessionManager")
public class ShadowRdpSessionManager {
}
