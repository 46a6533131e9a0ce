package stubs.natives;

import org.robolectric.annotation.Implements;

/**
 * libsvpnservice, which SvpnServiceManager loads, is not in the tree: under this shadow Robolectric skips the
 * loadLibrary call. The tunnel's natives are not reached until the resources hold an L3VPN resource.
 */
@Implements(className = "com.garsadex.vpn.l3vpn.service.SvpnServiceManager")
public class ShadowSvpnServiceManager {
}
