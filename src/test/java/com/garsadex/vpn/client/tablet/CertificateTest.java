package com.garsadex.vpn.client.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.widget.ListView;

import com.garsadex.vpn.client.service.auth.PKCS12Cert;
import com.garsadex.vpn.client.service.setting.SystemConfiguration;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CertificateTest {
	static File makeCertificate(String cn, String password) throws Exception {
		File file = new File(Files.createTempDirectory("cert").toFile(), cn + ".p12");
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", cn, "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + cn, "-validity", "30",
				"-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", password, "-keypass", password)
				.redirectErrorStream(true).start();
		keytool.getInputStream().readAllBytes();
		assertEquals(0, keytool.waitFor());
		return file;
	}

	@Test
	public void anImportedCertificateIsStoredUnderTheDeviceKeyAndListed() throws Exception {
		File p12 = makeCertificate("erin", "import-pw");
		// the certificate screens belong to a connected client: without the gateway's modules they restart the app
		SystemConfiguration.getInstance().loadConfigMap(1,
				"<Modules><Module><ModuleName>Android Tablet</ModuleName><Version>7.6.9.2103</Version></Module>"
				+ "<Module><ModuleName>Android Phone</ModuleName><Version>7.6.9.2103</Version></Module></Modules>");
		ImportCertActivity importer = Robolectric.buildActivity(ImportCertActivity.class).setup().get();
		try {
			importer.importCert(p12, "wrong-pw");
			fail("a wrong password must be refused");
		} catch (IOException expected) {
		}
		assertEquals("erin", importer.importCert(p12, "import-pw").getCertUserName());
		File stored = importer.getFileStreamPath("erin.p12");
		assertEquals("erin", PKCS12Cert.getCertUserName(stored.getPath()));

		CertManageActivity manager = Robolectric.buildActivity(CertManageActivity.class).setup().get();
		assertEquals(1, ((ListView) manager.findViewById(R.id.certinfolist)).getAdapter().getCount());
	}
}
