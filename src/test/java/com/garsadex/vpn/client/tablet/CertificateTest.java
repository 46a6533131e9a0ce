/*
 * Imports a PKCS12 certificate from the tablet's storage through the connect screen's menu, the
 * certificate manager and the import screen, trying a wrong password before the right one. The
 * certificate is made with the JDK's keytool. The import screen's result is handed back to the
 * manager by hand, and the final checks read the copy in the app's file storage.
 */
package com.garsadex.vpn.client.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.vpn.client.service.auth.PKCS12Cert;
import com.garsadex.vpn.client.tablet.resource.ResourceScreenTest;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import stubs.gateway.Gateway;

@RunWith(RobolectricTestRunner.class)
public class CertificateTest {
	/** The app's process ends with the test: the background tasks it started finish, its windows close. */
	@After
	public void tearDown() throws InterruptedException {
		ConnectTest.tasksFinished();
		com.garsadex.vpn.client.rdp.tablet.RemoteAppTest.windowsClosed();
	}

	/**
	 * Makes the keystore in a new temporary folder of its own.
	 */
	static File makeCertificate(String cn, String password) throws Exception {
		return makeCertificate(Files.createTempDirectory("cert").toFile(), cn, password);
	}

	private static File makeCertificate(File folder, String cn, String password) throws Exception {
		// A unique name is taken and the empty file removed, so keytool creates the keystore
		// itself at a name no other file has.
		File file = File.createTempFile(cn, ".p12", folder);
		file.delete();
		// Runs the JDK's own keytool for a self-signed RSA 2048 key valid for 30 days, with CN set
		// to the given name and the store and key sharing one password.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", cn, "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + cn, "-validity", "30",
				"-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", password, "-keypass", password)
				.redirectErrorStream(true).start();
		// The merged output is drained so the process cannot block on a full pipe; a non-zero exit
		// then fails the test.
		keytool.getInputStream().readAllBytes();
		assertEquals(0, keytool.waitFor());
		return file;
	}

	/** Picks the row of that name in the import screen's file list. */
	private static void pick(ImportCertActivity importer, String name) {
		ListView files = importer.findViewById(R.id.file_list);
		for (int row = 0; row < files.getCount(); row++) {
			// Each row's view is built from the adapter, so rows off screen are searched as well.
			if (name.contentEquals(((TextView) files.getAdapter().getView(row, null, files)
					.findViewById(R.id.import_cert_file_name)).getText())) {
				files.performItemClick(null, row, row);
				return;
			}
		}
		throw new AssertionError(name + " is not listed");
	}

	@Test
	public void aCertificateOnTheTabletIsImportedFromTheConnectScreensMenuAndListed() throws Exception {
		// the user has put a certificate on the tablet's storage
		File sdcard = new File("/sdcard");
		// The folder is made in case the test environment has none.
		sdcard.mkdirs();
		File p12 = makeCertificate(sdcard, "erin", "import-pw");
		Gateway gateway = ConnectTest.readyToConnect();
		try {
			// once connected (the certificate screens need the gateway's modules), the connect screen's menu
			ResourceScreenTest.connected(gateway);
			ConnectActivity connect = Robolectric.buildActivity(ConnectActivity.class).setup().get();
			connect.onOptionsItemSelected(new RoboMenuItem(R.id.menu_cert_manage));
			Intent manage = shadowOf(connect).getNextStartedActivity();
			assertEquals(CertManageActivity.class.getName(), manage.getComponent().getClassName());
			CertManageActivity manager = Robolectric.buildActivity(CertManageActivity.class, manage).setup().get();
			((ListView) manager.findViewById(R.id.certlist)).performItemClick(null, 0, 0);
			Intent add = shadowOf(manager).getNextStartedActivityForResult().intent;
			ImportCertActivity importer = Robolectric.buildActivity(ImportCertActivity.class, add).setup().get();
			pick(importer, p12.getName());

			// a wrong password, then the right one
			AlertDialog password = (AlertDialog) ShadowDialog.getLatestDialog();
			((EditText) password.findViewById(R.id.dialog_pwd_passwordInput)).setText("wrong-pw");
			password.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// Waits for a new alert in front that is showing and is not a progress dialog.
			ResourceScreenTest.pumpUntil(() -> ShadowDialog.getLatestDialog() != password
					&& ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
					&& !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
			AlertDialog wrong = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals("Wrong certificate password.", shadowOf(wrong).getMessage().toString());
			wrong.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(android.os.Looper.getMainLooper()).idle();
			// After the error is dismissed, the password dialog is still up, with its field
			// cleared for another try.
			assertTrue(password.isShowing());
			assertEquals("", ((EditText) password.findViewById(R.id.dialog_pwd_passwordInput)).getText().toString());
			((EditText) password.findViewById(R.id.dialog_pwd_passwordInput)).setText("import-pw");
			password.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// The right password makes the import screen finish with RESULT_OK.
			ResourceScreenTest.pumpUntil(importer::isFinishing);
			assertEquals(Activity.RESULT_OK, shadowOf(importer).getResultCode());

			// The result is passed to the manager by hand, and the manager then lists the one
			// imported certificate.
			shadowOf(manager).receiveResult(add, Activity.RESULT_OK, shadowOf(importer).getResultIntent());
			assertEquals(1, ((ListView) manager.findViewById(R.id.certinfolist)).getAdapter().getCount());
			// The import copies the file into the app's file storage under the same name, and its
			// CN reads back as erin.
			assertEquals("erin", PKCS12Cert.getCertUserName(manager.getFileStreamPath(p12.getName()).getPath()));
		} finally {
			gateway.stop();
			// The certificate sits in the shared /sdcard folder, so it is removed here.
			p12.delete();
		}
	}
}
