package th.or.pribenex.TCDC;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import bookstore.BookstoreServer;

/**
 * Base of the app's tests: the stub bookstore server is up, and the main looper can be run until
 * what the app does on other threads shows on the screen.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	@BeforeClass
	public static void startServer() throws Exception {
		BookstoreServer.ensureRunning();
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

	/** Waits until the newest dialog says the given message, then closes it. */
	protected static boolean waitForMessage(String text) {
		boolean shown = waitFor(() -> latestMessage().equals(text));
		if (shown) {
			ShadowDialog.getLatestDialog().dismiss();
		}
		return shown;
	}

	protected static void clickDialogButton(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		idle(10);
	}
}
