/*
 * Exercises the store's book detail screen against the server. Each test starts the shelf through
 * startShelf, optionally with a saved login, and taps a store cover through tapStoreBook to
 * capture the intent the shelf starts for a result. It then builds BookDownloadDetailActivity from
 * that intent itself, since Robolectric records started activities instead of running them, and
 * hands results back with receiveResult or callOnActivityResult. Server state is set up with
 * newUser and read with call, and login and the per-user view flag live in Shared across screens.
 */
package th.or.pribenex.TCDC.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLEncoder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import th.or.pribenex.TCDC.AppTestCase;
import th.or.pribenex.TCDC.R;
import th.or.pribenex.TCDC.res.Enum.BUNDLE_KEY;
import th.or.pribenex.TCDC.res.Shared;

/** Jobs 13 and 18 to 21: the store's book detail screen, getting a book, the view count and search from it. */
public class BookDetailTest extends AppTestCase {

	@Test
	public void detailShowsTheStoreBook() {
		ShelfActivity shelf = startShelf(null);
		IntentForResult opened = tapStoreBook(shelf, "00001");
		BookDownloadDetailActivity detail = Robolectric.buildActivity(BookDownloadDetailActivity.class, opened.intent).setup().get();

		assertEquals("Design Thinking Basics", text(detail, R.id.activity_book_detail_txt_name));
		assertEquals("A short free guide to design thinking, with two web pages and a link.", text(detail, R.id.activity_book_detail_txt_desc));
		// The published date is checked two ways: it must equal the string the shelf passed in the
		// intent, and it must be numbers split by slashes ending in a four-digit year, so
		// day-first and month-first orders both pass.
		assertEquals(opened.intent.getStringExtra(BUNDLE_KEY.KEY_BOOK_PUBLISHED.getValue()), text(detail, R.id.activity_book_detail_txt_published));
		assertTrue(text(detail, R.id.activity_book_detail_txt_published).matches("\\d+/\\d+/\\d{4}"));
		assertEquals("TCDC", text(detail, R.id.activity_book_detail_txt_publisher));
		assertEquals("Free Book", text(detail, R.id.activity_book_detail_txt_category));
		assertEquals("0", text(detail, R.id.activity_book_detail_txt_price));
		ImageView cover = (ImageView) detail.findViewById(R.id.activity_book_detail_img_cover);
		// The cover is set asynchronously, so the drawable is polled rather than read once.
		assertTrue(waitFor(() -> cover.getDrawable() != null));

		detail.findViewById(R.id.activity_book_detail_btn_close).performClick();
		assertTrue(detail.isFinishing());
	}

	@Test(timeout = 60000)
	public void getPutsTheStoreBookOnceAndFirstOnMyShelf() {
		String email = newUser("00011");
		ShelfActivity shelf = startShelf(null);
		shelf.findViewById(R.id.activity_shelf_btn_login_regis).performClick();
		shelf.findViewById(R.id.activity_shelf_btn_login).performClick();
		// The short idle lets the login dialog show before getLatestDialog reads it.
		idle(10);
		Dialog login = ShadowDialog.getLatestDialog();
		((EditText) login.findViewById(R.id.dialog_login_edt_username)).setText(email);
		((EditText) login.findViewById(R.id.dialog_login_edt_password)).setText(PASSWORD);
		login.findViewById(R.id.dialog_login_btn_ok).performClick();
		assertTrue(waitFor(() -> !login.isShowing()));
		IntentForResult opened = tapStoreBook(shelf, "00001");
		// 10002 is the request code the shelf uses for a store book's detail; receiveResult below
		// returns the detail's result under it.
		assertEquals(10002, opened.requestCode);
		BookDownloadDetailActivity detail = Robolectric.buildActivity(BookDownloadDetailActivity.class, opened.intent).setup().get();

		detail.findViewById(R.id.activity_book_detail_btn_get).performClick();
		assertTrue(waitFor(() -> detail.isFinishing()));
		Intent result = shadowOf(detail).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
		assertTrue(result.getBooleanExtra(BUNDLE_KEY.KEY_EXTRA_START_DOWNLOAD.getValue(), false));
		// The two defaults differ, -2 and -1, so the check fails if the index extra is missing
		// from either intent instead of passing on equal defaults.
		assertEquals(opened.intent.getIntExtra(BUNDLE_KEY.KEY_INDEX_MODEL_DOWNLOAD.getValue(), -2), result.getIntExtra(BUNDLE_KEY.KEY_INDEX_MODEL_DOWNLOAD.getValue(), -1));
		assertEquals("00001", result.getStringExtra(BUNDLE_KEY.KEY_BOOK_AID.getValue()));
		// A value of 2 (default 1) asks the shelf to switch tabs; receiveResult then leaves My
		// shelf selected.
		assertEquals(2, result.getIntExtra(BUNDLE_KEY.KEY_EXTRA_SHELF_OR_DOWNLOAD_SELECT.getValue(), 1));

		// My shelf was never opened: the result's tab click loads it from the server, which now holds 00001 too.
		shadowOf(shelf).receiveResult(opened.intent, shadowOf(detail).getResultCode(), result);
		assertTrue(shelf.findViewById(R.id.activity_shelf_btn_myshelf).isSelected());
		assertTrue(waitFor(() -> shelf.findViewById(R.id.activity_shelf_pager_shelf).findViewWithTag("00011") != null));
		// In reading order on My shelf, the book just got is first, the user's own 00011 second
		// and nothing third, so each book appears exactly once.
		assertEquals("00001", shelfBook(shelf, 0));
		assertEquals("00011", shelfBook(shelf, 1));
		assertNull(shelfBook(shelf, 2));
		// the got book's download starts by itself
		assertTrue(waitForMessage(shelf.getString(R.string.label_download_complete)));
	}

	@Test
	public void getOfAPricedBookShowsTheServersError() {
		// An empty owned id logs in a fresh user who owns no book.
		ShelfActivity shelf = startShelf("");
		BookDownloadDetailActivity detail = Robolectric.buildActivity(BookDownloadDetailActivity.class, tapStoreBook(shelf, "00003").intent).setup().get();

		detail.findViewById(R.id.activity_book_detail_btn_get).performClick();
		// The server's refusal is shown as a message and the detail stays open.
		assertTrue(waitForMessage("This book is unpaid. Buying books is not available."));
		assertFalse(detail.isFinishing());
	}

	@Test
	public void getWithoutLoginAsksForLoginAndRefreshesTheShelf() throws Exception {
		// a "+" in the e-mail reaches the server as typed
		String email = "u" + System.nanoTime() + "+detail@t.example";
		// URLEncoder turns the plus into %2B; sent raw, form decoding would read it as a space and
		// create a different account from the one typed in the dialog.
		call("s_create_user", "email=" + URLEncoder.encode(email, "UTF-8") + "&password=" + PASSWORD);
		ShelfActivity shelf = startShelf(null);
		BookDownloadDetailActivity detail = Robolectric.buildActivity(BookDownloadDetailActivity.class, tapStoreBook(shelf, "00001").intent).setup().get();

		detail.findViewById(R.id.activity_book_detail_btn_get).performClick();
		Dialog login = ShadowDialog.getLatestDialog();
		assertTrue(login.isShowing());
		EditText username = (EditText) login.findViewById(R.id.dialog_login_edt_username);
		EditText password = (EditText) login.findViewById(R.id.dialog_login_edt_password);
		// Both fields are empty here: the username alert comes first, and once a username is set
		// the password alert follows, so the username is checked before the password.
		login.findViewById(R.id.dialog_login_btn_ok).performClick();
		assertTrue(waitForMessage(detail.getString(R.string.alert_please_input_username)));
		username.setText(email);
		login.findViewById(R.id.dialog_login_btn_ok).performClick();
		assertTrue(waitForMessage(detail.getString(R.string.alert_please_input_password)));
		password.setText("wrong1");
		// A wrong password gets the server's message and keeps the dialog open.
		login.findViewById(R.id.dialog_login_btn_ok).performClick();
		assertTrue(waitForMessage("Wrong e-mail or password."));
		assertTrue(login.isShowing());

		password.setText(PASSWORD);
		login.findViewById(R.id.dialog_login_btn_ok).performClick();
		assertTrue(waitFor(() -> !login.isShowing()));
		Context app = RuntimeEnvironment.getApplication();
		// A successful login stores uid, token and e-mail in Shared, and the shelf's label joins
		// the logged-as text and the e-mail with one space.
		assertFalse(Shared.getUid(app).equals(""));
		assertFalse(Shared.getToken(app).equals(""));
		assertEquals(email, Shared.getEmail(app));
		assertEquals(shelf.getString(R.string.label_logged_as) + " " + email, text(shelf, R.id.activity_shelf_label_email));
	}

	@Test
	public void viewIsCountedOncePerUserAndBook() {
		Context app = RuntimeEnvironment.getApplication();
		ShelfActivity shelf = startShelf(null);
		Intent opened = tapStoreBook(shelf, "00011").intent;
		// The baseline is read from the server before any open, so the check holds whatever the
		// count already was.
		int before = viewCount("00011");

		// A uid unique to this run ensures Shared holds no view flag for this user and book yet.
		Shared.commitUid(app, "a" + System.nanoTime());
		Robolectric.buildActivity(BookDownloadDetailActivity.class, opened).setup();
		assertTrue(waitFor(() -> Shared.isAlreadyViewCount(app, Shared.getUid(app), "00011")));
		assertEquals(before + 1, viewCount("00011"));

		// AsyncTasks run one after another: had the second open sent a count, it would be in before the third's.
		Robolectric.buildActivity(BookDownloadDetailActivity.class, opened).setup();
		Shared.commitUid(app, "b" + System.nanoTime());
		Robolectric.buildActivity(BookDownloadDetailActivity.class, opened).setup();
		assertTrue(waitFor(() -> Shared.isAlreadyViewCount(app, Shared.getUid(app), "00011")));
		// With baseline n, uid a adds one (n + 1), the second open under a adds none, and uid b
		// adds one, giving n + 2; a count from the repeated open would give n + 3.
		assertEquals(before + 2, viewCount("00011"));
	}

	@Test
	public void searchFromTheDetailOpensTheHitAndItsGetReachesTheShelf() {
		ShelfActivity shelf = startShelf("00006");
		IntentForResult opened = tapStoreBook(shelf, "00001");
		BookDownloadDetailActivity first = Robolectric.buildActivity(BookDownloadDetailActivity.class, opened.intent).setup().get();

		first.findViewById(R.id.activity_book_detail_btn_search).performClick();
		Intent searchIntent = shadowOf(first).getNextStartedActivity();
		assertEquals(SearchBookActivity.class.getName(), searchIntent.getComponent().getClassName());
		// The search intent marks that it came from a detail, asks for tab 1 and carries
		// FLAG_ACTIVITY_FORWARD_RESULT, so the search answers the shelf's request instead of the
		// detail's.
		assertTrue(searchIntent.getBooleanExtra(BUNDLE_KEY.KEY_EXTRA_FROM_BOOK_DETAIL.getValue(), false));
		assertEquals(1, searchIntent.getIntExtra(BUNDLE_KEY.KEY_EXTRA_SHELF_OR_DOWNLOAD_SELECT.getValue(), 0));
		assertTrue((searchIntent.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
		SearchBookActivity search = Robolectric.buildActivity(SearchBookActivity.class, searchIntent).setup().get();

		EditText field = (EditText) search.findViewById(R.id.activity_searchbook_edt_search);
		field.setText("Colour");
		// Enter on the field runs the search; "Colour" is expected to match one book.
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		ListView list = (ListView) search.findViewById(R.id.activity_searchbook_listview);
		assertTrue(waitFor(() -> list.getAdapter() != null && list.getChildCount() == 1));
		shadowOf(list).performItemClick(0);
		idle(10);
		// Tapping a hit finishes the first detail, leaving the search to answer the shelf.
		assertTrue(first.isFinishing());

		IntentForResult hit = shadowOf(search).getNextStartedActivityForResult();
		// 10004 is the request code the search uses for the detail of a hit.
		assertEquals(10004, hit.requestCode);
		BookDownloadDetailActivity second = Robolectric.buildActivity(BookDownloadDetailActivity.class, hit.intent).setup().get();
		assertEquals("Colour Notes", text(second, R.id.activity_book_detail_txt_name));
		second.findViewById(R.id.activity_book_detail_btn_get).performClick();
		assertTrue(waitFor(() -> second.isFinishing()));

		shadowOf(search).receiveResult(hit.intent, shadowOf(second).getResultCode(), shadowOf(second).getResultIntent());
		assertTrue(search.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
		// The first detail forwarded the shelf's request 10002 to the search screen, so the search's result
		// answers it. (Robolectric keys requests by intent filter: the second detail's request replaced the
		// first's, so the result is handed over with the request code itself.)
		shadowOf(shelf).callOnActivityResult(opened.requestCode, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
		idle(10);
		// The book got through search, 00007, now leads My shelf ahead of the owned 00006.
		assertEquals("00007", shelfBook(shelf, 0));
		assertEquals("00006", shelfBook(shelf, 1));
	}

	/**
	 * Starts the launcher. With owned == null nobody is logged in; otherwise a fresh user, who owns that
	 * book unless it is "", is saved as logged in and the start waits for the login and My shelf.
	 */
	private ShelfActivity startShelf(String owned) {
		if (owned != null) {
			Context app = RuntimeEnvironment.getApplication();
			// newUser() makes a user without a book and newUser(owned) one who owns that aid; the
			// saved e-mail and password are what the shelf logs in with when it starts.
			Shared.commitEmail(app, owned.equals("") ? newUser() : newUser(owned));
			Shared.commitPassword(app, PASSWORD);
		}
		ShelfActivity shelf = Robolectric.buildActivity(ShelfActivity.class).setup().get();
		ViewPager store = (ViewPager) shelf.findViewById(R.id.activity_shelf_pager_download);
		// The store pager counts as ready once the view tagged 00011 exists, since tapStoreBook
		// needs built, tagged item views.
		assertTrue(waitFor(() -> store.getAdapter() != null && store.findViewWithTag("00011") != null));
		if (owned != null) {
			ViewPager myShelf = (ViewPager) shelf.findViewById(R.id.activity_shelf_pager_shelf);
			// With no owned book there is nothing to find on My shelf, so a non-empty token marks
			// the end of the login instead.
			assertTrue(waitFor(() -> owned.equals("") ? !Shared.getToken(shelf).equals("") : myShelf.findViewWithTag(owned) != null));
		}
		return shelf;
	}

	private static IntentForResult tapStoreBook(ShelfActivity shelf, String aid) {
		// The aid must be on a built store item: otherwise findViewWithTag returns null and the
		// next line throws NullPointerException.
		View book = shelf.findViewById(R.id.activity_shelf_pager_download).findViewWithTag(aid);
		book.findViewById(R.id.shelf_item_img_cover).performClick();
		IntentForResult opened = shadowOf(shelf).getNextStartedActivityForResult();
		assertNotNull(opened);
		return opened;
	}

	/** The aid of the n-th book of My shelf's first page, in reading order. */
	private static String shelfBook(ShelfActivity shelf, int n) {
		ViewPager myShelf = (ViewPager) shelf.findViewById(R.id.activity_shelf_pager_shelf);
		ViewGroup page = (ViewGroup) myShelf.getChildAt(0);
		for (int row = 0; row < page.getChildCount(); row++) {
			ViewGroup books = (ViewGroup) page.getChildAt(row);
			for (int i = 0; i < books.getChildCount(); i++) {
				Object tag = books.getChildAt(i).getTag();
				// n counts down only over tagged children, so untagged ones are skipped. For n = 1
				// the first tagged view takes n to 0 and the second is returned, and fewer than n
				// + 1 tagged views give null.
				if (tag != null && n-- == 0) {
					return tag.toString();
				}
			}
		}
		return null;
	}

	private static int viewCount(String aid) {
		// Lists books through s_book_list_cat with cat=0 and pub=0 and returns the matching aid's
		// total_view_android; a missing aid fails the test with AssertionError.
		for (JsonElement book : JsonParser.parseString(call("s_book_list_cat", "cat=0&pub=0")).getAsJsonArray()) {
			JsonObject row = book.getAsJsonObject();
			if (row.get("aid").getAsString().equals(aid)) {
				return row.get("total_view_android").getAsInt();
			}
		}
		throw new AssertionError("no book " + aid);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
