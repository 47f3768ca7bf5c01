/*
 * Tests My shelf for a user registered on the server with chosen books. `newUserWithShelf` creates
 * the user and records its uid and token, and `unpackedOnDisk` can fake folders of already
 * downloaded books. `startOnMyShelf` saves the login in Shared, opens the shelf and waits until
 * every server book and its cover are shown. Shelf items are found by their five-digit aid tag in
 * the shelf pager, and book folders are named `<date>_<aid>_<uid>` under `book`. The cancel tests
 * hold background work, act, then release it, so a cancel is issued while a download is still
 * unpacking. The tests cover merging the server list with books on disk, downloading and queueing,
 * opening the reader, and deleting from bin mode or through back.
 */
package th.or.pribenex.TCDC.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import th.or.pribenex.TCDC.AppTestCase;
import th.or.pribenex.TCDC.R;
import th.or.pribenex.TCDC.res.Enum.BUNDLE_KEY;
import th.or.pribenex.TCDC.res.Shared;
import th.or.pribenex.TCDC.res.Utils;

/** My shelf (jobs 10, 11, 12 and 16): a user of the stub server with books on the shelf, logged in from a former run. */
public class ShelfMyShelfTest extends AppTestCase {

	/**
	 * The exact message shown when a running download is cancelled.
	 */
	private static final String CANCEL_TEXT = "Download was not complete. Cancel by user";

	/**
	 * Set by `newUserWithShelf`. `m_uid` ends each book folder name, and `m_token` is used by
	 * `serverShelf`.
	 */
	private String m_email;
	private String m_uid;
	private String m_token;

	@Test
	public void myShelfJoinsServerBooksAndBooksOnDisk() throws Exception {
		newUserWithShelf("00001", "00002");
		// Book 00007 is only on disk, not on the server shelf, but it must still be listed.
		unpackedOnDisk("30062026_00007_" + m_uid);
		// another user's book on the same device stays off this user's shelf
		unpackedOnDisk("30062026_00011_" + m_uid + "9");
		ShelfActivity activity = startOnMyShelf();

		assertEquals(new TreeSet<String>(List.of("00001", "00002", "00007")), shelfAids(activity));
		// A book without a folder shows "tap to download", and a book on disk hides it.
		assertEquals(View.VISIBLE, item(activity, "00001", R.id.shelf_item_txt_tap_to_download).getVisibility());
		assertEquals(View.GONE, item(activity, "00007", R.id.shelf_item_txt_tap_to_download).getVisibility());
	}

	@Test
	public void tapDownloadsQueuesAndOpensTheBook() throws Exception {
		newUserWithShelf("00001", "00002");
		ShelfActivity activity = startOnMyShelf();

		// Tapping two covers starts the first download and queues the second, which shows its
		// waiting label.
		item(activity, "00001", R.id.shelf_item_img_cover).performClick();
		item(activity, "00002", R.id.shelf_item_img_cover).performClick();
		assertEquals(View.VISIBLE, item(activity, "00001", R.id.shelf_item_progress_download).getVisibility());
		assertEquals(View.VISIBLE, item(activity, "00002", R.id.shelf_item_txt_waiting_for_download).getVisibility());

		// The test treats a ';' in the cover's tag as the sign that the download has finished.
		assertTrue(waitFor(() -> item(activity, "00002", R.id.shelf_item_img_cover).getTag().toString().contains(";")));
		assertTrue(waitForMessage(activity.getString(R.string.label_download_complete)));
		assertTrue(((ProgressBar) item(activity, "00001", R.id.shelf_item_progress_download)).getProgress() > 0);
		File book = bookFolder("00001");
		// The folder name is eight digits, then the aid, then the user's uid. The checks below
		// confirm that the pdf, html and resource parts were all unpacked.
		assertTrue(book.getName().matches("\\d{8}_00001_" + m_uid));
		assertTrue(new File(book, "00001pdf.pdf").length() > 0);
		assertTrue(new File(book, "00001html/html01.html").exists());
		assertTrue(new File(book, "00001resource/url3.txt").exists());
		assertTrue(new File(bookFolder("00002"), "00002pdf.pdf").length() > 0);

		item(activity, "00001", R.id.shelf_item_img_cover).performClick();
		// Tapping a downloaded cover opens PDFReaderAct with the pdf, html and resource paths
		// inside that folder.
		Intent reader = shadowOf(activity).getNextStartedActivity();
		assertEquals(PDFReaderAct.class.getName(), reader.getComponent().getClassName());
		assertEquals("00001", reader.getStringExtra(BUNDLE_KEY.KEY_BOOK_ID.getValue()));
		assertEquals(book + "/00001pdf.pdf", reader.getStringExtra(BUNDLE_KEY.KEY_FILE_PATH_PDF.getValue()));
		assertEquals(book + "/00001html", reader.getStringExtra(BUNDLE_KEY.KEY_FILE_PATH_HTML.getValue()));
		assertEquals(book + "/00001resource", reader.getStringExtra(BUNDLE_KEY.KEY_FILE_PATH_RESOURCE.getValue()));
	}

	@Test
	public void cancelInBinModeAbortsTheDownload() throws Exception {
		newUserWithShelf("00002");
		ShelfActivity activity = startOnMyShelf();
		item(activity, "00002", R.id.shelf_item_img_cover).performClick();
		// The book's folder exists right after the tap, before any unzip finishes.
		assertNotNull(bookFolder("00002"));
		holdTheFirstUnzip();

		activity.findViewById(R.id.activity_shelf_btn_bin).performClick();
		item(activity, "00002", R.id.shelf_item_btn_delete).performClick();
		assertEquals(activity.getString(R.string.label_remove_book), latestMessage());
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		// Releasing the held unzip after the delete was confirmed lets the download see the
		// cancel. The book then disappears from disk, from the server shelf and from the screen.
		releaseBackgroundWork();

		assertTrue(waitForMessage(CANCEL_TEXT));
		assertTrue(waitForMessage(activity.getString(R.string.label_delete_complete)));
		assertNull(bookFolder("00002"));
		assertFalse(serverShelf().contains("00002"));
		assertTrue(shelfAids(activity).isEmpty());
	}

	@Test
	public void cancelOfTheRunningDownloadLeavesTheQueuedBookDownloadable() throws Exception {
		newUserWithShelf("00001", "00002");
		ShelfActivity activity = startOnMyShelf();
		item(activity, "00001", R.id.shelf_item_img_cover).performClick();
		item(activity, "00002", R.id.shelf_item_img_cover).performClick();
		holdTheFirstUnzip();

		activity.findViewById(R.id.activity_shelf_btn_bin).performClick();
		// The running download of 00001 is cancelled while 00002 waits in the queue.
		item(activity, "00001", R.id.shelf_item_btn_delete).performClick();
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		releaseBackgroundWork();
		assertTrue(waitForMessage(CANCEL_TEXT));
		assertTrue(waitForMessage(activity.getString(R.string.label_delete_complete)));

		// Bin mode is switched off only if it is still selected, so the next tap on the cover
		// downloads the book instead of deleting it.
		if (activity.findViewById(R.id.activity_shelf_btn_bin).isSelected()) {
			activity.findViewById(R.id.activity_shelf_btn_bin).performClick();
		}
		// The queued book must still download in full after the other download was cancelled.
		item(activity, "00002", R.id.shelf_item_img_cover).performClick();
		assertTrue(waitFor(() -> item(activity, "00002", R.id.shelf_item_img_cover).getTag().toString().contains(";")));
		assertTrue(new File(bookFolder("00002"), "00002pdf.pdf").length() > 0);
	}

	@Test
	public void binDeleteAfterTheDownloadFinishedRemovesTheBook() throws Exception {
		newUserWithShelf("00002");
		ShelfActivity activity = startOnMyShelf();
		item(activity, "00002", R.id.shelf_item_img_cover).performClick();
		// Bin mode is switched on while the download runs. The delete is done only after it
		// completes, through the normal delete path.
		activity.findViewById(R.id.activity_shelf_btn_bin).performClick();
		assertTrue(waitForMessage(activity.getString(R.string.label_download_complete)));
		assertNotNull(bookFolder("00002"));

		item(activity, "00002", R.id.shelf_item_btn_delete).performClick();
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);

		assertTrue(waitForMessage(activity.getString(R.string.label_delete_complete)));
		assertNull(bookFolder("00002"));
		// A newly started shelf shows no books either, so the delete reached the server and not
		// just the screen.
		assertTrue(shelfAids(startOnMyShelf()).isEmpty());
	}

	@Test
	public void binDeleteRemovesADownloadedBook() throws Exception {
		newUserWithShelf("00001", "00002");
		// The book is on disk before the shelf starts, so the delete removes a finished download
		// with no download running.
		File book = unpackedOnDisk("30062026_00001_" + m_uid);
		ShelfActivity activity = startOnMyShelf();

		activity.findViewById(R.id.activity_shelf_btn_bin).performClick();
		item(activity, "00001", R.id.shelf_item_btn_delete).performClick();
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);

		assertTrue(waitForMessage(activity.getString(R.string.label_delete_complete)));
		assertFalse(book.exists());
		// Only book 00002 stays on the server shelf and on screen.
		assertEquals(List.of("00002"), serverShelf());
		assertEquals(new TreeSet<String>(List.of("00002")), shelfAids(activity));
	}

	@Test
	public void backWithADownloadRunningAsksThenDeletesThePartialBook() throws Exception {
		newUserWithShelf("00002");
		ShelfActivity activity = startOnMyShelf();
		item(activity, "00002", R.id.shelf_item_img_cover).performClick();
		File book = bookFolder("00002");
		assertNotNull(book);
		holdTheFirstUnzip();

		// Pressing back during a download asks to exit. Confirming deletes the partial folder and
		// finishes the activity at once.
		activity.onBackPressed();
		assertEquals(activity.getString(R.string.label_inprogress_do_u_want_exit), latestMessage());
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);

		assertFalse(book.exists());
		assertTrue(activity.isFinishing());

		// the unzip stops rather than unpacking into the deleted folder and starting the next zip
		releaseBackgroundWork();
		assertTrue(waitForMessage(CANCEL_TEXT));
		assertFalse(book.exists());
	}

	/** Registers this test's user and puts the free books on its shelf, as the detail screen's get does. */
	private void newUserWithShelf(String... aids) {
		m_email = newUser(aids);
		// The login answer provides the uid used in folder names and the token used by
		// `serverShelf`.
		JsonObject login = login(m_email);
		m_uid = login.get("uid").getAsString();
		m_token = login.get("token").getAsString();
	}

	/** A book left unpacked on disk by a former run: book/<ddMMyyyy>_<aid>_<uid>/ with its three parts. */
	private File unpackedOnDisk(String folder) throws Exception {
		Utils.initMainFolder(RuntimeEnvironment.getApplication());
		// The aid is the second `_`-separated field of the folder name.
		String aid = folder.split("_")[1];
		File book = new File(Utils.BOOKDOSE_MAIN_PATH + "/book/" + folder);
		// `mkdirs` returns false if a folder already exists, so this asserts that the fake book is
		// new.
		assertTrue(new File(book, aid + "html").mkdirs() && new File(book, aid + "resource").mkdirs());
		assertTrue(new File(book, aid + "pdf.pdf").createNewFile());
		return book;
	}

	/** Starts the app with the login saved by a former run and taps My shelf while the log-in is still on its way. */
	private ShelfActivity startOnMyShelf() {
		Context app = RuntimeEnvironment.getApplication();
		Shared.commitEmail(app, m_email);
		Shared.commitPassword(app, "secret1");
		Shared.commitUid(app, m_uid);
		// Background work is held while the shelf starts and My shelf is tapped, so the tap
		// happens before the saved login has finished.
		holdBackgroundWork();
		ShelfActivity activity = Robolectric.buildActivity(ShelfActivity.class).setup().get();
		activity.findViewById(R.id.activity_shelf_btn_myshelf).performClick();
		releaseBackgroundWork();
		List<String> server = serverShelf();
		// The test waits until every aid on the server shelf is shown, then until each one's cover
		// file is written.
		assertTrue(waitFor(() -> shelfAids(activity).containsAll(server)));
		// with the covers in, a later redraw starts no cover download (the abort acts on the latest download)
		for (String aid : server) {
			File cover = new File(Utils.BOOKDOSE_MAIN_PATH + "/pdf/.cover", aid + ".png");
			assertTrue(waitFor(() -> cover.length() > 0));
		}
		return activity;
	}

	private static TreeSet<String> shelfAids(ShelfActivity activity) {
		// A TreeSet gives a sorted set of aids without duplicates, so an aid found on more than
		// one view counts once and comparisons ignore order.
		TreeSet<String> aids = new TreeSet<String>();
		collectAids(activity.findViewById(R.id.activity_shelf_pager_shelf), aids);
		return aids;
	}

	private static void collectAids(View view, TreeSet<String> aids) {
		// Only tags of exactly five digits are taken as aids, which skips other tags in the tree,
		// such as a cover tag containing ';'.
		if (view.getTag() instanceof String && ((String) view.getTag()).matches("\\d{5}")) {
			aids.add((String) view.getTag());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectAids(((ViewGroup) view).getChildAt(i), aids);
			}
		}
	}

	private static View item(ShelfActivity activity, String aid, int id) {
		// Takes the first view tagged with the aid and then the child with the given id. It throws
		// if the aid is not shown.
		return activity.findViewById(R.id.activity_shelf_pager_shelf).findViewWithTag(aid).findViewById(id);
	}

	private File bookFolder(String aid) {
		// The suffix `_aid_uid` matches only this user's folder. The first match is returned, or
		// `null` if there is none. `listFiles` returns `null` if the `book` folder does not exist.
		File[] books = new File(Utils.BOOKDOSE_MAIN_PATH + "/book").listFiles((dir, name) -> name.endsWith("_" + aid + "_" + m_uid));
		return books.length == 0 ? null : books[0];
	}

	private List<String> serverShelf() {
		List<String> aids = new ArrayList<String>();
		try {
			// Lists the aids on the user's server shelf in the order the server returns them.
			JSONArray rows = new JSONArray(call("s_book_list_shelf", "token=" + m_token + "&app_name=tcdc"));
			for (int i = 0; i < rows.length(); i++) {
				aids.add(rows.getJSONObject(i).getString("aid"));
			}
		} catch (Exception e) {
			// Any failure is rethrown as an AssertionError, so the test fails instead of erroring.
			throw new AssertionError(e);
		}
		return aids;
	}
}
