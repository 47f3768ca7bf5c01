/*
 * Builds ShelfActivity and waits for the store pager to fill. It then prints each shown dialog's
 * message and every visible non-empty text, and saves a PNG of the decor view. Printing and
 * drawing come after both waits, so they show the same settled screen.
 */
package th.or.pribenex.TCDC;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import th.or.pribenex.TCDC.act.ShelfActivity;

/**
 * The start command (see README): launches the manifest's launcher activity against the stub
 * bookstore server, prints what the first screen shows and writes target/start-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestCase {

	@Test
	public void start() throws Exception {
		ShelfActivity activity = Robolectric.buildActivity(ShelfActivity.class).setup().get();
		ViewPager store = (ViewPager) activity.findViewById(R.id.activity_shelf_pager_download);
		waitFor(() -> store.getAdapter() != null && store.getChildCount() > 0);
		// The first child only proves that one page is built; the extra idle lets later queued
		// work finish before the screen is read.
		idle(2000);
		// Only dialogs with an android.R.id.message view, such as alerts, are printed; other
		// dialogs are skipped.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			TextView message = (TextView) dialog.findViewById(android.R.id.message);
			if (message != null) {
				System.out.println("alert: " + message.getText());
			}
		}
		printTexts(activity.getWindow().getDecorView());
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/start-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + png.getAbsolutePath());
	}

	/**
	 * Pre-order walk: a view that is not VISIBLE returns before its children, so a hidden group
	 * hides its whole subtree; buttons and fields print too, being TextViews.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("text: " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
