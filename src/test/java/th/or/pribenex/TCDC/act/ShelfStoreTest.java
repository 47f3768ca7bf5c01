/*
 * Drives the shelf activity under Robolectric and checks what the store side shows: the two
 * drop-downs, the paged book grid with its dots, NEW badges and covers, sorting, the website
 * prompt and relayout on rotation. Every test first calls start(), which builds the activity,
 * fills the three fields and waits until the store pager shows book "00001"; the other helpers
 * need those fields set. The helpers read the screen straight from the view tree. Any view whose
 * tag is a five-digit string counts as a book cell, and pages are ordered by their left edge.
 */
package th.or.pribenex.TCDC.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import th.or.pribenex.TCDC.AppTestCase;
import th.or.pribenex.TCDC.R;
import th.or.pribenex.TCDC.res.Shared;

/** The store side of the shelf screen: start, pages, drop-downs, sorting, website, rotation (jobs 1-5, 15, 17). */
public class ShelfStoreTest extends AppTestCase {

	/**
	 * Kept so rotate() can send a configuration change to the same activity that start() built.
	 */
	private ActivityController<ShelfActivity> m_controller;
	private ShelfActivity m_activity;
	/**
	 * The store pager. My shelf has its own pager, which tests look up where they need it.
	 */
	private ViewPager m_store;

	@Test
	public void startFillsDropDownsShowsStoreAndNotLoggedInAlert() {
		start();
		// The category list has eleven rows: "All", then five categories, then the same five again
		// with a "Free" prefix.
		assertEquals(Arrays.asList("All", "Book", "Magazine", "Training", "Event Publication", "Others", "Free Book",
				"Free Magazine", "Free Training", "Free Event Publication", "Free Others"), rows(R.id.activity_shelf_btn_cat_book));
		assertEquals(Arrays.asList("All", "CTMagazine", "TCDC"), rows(R.id.activity_shelf_btn_cat_publisher));
		// Twelve book cells over all pages of the store.
		assertEquals(12, books(m_store).size());
		// The expected text comes from the string resource, so it follows the resource rather than
		// a fixed literal.
		assertTrue(waitForMessage(m_activity.getString(R.string.label_no_login)));
		assertEquals("Not logged in", text(R.id.activity_shelf_label_email));
		assertTrue(text(R.id.activity_shelf_txt_version).endsWith("1.0"));
	}

	@Test
	public void startOfflineShowsWorkingOfflineAlert() {
		// Clearing the active network before start() means the activity finds no connection when
		// it is created.
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setActiveNetworkInfo(null);
		start();
		assertTrue(waitForMessage(m_activity.getString(R.string.label_internet_connection_error)));
	}

	@Test
	public void storeShowsNineBooksAPageWithDotsNewBadgesAndCovers() {
		start();
		List<List<String>> pages = pages(m_store);
		// Twelve books at nine a page give pages of 9 and 3.
		assertEquals(Arrays.asList(9, 3), Arrays.asList(pages.get(0).size(), pages.get(1).size()));
		// Three cells to a row, so a full page is three rows of three.
		assertEquals(3, widestRow(m_store));
		ViewGroup dots = (ViewGroup) m_activity.findViewById(R.id.activity_shelf_panel_page_control_download);
		// One dot per page, and the first dot starts selected.
		assertEquals(2, dots.getChildCount());
		assertTrue(dots.getChildAt(0).isSelected());
		// Paging forward moves the selection to the second dot and clears the first.
		m_store.setCurrentItem(1);
		assertTrue(dots.getChildAt(1).isSelected() && !dots.getChildAt(0).isSelected());
		// published 3 and 7 days ago: new; 20 days ago and in 2025: not new
		assertTrue(isNew("00006") && isNew("00001"));
		assertFalse(isNew("00002") || isNew("00011"));
		ImageView cover = (ImageView) m_store.findViewWithTag("00001").findViewById(R.id.shelf_item_img_cover);
		// The cover is polled for because its image arrives after the cell is built.
		assertTrue(waitFor(() -> cover.getDrawable() != null));
	}

	@Test
	public void categoryDropDownReloadsStoreWithThatCategory() {
		start();
		pick(R.id.activity_shelf_btn_cat_book, "Free Book");
		// The two free books are compared as a list, so their order is checked too.
		assertTrue(waitFor(() -> books(m_store).equals(Arrays.asList("00001", "00011"))));
		assertFalse(m_activity.popupWindowCategory.isShowing());
		// Two books fit on one page, so only one dot is left.
		assertEquals(1, ((ViewGroup) m_activity.findViewById(R.id.activity_shelf_panel_page_control_download)).getChildCount());
	}

	@Test
	public void publisherDropDownReloadsStoreWithThatPublisher() {
		start();
		pick(R.id.activity_shelf_btn_cat_publisher, "CTMagazine");
		// Waits on the count first because the reload finishes later. The ids are then sorted,
		// since only membership is checked here.
		assertTrue(waitFor(() -> books(m_store).size() == 6));
		List<String> books = books(m_store);
		books.sort(null);
		assertEquals(Arrays.asList("00002", "00003", "00007", "00009", "00011", "00012"), books);
	}

	@Test
	public void sortByDateAndTitleReordersStoreAndMyShelf() throws Exception {
		// The email and password are saved in Shared before start(), so they are already in place
		// when the activity is created.
		String email = newUser("00001", "00006");
		Shared.commitEmail(RuntimeEnvironment.getApplication(), email);
		Shared.commitPassword(RuntimeEnvironment.getApplication(), "secret1");
		start();
		m_activity.findViewById(R.id.activity_shelf_btn_title).performClick();
		// Waits for the first title to change, then checks that the whole list matches a copy
		// sorted in natural order.
		assertTrue(waitFor(() -> titles(m_store).get(0).equals("Advanced Prototyping")));
		List<String> titles = titles(m_store);
		List<String> sorted = new ArrayList<String>(titles);
		sorted.sort(null);
		assertEquals(sorted, titles);
		m_activity.findViewById(R.id.activity_shelf_btn_date).performClick();
		// Date order puts 00006, published 3 days ago, before 00001, published 7 days ago.
		assertTrue(waitFor(() -> books(m_store).subList(0, 2).equals(Arrays.asList("00006", "00001"))));

		m_activity.findViewById(R.id.activity_shelf_btn_myshelf).performClick();
		ViewPager shelf = (ViewPager) m_activity.findViewById(R.id.activity_shelf_pager_shelf);
		// My shelf follows the date order chosen in the store, and pressing title then swaps the
		// two books.
		assertTrue(waitFor(() -> books(shelf).equals(Arrays.asList("00006", "00001"))));
		m_activity.findViewById(R.id.activity_shelf_btn_title).performClick();
		assertTrue(waitFor(() -> books(shelf).equals(Arrays.asList("00001", "00006"))));
	}

	@Test
	public void websiteButtonAsksThenOpensTheSite() {
		start();
		m_activity.findViewById(R.id.activity_shelf_btn_tcdc_website).performClick();
		assertEquals(m_activity.getString(R.string.label_doyou_want_visit_tcdc_website), latestMessage());
		// Declining the prompt must start no activity.
		clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
		assertNull(shadowOf(m_activity).getNextStartedActivity());
		m_activity.findViewById(R.id.activity_shelf_btn_tcdc_website).performClick();
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		Intent intent = shadowOf(m_activity).getNextStartedActivity();
		// Accepting the prompt starts an ACTION_VIEW intent for the site's address.
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://www.bookshelf.example", intent.getDataString());
	}

	@Test
	public void rotationRelaysStoreAndShelfGrids() {
		start();
		rotate("+land");
		// In landscape a row holds four cells, so twelve books form pages of 8 and 4 and there are
		// still two dots.
		assertTrue(waitFor(() -> widestRow(m_store) == 4));
		List<List<String>> pages = pages(m_store);
		assertEquals(Arrays.asList(8, 4), Arrays.asList(pages.get(0).size(), pages.get(1).size()));
		assertEquals(2, ((ViewGroup) m_activity.findViewById(R.id.activity_shelf_panel_page_control_download)).getChildCount());
		m_activity.findViewById(R.id.activity_shelf_btn_myshelf).performClick();
		ViewPager shelf = (ViewPager) m_activity.findViewById(R.id.activity_shelf_pager_shelf);
		// The shelf pager is filled only after the button is pressed, so this waits until it has
		// children.
		assertTrue(waitFor(() -> shelf.getChildCount() > 0));
		assertEquals(4, widestRow(shelf));

		rotate("+port");
		// Back in portrait, both grids return to three cells a row.
		assertTrue(waitFor(() -> widestRow(shelf) == 3 && widestRow(m_store) == 3));
		// the store is hidden behind My shelf, so its pages are not laid out left to right: compare sizes only
		List<Integer> sizes = Arrays.asList(pages(m_store).get(0).size(), pages(m_store).get(1).size());
		sizes.sort(null);
		assertEquals(Arrays.asList(3, 9), sizes);
	}

	/** Starts the shelf screen and waits until the store shows the first book. */
	private void start() {
		// setup() takes the activity through create, start and resume so that its views exist.
		m_controller = Robolectric.buildActivity(ShelfActivity.class).setup();
		m_activity = m_controller.get();
		m_store = (ViewPager) m_activity.findViewById(R.id.activity_shelf_pager_download);
		// Waits until the adapter is set and the first book cell is in the tree before any test
		// reads the grid.
		assertTrue(waitFor(() -> m_store.getAdapter() != null && m_store.findViewWithTag("00001") != null));
	}

	private void rotate(String qualifiers) {
		// The new qualifiers take effect only once configurationChange() delivers them. idle(100)
		// then gives the relayout time to run.
		RuntimeEnvironment.setQualifiers(qualifiers);
		m_controller.configurationChange();
		idle(100);
	}

	private String text(int id) {
		return ((TextView) m_activity.findViewById(id)).getText().toString();
	}

	private boolean isNew(String aid) {
		// The NEW badge counts as shown only when it is VISIBLE; INVISIBLE and GONE both count as
		// not new.
		return m_store.findViewWithTag(aid).findViewById(R.id.shelf_item_img_new).getVisibility() == View.VISIBLE;
	}

	/** Opens a drop-down and reads its rows. */
	private List<String> rows(int button) {
		ListView list = openDropDown(button);
		List<String> rows = new ArrayList<String>();
		// Reads through the adapter count, so it lists every row, including rows not laid out.
		for (int i = 0; i < list.getCount(); i++) {
			rows.add(list.getItemAtPosition(i).toString());
		}
		return rows;
	}

	/** Opens a drop-down and taps the row with the given text. */
	private void pick(int button, String row) {
		ListView list = openDropDown(button);
		// Only laid-out children can be tapped, so a row that is not on screen ends in the
		// AssertionError below.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (((TextView) list.getChildAt(i)).getText().toString().equals(row)) {
				// Passes the row's view, position and id, as a real tap would.
				list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
				return;
			}
		}
		throw new AssertionError("no row " + row);
	}

	private ListView openDropDown(int button) {
		m_activity.findViewById(button).performClick();
		idle(100);
		// Only the category button maps to popupWindowCategory. Any other id reads the publisher
		// popup.
		ListView list = (ListView) (button == R.id.activity_shelf_btn_cat_book ? m_activity.popupWindowCategory : m_activity.popupWindowPublisher).getContentView();
		assertTrue(list.isShown());
		return list;
	}

	/** The pages of a grid, left to right, each as the book ids it shows in reading order. */
	private static List<List<String>> pages(ViewPager pager) {
		List<View> views = new ArrayList<View>();
		for (int i = 0; i < pager.getChildCount(); i++) {
			views.add(pager.getChildAt(i));
		}
		// The pager's child order need not match page order, so pages are sorted by their left
		// edge.
		views.sort(Comparator.comparingInt(View::getLeft));
		List<List<String>> pages = new ArrayList<List<String>>();
		for (View page : views) {
			List<String> books = new ArrayList<String>();
			collect(page, books);
			pages.add(books);
		}
		return pages;
	}

	private static List<String> books(ViewPager pager) {
		List<String> books = new ArrayList<String>();
		for (List<String> page : pages(pager)) {
			books.addAll(page);
		}
		return books;
	}

	private static void collect(View view, List<String> books) {
		// A book cell is a view tagged with exactly five digits, such as "00001". The recursion
		// stops there, so views inside a cell are never scanned.
		if (view.getTag() instanceof String && ((String) view.getTag()).matches("\\d{5}")) {
			books.add((String) view.getTag());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), books);
			}
		}
	}

	private static List<String> titles(ViewPager pager) {
		List<String> titles = new ArrayList<String>();
		for (String aid : books(pager)) {
			// findViewWithTag searches the whole pager and takes the first view with that tag.
			titles.add(((TextView) pager.findViewWithTag(aid).findViewById(R.id.shelf_item_text_title)).getText().toString());
		}
		return titles;
	}

	/** The most cells in one row of any page (a row holds books and empty cells). */
	private static int widestRow(ViewPager pager) {
		int widest = 0;
		for (int i = 0; i < pager.getChildCount(); i++) {
			ViewGroup page = (ViewGroup) pager.getChildAt(i);
			for (int r = 0; r < page.getChildCount(); r++) {
				View row = page.getChildAt(r);
				// Counts only views whose class is exactly LinearLayout and that have no tag,
				// which leaves out the tagged book cells. Their child count includes empty cells.
				if (row.getTag() == null && row instanceof ViewGroup && row.getClass() == android.widget.LinearLayout.class) {
					widest = Math.max(widest, ((ViewGroup) row).getChildCount());
				}
			}
		}
		return widest;
	}
}
