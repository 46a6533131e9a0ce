package stubs.natives;

import org.robolectric.annotation.Implements;

/** Stand-in for libpkcs12cert (native, not in the tree): so far it only keeps the library load out; the log-in issue adds the certificate work. */
@Implements(className = "com.garsadex.vpn.client.service.auth.PKCS12Cert")
public class ShadowPKCS12Cert {
}
