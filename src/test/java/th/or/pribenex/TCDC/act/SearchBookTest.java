/*
 * Checks the book search screen that the shelf opens. Each test goes through `startSearch`, so the
 * search activity is built from the exact intent the shelf started and its request code is
 * checked. `search` types a word and presses Enter, and the tests then poll the result list: a hit
 * lists one row that opens the book detail screen, a word with no match shows a not-found alert
 * with an empty list, and the keyboard's search action works too. A further test checks that a
 * second search keeps the old row on screen until its own answer arrives.
 */
package th.or.pribenex.TCDC.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View.MeasureSpec;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import th.or.pribenex.TCDC.AppTestCase;
import th.or.pribenex.TCDC.R;
import th.or.pribenex.TCDC.res.Enum.BUNDLE_KEY;

/** Job 14: the shelf's search, a hit opening the book detail, and a word that matches nothing. */
public class SearchBookTest extends AppTestCase {

	@Test
	public void searchHitOpensTheDetail() {
		SearchBookActivity search = startSearch();
		ListView list = search("Colour", search);
		// Results arrive off the UI thread, so the test waits for both an adapter and exactly one
		// laid-out row.
		assertTrue(waitFor(() -> list.getAdapter() != null && list.getChildCount() == 1));
		assertEquals("Colour Notes", ((TextView) list.getChildAt(0).findViewById(R.id.search_item_text_title)).getText().toString());

		// Tapping the row starts the detail screen for a result, with request code 10004, the
		// book's aid, and -1 as the download index.
		shadowOf(list).performItemClick(0);
		IntentForResult hit = shadowOf(search).getNextStartedActivityForResult();
		assertEquals(10004, hit.requestCode);
		assertEquals("00007", hit.intent.getStringExtra(BUNDLE_KEY.KEY_BOOK_AID.getValue()));
		assertEquals(-1, hit.intent.getIntExtra(BUNDLE_KEY.KEY_INDEX_MODEL_DOWNLOAD.getValue(), 0));
		// The detail screen built from that intent shows the same title, so the intent carries
		// everything it needs.
		BookDownloadDetailActivity detail = Robolectric.buildActivity(BookDownloadDetailActivity.class, hit.intent).setup().get();
		assertEquals("Colour Notes", ((TextView) detail.findViewById(R.id.activity_book_detail_txt_name)).getText().toString());
	}

	@Test
	public void searchWithoutMatchShowsNotFound() {
		SearchBookActivity search = startSearch();
		ListView list = search("zzqx", search);
		// A search with no match shows the no-match message under a not-found title and sets an
		// adapter with zero rows, not `null`.
		assertTrue(waitForMessage(search.getString(R.string.label_no_matchbook)));
		assertEquals(search.getString(R.string.label_not_found), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void keyboardSearchActionRunsTheSearch() {
		SearchBookActivity search = startSearch();
		EditText field = (EditText) search.findViewById(R.id.activity_searchbook_edt_search);
		field.setText("Colour");
		// `onEditorAction` with IME_ACTION_SEARCH takes the keyboard's search-key path instead of
		// the Enter key that `search` sends.
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		ListView list = (ListView) search.findViewById(R.id.activity_searchbook_listview);
		assertTrue(waitFor(() -> list.getAdapter() != null && list.getChildCount() == 1));
	}

	@Test
	public void secondSearchKeepsTheShownRowUntilItsAnswerIsShown() throws Exception {
		SearchBookActivity search = startSearch();
		ListView list = search("Colour", search);
		assertTrue(waitFor(() -> list.getAdapter() != null && list.getChildCount() == 1));
		search("zzqx", search);
		// the answer comes in off the UI thread; a layout of the list before it is shown still finds the row
		long end = System.currentTimeMillis() + 3000;
		// The loop waits up to 3 s for the second answer to change the adapter's count.
		while (list.getAdapter().getCount() == 1 && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		list.requestLayout();
		// The measure uses EXACTLY with the list's current size, and the layout uses its current
		// bounds, so the list lays itself out again in place. It must still find one row.
		list.measure(MeasureSpec.makeMeasureSpec(list.getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(list.getHeight(), MeasureSpec.EXACTLY));
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
		assertEquals(1, list.getChildCount());
		assertTrue(waitForMessage(search.getString(R.string.label_no_matchbook)));
	}

	/** The launcher's search button, and the search screen it starts for its request 10002. */
	private static SearchBookActivity startSearch() {
		// The store pager must have an adapter before the search button is tapped, so the shelf
		// has finished loading.
		ShelfActivity shelf = Robolectric.buildActivity(ShelfActivity.class).setup().get();
		ViewPager store = (ViewPager) shelf.findViewById(R.id.activity_shelf_pager_download);
		assertTrue(waitFor(() -> store.getAdapter() != null));
		shelf.findViewById(R.id.activity_shelf_btn_search).performClick();
		IntentForResult started = shadowOf(shelf).getNextStartedActivityForResult();
		// The search screen is started for a result with request code 10002.
		assertEquals(10002, started.requestCode);
		return Robolectric.buildActivity(SearchBookActivity.class, started.intent).setup().get();
	}

	/** Types the word and presses Enter, which the field hands to its editor action. */
	private static ListView search(String word, SearchBookActivity search) {
		EditText field = (EditText) search.findViewById(R.id.activity_searchbook_edt_search);
		field.setText(word);
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		return (ListView) search.findViewById(R.id.activity_searchbook_listview);
	}
}
