/*
 * Shows one store book's details from the intent extras and lets the user get it, search the
 * store, or log in first. Three AsyncTasks share one request helper, getAnswer, which returns the
 * server's JSON text or null. ViewCountTask reports the first view of the book per user, and
 * LoginTask stores the uid and token in Shared. DownloadTask asks the server for the book and, on
 * SUCCESS, hands the book's index, aid and a start-download flag back to the caller as this
 * screen's result. Getting a book needs a stored token, so without one the Get button opens the
 * login dialog. A successful login only closes that dialog, and the user then taps Get again.
 */
package th.or.pribenex.TCDC.act;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.picasso.Picasso;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

import th.or.pribenex.TCDC.R;
import th.or.pribenex.TCDC.core.AdvanceFragmentActivity;
import th.or.pribenex.TCDC.res.Enum.BUNDLE_KEY;
import th.or.pribenex.TCDC.res.Enum.URLS;
import th.or.pribenex.TCDC.res.Enum.URL_PARAMS;
import th.or.pribenex.TCDC.res.Shared;
import th.or.pribenex.TCDC.res.Utils;

public class BookDownloadDetailActivity extends AdvanceFragmentActivity implements View.OnClickListener {

	// SearchBookActivity sends message 0 before it opens the next detail screen.
	public static Handler mHandler;

	/**
	 * Index of the book in the caller's download model, -1 when the extra is missing; it is handed
	 * back unchanged in the download result.
	 */
	private int m_indexModelDownload;
	/**
	 * Defaults to 1 when the extra is absent, and is passed on to the search screen.
	 */
	private int m_indexSelected;
	private String m_aid;

	private Dialog m_dialogLogin;
	/**
	 * Set by postLogin on the worker thread and read in LoginTask.onPostExecute, which saves them
	 * once the login succeeds.
	 */
	private String str_username, str_password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_book_detail);

		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 0)
					finish();
			}
		};

		Intent m_intent = getIntent();
		m_indexModelDownload = m_intent.getIntExtra(BUNDLE_KEY.KEY_INDEX_MODEL_DOWNLOAD.getValue(), -1);
		m_indexSelected = m_intent.getIntExtra(BUNDLE_KEY.KEY_EXTRA_SHELF_OR_DOWNLOAD_SELECT.getValue(), 1);
		m_aid = m_intent.getStringExtra(BUNDLE_KEY.KEY_BOOK_AID.getValue());
		String coverImg = m_intent.getStringExtra(BUNDLE_KEY.KEY_BOOK_COVER_IMG.getValue());

		((TextView) findViewById(R.id.activity_book_detail_txt_name)).setText(m_intent.getStringExtra(BUNDLE_KEY.KEY_BOOK_NAME.getValue()));
		((TextView) findViewById(R.id.activity_book_detail_txt_desc)).setText(m_intent.getStringExtra(BUNDLE_KEY.KEY_BOOK_DESC.getValue()));
		((TextView) findViewById(R.id.activity_book_detail_txt_published)).setText(m_intent.getStringExtra(BUNDLE_KEY.KEY_BOOK_PUBLISHED.getValue()));
		((TextView) findViewById(R.id.activity_book_detail_txt_publisher)).setText(m_intent.getStringExtra(BUNDLE_KEY.KEY_BOOK_PUBLISHER.getValue()));
		((TextView) findViewById(R.id.activity_book_detail_txt_category)).setText(m_intent.getStringExtra(BUNDLE_KEY.KEY_BOOK_CATEGORY.getValue()));
		((TextView) findViewById(R.id.activity_book_detail_txt_price)).setText(m_intent.getStringExtra(BUNDLE_KEY.KEY_BOOK_PRICE.getValue()));

		// The cover path and aid are joined as the store grid joins them.
		String imageUrl = "http://www.bookshelf.example/appstore/" + coverImg + m_aid + "-cover.jpg";
		Picasso.with(BookDownloadDetailActivity.this).load(imageUrl).into((ImageView) findViewById(R.id.activity_book_detail_img_cover));

		findViewById(R.id.activity_book_detail_btn_get).setOnClickListener(this);
		findViewById(R.id.activity_book_detail_btn_search).setOnClickListener(this);
		findViewById(R.id.activity_book_detail_btn_close).setOnClickListener(this);

		// Built once and reused; its cancel and OK buttons are routed to this activity's onClick
		// along with the screen's own buttons.
		m_dialogLogin = new Dialog(this);
		m_dialogLogin.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		m_dialogLogin.requestWindowFeature(Window.FEATURE_NO_TITLE);
		m_dialogLogin.setContentView(R.layout.dialog_login);

		m_dialogLogin.findViewById(R.id.dialog_login_btn_cancel).setOnClickListener(this);
		m_dialogLogin.findViewById(R.id.dialog_login_btn_ok).setOnClickListener(this);
		// Registering and password reminders stay on the shelf screen.
		m_dialogLogin.findViewById(R.id.dialog_login_btn_forgot_pw).setVisibility(View.GONE);
		m_dialogLogin.findViewById(R.id.dialog_login_btn_register).setVisibility(View.GONE);

		// The check is keyed by both uid and aid, so another user on the same device reports the
		// same book again.
		if (Shared.isAlreadyViewCount(this, Shared.getUid(this), m_aid) == false) {
			new ViewCountTask().execute(URLS.URL_VIEW_COUNT.getValue(), Shared.getUid(this), m_aid);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.activity_book_detail_btn_get:
				// An empty stored token means no one is logged in, and the download request
				// carries the token, so the login dialog is shown instead.
				if (Shared.getToken(this).equals("") == false) {
					new DownloadTask().execute(URLS.URL_BOOK_DOWNLOAD.getValue(), m_aid);
				} else {
					m_dialogLogin.show();
				}
				break;

			case R.id.activity_book_detail_btn_search:
				// The search screen's result goes straight to this screen's caller, because a hit
				// closes this screen through mHandler.
				Intent intent = new Intent(this, SearchBookActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
				intent.putExtra(BUNDLE_KEY.KEY_EXTRA_FROM_BOOK_DETAIL.getValue(), true);
				intent.putExtra(BUNDLE_KEY.KEY_EXTRA_SHELF_OR_DOWNLOAD_SELECT.getValue(), m_indexSelected);
				startActivity(intent);
				break;

			case R.id.activity_book_detail_btn_close:
				finish();
				break;

			case R.id.dialog_login_btn_cancel:
				m_dialogLogin.dismiss();
				break;

			case R.id.dialog_login_btn_ok:
				// These locals hide the fields of the same names; the fields are only set later,
				// by postLogin, from the values passed to LoginTask.
				String str_username = ((EditText) m_dialogLogin.findViewById(R.id.dialog_login_edt_username)).getText().toString();
				String str_password = ((EditText) m_dialogLogin.findViewById(R.id.dialog_login_edt_password)).getText().toString();

				// Empty input is caught before any request goes out; the username is checked
				// first, so with both fields empty only its alert shows.
				if (str_username == null || str_username.equals("")) {
					showAlert(null, getString(R.string.alert_please_input_username));
				} else if (str_password == null || str_password.equals("")) {
					showAlert(null, getString(R.string.alert_please_input_password));
				} else {
					new LoginTask().execute(URLS.URL_LOGIN.getValue(), str_username, str_password);
				}
				break;
		}
	}

	private void showAlert(String title, String message) {
		AlertDialog.Builder alert = new AlertDialog.Builder(BookDownloadDetailActivity.this);
		// A null title leaves the alert untitled, as the input checks use it.
		if (title != null)
			alert.setTitle(title);
		alert.setMessage(message);
		alert.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});
		AlertDialog dialog = alert.show();
		// The message view is looked up only after show, because an AlertDialog creates its
		// content views when it is first shown.
		TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
		messageText.setGravity(Gravity.CENTER);
		dialog.show();
	}

	private void showNoAnswerAlert() {
		// With no connectivity the alert says the app is offline; otherwise the server gave no
		// usable answer, which is reported as a lost connection.
		if (Utils.isInternetAvailable(BookDownloadDetailActivity.this) == false) {
			showAlert(getString(R.string.label_working_offline), getString(R.string.label_internet_connection_error));
		} else {
			showAlert(getString(R.string.label_connection_error), getString(R.string.label_connection_lost));
		}
	}

	public String postDownload(String issue_aid) {
		// The token and aid are joined as they are, without encoding, and device and app name are
		// fixed values.
		String postdata = URL_PARAMS.TOKEN.getValue() + "=" + Shared.getToken(this) + "&"
				+ URL_PARAMS.ISSUE_AID.getValue() + "=" + issue_aid + "&"
				+ URL_PARAMS.DEVICE.getValue() + "=android&"
				+ URL_PARAMS.APP_NAME.getValue() + "=tcdc";
		return postdata;
	}

	public String postViewCount(String issue_aid) {
		// The same fields as postDownload minus the token, so counting a view needs no login.
		String postdata = URL_PARAMS.ISSUE_AID.getValue() + "=" + issue_aid + "&"
				+ URL_PARAMS.DEVICE.getValue() + "=android&"
				+ URL_PARAMS.APP_NAME.getValue() + "=tcdc";
		return postdata;
	}

	public String postLogin(String email, String password) {
		// The raw input is kept before encoding, so what gets saved is what the user typed; e.g.
		// "a b@x" is sent as a%20b%40x.
		str_username = email;
		str_password = password;
		String postdata = URL_PARAMS.EMAIL.getValue() + "=" + Uri.encode(email) + "&"
				+ URL_PARAMS.PASSWORD.getValue() + "=" + Uri.encode(password) + "&"
				+ URL_PARAMS.DEVICE.getValue() + "=android";
		return postdata;
	}

	/** The server's answer to url (with form, when given, as its POST body), or null when none came or it is not JSON. */
	private static String getAnswer(String url, String form) {
		// Any failure, whether network, missing body, or text that is not a JSON object, ends in
		// the catch and gives null, which every caller treats as no answer.
		try {
			OkHttpClient client = new OkHttpClient();
			Request.Builder builder = new Request.Builder().url(url);
			// Without a form the request is a plain GET.
			if (form != null) builder.post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), form));
			Response response = client.newCall(builder.build()).execute();
			String result = response.body().string();

			// Parsed only to reject non-JSON text; the object is dropped, and callers parse the
			// string again with Gson.
			new JSONObject(result);
			return result;
		} catch (Exception e) {
			return null;
		}
	}

	// =========================================== Download Task ========================================================

	protected class DownloadTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The progress dialog covers the request and is dismissed first in onPostExecute,
			// whatever the outcome.
			showProgressDialog(getString(R.string.label_progress_pleasewait), getString(R.string.label_progress_loading));
		}

		@Override
		protected String doInBackground(String... params) {
			// The form from postDownload is appended straight to the URL, with no separator added
			// here, and sent as a GET.
			return getAnswer(params[0] + postDownload(params[1]), null);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			dismissProgressDialog();
			if (result != null) {
				JsonObject job = new JsonParser().parse(result).getAsJsonObject();
				if (job.get("status").getAsString().equalsIgnoreCase("SUCCESS")) {
					// On SUCCESS the caller is told to start downloading this aid, with the
					// selection set to 2 whatever value this screen received; the screen then
					// closes.
					Intent m_intent = new Intent();
					m_intent.putExtra(BUNDLE_KEY.KEY_EXTRA_START_DOWNLOAD.getValue(), true);
					m_intent.putExtra(BUNDLE_KEY.KEY_INDEX_MODEL_DOWNLOAD.getValue(), m_indexModelDownload);
					m_intent.putExtra(BUNDLE_KEY.KEY_BOOK_AID.getValue(), m_aid);
					m_intent.putExtra(BUNDLE_KEY.KEY_EXTRA_SHELF_OR_DOWNLOAD_SELECT.getValue(), 2);
					setResult(RESULT_OK, m_intent);
					finish();
				} else {
					// The server's errorMessage is shown as given, and the screen stays open.
					showAlert(getString(R.string.label_error), job.get("errorMessage").getAsString());
				}
			} else {
				showNoAnswerAlert();
			}
		}
	}

	// =========================================== View Count Task ========================================================

	protected class ViewCountTask extends AsyncTask<String, Void, String> {
		/**
		 * Kept from the params so that onPostExecute sets the flag for the same uid and aid that
		 * were reported.
		 */
		private String uid, aid;

		@Override
		protected String doInBackground(String... params) {
			uid = params[1];
			aid = params[2];
			// The uid serves only for the flag; the request itself carries the aid, device and app
			// name.
			return getAnswer(params[0] + postViewCount(aid), null);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Counted only once the server has taken the view; a failed try is made again next time.
			if (result != null) {
				JsonObject job = new JsonParser().parse(result).getAsJsonObject();
				if (job.get("status").getAsString().equalsIgnoreCase("SUCCESS")) {
					Shared.commitIsAlreadyViewCount(BookDownloadDetailActivity.this, uid, aid, true);
				}
			}
		}
	}

	// =========================================== Login Task ========================================================

	protected class LoginTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			// Unlike the other two tasks, the login sends its form as a POST body.
			return getAnswer(params[0], postLogin(params[1], params[2]));
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result != null) {
				JsonObject job = new JsonParser().parse(result).getAsJsonObject();
				// A login answer without a status key is a success.
				if (job.has("status") == false) {
					// The uid and token from the answer replace the stored ones, and the typed
					// credentials are saved too, so the next tap on Get finds a token.
					Shared.commitUid(BookDownloadDetailActivity.this, job.get("uid").getAsString());
					Shared.commitToken(BookDownloadDetailActivity.this, job.get("token").getAsString());
					Shared.commitEmail(BookDownloadDetailActivity.this, str_username);
					Shared.commitPassword(BookDownloadDetailActivity.this, str_password);
					m_dialogLogin.dismiss();
					// The shelf screen is notified through its static listener; the download does
					// not start by itself.
					ShelfActivity.listener.onTrigger();
				} else {
					// The login dialog stays open behind the error, so the user can correct the
					// input and retry.
					showAlert(getString(R.string.label_error), job.get("errorMessage").getAsString());
				}
			} else {
				showNoAnswerAlert();
			}
		}
	}
}
