/*
 * Drives the account dialogs on ShelfActivity. Each test first calls `start`, which builds the
 * shelf and waits until the store pager shows book 00001, and then opens a dialog with
 * `openDialog`. `submitRegister`, `submitLogin` and `forgot` fill in the fields, press the
 * dialog's button and return whether the expected message appears. Missing or mismatched fields
 * give the app's own alerts, while rejected requests give server texts such as "This e-mail is
 * already registered.". The other test classes suggest that `newUser` and `call` set up accounts
 * directly on the server. Passing tests see the e-mail label and the login button change between
 * "Not logged in"/"Log in" and "Logged in as …"/"Log out".
 */
package th.or.pribenex.TCDC.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.net.URLEncoder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import th.or.pribenex.TCDC.AppTestCase;
import th.or.pribenex.TCDC.R;

/** The account side of the shelf screen: register, log in, log out, forgot password (jobs 6-9). */
public class ShelfAccountTest extends AppTestCase {

	/**
	 * Set by `start` and read by every non-static helper, so `start` must run before them.
	 */
	private ShelfActivity m_activity;

	@Test
	public void registerChecksFieldsShowsServerErrorAndLogsInOnSuccess() {
		start();
		Dialog register = openDialog(R.id.activity_shelf_btn_regis);
		// The checks, in order, are an empty e-mail, an empty password, a 3-character password
		// that is too short, and a confirmation that does not match. Each failure leaves the
		// dialog open for the next attempt.
		assertTrue(submitRegister(register, "", "secret1", "secret1", m_activity.getString(R.string.alert_please_input_username)));
		assertTrue(submitRegister(register, "a@t.example", "", "", m_activity.getString(R.string.alert_please_input_password)));
		assertTrue(submitRegister(register, "a@t.example", "abc", "abc", m_activity.getString(R.string.alert_password_length_not_match)));
		assertTrue(submitRegister(register, "a@t.example", "secret1", "secret2", m_activity.getString(R.string.alert_password_not_match)));

		// `nanoTime` makes the e-mail unique, so the server has not seen it and the registration
		// succeeds.
		String email = "u" + System.nanoTime() + "@t.example";
		assertTrue(submitRegister(register, email, "secret1", "secret1", m_activity.getString(R.string.label_success)));
		// A successful registration closes the dialog and logs the new user in.
		assertFalse(register.isShowing());
		assertTrue(waitFor(() -> text(R.id.activity_shelf_label_email).equals("Logged in as " + email)));
		assertEquals("Log out", text(R.id.activity_shelf_btn_login));

		register = openDialog(R.id.activity_shelf_btn_regis);
		// Registering the same e-mail again returns the server's duplicate message inside a new
		// dialog.
		assertTrue(submitRegister(register, email, "secret1", "secret1", "This e-mail is already registered."));
	}

	@Test
	public void logInChecksFieldsShowsServerErrorAndLogsIn() throws Exception {
		String email = newUser();
		start();
		Dialog login = openDialog(R.id.activity_shelf_btn_login);
		assertTrue(submitLogin(login, "", "secret1", m_activity.getString(R.string.alert_please_input_username)));
		assertTrue(submitLogin(login, email, "", m_activity.getString(R.string.alert_please_input_password)));
		assertTrue(submitLogin(login, email, "wrong1", "Wrong e-mail or password."));
		// A wrong password leaves the shelf logged out.
		assertEquals("Not logged in", text(R.id.activity_shelf_label_email));

		// Only the password is corrected. The e-mail is still in the field from the last
		// `submitLogin`.
		fill(login, R.id.dialog_login_edt_password, "secret1");
		login.findViewById(R.id.dialog_login_btn_ok).performClick();
		assertTrue(waitFor(() -> text(R.id.activity_shelf_label_email).equals("Logged in as " + email)));
		assertEquals("Log out", text(R.id.activity_shelf_btn_login));
		assertFalse(login.isShowing());
	}

	@Test
	public void logInAndForgotPasswordSendPlusAndAmpersandAsTyped() throws Exception {
		// In a form-encoded body, '+' decodes to a space and '&' splits fields. The user is
		// created with URL-encoded values, so logging in and resetting the password succeed only
		// if the app encodes them in the same way.
		String email = "u" + System.nanoTime() + "+shelf@t.example";
		call("s_create_user", "email=" + URLEncoder.encode(email, "UTF-8") + "&password=" + URLEncoder.encode("pa&ss+1", "UTF-8"));
		start();
		Dialog login = openDialog(R.id.activity_shelf_btn_login);
		fill(login, R.id.dialog_login_edt_username, email);
		fill(login, R.id.dialog_login_edt_password, "pa&ss+1");
		login.findViewById(R.id.dialog_login_btn_ok).performClick();
		assertTrue(waitFor(() -> text(R.id.activity_shelf_label_email).equals("Logged in as " + email)));
		assertTrue(forgot(login, email, m_activity.getString(R.string.label_success)));
	}

	@Test
	public void logOutEmptiesMyShelfAndShowsNotLoggedIn() throws Exception {
		String email = newUser("00001");
		start();
		// Book 00001 is on the user's server shelf, but before logging in the app shows the
		// not-logged-in message.
		assertTrue(waitForMessage(m_activity.getString(R.string.label_no_login)));
		Dialog login = openDialog(R.id.activity_shelf_btn_login);
		fill(login, R.id.dialog_login_edt_username, email);
		fill(login, R.id.dialog_login_edt_password, "secret1");
		login.findViewById(R.id.dialog_login_btn_ok).performClick();
		assertTrue(waitFor(() -> text(R.id.activity_shelf_btn_login).equals("Log out")));
		m_activity.findViewById(R.id.activity_shelf_btn_myshelf).performClick();
		ViewPager shelf = (ViewPager) m_activity.findViewById(R.id.activity_shelf_pager_shelf);
		// After logging in, My shelf lists book 00001 from the server.
		assertTrue(waitFor(() -> shelf.findViewWithTag("00001") != null));

		// Once logged in, the same login button logs out. The panel is opened first so the button
		// can be tapped.
		m_activity.findViewById(R.id.activity_shelf_btn_login_regis).performClick();
		m_activity.findViewById(R.id.activity_shelf_btn_login).performClick();
		assertTrue(waitForMessage(m_activity.getString(R.string.label_no_login)));
		assertNull(shelf.findViewWithTag("00001"));
		// Logging out removes the book and every page-control dot from My shelf.
		assertEquals(0, ((ViewGroup) m_activity.findViewById(R.id.activity_shelf_panel_page_control_shelf)).getChildCount());
		assertEquals("Not logged in", text(R.id.activity_shelf_label_email));
		assertEquals("Log in", text(R.id.activity_shelf_btn_login));
	}

	@Test
	public void forgotPasswordChecksEmailAndShowsServerAnswer() throws Exception {
		String email = newUser();
		start();
		Dialog login = openDialog(R.id.activity_shelf_btn_login);
		// An empty e-mail is rejected by the app, a registered one gets success, and an unknown
		// one gets the server's not-registered text.
		assertTrue(forgot(login, "", m_activity.getString(R.string.alert_please_input_email)));
		assertTrue(forgot(login, email, m_activity.getString(R.string.label_success)));
		assertTrue(forgot(login, "nobody" + System.nanoTime() + "@t.example", "This e-mail is not registered."));
	}

	private void start() {
		m_activity = Robolectric.buildActivity(ShelfActivity.class).setup().get();
		ViewPager store = (ViewPager) m_activity.findViewById(R.id.activity_shelf_pager_download);
		// Waiting for book 00001 in the store pager means the catalogue has loaded before any
		// dialog is opened.
		assertTrue(waitFor(() -> store.getAdapter() != null && store.findViewWithTag("00001") != null));
	}

	/** Opens the account panel and taps one of its buttons; returns the dialog that shows. */
	private Dialog openDialog(int button) {
		m_activity.findViewById(R.id.activity_shelf_btn_login_regis).performClick();
		m_activity.findViewById(button).performClick();
		// The short idle lets the dialog show before `getLatestDialog` picks it up.
		idle(10);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	private String text(int id) {
		return ((TextView) m_activity.findViewById(id)).getText().toString();
	}

	private static void fill(Dialog dialog, int id, String text) {
		((EditText) dialog.findViewById(id)).setText(text);
	}

	private static boolean submitRegister(Dialog dialog, String email, String password, String confirm, String answer) {
		fill(dialog, R.id.dialog_regis_edt_username, email);
		fill(dialog, R.id.dialog_regis_edt_password, password);
		fill(dialog, R.id.dialog_regis_edt_confirm_password, confirm);
		dialog.findViewById(R.id.dialog_regis_btn_ok).performClick();
		// Returns whether the expected message appears, so a test can both check validation and
		// wait for the server's answer.
		return waitForMessage(answer);
	}

	private static boolean submitLogin(Dialog dialog, String email, String password, String answer) {
		fill(dialog, R.id.dialog_login_edt_username, email);
		fill(dialog, R.id.dialog_login_edt_password, password);
		dialog.findViewById(R.id.dialog_login_btn_ok).performClick();
		return waitForMessage(answer);
	}

	/** Types an e-mail into the forgot-password question, confirms, and waits for the answer. */
	private static boolean forgot(Dialog login, String email, String answer) {
		login.findViewById(R.id.dialog_login_btn_forgot_pw).performClick();
		// The latest alert dialog is the forgot-password question, and its custom view is the
		// e-mail field.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(ask).getView()).setText(email);
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return waitForMessage(answer);
	}
}
