/*
 * Robolectric tests that drive the tablet's EasyFile manager from the resource screen against a
 * stub gateway, covering listing, opening, new folders, rename, delete, search, copy, move, sort,
 * refresh, uploads, downloads, and pausing and resuming transfers. Each test logs in through
 * ResourceScreenTest, opens one page of the places list with open, acts on the page's views or
 * calls onItemClick directly, then polls with pumpUntil until the app's background work, its
 * adapters, the files on disk or the gateway's request log show the outcome. The gateway field,
 * SettingCache's transfer list and the TransferFM threads carry state between steps, so several
 * helpers wait for the transfer threads to end before the next step goes on.
 */
package com.garsadex.vpn.client.tablet.easyfile;

import static com.garsadex.vpn.client.tablet.resource.ResourceScreenTest.pumpUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.garsadex.vpn.client.service.easyfile.ESCommon;
import com.garsadex.vpn.client.service.easyfile.ESFile;
import com.garsadex.vpn.client.service.easyfile.EsTransferTask;
import com.garsadex.vpn.client.service.easyfile.EsUtil;
import com.garsadex.vpn.client.service.easyfile.TransferFM;
import com.garsadex.vpn.client.service.setting.SettingCache;
import com.garsadex.vpn.client.tablet.ConnectTest;
import com.garsadex.vpn.client.tablet.R;
import com.garsadex.vpn.client.tablet.appstore.AppStoreTest;
import com.garsadex.vpn.client.tablet.resource.RcNavActivity;
import com.garsadex.vpn.client.tablet.resource.ResourceScreenTest;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import com.garsadex.vpn.client.rdp.RdpSessionManager;
import com.garsadex.vpn.client.rdp.session.RdpSession;
import com.garsadex.vpn.client.rdp.tablet.RdpViewActivity;
import com.garsadex.vpn.rdp.proto.FileItem;

import stubs.gateway.Gateway;
import stubs.host.Services;

@RunWith(RobolectricTestRunner.class)
public class EasyFileTest {
	/**
	 * The stub gateway the screens log in to; withFiles swaps in a new instance during a test, so
	 * tearDown stops whichever one is current.
	 */
	private Gateway gateway;

	@Before
	public void setUp() throws Exception {
		gateway = ConnectTest.readyToConnect();
		// Lets the logged-in user reach file management, which the places list needs before it
		// offers EasyFile.
		AppStoreTest.fileManagementAllowed();
	}

	@After
	public void tearDown() throws InterruptedException {
		// Waits for transfer threads first, so none of them still runs while the sessions, gateway
		// and services below are shut down.
		transferThreadsEnded();
		ConnectTest.tasksFinished();
		com.garsadex.vpn.client.rdp.tablet.RemoteAppTest.sessionsClosed();
		gateway.stop();
		Services.stopAll();
		com.garsadex.vpn.client.rdp.tablet.RemoteAppTest.windowsClosed();
	}

	/**
	 * Names of the page's current adapter items, read through the retrying overload below.
	 */
	private static List<String> names(EsBaseFileFragment page) {
		return names(page.mAdapter.getListItems());
	}

	/**
	 * Copies the names in list order and skips blank ones, so an empty folder, which holds a
	 * single blank row, yields [].
	 */
	private static List<String> names(List<ESFile> files) {
		// No bound on retries: the loop only ends when one full pass finishes without the list
		// changing underneath it.
		while (true) {
			List<String> names = new ArrayList<String>();
			try {
				for (ESFile file : files) {
					// an empty folder shows one blank row
					if (!file.getName().trim().isEmpty()) {
						// Only non-blank names are kept, so positions in this list match the files
						// but not the blank row.
						names.add(file.getName());
					}
				}
				return names;
			} catch (java.util.ConcurrentModificationException e) {
				// the app sorts the list on a thread of its own: read it again
			}
		}
	}

	/** Opens EasyFile on the resource screen and the row of its list (0 recent, 1 local, 2 personal, 3 shared). */
	@SuppressWarnings("unchecked")
	private static <T> T open(RcNavActivity screen, int row) throws InterruptedException {
		// Android gives the shown window's first focusable view the focus; Robolectric leaves it to the test
		shadowOf(screen).setCurrentFocus(screen.findViewById(R.id.url_edit));
		// Opens EasyFile; the places list then loads its rows asynchronously.
		screen.findViewById(R.id.es_title).performClick();
		ListView places = screen.findViewById(R.id.file_mgr_listview);
		// Waits for more than max(row, 3) rows: row 2 needs at least four rows, row 4 (the
		// transfers) needs five.
		pumpUntil(() -> places.getAdapter().getCount() > Math.max(row, 3));
		// Remembers the fragment shown now, so the wait below can tell when the click has replaced
		// it.
		Object before = screen.getFragmentManager().findFragmentById(R.id.details);
		// Builds the row's view from the adapter itself, because the list may not have laid out
		// its children yet.
		places.performItemClick(places.getAdapter().getView(row, null, places), row, row);
		// Without this wait the old fragment could be returned and the caller would act on the
		// wrong page.
		pumpUntil(() -> screen.getFragmentManager().findFragmentById(R.id.details) != before);
		// Unchecked: the caller's type argument must match the page the row opens, or the
		// assignment at the call site throws ClassCastException.
		return (T) screen.getFragmentManager().findFragmentById(R.id.details);
	}

	@Test
	public void thePersonalFolderListsTheUsersFilesOnTheGateway() throws Exception {
		// Row 2 is the personal folder; the stub gateway lists Plan.txt there by default.
		EsBaseFileFragment personal = EasyFileTest.<EsBaseFileFragment>open(ResourceScreenTest.loggedIn(gateway), 2);
		pumpUntil(() -> names(personal).contains("Plan.txt"));
		assertEquals("[Plan.txt]", names(personal).toString());
	}

	@Test
	public void aPersonalFileOpensAsADocumentOnTheRemoteHost() throws Exception {
		RcNavActivity screen = ResourceScreenTest.loggedIn(gateway);
		EsBaseFileFragment personal = EasyFileTest.<EsBaseFileFragment>open(screen, 2);
		pumpUntil(() -> names(personal).contains("Plan.txt"));
		// List view positions run one ahead of the names list, so position 1 is the first file;
		// the same shift is used wherever a row is clicked.
		personal.onItemClick(personal.mListView, null, 1 + names(personal).indexOf("Plan.txt"), 0);
		// Only peeks, so the started intent is still there for getNextStartedActivity to take.
		pumpUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
		Intent session = shadowOf(screen).getNextStartedActivity();
		assertEquals(RdpViewActivity.class.getName(), session.getComponent().getClassName());
		// The gateway logs the RDP open request with the file's name once the app asks for it.
		pumpUntil(() -> gateway.log().contains("rdp open 1 Plan.txt"));
		assertTrue(gateway.log().toString(), gateway.log().contains("rdp open 1 Plan.txt"));
		// The session id travels in the intent's "sessionID" extra; 0 is only the lookup default.
		RdpSession document = RdpSessionManager.getInstance().getSession(session.getLongExtra("sessionID", 0));
		// Waits until the session's connection has registered exactly one program, the document
		// being opened.
		pumpUntil(() -> document.getConnection().getConn().getProgramCount() == 1);
		// With one entry in the map, its single value is the FileItem whose name must match the
		// clicked file.
		assertEquals("Plan.txt", ((FileItem) document.getConnection().getConn().rdpProgramMap.values().iterator().next()).name);
	}

	private static void onWifi(RcNavActivity screen) {
		ConnectivityManager network = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Makes the active network a connected Wi-Fi link, so the app's network check sees Wi-Fi
		// while transfers run.
		shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** A file the user has on the tablet. */
	private static File onTablet(File file, String text) throws java.io.IOException {
		// Creates any missing parent folders, so the file can sit under a folder that does not yet
		// exist.
		file.getParentFile().mkdirs();
		// Writes the text as UTF-8 and replaces any earlier content of the file.
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		// Returned so a caller can chain a further write onto the same path.
		return file;
	}

	/** Waits until the transfers are done and the app has heard so (their last broadcast handled). */
	private static void transfersDone() throws InterruptedException {
		// Polls until every stored transfer's task type is 2; an empty transfer list passes at
		// once, since allMatch on nothing is true.
		pumpUntil(() -> SettingCache.getInstance().getTransferInfos().stream()
				.allMatch(file -> ((ESFile) file).getEsTransferTask().getTaskType() == 2));
		transferThreadsEnded();
		// Runs the main looper's pending work, so the broadcast that reports the transfer's end is
		// handled before the caller goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Waits until the app's transfer threads have ended: a transfer paused, cancelled or done goes on to look for the
	 * next one on a thread of its own, which would otherwise run into what the test's next step changes.
	 */
	private static void transferThreadsEnded() throws InterruptedException {
		// Takes a snapshot of every live thread's stack on each poll and passes once no frame
		// belongs to TransferFM.
		pumpUntil(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
				.noneMatch(frame -> frame.getClassName().equals(TransferFM.class.getName())));
	}

	/** Once the file's upload is done: what the personal folder then lists. */
	private String personalAfterUpload(RcNavActivity screen, String name) throws InterruptedException {
		// The upload counts as finished when the gateway has logged a POST /efs/done request that
		// names the file.
		pumpUntil(() -> gateway.log().stream().anyMatch(line -> line.startsWith("POST /efs/done") && line.contains(name)));
		transfersDone();
		// Reopening the page forces a fresh listing from the gateway rather than reading what the
		// old page showed.
		EsBaseFileFragment personal = open(screen, 2);
		pumpUntil(() -> names(personal).contains(name));
		// Returns the listing as text, for example "[Notes.txt, Plan.txt]" after Notes.txt is
		// uploaded.
		return names(personal).toString();
	}

	/** Fills the name dialog (new folder, rename) and confirms it. */
	private static void name(String name) {
		// Assumes the most recent dialog is the name dialog holding the R.id.input field.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.input)).setText(name);
		// This dialog confirms through its neutral button.
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
	}

	@Test
	public void aFolderMadeInThePersonalFolderIsOnTheGatewayAndAFileDownloadsToTheTablet() throws Exception {
		EsBaseFileFragment personal = EasyFileTest.<EsBaseFileFragment>open(ResourceScreenTest.loggedIn(gateway), 2);
		pumpUntil(() -> names(personal).contains("Plan.txt"));
		// The R.id.dir button opens the dialog for a new folder's name.
		personal.getView().findViewById(R.id.dir).performClick();
		name("Reports");
		pumpUntil(() -> names(personal).contains("Reports"));
		// The new folder is listed ahead of the file.
		assertEquals("[Reports, Plan.txt]", names(personal).toString());

		// the tablet's storage has room for it
		ShadowStatFs.registerStats(EsUtil.getStrConfig(EsUtil.STORAGE_PATH, ""), 1000, 800, 800);
		select(personal, "Plan.txt");
		// Downloads the selected file into the tablet's __local folder under the user's local home
		// directory.
		personal.getView().findViewById(R.id.downlodtohere).performClick();
		File local = new File(ESCommon.getInstance().getUserLocalHomeDir() + "/__local/Plan.txt");
		// Polls because the download runs in the background; the content is then compared byte for
		// byte as UTF-8 text.
		pumpUntil(() -> local.exists());
		assertEquals("The plan for the quarter", new String(Files.readAllBytes(local.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void aFileOnTheTabletUploadsToThePersonalFolder() throws Exception {
		RcNavActivity screen = ResourceScreenTest.loggedIn(gateway);
		onWifi(screen);
		// bytes that a form would misread: %zz, & and =, and bytes that are no text
		byte[] notes = "Minutes of Monday: 100%zz & a=b \0\u00ff".getBytes(StandardCharsets.ISO_8859_1);
		// onTablet creates the folders and an empty file, then the raw bytes overwrite it
		// unchanged.
		Files.write(onTablet(new File(ESCommon.getInstance().getUserLocalHomeDir() + "/__local/Notes.txt"), "").toPath(), notes);
		EsBaseFileFragment local = open(screen, 1);
		pumpUntil(() -> names(local).contains("Notes.txt"));
		select(local, "Notes.txt");
		// Starts the upload of the selected file; a picker for the target folder opens next.
		local.getView().findViewById(R.id.upload).performClick();
		// the picker offers the cloud folders: the personal one is the target
		pumpUntil(() -> local.mOpeaterAdapter.getCount() > 0);
		local.onItemClick(null, null, 0, 0);
		// Picking row 0 enters that folder; the wait ends once the picker lists Plan.txt first,
		// showing it is inside the personal folder.
		pumpUntil(() -> local.mOpeaterAdapter.getCount() > 0 && local.mOpeaterAdapter.getListItems().get(0).getName().equals("Plan.txt"));
		// Finds whichever shown dialog has the R.id.finish button and confirms the target with it.
		ShadowDialog.getShownDialogs().stream().filter(shown -> shown.findViewById(R.id.finish) != null).findFirst().get()
				.findViewById(R.id.finish).performClick();
		assertEquals("[Notes.txt, Plan.txt]", personalAfterUpload(screen, "Notes.txt"));
		// An exact byte comparison, so any re-encoding of the upload on its way to the gateway
		// would fail here.
		assertArrayEquals(notes, gateway.file("1/alice/Notes.txt"));
	}

	/** Picks the file in the page's edit mode. */
	private static void select(EsBaseFileFragment page, String name) {
		// Switches the page into edit mode, where a click on a row picks the file instead of
		// opening it.
		page.getView().findViewById(R.id.editor).performClick();
		// Position is shifted by one from the names list, as in the other row clicks.
		page.onItemClick(page.mListView, null, 1 + names(page).indexOf(name), 0);
	}

	@Test
	public void aFileInThePersonalFolderIsRenamedThenDeletedOnTheGateway() throws Exception {
		RcNavActivity screen = ResourceScreenTest.loggedIn(gateway);
		EsBaseFileFragment personal = open(screen, 2);
		pumpUntil(() -> names(personal).contains("Plan.txt"));
		select(personal, "Plan.txt");
		// Opens the name dialog for the selected file, filled in the next step.
		personal.getView().findViewById(R.id.rename).performClick();
		name("Plan 2027.txt");
		pumpUntil(() -> names(personal).contains("Plan 2027.txt"));
		assertEquals("[Plan 2027.txt]", names(personal).toString());

		select(personal, "Plan 2027.txt");
		// Deletes the selected file, after the confirmation dialog's positive button is pressed.
		personal.getView().findViewById(R.id.delect).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// An empty folder's single blank row gives an empty names list.
		pumpUntil(() -> names(personal).isEmpty());
		// what the gateway holds now
		EsBaseFileFragment again = open(screen, 2);
		// Waits both for the list requests the test expects and for exactly one adapter item, the
		// blank row, so the check reads the reopened listing, not a stale one.
		pumpUntil(() -> gateway.log().stream().filter(line -> line.startsWith("POST /efs/list")).count() == 4
				&& again.mAdapter.getListItems().size() == 1);
		assertEquals("[]", names(again).toString());
	}

	/** The gateway again, with these files (path, text, …) added to alice's personal folder. */
	private void withFiles(String... entries) throws Exception {
		// Stops the running gateway before a new one is built in its place.
		gateway.stop();
		Properties files = new Properties();
		// Entries come in pairs of path and text, so an odd count throws on the last missing text.
		for (int i = 0; i < entries.length; i += 2) {
			// Each pair becomes a property keyed by the personal folder's path on the gateway;
			// Plan.txt still lists afterwards, so these add to the default files.
			files.setProperty("file.1/alice/" + entries[i], entries[i + 1]);
		}
		// Must run before logging in, since the screen connects to whatever gateway the field
		// holds at that moment.
		gateway = new Gateway(0, files);
	}

	@Test
	public void aSearchFindsTheMatchingFilesInTheFoldersBelow() throws Exception {
		// Two files in a subfolder: one whose name matches the key and one that does not.
		withFiles("Archive/Old plan.txt", "Last year's plan", "Archive/Budget.txt", "Numbers");
		EsBaseFileFragment personal = EasyFileTest.<EsBaseFileFragment>open(ResourceScreenTest.loggedIn(gateway), 2);
		pumpUntil(() -> names(personal).contains("Plan.txt"));
		personal.getView().findViewById(R.id.search).performClick();
		EditText key = personal.getView().findViewById(R.id.search_key);
		key.setText("PLAN");
		// The Enter key sends the search.
		key.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		pumpUntil(() -> names(personal).contains("Old plan.txt"));
		// Upper-case PLAN finds both Old plan.txt in Archive and Plan.txt, while Budget.txt stays
		// out, so the match ignores case and reaches into subfolders.
		assertEquals("[Old plan.txt, Plan.txt]", names(personal).toString());
	}

	/** In the copy or move picker: into the folder, then done. */
	private static void pickFolder(EsBaseFileFragment page, String folder) throws InterruptedException {
		// Waits until the picker's list has loaded.
		pumpUntil(() -> page.mOpeaterAdapter.getCount() > 0);
		int row = 0;
		// Linear scan with no bound: a folder that is not listed ends in
		// IndexOutOfBoundsException.
		while (!page.mOpeaterAdapter.getListItems().get(row).getName().equals(folder)) {
			row++;
		}
		// Clicking the folder's row enters it.
		page.onItemClick(null, null, row, 0);
		// Once the folder's own name is gone from the picker, its contents are shown.
		pumpUntil(() -> page.mOpeaterAdapter.getListItems().stream().noneMatch(file -> file.getName().equals(folder)));
		// Finish confirms the folder the picker now shows as the target.
		ShadowDialog.getShownDialogs().stream().filter(shown -> shown.findViewById(R.id.finish) != null).findFirst().get()
				.findViewById(R.id.finish).performClick();
	}

	@Test
	public void aFileIsCopiedIntoOneFolderAndMovedIntoAnother() throws Exception {
		// Two folders, each with one file, besides the default Plan.txt.
		withFiles("Archive/Budget.txt", "Numbers", "Drafts/Idea.txt", "An idea");
		EsBaseFileFragment personal = EasyFileTest.<EsBaseFileFragment>open(ResourceScreenTest.loggedIn(gateway), 2);
		pumpUntil(() -> names(personal).contains("Plan.txt"));
		select(personal, "Plan.txt");
		personal.getView().findViewById(R.id.copy).performClick();
		pickFolder(personal, "Archive");
		// copied: the page says so and shows the folder again
		pumpUntil(() -> ShadowToast.getLatestToast() != null && ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
		select(personal, "Plan.txt");
		// The R.id.paste button starts the move here.
		personal.getView().findViewById(R.id.paste).performClick();
		pickFolder(personal, "Drafts");
		// After the move only the two folders remain at the top level.
		pumpUntil(() -> names(personal).equals(List.of("Archive", "Drafts")));
		assertEquals("[Archive, Drafts]", names(personal).toString());

		// Leaves edit mode, so the row clicks below open folders.
		personal.getView().findViewById(R.id.editor_finish).performClick();
		// Position 1 is the first entry, Archive.
		personal.onItemClick(personal.mListView, null, 1, 0);
		pumpUntil(() -> names(personal).contains("Budget.txt"));
		// Archive holds its own file plus the copy.
		assertEquals("[Budget.txt, Plan.txt]", names(personal).toString());
		// Back to the personal folder's top level.
		personal.getView().findViewById(R.id.back).performClick();
		pumpUntil(() -> names(personal).contains("Drafts"));
		// Position 2 is the second entry, Drafts.
		personal.onItemClick(personal.mListView, null, 2, 0);
		pumpUntil(() -> names(personal).contains("Idea.txt"));
		// Drafts holds its own file plus the moved one.
		assertEquals("[Idea.txt, Plan.txt]", names(personal).toString());
	}

	@Test
	public void theSharedFolderListsTheTeamsFiles() throws Exception {
		// Row 3 is the shared folder.
		EsBaseFileFragment shared = EasyFileTest.<EsBaseFileFragment>open(ResourceScreenTest.loggedIn(gateway), 3);
		pumpUntil(() -> names(shared).contains("Readme.txt"));
		assertEquals("[Readme.txt]", names(shared).toString());
	}

	/** The tablet has an app that shows text. */
	private static void textViewerInstalled(Context context) throws Exception {
		ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.TextActivity");
		// Registers a viewer activity with the package manager.
		shadowOf(context.getPackageManager()).addActivityIfNotPresent(viewer);
		IntentFilter text = new IntentFilter(Intent.ACTION_VIEW);
		text.addDataType("text/plain");
		// With a filter for ACTION_VIEW on text/plain, a .txt file resolves to this viewer, while
		// a .csv file resolves to nothing.
		shadowOf(context.getPackageManager()).addIntentFilterForActivity(viewer, text);
	}

	@Test
	public void aTabletFileOpensInItsAppAndIsThenAmongTheRecentFilesOneNoAppOpensShowsItsError() throws Exception {
		RcNavActivity screen = ResourceScreenTest.loggedIn(gateway);
		textViewerInstalled(screen);
		onTablet(new File(ESCommon.getInstance().getUserLocalHomeDir() + "/__local/Notes.txt"), "Minutes of Monday");
		onTablet(new File(ESCommon.getInstance().getUserLocalHomeDir() + "/__local/Costs.csv"), "rent;100");
		EsBaseFileFragment local = open(screen, 1);
		pumpUntil(() -> names(local).contains("Notes.txt") && names(local).contains("Costs.csv"));
		// No app is registered for Costs.csv, so the tap ends in the toast checked below.
		local.onItemClick(local.mListView, null, 1 + names(local).indexOf("Costs.csv"), 0);
		pumpUntil(() -> ShadowToast.getLatestToast() != null);
		assertEquals("No app on this tablet opens this kind of file.", ShadowToast.getTextOfLatestToast());

		local.onItemClick(local.mListView, null, 1 + names(local).indexOf("Notes.txt"), 0);
		pumpUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
		Intent view = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The file is handed to the viewer through the app's content provider, not as a plain file
		// path.
		assertEquals("com.garsadex.vpn.client.tablet.fileProvider", view.getData().getAuthority());
		// Reading through the content resolver proves the URI leads to the file's own content.
		try (InputStream in = screen.getContentResolver().openInputStream(view.getData())) {
			assertEquals("Minutes of Monday", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}

		// Row 0 is the recent files page, which now holds the file just opened.
		EsRecentFileFragment recent = open(screen, 0);
		pumpUntil(() -> names(recent.mAdapter.getListItems()).contains("Notes.txt"));
		assertEquals("[Notes.txt]", names(recent.mAdapter.getListItems()).toString());
	}

	/** A file of 16 pieces: over the slow line, its download takes seconds. */
	private static final String BIG = "x".repeat(1_000_000);

	/** Alice's big file starts to download over a slow line: the resource screen. */
	private RcNavActivity slowDownloadStarted() throws Exception {
		// The gateway is replaced before logging in, so the big file is in the personal folder.
		withFiles("Big.bin", BIG);
		// Slows the gateway's downloads; the tests call it with 0 before resuming, then wait for
		// the whole file.
		gateway.slowDownloads(300);
		RcNavActivity screen = ResourceScreenTest.loggedIn(gateway);
		// Gives the storage path room, as the download's space check needs.
		ShadowStatFs.registerStats(EsUtil.getStrConfig(EsUtil.STORAGE_PATH, ""), 1000, 800, 800);
		EsBaseFileFragment personal = open(screen, 2);
		pumpUntil(() -> names(personal).contains("Big.bin"));
		select(personal, "Big.bin");
		// Starts the download and returns while it is still running.
		personal.getView().findViewById(R.id.downlodtohere).performClick();
		return screen;
	}

	private static EsTransferTask task(EsTransferFileFragment transfers) {
		// The first transfer's task; callers first wait for the list to be non-empty, since get(0)
		// throws on an empty list.
		return ((ESFile) transfers.mAdapter.getListItems().get(0)).getEsTransferTask();
	}

	@Test
	public void aDownloadPausedInTheTransferListResumesWhereItStopped() throws Exception {
		RcNavActivity screen = slowDownloadStarted();

		// the transfers show after the folders: the download runs, then is paused there
		EsTransferFileFragment transfers = open(screen, 4);
		// Waits until some bytes have arrived, so the pause below lands mid-transfer.
		pumpUntil(() -> !transfers.mAdapter.getListItems().isEmpty() && task(transfers).getCompltedSize() > 0);
		// Tapping the running transfer pauses it.
		transfers.onItemClick(null, null, 0, 0);
		File whole = new File(ESCommon.getInstance().getUserLocalHomeDir() + "/__local/Big.bin");
		// Partial data is kept in a file named after the target with the .~EFD suffix.
		File part = new File(whole.getPath() + ".~EFD");
		// Waits for status 2, the state the tap leads to.
		pumpUntil(() -> task(transfers).getStatus() == 2);
		// The partial file's length at the pause is where the resumed request must start.
		long stoppedAt = part.length();
		// Paused mid-way: no finished file yet, and a partial file holding some but not all of the
		// bytes.
		assertTrue(!whole.exists() && stoppedAt > 0 && stoppedAt < BIG.length());

		gateway.slowDownloads(0);
		// the user taps it again a while later (the list ignores a tap within 300 ms of the last)
		Thread.sleep(1000);
		// A second tap resumes the download.
		transfers.onItemClick(null, null, 0, 0);
		pumpUntil(() -> whole.exists());
		assertEquals(BIG, new String(Files.readAllBytes(whole.toPath()), StandardCharsets.UTF_8));
		// The resumed request's offset equals the partial file's length, so the download picks up
		// from the bytes on disk instead of starting over.
		assertTrue(gateway.log().stream().anyMatch(line -> line.contains("/efs/get?") && line.contains("&offset=" + stoppedAt + "&")));

		// finished (the list shows it when opened again), it is cleared from the list
		EsTransferFileFragment finished = open(screen, 4);
		pumpUntil(() -> !finished.mAdapter.getListItems().isEmpty() && task(finished).getTaskType() == 2);
		// Asks to clear the finished transfer, confirmed through the alert's positive button.
		finished.getView().findViewById(R.id.transf_del).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		pumpUntil(() -> finished.mAdapter.getListItems().isEmpty());
		// Clearing empties both the page's list and the transfers stored in SettingCache.
		assertTrue(finished.mAdapter.getListItems().isEmpty() && SettingCache.getInstance().getTransferInfos().isEmpty());
	}

	@Test
	public void aDownloadRunningWhenTheAppEndsIsPausedAfterARestartAndResumes() throws Exception {
		RcNavActivity screen = slowDownloadStarted();
		EsTransferFileFragment transfers = open(screen, 4);
		pumpUntil(() -> !transfers.mAdapter.getListItems().isEmpty() && task(transfers).getCompltedSize() > 0);
		// what the app keeps of the running download is what its process leaves when it ends
		File kept = new File(RuntimeEnvironment.getApplication().getFilesDir(), "transfer.json");
		pumpUntil(() -> kept.exists());
		String running = new String(Files.readAllBytes(kept.toPath()), StandardCharsets.UTF_8);
		// Saved while running, the record holds status 1.
		assertTrue(running, running.contains("\"status\":1"));
		// Pausing rewrites the record, which is why the running snapshot is kept first.
		transfers.onItemClick(null, null, 0, 0);
		pumpUntil(() -> task(transfers).getStatus() == 2);
		// Puts back the running record, as if the process had ended mid-download without saving
		// again.
		Files.write(kept.toPath(), running.getBytes(StandardCharsets.UTF_8));

		// the app starts again, the user logs in and finds the download paused; resumed, it finishes
		transferThreadsEnded();
		// Discards the transfer manager, so the restarted app loads its transfers from the file
		// afresh.
		TransferFM.destroy();
		ConnectTest.freshStart();
		gateway.slowDownloads(0);
		RcNavActivity again = ResourceScreenTest.loggedIn(gateway);
		EsTransferFileFragment list = open(again, 4);
		pumpUntil(() -> !list.mAdapter.getListItems().isEmpty());
		// After the restart the download recorded as running comes back with status 2, the same
		// status a paused one shows.
		assertEquals(2, task(list).getStatus());
		File whole = new File(ESCommon.getInstance().getUserLocalHomeDir() + "/__local/Big.bin");
		list.onItemClick(null, null, 0, 0);
		pumpUntil(() -> whole.exists());
		assertEquals(BIG, new String(Files.readAllBytes(whole.toPath()), StandardCharsets.UTF_8));
	}

	@SuppressWarnings("unchecked")
	private static List<ESFile> folders(EsShareActivity share) {
		// The share picker's adapter items, cast to ESFile.
		return share.mAdapter.getListItems();
	}

	@Test
	public void aFileSharedFromAnotherAppUploadsToThePersonalFolder() throws Exception {
		RcNavActivity screen = ResourceScreenTest.loggedIn(gateway);
		onWifi(screen);
		// A file in the device's Download folder on external storage, outside the app's own
		// folders.
		File photo = onTablet(new File(Environment.getExternalStorageDirectory(), "Download/Photo.txt"), "A photo");
		// The share intent another app would send, with the file's Uri in EXTRA_STREAM.
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo));
		// Checks that the manifest routes this share to EsShareActivity.
		assertEquals(EsShareActivity.class.getName(),
				screen.getPackageManager().resolveActivity(send, 0).activityInfo.name);

		EsShareActivity share = Robolectric.buildActivity(EsShareActivity.class, send).setup().get();
		// Waits until the picker lists more than one place.
		pumpUntil(() -> share.mAdapter.getCount() > 1);
		int row = 0;
		// Scans for the cloud place whose path starts with /__cloud/1, the same storage number the
		// personal folder's list request uses; no bound on the scan.
		while (!folders(share).get(row).getPath().startsWith("/__cloud/1")) {
			row++;
		}
		share.onItemClick(null, null, row, 0);
		// in the personal folder (the picker lists its folders only)
		pumpUntil(() -> gateway.log().stream().anyMatch(line -> line.startsWith("POST /efs/list?storage=1"))
				&& !names(folders(share)).contains(share.getString(R.string.es_local_file)));
		// Confirms the folder shown as the upload target.
		share.findViewById(R.id.es_opeater_ok).performClick();
		assertEquals("[Photo.txt, Plan.txt]", personalAfterUpload(screen, "Photo.txt"));
	}

	@Test
	public void aDownloadPausesWhenTheNetworkTurnsMobileAndGoesOnOnceTheUserAgrees() throws Exception {
		RcNavActivity screen = slowDownloadStarted();
		// Starts on Wi-Fi, so the later switch is a change of network type.
		onWifi(screen);
		File whole = new File(ESCommon.getInstance().getUserLocalHomeDir() + "/__local/Big.bin");
		File part = new File(whole.getPath() + ".~EFD");
		// Waits until the download has written some bytes.
		pumpUntil(() -> part.length() > 0);

		// the tablet leaves the Wi-Fi: the system tells the apps
		ConnectivityManager network = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		// The connectivity broadcast goes to the receivers the app registered, which react to the
		// new network type.
		screen.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// The app asks the user before going on over mobile data; this prompt carries a
		// do-not-ask-again checkbox.
		pumpUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.chk_no_more_hints) != null);
		// its thread has ended: the download stands where it stopped
		transferThreadsEnded();
		// The partial length once the thread has stopped is the point the continued download must
		// resume from.
		long stoppedAt = part.length();
		assertTrue(!whole.exists() && stoppedAt < BIG.length());

		gateway.slowDownloads(0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		pumpUntil(() -> whole.exists());
		assertEquals(BIG, new String(Files.readAllBytes(whole.toPath()), StandardCharsets.UTF_8));
		// The continued request starts at the offset where the download stopped.
		assertTrue(gateway.log().stream().anyMatch(line -> line.contains("/efs/get?") && line.contains("&offset=" + stoppedAt + "&")));
	}

	@Test
	public void theFolderSortsBySizeFromItsSortMenu() throws Exception {
		// A 5000-byte file and a 1-byte file, whose names sort ahead of Plan.txt.
		withFiles("A big one.txt", "x".repeat(5000), "B small one.txt", "x");
		EsBaseFileFragment personal = EasyFileTest.<EsBaseFileFragment>open(ResourceScreenTest.loggedIn(gateway), 2);
		pumpUntil(() -> names(personal).size() == 3);
		// The default order is by name.
		assertEquals("[A big one.txt, B small one.txt, Plan.txt]", names(personal).toString());
		personal.getView().findViewById(R.id.sort).performClick();
		// Picks size ordering in the sort panel.
		personal.mSortLayout.findViewById(R.id.sort_by_size).performClick();
		pumpUntil(() -> names(personal).get(1).equals("Plan.txt"));
		// Largest first: 5000 bytes, then Plan.txt at 24 bytes ("The plan for the quarter"), then
		// 1 byte.
		assertEquals("[A big one.txt, Plan.txt, B small one.txt]", names(personal).toString());
	}

	@Test
	public void aFileDownloadedAndOpenedFromItsToolsOpensInItsApp() throws Exception {
		RcNavActivity screen = ResourceScreenTest.loggedIn(gateway);
		onWifi(screen);
		ShadowStatFs.registerStats(EsUtil.getStrConfig(EsUtil.STORAGE_PATH, ""), 1000, 800, 800);
		textViewerInstalled(screen);
		EsBaseFileFragment personal = open(screen, 2);
		// Needs more than one child in the list view, since child 1 is the row of the first file.
		pumpUntil(() -> names(personal).contains("Plan.txt") && personal.mListView.getChildCount() > 1);
		// The row's arrow opens a popup of tools for that file.
		personal.mListView.getChildAt(1).findViewById(R.id.easyfile_list_arrow).performClick();
		PopupWindow tools = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// Downloads the file, then opens it.
		tools.getContentView().findViewById(R.id.tool_download_open).performClick();
		Intent next = shadowOf(screen).getNextStartedActivity();
		// The tool hands the work to EsDownLoadActivity through the started intent.
		assertEquals(EsDownLoadActivity.class.getName(), next.getComponent().getClassName());

		// Runs that activity from the same intent, as the system would.
		EsDownLoadActivity download = Robolectric.buildActivity(EsDownLoadActivity.class, next).setup().get();
		// Once the download completes, the activity starts the viewer.
		pumpUntil(() -> shadowOf(download).peekNextStartedActivity() != null);
		Intent view = shadowOf(download).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		try (InputStream in = download.getContentResolver().openInputStream(view.getData())) {
			assertEquals("The plan for the quarter", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	@Test
	public void aTabletFileUploadedFromItsToolsReachesThePersonalFolder() throws Exception {
		RcNavActivity screen = ResourceScreenTest.loggedIn(gateway);
		onWifi(screen);
		onTablet(new File(ESCommon.getInstance().getUserLocalHomeDir() + "/__local/Notes.txt"), "Minutes of Monday");
		EsBaseFileFragment local = open(screen, 1);
		pumpUntil(() -> names(local).contains("Notes.txt") && local.mListView.getChildCount() > 1);
		// The child index uses the same one-row shift as the clicks on list positions.
		local.mListView.getChildAt(1 + names(local).indexOf("Notes.txt")).findViewById(R.id.easyfile_list_arrow).performClick();
		// Uploads the file from the tools popup.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tool_local_upload).performClick();
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(EsUpLoadActivity.class.getName(), next.getComponent().getClassName());

		EsUpLoadActivity upload = Robolectric.buildActivity(EsUpLoadActivity.class, next).setup().get();
		pumpUntil(() -> upload.mAdapter.getCount() > 0);
		int row = 0;
		// Scans for the personal folder's cloud place, the path starting with /__cloud/1; no bound
		// on the scan.
		while (!((ESFile) upload.mAdapter.getListItems().get(row)).getPath().startsWith("/__cloud/1")) {
			row++;
		}
		upload.onItemClick(null, null, row, 0);
		// Waits until that folder has been listed from the gateway before confirming.
		pumpUntil(() -> gateway.log().stream().anyMatch(line -> line.startsWith("POST /efs/list?storage=1")));
		upload.findViewById(R.id.opeater_ok_button).performClick();
		assertEquals("[Notes.txt, Plan.txt]", personalAfterUpload(screen, "Notes.txt"));
	}

	@Test
	public void aDownloadCancelledFromItsToolsLeavesNoFile() throws Exception {
		RcNavActivity screen = slowDownloadStarted();
		EsTransferFileFragment transfers = open(screen, 4);
		// The transfers page's own list view, whose child rows carry the tools arrow.
		ListView list = transfers.getView().findViewById(R.id.listView);
		// Waits for a drawn row and for some bytes received, so the cancel hits a running
		// download.
		pumpUntil(() -> list.getChildCount() > 0 && task(transfers).getCompltedSize() > 0);
		list.getChildAt(0).findViewById(R.id.file_arrow).performClick();
		// Cancels the download from the row's tools popup.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tool_transfer_cancel).performClick();

		File whole = new File(ESCommon.getInstance().getUserLocalHomeDir() + "/__local/Big.bin");
		File part = new File(whole.getPath() + ".~EFD");
		// Cancelling deletes the partial file.
		pumpUntil(() -> !part.exists());
		transferThreadsEnded();
		// Handles the last broadcasts before the list is checked.
		shadowOf(Looper.getMainLooper()).idle();
		// Neither the partial file nor a finished one is left, and the transfer is gone from the
		// list.
		assertTrue(!part.exists() && !whole.exists() && transfers.mAdapter.getListItems().isEmpty());
	}

	@Test
	public void pullingTheListDownShowsWhatChangedOnTheGateway() throws Exception {
		EsBaseFileFragment personal = EasyFileTest.<EsBaseFileFragment>open(ResourceScreenTest.loggedIn(gateway), 2);
		pumpUntil(() -> names(personal).contains("Plan.txt") && personal.mListView.getChildCount() > 1);
		// alice saves a file from her desktop
		gateway.putFile("1/alice/From the desktop.txt", "Saved elsewhere");
		long now = SystemClock.uptimeMillis();
		// Touch starts near the top of the list.
		personal.mListView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
		// Sixteen moves, 40 to 490 in steps of 30, drag the list down by 480 pixels; the looper is
		// idled after each so the list handles every step.
		for (int y = 40; y <= 490; y += 30) {
			personal.mListView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100, y, 0));
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Releasing the pulled list starts the refresh.
		personal.mListView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 490, 0));
		pumpUntil(() -> names(personal).contains("From the desktop.txt"));
		// The refreshed listing shows the new file ahead of Plan.txt.
		assertEquals("[From the desktop.txt, Plan.txt]", names(personal).toString());
	}
}
