package stubs.natives;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for libpkcs12cert (native, not in the tree): reads a PKCS#12 file with java.security.KeyStore, stores
 * it again under a new password, and gives the CN of its certificate (the user name).
 */
@Implements(className = "com.garsadex.vpn.client.service.auth.PKCS12Cert")
public class ShadowPKCS12Cert {
    /** 0 when the file was read with the password and written under the new one, 1 when it failed. */
    @Implementation
    protected int dumpCert(String path, String outFile, String password, String newPassword) {
        try {
            KeyStore store = load(path, password);
            KeyStore copy = KeyStore.getInstance("PKCS12");
            copy.load(null, null);
            for (Enumeration<String> aliases = store.aliases(); aliases.hasMoreElements(); ) {
                String alias = aliases.nextElement();
                if (store.isKeyEntry(alias)) {
                    copy.setKeyEntry(alias, store.getKey(alias, password.toCharArray()), newPassword.toCharArray(),
                            store.getCertificateChain(alias));
                } else {
                    copy.setCertificateEntry(alias, store.getCertificate(alias));
                }
            }
            try (OutputStream out = new FileOutputStream(outFile)) {
                copy.store(out, newPassword.toCharArray());
            }
            return 0;
        } catch (Exception e) {
            return 1;
        }
    }

    @Implementation
    protected static String getCertSubject(String path, String password) {
        try {
            KeyStore store = load(path, password);
            for (Enumeration<String> aliases = store.aliases(); aliases.hasMoreElements(); ) {
                X509Certificate cert = (X509Certificate) store.getCertificate(aliases.nextElement());
                if (cert == null) {
                    continue;
                }
                for (Rdn rdn : new LdapName(cert.getSubjectX500Principal().getName()).getRdns()) {
                    if (rdn.getType().equalsIgnoreCase("CN")) {
                        return rdn.getValue().toString();
                    }
                }
            }
        } catch (Exception e) {
            // not readable with this password
        }
        return null;
    }

    static KeyStore load(String path, String password) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            store.load(in, password.toCharArray());
        }
        return store;
    }
}
