/*
 * Drives the password-based logins and the checks that follow them through the real connect and
 * authentication screens against a local Gateway. Each test starts from setUp, which connects and
 * opens an AuthActivity; login fills and submits the shown login dialog, and waitForNext pumps the
 * main looper until that dialog is replaced by another or an activity is started. Tests then read
 * the next dialog's message or the started activity, and the gateway's request log shows which
 * requests were sent. A few tests build a second AuthActivity from the same intent for another
 * login without connecting again.
 */
package com.garsadex.vpn.client.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.garsadex.vpn.client.service.auth.PKCS12Cert;
import com.garsadex.vpn.client.service.setting.SettingCache;
import com.garsadex.vpn.client.tablet.resource.RcNavActivity;

import java.io.File;
import java.time.Duration;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.gateway.Gateway;
import stubs.host.Services;

@RunWith(RobolectricTestRunner.class)
public class PasswordLoginTest {
	private Gateway gateway;
	private AuthActivity auth;

	@Before
	public void setUp() throws Exception {
		// readyToConnect resets the app's singletons and starts a Gateway on a free port;
		// connect() must come after it so the address typed uses that port.
		gateway = ConnectTest.readyToConnect();
		connect();
	}

	/** Connects to the gateway and opens the authentication screen it leads to. */
	private void connect() throws Exception {
		ConnectActivity connect = Robolectric.buildActivity(ConnectActivity.class).setup().get();
		((EditText) connect.findViewById(R.id.vpn_address_edit)).setText("127.0.0.1:" + gateway.port());
		connect.findViewById(R.id.btnWelcomeOK).performClick();
		Intent next = null;
		// Up to 200 pumps, about 10 seconds of real time plus as much main-looper time, for the
		// connect requests to finish and start the authentication screen; if none starts, next
		// stays null and building the activity fails.
		for (int i = 0; i < 200 && next == null; i++) {
			pump();
			next = shadowOf(connect).getNextStartedActivity();
		}
		auth = Robolectric.buildActivity(AuthActivity.class, next).setup().get();
	}

	@After
	public void stop() throws InterruptedException {
		// Background tasks finish before the gateway stops, so none of them fails against a closed
		// port after the test.
		ConnectTest.tasksFinished();
		gateway.stop();
		Services.stopAll();
		com.garsadex.vpn.client.rdp.tablet.RemoteAppTest.windowsClosed();
	}

	/**
	 * The real sleep lets the background threads and the gateway progress; idleFor then runs the
	 * main-looper work they posted, including delayed messages due within 50 ms.
	 */
	private static void pump() throws InterruptedException {
		Thread.sleep(50);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	private AlertDialog login(String user, String password) throws InterruptedException {
		// The login dialog is the latest one shown, as the authentication screen opens it at
		// setup; the same holds after a refused message is dismissed.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edt_username)).setText(user);
		((EditText) dialog.findViewById(R.id.edt_password)).setText(password);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return waitForNext(dialog);
	}

	private AlertDialog waitForNext(Dialog dialog) throws InterruptedException {
		// Stops as soon as a different, non-progress dialog shows or an activity was started; peek
		// leaves the started intent in place so the caller can still take it with
		// getNextStartedActivity. After 200 rounds it returns whatever dialog is latest.
		for (int i = 0; i < 200 && (ShadowDialog.getLatestDialog() == dialog
				|| ShadowDialog.getLatestDialog() instanceof ProgressDialog) && shadowOf(auth).peekNextStartedActivity() == null; i++) {
			pump();
		}
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void theRightPasswordOpensTheResourceScreen() throws Exception {
		login("alice", "secret");
		Intent next = shadowOf(auth).getNextStartedActivity();
		assertEquals(RcNavActivity.class.getName(), next.getComponent().getClassName());
		// The setting must be the Boolean false, not absent, for assertEquals to pass.
		assertEquals(false, SettingCache.getInstance().getSetting("twfid.logout"));
		// The password POST is the last request sent, so no other request followed the login.
		assertTrue(gateway.log().get(gateway.log().size() - 1).startsWith("POST /por/login_psw.csp?"));
	}

	@Test
	public void aWrongPasswordShowsTheGatewayMessageThenAsksAgain() throws Exception {
		AlertDialog message = login("alice", "wrong");
		assertEquals("Invalid username or password", shadowOf(message).getMessage().toString());
		// Dismissing the error message brings the login dialog back, still with a password field.
		message.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		pump();
		Dialog again = ShadowDialog.getLatestDialog();
		assertTrue(again.isShowing() && again.findViewById(R.id.edt_password) != null);
	}

	@Test
	public void aUserWithSmsGivesTheCodeTheGatewaySentAfterThePassword() throws Exception {
		AlertDialog sms = login("bob", "secret2");
		assertTrue(sms.findViewById(R.id.edt_sms) != null);
		// The gateway's code may not be there when the SMS dialog shows, so the test waits up to
		// 100 pumps for it.
		for (int i = 0; i < 100 && gateway.smsCode("bob").isEmpty(); i++) {
			pump();
		}
		((EditText) sms.findViewById(R.id.edt_sms)).setText("000000".equals(gateway.smsCode("bob")) ? "111111" : "000000");
		sms.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AlertDialog refused = waitForNext(sms);
		assertEquals("Invalid SMS code", shadowOf(refused).getMessage().toString());
		refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		pump();

		// After the refusal is dismissed the SMS dialog shows again; the right code then opens the
		// resource screen.
		AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) again.findViewById(R.id.edt_sms)).setText(gateway.smsCode("bob"));
		again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForNext(again);
		assertEquals(RcNavActivity.class.getName(), shadowOf(auth).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theRadiusChallengeAndTheTokenAreCheckedAfterThePassword() throws Exception {
		// The challenge text in the dialog comes from the gateway's response, as shown by the
		// exact question checked.
		AlertDialog challenge = login("carol", "secret3");
		assertEquals("Your favourite colour?", ((TextView) challenge.findViewById(R.id.txt_code_message)).getText().toString());
		AlertDialog refused = answer(challenge, "red");
		assertEquals("Wrong answer", shadowOf(refused).getMessage().toString());
		refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		pump();
		answer((AlertDialog) ShadowDialog.getLatestDialog(), "blue");
		assertEquals(RcNavActivity.class.getName(), shadowOf(auth).getNextStartedActivity().getComponent().getClassName());

		// A second authentication screen from the intent connect() produced, so the token login
		// needs no new connect.
		auth = Robolectric.buildActivity(AuthActivity.class, auth.getIntent()).setup().get();
		AlertDialog token = login("dave", "secret4");
		assertEquals(auth.getString(R.string.token_auth_hint), ((TextView) token.findViewById(R.id.txt_code_message)).getText().toString());
		// The token code comes from the gateway's own totp for this user, so the client sends a
		// code the gateway accepts.
		answer(token, gateway.totp("dave", 0));
		assertEquals(RcNavActivity.class.getName(), shadowOf(auth).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void anUnboundTokenIsBoundWithTheIssuedSecretBeforeItsCode() throws Exception {
		login("grace", "secret6");
		Intent bind = shadowOf(auth).getNextStartedActivity();
		assertEquals(BindTokenActivity.class.getName(), bind.getComponent().getClassName());
		// The secret is passed to the bind screen exactly as the gateway issued it.
		assertEquals("KRSXG5CTMVRXEZLU", bind.getStringExtra(BindTokenActivity.SECRET));
		// The bind screen is not run; its successful result is delivered to the authentication
		// screen directly, which then asks for the token code.
		shadowOf(auth).receiveResult(bind, android.app.Activity.RESULT_OK, null);
		pump();
		answer((AlertDialog) ShadowDialog.getLatestDialog(), gateway.totp("grace", 0));
		assertEquals(RcNavActivity.class.getName(), shadowOf(auth).getNextStartedActivity().getComponent().getClassName());
	}

	private AlertDialog answer(AlertDialog dialog, String code) throws InterruptedException {
		((EditText) dialog.findViewById(R.id.edt_code)).setText(code);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return waitForNext(dialog);
	}

	@Test
	public void aCertificateOrAUsbKeyLogsInTheUserItsCertificateNames() throws Exception {
		// The certificate is generated with key-pin as its password, and the same file serves the
		// certificate tab and the USB key tab.
		File p12 = CertificateTest.makeCertificate("erin", "key-pin");
		// Saved encrypted under the app's files, so the certificate tab has exactly one entry,
		// taken at position 0 below.
		new PKCS12Cert(p12, "key-pin").save(auth.getFileStreamPath("erin.p12"), PKCS12Cert.getCryptKey());
		auth.findViewById(R.id.tab_cert).performClick();
		pump();
		AlertDialog certificates = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(certificates).clickOnItem(0);
		waitForNext(certificates);
		assertEquals(RcNavActivity.class.getName(), shadowOf(auth).getNextStartedActivity().getComponent().getClassName());

		// The property is set before the new screen is built; a wrong PIN is refused, and the
		// file's own PIN, key-pin, then logs in.
		System.setProperty("usbkey.file", p12.getPath());
		auth = Robolectric.buildActivity(AuthActivity.class, auth.getIntent()).setup().get();
		auth.findViewById(R.id.tab_dkey).performClick();
		pump();
		AlertDialog refused = answer((AlertDialog) ShadowDialog.getLatestDialog(), "1234");
		assertEquals(auth.getString(R.string.dkey_pin_error), shadowOf(refused).getMessage().toString());
		refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		pump();
		answer((AlertDialog) ShadowDialog.getLatestDialog(), "key-pin");
		assertEquals(RcNavActivity.class.getName(), shadowOf(auth).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theEmmAuthorizationAfterThePasswordIsRefusedAsTheGatewayGrantsNone() throws Exception {
		// This user's password is accepted but the following authorization is refused, so the
		// general failure message shows.
		AlertDialog message = login("henry", "secret7");
		assertEquals(auth.getString(R.string.auth_failed), shadowOf(message).getMessage().toString());
		// No activity started: the user stays on the authentication screen.
		assertEquals(null, shadowOf(auth).peekNextStartedActivity());
		assertTrue(gateway.log().get(gateway.log().size() - 1).startsWith("POST /por/emm_auth.csp?"));
	}

	@Test
	public void theHardwareIdIsBoundAtTheFirstLoginAndCheckedAtTheNext() throws Exception {
		login("frank", "secret5");
		// Binding the hardware ID takes another request after the login, so the test waits up to
		// 100 pumps for the resource screen.
		for (int i = 0; i < 100 && shadowOf(auth).peekNextStartedActivity() == null; i++) {
			pump();
		}
		assertEquals(RcNavActivity.class.getName(), shadowOf(auth).getNextStartedActivity().getComponent().getClassName());
		assertTrue(gateway.log().get(gateway.log().size() - 1).startsWith("POST /por/submithid.csp?"));

		// The second login on a new screen sends the login_hid request instead of submithid, as
		// the last log entries show.
		auth = Robolectric.buildActivity(AuthActivity.class, auth.getIntent()).setup().get();
		login("frank", "secret5");
		for (int i = 0; i < 100 && shadowOf(auth).peekNextStartedActivity() == null; i++) {
			pump();
		}
		assertEquals(RcNavActivity.class.getName(), shadowOf(auth).getNextStartedActivity().getComponent().getClassName());
		assertTrue(gateway.log().get(gateway.log().size() - 1).startsWith("POST /por/login_hid.csp?"));
	}

	@Test
	public void withTheCaptchaOnThePasswordNeedsTheCodeOfTheImage() throws Exception {
		// The Gateway is restarted with the captcha setting, and connect() runs again so that the
		// new port is used and a new authentication screen replaces the one from setUp.
		gateway.stop();
		Properties captcha = new Properties();
		captcha.setProperty("auth.RndImg", "1");
		gateway = new Gateway(0, captcha);
		connect();
		AlertDialog checksum = login("alice", "secret");
		// The captcha text is known only after the client has fetched the image, so the test waits
		// for it before typing it.
		for (int i = 0; i < 100 && gateway.captcha() == null; i++) {
			pump();
		}
		assertTrue(checksum.findViewById(R.id.img_checksum) != null);
		((EditText) checksum.findViewById(R.id.edt_checksum)).setText(gateway.captcha());
		checksum.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForNext(checksum);
		assertEquals(RcNavActivity.class.getName(), shadowOf(auth).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void anEmptyUserNameIsRefusedBeforeAnyRequest() throws Exception {
		// The login dialog from setUp is used as it is, with only the password filled and the user
		// name left empty.
		int requests = gateway.log().size();
		AlertDialog message = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) message.findViewById(R.id.edt_password)).setText("secret");
		message.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		pump();
		AlertDialog box = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(auth.getString(R.string.confirm_input_empty_username), shadowOf(box).getMessage().toString());
		// The request count is unchanged, so the empty user name was refused on the device alone.
		assertEquals(requests, gateway.log().size());
	}
}
