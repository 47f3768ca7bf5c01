/*
 * Drives the PDF reader activity under Robolectric against a book from `downloadedBook` and checks
 * what a reader sees. It covers the thumbnail strip and its PNG cache, moving between pages by
 * thumbnail or bookmark, per-page notes, sharing the page as an image, the ink tools, the pen-size
 * slider, the tool panels a tap shows and hides, and keeping the page across rotation. Each test
 * builds a fresh activity, so anything carried between activities, such as cached thumbnails or a
 * saved note, must come from disk. Several tests destroy the activity and then check that no
 * thumbnail rendering or button blinking goes on. The private helpers at the end send touch events
 * and read pixels by drawing a view into a new bitmap.
 */
package th.or.pribenex.TCDC.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.radaee.pdf.Global;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import th.or.pribenex.TCDC.AppTestCase;
import th.or.pribenex.TCDC.R;
import th.or.pribenex.TCDC.customui.PaintScrollLayout;
import th.or.pribenex.TCDC.res.Color.COLORS;
import th.or.pribenex.TCDC.res.Enum.BUNDLE_KEY;
import th.or.pribenex.TCDC.res.Utils;

public class PDFReaderTest extends AppTestCase {

	@Test
	public void opensWithPageCountAndCachesThumbnailsAsPng() throws Exception {
		// `setup()` runs the activity through create, start and resume, so the thumbnail strip is
		// already built when it is read.
		PDFReaderAct reader = Robolectric.buildActivity(PDFReaderAct.class, downloadedBook("00001")).setup().get();
		// The strip is the first child of the PDFThumb container and holds one cell per page, so
		// the book from `downloadedBook` has three pages.
		ViewGroup strip = (ViewGroup) ((ViewGroup) reader.findViewById(R.id.PDFThumb)).getChildAt(0);
		assertEquals(3, strip.getChildCount());
		// Each cell's second child shows a 1-based page number, so the cell at index 2 reads "3".
		assertEquals("3", ((TextView) ((ViewGroup) strip.getChildAt(2)).getChildAt(1)).getText().toString());
		// Thumbnails are cached per book id, with one file per page named by its 0-based index.
		File cache = new File(Utils.BOOKDOSE_MAIN_PATH + "/pdf/.thumbnail/00001");
		// Rendering runs in the background, so the test waits for the last page's file and its
		// drawable before it checks every file.
		assertTrue(waitFor(() -> new File(cache, "2.png").length() > 0 && thumbnail(strip, 2) != null));
		for (int i = 0; i < 3; i++) {
			// Bytes 1 to 3 of any PNG file are the ASCII letters "PNG", so this confirms each
			// cached thumbnail is a PNG and not some other bitmap format.
			assertEquals("PNG", new String(Files.readAllBytes(new File(cache, i + ".png").toPath()), 1, 3, "US-ASCII"));
		}
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void cachedThumbnailIsShownInsteadOfRenderingAgain() throws Exception {
		Intent book = downloadedBook("00001");
		File cached = new File(Utils.BOOKDOSE_MAIN_PATH + "/pdf/.thumbnail/00001", "1.png");
		cached.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(cached)) {
			// A 5x5 image cannot match a real render of the page. A width of 5 on page 1 therefore
			// proves the cached file was loaded instead of the page being rendered.
			Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		long size = cached.length();
		PDFReaderAct reader = Robolectric.buildActivity(PDFReaderAct.class, book).setup().get();
		ViewGroup strip = (ViewGroup) ((ViewGroup) reader.findViewById(R.id.PDFThumb)).getChildAt(0);
		assertTrue(waitFor(() -> thumbnail(strip, 0) != null && thumbnail(strip, 1) != null && thumbnail(strip, 2) != null));
		assertEquals(5, thumbnail(strip, 1).getWidth());
		// Pages 0 and 2 have no cached file, so their thumbnails must be rendered and have a
		// different width.
		assertNotEquals(5, thumbnail(strip, 0).getWidth());
		// An unchanged file length shows the cached thumbnail was not rewritten after it was
		// loaded.
		assertEquals(size, cached.length());
	}

	@Test
	public void closingTheReaderStopsTheThumbnailRendering() throws Exception {
		Intent book = downloadedBook("00001");
		// The book's PDF is overwritten with 100 blank pages, so thumbnail rendering is still
		// running when the activity is destroyed.
		try (PDDocument pdf = new PDDocument()) {
			for (int i = 0; i < 100; i++) {
				pdf.addPage(new PDPage());
			}
			pdf.save(book.getStringExtra(BUNDLE_KEY.KEY_FILE_PATH_PDF.getValue()));
		}
		ActivityController<PDFReaderAct> controller = Robolectric.buildActivity(PDFReaderAct.class, book).setup();
		File cache = new File(Utils.BOOKDOSE_MAIN_PATH + "/pdf/.thumbnail/00001");
		// Waiting for `0.png` makes sure rendering had started before the close.
		assertTrue(waitFor(() -> new File(cache, "0.png").exists()));
		controller.pause().stop().destroy();
		Thread.sleep(1000);
		// `99.png` is the thumbnail of the last of the 100 pages. Its absence a second after
		// destroy shows the rendering loop stopped and did not finish the book.
		assertFalse(new File(cache, "99.png").exists());
	}

	@Test
	public void closingTheReaderWithinASecondStartsNoThumbnailRendering() throws Exception {
		ActivityController<PDFReaderAct> controller = Robolectric.buildActivity(PDFReaderAct.class, downloadedBook("00001")).setup();
		List<Runnable> started = new ArrayList<Runnable>();
		// From here on, any AsyncTask the reader starts is put in `started` and never runs, so the
		// list records whether rendering was started at all.
		ShadowPausedAsyncTask.overrideExecutor(started::add);
		controller.pause().stop().destroy();
		// A second of idling passes the point at which the reader would start rendering, since the
		// test name ties the start to a one-second delay.
		idle(1000);
		// Passing `null` restores the normal executor so later tests run their tasks.
		ShadowPausedAsyncTask.overrideExecutor(null);
		assertTrue(started.isEmpty());
	}

	@Test
	public void thumbnailTapGoesToThatPage() throws Exception {
		ActivityController<PDFReaderAct> controller = Robolectric.buildActivity(PDFReaderAct.class, downloadedBook("00001")).setup();
		PDFReaderAct reader = controller.get();
		// On page 0 the internal-web button is enabled and the web button is disabled. On page 2
		// the two swap, so the button state follows the shown page.
		assertTrue(reader.findViewById(R.id.reader_btn_internal_web).isEnabled());
		assertFalse(reader.findViewById(R.id.reader_btn_web).isEnabled());
		tapThumbnail(reader, 2);
		assertEquals(2, shownPage(controller));
		assertFalse(reader.findViewById(R.id.reader_btn_internal_web).isEnabled());
		assertTrue(reader.findViewById(R.id.reader_btn_web).isEnabled());
	}

	@Test
	public void closingTheReaderStopsTheBlinkingButton() throws Exception {
		ActivityController<PDFReaderAct> controller = Robolectric.buildActivity(PDFReaderAct.class, downloadedBook("00001")).setup();
		View button = controller.get().findViewById(R.id.reader_btn_internal_web);
		controller.pause().stop().destroy();
		// The button's selected state is read right after destroy. If it is the same after 500 ms,
		// the blinking timer no longer toggles it.
		boolean lit = button.isSelected();
		idle(500);
		assertEquals(lit, button.isSelected());
	}

	@Test
	public void bookmarkIsListedWithPageNumberAndGoesThere() throws Exception {
		ActivityController<PDFReaderAct> controller = Robolectric.buildActivity(PDFReaderAct.class, downloadedBook("00001")).setup();
		PDFReaderAct reader = controller.get();
		View label = reader.findViewById(R.id.reader_label_bookmark);
		ViewGroup list = (ViewGroup) reader.findViewById(R.id.reader_panel_bookmark);
		tapThumbnail(reader, 2);
		// Tapping the label on page index 2 bookmarks that page. The list row shows the 1-based
		// "Page 3".
		label.performClick();
		assertTrue(label.isSelected());
		assertEquals(1, list.getChildCount());
		assertEquals("Page 3", ((TextView) list.getChildAt(0).findViewById(R.id.reader_item_bookmark_txt)).getText().toString());
		tapThumbnail(reader, 0);
		// Page 0 is not bookmarked, so the label loses its selection when that page is shown.
		assertFalse(label.isSelected());
		// Tapping the bookmark row goes back to index 2, and the label is selected again because
		// that page is bookmarked.
		list.getChildAt(0).performClick();
		assertEquals(2, shownPage(controller));
		assertTrue(label.isSelected());
	}

	@Test
	public void unbookmarkingKeepsAPageWithANoteAsNoteOnly() throws Exception {
		PDFReaderAct reader = Robolectric.buildActivity(PDFReaderAct.class, downloadedBook("00001")).setup().get();
		View label = reader.findViewById(R.id.reader_label_bookmark);
		ViewGroup list = (ViewGroup) reader.findViewById(R.id.reader_panel_bookmark);
		// Two taps on page 0 add and then remove its bookmark, which leaves the list empty.
		label.performClick();
		label.performClick();
		assertEquals(0, list.getChildCount());
		((EditText) reader.findViewById(R.id.reader_edt_postit)).setText("Ask about the kit");
		// Once the page has a note, removing the bookmark keeps the row in the list, marked only
		// by the note icon.
		label.performClick();
		label.performClick();
		assertFalse(label.isSelected());
		assertEquals(1, list.getChildCount());
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.reader_item_note_ic).getVisibility());
		((EditText) reader.findViewById(R.id.reader_edt_postit)).setText("");
		// Clearing the note's text removes the row with no further tap, so the list reacts to text
		// changes in the note field.
		assertEquals(0, list.getChildCount());
	}

	@Test
	public void noteTypedOnAPageIsKeptAndShownOnThatPage() throws Exception {
		Intent book = downloadedBook("00001");
		PDFReaderAct reader = Robolectric.buildActivity(PDFReaderAct.class, book).setup().get();
		EditText note = (EditText) reader.findViewById(R.id.reader_edt_postit);
		tapThumbnail(reader, 1);
		note.setText("Bring samples");
		// The note belongs to page index 1. Moving to page 0 empties the field, and moving back
		// restores the note.
		tapThumbnail(reader, 0);
		assertEquals("", note.getText().toString());
		tapThumbnail(reader, 1);
		assertEquals("Bring samples", note.getText().toString());
		ViewGroup list = (ViewGroup) reader.findViewById(R.id.reader_panel_bookmark);
		// A note alone lists its page ("Page 2", 1-based) without bookmarking it, so the label
		// stays unselected.
		assertEquals("Page 2", ((TextView) list.getChildAt(0).findViewById(R.id.reader_item_bookmark_txt)).getText().toString());
		assertFalse(reader.findViewById(R.id.reader_label_bookmark).isSelected());

		// A second activity built from the same intent still shows the note, so notes outlive the
		// activity that stored them.
		PDFReaderAct again = Robolectric.buildActivity(PDFReaderAct.class, book).setup().get();
		tapThumbnail(again, 1);
		assertEquals("Bring samples", ((EditText) again.findViewById(R.id.reader_edt_postit)).getText().toString());
	}

	@Test
	public void shareWritesThePageImageAndOffersAChooser() throws Exception {
		PDFReaderAct reader = Robolectric.buildActivity(PDFReaderAct.class, downloadedBook("00001")).setup().get();
		reader.findViewById(R.id.reader_btn_share).performClick();
		// The progress dialog is showing as soon as the share button is clicked, before the image
		// is written.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		// A one-element array is used because the lambda cannot assign a local variable. It holds
		// the chooser intent once one is started.
		Intent[] chooser = new Intent[1];
		assertTrue(waitFor(() -> (chooser[0] = shadowOf(reader).getNextStartedActivity()) != null));
		assertTrue(waitFor(() -> !progress.isShowing()));
		assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
		Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		File png = new File(Utils.BOOKDOSE_MAIN_PATH + "/pdf/.tmpimg/tmp_pdf.png");
		// The page is shared as a file URI to `tmp_pdf.png`, with text that starts with the book's
		// title.
		assertEquals(Uri.parse("file://" + png.getAbsolutePath()), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Design Thinking Basics"));
		assertEquals("PNG", new String(Files.readAllBytes(png.toPath()), 1, 3, "US-ASCII"));
		// The shared image is as wide as the PDF view, so the page is captured at the size it is
		// shown on screen.
		assertEquals(reader.findViewById(R.id.PDFView).getWidth(), BitmapFactory.decodeFile(png.getPath()).getWidth());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void inkToolsActOnTheStrokes() throws Exception {
		PDFReaderAct reader = Robolectric.buildActivity(PDFReaderAct.class, downloadedBook("00001")).setup().get();
		idle(100);
		View pdf = reader.findViewById(R.id.PDFView);
		View paint = reader.findViewById(R.id.pdf_reader_bt_paint_enable);
		int[] colours = { R.id.pdf_reader_bt_color_white, R.id.pdf_reader_bt_color_black, R.id.pdf_reader_bt_color_ltgreen,
				R.id.pdf_reader_bt_color_yellow, R.id.pdf_reader_bt_color_blue, R.id.pdf_reader_bt_color_red };
		COLORS[] values = { COLORS.WHITE, COLORS.BLACK, COLORS.GREEN, COLORS.YELLOW, COLORS.BLUE, COLORS.RED };
		// Each colour button sets `Global.inkColor` to the matching COLORS value and leaves only
		// itself selected. The loop ends with red, which is the colour the strokes below use.
		for (int i = 0; i < colours.length; i++) {
			reader.findViewById(colours[i]).performClick();
			assertEquals(values[i].getValue(), Global.inkColor);
			for (int id : colours) {
				assertEquals(id == colours[i], reader.findViewById(id).isSelected());
			}
		}
		int[] tools = { R.id.pdf_reader_bt_pen, R.id.pdf_reader_bt_highlight, R.id.pdf_reader_bt_eraser };
		// The pen, highlight and eraser buttons also act as one group in which exactly one is
		// selected.
		for (int tool : tools) {
			reader.findViewById(tool).performClick();
			for (int id : tools) {
				assertEquals(id == tool, reader.findViewById(id).isSelected());
			}
		}
		int red = COLORS.RED.getValue();
		// The page starts with no red at its centre, so any red found later must come from a
		// stroke.
		assertNotEquals(red, centrePixel(pdf));

		// With paint mode on, a stroke leaves red at the centre. Turning paint mode off keeps the
		// ink, and undo removes it.
		paint.performClick();
		assertTrue(paint.isSelected());
		stroke(pdf);
		assertEquals(red, centrePixel(pdf));
		paint.performClick();
		assertFalse(paint.isSelected());
		assertEquals(red, centrePixel(pdf));
		reader.findViewById(R.id.pdf_reader_bt_undo).performClick();
		assertNotEquals(red, centrePixel(pdf));

		paint.performClick();
		stroke(pdf);
		// Undo also leaves paint mode, as the unselected paint button shows.
		reader.findViewById(R.id.pdf_reader_bt_undo).performClick();
		assertFalse(paint.isSelected());
		assertNotEquals(red, centrePixel(pdf));

		paint.performClick();
		stroke(pdf);
		paint.performClick();
		assertEquals(red, centrePixel(pdf));
		// Erase-all removes a stroke made in an earlier paint session.
		reader.findViewById(R.id.pdf_reader_bt_eraser_all).performClick();
		assertNotEquals(red, centrePixel(pdf));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void penSizeSliderMovesWithinItsTrack() throws Exception {
		PDFReaderAct reader = Robolectric.buildActivity(PDFReaderAct.class, downloadedBook("00001")).setup().get();
		PaintScrollLayout slider = (PaintScrollLayout) ((ViewGroup) reader.findViewById(R.id.pdf_reader_bt_paint_close).getParent()).getChildAt(0);
		// This is the colour the slider knob is drawn in. At rest the knob covers the point (8,
		// 8).
		int knob = 0xFF1565C0;
		assertEquals(knob, pixel(slider, 8, 8));
		long t = SystemClock.uptimeMillis();
		slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 8, 20, 0));
		// Dragging from x 8 to x 100 moves the knob by 100 px, so it is found at x 108 and no
		// longer at x 8.
		slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 20, 0));
		assertEquals(knob, pixel(slider, 108, 8));
		assertNotEquals(knob, pixel(slider, 8, 8));
		// A further drag to x 150 leaves the knob at x 108 and puts it nowhere near x 150, so the
		// knob stops at the end of its track.
		slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 150, 20, 0));
		assertEquals(knob, pixel(slider, 108, 8));
		assertNotEquals(knob, pixel(slider, 150, 8));
	}

	@Test
	public void singleTapHidesAndShowsTheToolPanels() throws Exception {
		PDFReaderAct reader = Robolectric.buildActivity(PDFReaderAct.class, downloadedBook("00001")).setup().get();
		View pdf = reader.findViewById(R.id.PDFView);
		int[] panels = { R.id.PDFThumb, R.id.reader_panel_menu_top, R.id.reader_panel_menu_bottom };
		// A phone without a hardware keyboard reports it hidden; Robolectric leaves the field undefined.
		reader.getResources().getConfiguration().hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_YES;
		// A tap shows the three panels within 400 ms. After another 1100 ms they have hidden
		// themselves, and the next tap shows them again.
		tap(pdf);
		idle(400);
		for (int id : panels) {
			assertEquals(View.VISIBLE, reader.findViewById(id).getVisibility());
		}
		idle(1100);
		for (int id : panels) {
			assertEquals(View.INVISIBLE, reader.findViewById(id).getVisibility());
		}
		tap(pdf);
		idle(400);
		for (int id : panels) {
			assertEquals(View.VISIBLE, reader.findViewById(id).getVisibility());
		}
	}

	@Test
	public void pageIsKeptAcrossRotation() throws Exception {
		ActivityController<PDFReaderAct> controller = Robolectric.buildActivity(PDFReaderAct.class, downloadedBook("00001")).setup();
		tapThumbnail(controller.get(), 2);
		// Adding the landscape qualifier and recreating the activity simulates a rotation. Page
		// index 2 and the web button state it enables must survive it.
		RuntimeEnvironment.setQualifiers("+land");
		controller.recreate();
		idle(100);
		assertEquals(2, shownPage(controller));
		assertTrue(controller.get().findViewById(R.id.reader_btn_web).isEnabled());
	}

	/**
	 * Returns `null` until a drawable is set on the cell's first child, the thumbnail ImageView.
	 * Callers poll on this.
	 */
	private static Bitmap thumbnail(ViewGroup strip, int page) {
		BitmapDrawable image = (BitmapDrawable) ((ImageView) ((ViewGroup) strip.getChildAt(page)).getChildAt(0)).getDrawable();
		return image == null ? null : image.getBitmap();
	}

	/**
	 * Sends DOWN and then UP 50 ms later at the view's centre, well under the long-press timeout,
	 * so the view handles it as a single tap.
	 */
	private static void tap(View view) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, view.getWidth() / 2, view.getHeight() / 2, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, view.getWidth() / 2, view.getHeight() / 2, 0));
	}

	/** Draws a line through the middle of the view. */
	private static void stroke(View view) {
		// The 60 px horizontal line passes through the centre, so `centrePixel` lands on the ink.
		long t = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f;
		float y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x - 30, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x + 30, y, 0));
	}

	private static int centrePixel(View view) {
		return pixel(view, view.getWidth() / 2, view.getHeight() / 2);
	}

	/**
	 * Draws the view into a new bitmap on every call, so the result shows the current drawing. `x`
	 * and `y` must lie inside the view, or `getPixel` throws.
	 */
	private static int pixel(View view, int x, int y) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap.getPixel(x, y);
	}
}
