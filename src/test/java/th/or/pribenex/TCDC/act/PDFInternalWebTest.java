/*
 * Covers the reader's buttons for HTML pages, links and video. Each test builds PDFReaderAct on a
 * book laid out by downloadedBook, moves to a page with tapThumbnail and presses a button. It then
 * takes the intent the reader started from its shadow and builds PDFInternalWebActivity or
 * PDFVideoActivity from it by hand, handing the web screen's result back with receiveResult and
 * reading the reader's page with shownPage. Some tests rewrite files in the book's HTML folder or
 * its PDF before the reader is built. ShadowWebView keeps the last loadUrl address and the last
 * loadDataWithBaseURL call, and the tests check paging, colours and text through these.
 */
package th.or.pribenex.TCDC.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.widget.VideoView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWebView;

import th.or.pribenex.TCDC.AppTestCase;
import th.or.pribenex.TCDC.R;
import th.or.pribenex.TCDC.res.Enum.BUNDLE_KEY;

public class PDFInternalWebTest extends AppTestCase {

	@Test
	public void htmlPageOpensWithPagingFontBrightnessBackgroundAndBackReturnsThePage() throws Exception {
		ActivityController<PDFReaderAct> controller = Robolectric.buildActivity(PDFReaderAct.class, downloadedBook("00001")).setup();
		PDFReaderAct reader = controller.get();
		View button = reader.findViewById(R.id.reader_btn_internal_web);
		assertTrue(button.isEnabled());
		// The selected state is read before and after idle(500) and must have flipped, so the
		// enabled button toggles its highlight on its own.
		boolean lit = button.isSelected();
		idle(500);
		assertNotEquals(lit, button.isSelected());
		button.performClick();
		IntentForResult request = shadowOf(reader).getNextStartedActivityForResult();
		assertEquals(PDFInternalWebActivity.class.getName(), request.intent.getComponent().getClassName());
		assertTrue(request.intent.getBooleanExtra(BUNDLE_KEY.KEY_IS_INTERNAL_WEB.getValue(), false));

		PDFInternalWebActivity web = Robolectric.buildActivity(PDFInternalWebActivity.class, request.intent).setup().get();
		WebView display = (WebView) web.findViewById(R.id.activity_internal_web_display);
		ShadowWebView page = shadowOf(display);
		// Page index 0 opens html01; next and prev then step through the book's html files.
		assertTrue(page.getLastLoadedUrl().endsWith("/00001html/html01.html"));
		web.findViewById(R.id.activity_internal_web_btn_next).performClick();
		assertTrue(page.getLastLoadedUrl().endsWith("/00001html/html02.html"));
		web.findViewById(R.id.activity_internal_web_btn_prev).performClick();
		assertTrue(page.getLastLoadedUrl().endsWith("/00001html/html01.html"));
		web.findViewById(R.id.activity_internal_web_btn_next).performClick();

		web.findViewById(R.id.activity_internal_web_btn_bigger_font).performClick();
		// One step bigger gives 17 and two steps smaller give 15, so each smaller step is 1 (17 -
		// 2 = 15).
		assertEquals(17, display.getSettings().getDefaultFontSize());
		web.findViewById(R.id.activity_internal_web_btn_smaller_font).performClick();
		web.findViewById(R.id.activity_internal_web_btn_smaller_font).performClick();
		assertEquals(15, display.getSettings().getDefaultFontSize());
		web.findViewById(R.id.activity_internal_web_btn_more_bright).performClick();
		// Brightness works the same way: one step up reads 0.6 and two steps down 0.4, a step of
		// 0.1 (0.6 - 0.2 = 0.4).
		assertEquals(0.6f, web.getWindow().getAttributes().screenBrightness, 0.001f);
		web.findViewById(R.id.activity_internal_web_btn_less_bright).performClick();
		web.findViewById(R.id.activity_internal_web_btn_less_bright).performClick();
		assertEquals(0.4f, web.getWindow().getAttributes().screenBrightness, 0.001f);

		web.findViewById(R.id.activity_internal_web_btn_background).performClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		// The background menu has three choices. Choice 2 reloads the current page as data with
		// white text on a black view, and that page is page 2 because next was pressed just
		// before.
		assertEquals(3, menu.getListView().getCount());
		shadowOf(menu.getListView()).performItemClick(2);
		assertTrue(waitFor(() -> page.getLastLoadDataWithBaseURL() != null));
		assertTrue(page.getLastLoadDataWithBaseURL().data.contains("color: #FFFFFF;"));
		assertTrue(page.getLastLoadDataWithBaseURL().data.contains("Web page for page 2"));
		assertEquals(Color.BLACK, page.getBackgroundColor());

		web.findViewById(R.id.activity_internal_web_btn_back).performClick();
		assertTrue(web.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
		// Leaving after paging returns RESULT_OK with the index of the shown file: html02 is index
		// 1, and the reader then shows page 1.
		assertEquals(1, shadowOf(web).getResultIntent().getIntExtra(BUNDLE_KEY.KEY_EXTRA_PAGE_INDEX.getValue(), -1));
		shadowOf(reader).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(web).getResultIntent());
		assertEquals(1, shownPage(controller));
	}

	@Test
	public void nightTextColourIsKeptWhenPagingUntilAnotherBackgroundIsPicked() throws Exception {
		PDFReaderAct reader = Robolectric.buildActivity(PDFReaderAct.class, downloadedBook("00001")).setup().get();
		reader.findViewById(R.id.reader_btn_internal_web).performClick();
		PDFInternalWebActivity web = Robolectric.buildActivity(PDFInternalWebActivity.class, shadowOf(reader).getNextStartedActivityForResult().intent).setup().get();
		ShadowWebView page = shadowOf((WebView) web.findViewById(R.id.activity_internal_web_display));
		web.findViewById(R.id.activity_internal_web_btn_background).performClick();
		shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(2);
		web.findViewById(R.id.activity_internal_web_btn_next).performClick();
		// With night colours picked, paging to page 2 still loads it as styled data with white
		// text rather than by address.
		assertTrue(waitFor(() -> page.getLastLoadDataWithBaseURL() != null && page.getLastLoadDataWithBaseURL().data.contains("page 2")));
		assertTrue(page.getLastLoadDataWithBaseURL().data.contains("color: #FFFFFF;"));

		web.findViewById(R.id.activity_internal_web_btn_background).performClick();
		shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
		// Choice 0 restyles the page with black text on white.
		assertTrue(waitFor(() -> page.getLastLoadDataWithBaseURL().data.contains("color: #000000;")));
		assertEquals(Color.WHITE, page.getBackgroundColor());
		web.findViewById(R.id.activity_internal_web_btn_prev).performClick();
		idle(200);
		// On the default background, prev loads html01 by address; the last data load is still
		// page 2's, so no restyled data was loaded.
		assertTrue(page.getLastLoadedUrl().endsWith("/html01.html"));
		assertTrue(page.getLastLoadDataWithBaseURL().data.contains("page 2"));
	}

	@Test
	public void html10IsPageIndex9InTheReaderAndWhenLeavingTheWebScreen() throws Exception {
		Intent book = downloadedBook("00001");
		String html = book.getStringExtra(BUNDLE_KEY.KEY_FILE_PATH_HTML.getValue());
		// An html10 file and a 12-page PDF give the book a page index 9 with HTML; index 8 has no
		// html09, so the button is off there.
		Files.write(new File(html, "html10.html").toPath(), "<html><body>Page ten</body></html>".getBytes(StandardCharsets.UTF_8));
		try (PDDocument pdf = new PDDocument()) {
			for (int i = 0; i < 12; i++) {
				pdf.addPage(new PDPage());
			}
			pdf.save(book.getStringExtra(BUNDLE_KEY.KEY_FILE_PATH_PDF.getValue()));
		}
		ActivityController<PDFReaderAct> controller = Robolectric.buildActivity(PDFReaderAct.class, book).setup();
		PDFReaderAct reader = controller.get();
		View button = reader.findViewById(R.id.reader_btn_internal_web);
		tapThumbnail(reader, 8);
		assertFalse(button.isEnabled());
		tapThumbnail(reader, 9);
		assertTrue(button.isEnabled());
		button.performClick();
		// The intent's HTML path names the current page's file, html10 for index 9.
		assertTrue(shadowOf(reader).getNextStartedActivityForResult().intent.getStringExtra(BUNDLE_KEY.KEY_FILE_PATH_HTML.getValue()).endsWith("/html10.html"));

		tapThumbnail(reader, 1);
		button.performClick();
		IntentForResult request = shadowOf(reader).getNextStartedActivityForResult();
		PDFInternalWebActivity web = Robolectric.buildActivity(PDFInternalWebActivity.class, request.intent).setup().get();
		// From html02, next jumps to html10 and skips the numbers that have no file; leaving there
		// returns index 9 (10 - 1).
		web.findViewById(R.id.activity_internal_web_btn_next).performClick();
		assertTrue(shadowOf((WebView) web.findViewById(R.id.activity_internal_web_display)).getLastLoadedUrl().endsWith("/html10.html"));
		web.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
		assertEquals(9, shadowOf(web).getResultIntent().getIntExtra(BUNDLE_KEY.KEY_EXTRA_PAGE_INDEX.getValue(), -1));
		shadowOf(reader).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(web).getResultIntent());
		assertEquals(9, shownPage(controller));
		// The button stays enabled because the reader's new page 9 has HTML.
		assertTrue(button.isEnabled());
	}

	@Test
	public void stylesheetInTheHtmlFolderIsNoPage() throws Exception {
		Intent book = downloadedBook("00001");
		Files.write(new File(book.getStringExtra(BUNDLE_KEY.KEY_FILE_PATH_HTML.getValue()), "style.css").toPath(), "p { margin: 0; }".getBytes(StandardCharsets.UTF_8));
		PDFReaderAct reader = Robolectric.buildActivity(PDFReaderAct.class, book).setup().get();
		tapThumbnail(reader, 1);
		reader.findViewById(R.id.reader_btn_internal_web).performClick();
		PDFInternalWebActivity web = Robolectric.buildActivity(PDFInternalWebActivity.class, shadowOf(reader).getNextStartedActivityForResult().intent).setup().get();
		// html02 is the last page, so next stays on it rather than loading style.css.
		web.findViewById(R.id.activity_internal_web_btn_next).performClick();
		assertTrue(shadowOf((WebView) web.findViewById(R.id.activity_internal_web_display)).getLastLoadedUrl().endsWith("/html02.html"));
	}

	@Test
	public void nightColourKeepsLineBreaksAndGoesAfterAnHtmlTagWithAttributes() throws Exception {
		Intent book = downloadedBook("00001");
		// html01 is rewritten with an attribute on its html tag and line breaks in the body.
		Files.write(new File(book.getStringExtra(BUNDLE_KEY.KEY_FILE_PATH_HTML.getValue()), "html01.html").toPath(), "<html lang=\"en\"><body>\n<p>Design\nWeek</p>\n</body></html>".getBytes(StandardCharsets.UTF_8));
		PDFReaderAct reader = Robolectric.buildActivity(PDFReaderAct.class, book).setup().get();
		reader.findViewById(R.id.reader_btn_internal_web).performClick();
		PDFInternalWebActivity web = Robolectric.buildActivity(PDFInternalWebActivity.class, shadowOf(reader).getNextStartedActivityForResult().intent).setup().get();
		ShadowWebView page = shadowOf((WebView) web.findViewById(R.id.activity_internal_web_display));
		web.findViewById(R.id.activity_internal_web_btn_background).performClick();
		shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(2);
		assertTrue(waitFor(() -> page.getLastLoadDataWithBaseURL() != null));
		// The style block goes right after the whole opening html tag, attribute included, and
		// before body; the body's line breaks are kept as they were.
		assertTrue(page.getLastLoadDataWithBaseURL().data.startsWith("<html lang=\"en\"><style type=\"text/css\">body {\ncolor: #FFFFFF;}</style><body>"));
		assertTrue(page.getLastLoadDataWithBaseURL().data.contains("Design\nWeek"));
	}

	@Test
	public void backWithoutPagingCancelsAndTheReaderStays() throws Exception {
		ActivityController<PDFReaderAct> controller = Robolectric.buildActivity(PDFReaderAct.class, downloadedBook("00001")).setup();
		PDFReaderAct reader = controller.get();
		tapThumbnail(reader, 1);
		reader.findViewById(R.id.reader_btn_internal_web).performClick();
		IntentForResult request = shadowOf(reader).getNextStartedActivityForResult();
		PDFInternalWebActivity web = Robolectric.buildActivity(PDFInternalWebActivity.class, request.intent).setup().get();
		// Back with no paging at all gives RESULT_CANCELED, and the reader stays on page 1 where
		// it was.
		web.onBackPressed();
		assertTrue(web.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(web).getResultCode());
		shadowOf(reader).receiveResult(request.intent, Activity.RESULT_CANCELED, shadowOf(web).getResultIntent());
		assertEquals(1, shownPage(controller));
	}

	@Test
	public void linkPageOpensItsAddress() throws Exception {
		PDFReaderAct reader = Robolectric.buildActivity(PDFReaderAct.class, downloadedBook("00001")).setup().get();
		View button = reader.findViewById(R.id.reader_btn_web);
		// The link button is off on page 0 and on for page 2, which has an address.
		assertFalse(button.isEnabled());
		tapThumbnail(reader, 2);
		assertTrue(button.isEnabled());
		button.performClick();
		Intent request = shadowOf(reader).getNextStartedActivityForResult().intent;
		assertEquals(PDFInternalWebActivity.class.getName(), request.getComponent().getClassName());
		// The default of true makes a missing extra fail; false makes the web screen load the
		// page's address and hide its main menu.
		assertFalse(request.getBooleanExtra(BUNDLE_KEY.KEY_IS_INTERNAL_WEB.getValue(), true));
		PDFInternalWebActivity web = Robolectric.buildActivity(PDFInternalWebActivity.class, request).setup().get();
		assertEquals("https://www.example.com/", shadowOf((WebView) web.findViewById(R.id.activity_internal_web_display)).getLastLoadedUrl());
		assertEquals(View.GONE, web.findViewById(R.id.activity_internal_web_main_menu).getVisibility());
	}

	@Test
	public void videoPageOpensThePlayerOnItsVideo() throws Exception {
		PDFReaderAct reader = Robolectric.buildActivity(PDFReaderAct.class, downloadedBook("00005")).setup().get();
		View button = reader.findViewById(R.id.reader_btn_video);
		// Page 2 of book 00005 carries a video: the reader starts the player without asking for a
		// result and passes the resource path, and the player's VideoView gets that same path and
		// is started.
		assertFalse(button.isEnabled());
		tapThumbnail(reader, 2);
		assertTrue(button.isEnabled());
		button.performClick();
		Intent request = shadowOf(reader).getNextStartedActivity();
		assertEquals(PDFVideoActivity.class.getName(), request.getComponent().getClassName());
		String video = request.getStringExtra(BUNDLE_KEY.KEY_FILE_PATH_RESOURCE.getValue());
		assertTrue(video.endsWith("/00005resource/video3.mp4"));
		PDFVideoActivity player = Robolectric.buildActivity(PDFVideoActivity.class, request).setup().get();
		ShadowVideoView shown = shadowOf((VideoView) player.findViewById(R.id.activity_video_display));
		assertEquals(video, shown.getVideoURIString());
		assertEquals(ShadowVideoView.START, shown.getCurrentVideoState());
	}
}
