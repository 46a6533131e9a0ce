package stubs.natives;

import org.robolectric.annotation.Implements;

/**
 * Stand-in for LocalFM's one native of the file engine (libefs, not in the tree): with the class shadowed, its
 * fixPathName (a repair of file names' characters) does nothing, as the names on this machine need none.
 */
@Implements(className = "com.garsadex.vpn.client.service.easyfile.LocalFM")
public class ShadowLocalFM {
}
