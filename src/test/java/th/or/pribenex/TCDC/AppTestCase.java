package th.or.pribenex.TCDC;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import bookstore.BookstoreServer;
import th.or.pribenex.TCDC.act.PDFReaderAct;
import th.or.pribenex.TCDC.res.Enum.BUNDLE_KEY;
import th.or.pribenex.TCDC.res.Shared;
import th.or.pribenex.TCDC.res.Utils;

/**
 * Base of the app's tests: the stub bookstore server is up, and the main looper can be run until
 * what the app does on other threads shows on the screen.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	/** The password of every user the tests register. */
	protected static final String PASSWORD = "secret1";

	private final List<Runnable> m_held = new ArrayList<Runnable>();

	@BeforeClass
	public static void startServer() throws Exception {
		BookstoreServer.ensureRunning();
	}

	/**
	 * Lets the background tasks that a test leaves running (such as the log-in of a shelf started last, or
	 * a download and the zips that follow it) end within it, so that none hands its result to the next
	 * test's screen. It runs until a round starts no new task.
	 */
	@After
	public void finishBackgroundWork() {
		AtomicInteger started = new AtomicInteger();
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			started.incrementAndGet();
			AsyncTask.SERIAL_EXECUTOR.execute(task);
		});
		for (int before = -1; before != started.get();) {
			before = started.get();
			CountDownLatch done = new CountDownLatch(1);
			AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
			waitFor(() -> done.getCount() == 0);
			idle(100);
		}
	}

	/** Runs the main looper, moving its clock, until the condition holds or 20 s have passed. */
	protected static boolean waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return false;
	}

	protected static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The message of the newest dialog shown, or "" when it has none. */
	protected static String latestMessage() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog == null) {
			return "";
		}
		TextView message = (TextView) dialog.findViewById(android.R.id.message);
		return message == null ? "" : message.getText().toString();
	}

	/**
	 * Waits until a showing dialog says the given message, then closes it. It looks through all shown
	 * dialogs, as a later one (such as the shelf's progress dialog) may already be on top.
	 */
	protected static boolean waitForMessage(String message) {
		return waitFor(() -> {
			for (Dialog dialog : ShadowDialog.getShownDialogs()) {
				TextView text = (TextView) dialog.findViewById(android.R.id.message);
				if (dialog.isShowing() && text != null && text.getText().toString().equals(message)) {
					dialog.dismiss();
					return true;
				}
			}
			return false;
		});
	}

	protected static void clickDialogButton(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		idle(10);
	}

	/** Keeps the app's background tasks from running, as a stalled network would. */
	protected void holdBackgroundWork() {
		ShadowPausedAsyncTask.overrideExecutor(m_held::add);
	}

	/** Lets a book's first zip download, then holds its unzip, so that the next step lands during the unzip. */
	protected void holdTheFirstUnzip() {
		holdBackgroundWork();
		assertTrue(waitFor(() -> !m_held.isEmpty()));
	}

	protected void releaseBackgroundWork() {
		ShadowPausedAsyncTask.overrideExecutor(null);
		for (Runnable task : m_held) {
			AsyncTask.SERIAL_EXECUTOR.execute(task);
		}
		m_held.clear();
	}

	/** One call of the stub server's service, for setting up users and shelves and reading what it holds. */
	protected static String call(String service, String query) {
		try (InputStream in = new URL("http://www.bookstore.example/appstore/service/" + service + ".php?" + query).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/** The stub server's answer to a log-in with PASSWORD: the user's uid and a new token. */
	protected static JsonObject login(String email) {
		return JsonParser.parseString(call("s_login", "email=" + email + "&password=" + PASSWORD)).getAsJsonObject();
	}

	/** Registers a fresh user on the stub server, with those free books on its shelf, and answers the e-mail. */
	protected static String newUser(String... aids) {
		String email = "u" + System.nanoTime() + "@t.example";
		call("s_create_user", "email=" + email + "&password=" + PASSWORD);
		if (aids.length > 0) {
			String token = login(email).get("token").getAsString();
			for (String aid : aids) {
				assertTrue(call("s_download_book", "token=" + token + "&issue_aid=" + aid).contains("SUCCESS"));
			}
		}
		return email;
	}

	/**
	 * Unpacks the three zips of a book from the stub server into the folder the shelf's download
	 * makes, and returns the intent the shelf opens the reader with.
	 */
	protected static Intent downloadedBook(String aid) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Utils.initMainFolder(app);
		String book = Utils.BOOKDOSE_MAIN_PATH + "/book/01012026_" + aid + "_" + Shared.getUid(app);
		String[][] zips = { { "html", book + "/" + aid + "html" }, { "resource", book + "/" + aid + "resource" }, { "pdf", book } };
		for (String[] zip : zips) {
			new File(zip[1]).mkdirs();
			URL url = new URL("http://www.bookshelf.example/appstore/tcdcbook/" + aid + "/app/" + aid + zip[0] + ".zip");
			try (ZipInputStream in = new ZipInputStream(url.openStream())) {
				for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
					Files.copy(in, new File(zip[1], entry.getName()).toPath());
				}
			}
		}
		Intent intent = new Intent(app, PDFReaderAct.class);
		intent.putExtra(BUNDLE_KEY.KEY_BOOK_ID.getValue(), aid);
		intent.putExtra(BUNDLE_KEY.KEY_FILE_PATH_PDF.getValue(), book + "/" + aid + "pdf.pdf");
		intent.putExtra(BUNDLE_KEY.KEY_FILE_PATH_HTML.getValue(), book + "/" + aid + "html");
		intent.putExtra(BUNDLE_KEY.KEY_FILE_PATH_RESOURCE.getValue(), book + "/" + aid + "resource");
		return intent;
	}

	protected static void tapThumbnail(PDFReaderAct reader, int page) {
		((ViewGroup) ((ViewGroup) reader.findViewById(R.id.PDFThumb)).getChildAt(0)).getChildAt(page).performClick();
		idle(10);
	}

	/** The page the reader keeps as shown (what it saves to reopen after a rotation). */
	protected static int shownPage(ActivityController<PDFReaderAct> controller) {
		Bundle state = new Bundle();
		controller.saveInstanceState(state);
		return state.getInt(BUNDLE_KEY.KEY_EXTRA_PAGE_INDEX.getValue(), -1);
	}
}
