/*
 * Shows two paged grids of books: a local shelf built from book folders on the device and merged
 * with the user's server shelf, and a download catalogue fetched from the server. onCreate builds
 * both ViewPagers, the login and register dialogs and two filter popups, then logs in again with
 * saved credentials; the uid and token that login stores are what ShelfTask, RemoveTask and the
 * book folder names rely on. Tapping a shelf cover that is not yet on disk runs a three-stage
 * html, resource and pdf download. The progress bar's tag says which stage is running, and the
 * parallel vectors m_vDownloadAid and m_vDownloadPublishDate queue further books. Each AsyncTask
 * inner class does its network call in the background and redraws pagers and page dots in
 * onPostExecute. Several tasks pass values through activity fields that their post* request
 * builders set, such as str_username, aid_result and index_remove.
 */
package th.or.pribenex.TCDC.act;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.radaee.pdf.Global;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

import th.or.pribenex.TCDC.R;
import th.or.pribenex.TCDC.core.AdvanceFragmentActivity;
import th.or.pribenex.TCDC.model.ModelDownloadBookList;
import th.or.pribenex.TCDC.model.ModelShelfBookList;
import th.or.pribenex.TCDC.res.Enum;
import th.or.pribenex.TCDC.res.Enum.BUNDLE_KEY;
import th.or.pribenex.TCDC.res.Enum.URLS;
import th.or.pribenex.TCDC.res.Enum.URL_PARAMS;
import th.or.pribenex.TCDC.res.OnTriggerMethod;
import th.or.pribenex.TCDC.res.Parsers;
import th.or.pribenex.TCDC.res.Shared;
import th.or.pribenex.TCDC.res.Utils;

/**
 * Serves as the click listener for the screen's buttons and for both dialogs, and dispatches on
 * view id in onClick; as an OnTriggerMethod it also exposes onTrigger, which reloads the shelf.
 */
public class ShelfActivity extends AdvanceFragmentActivity implements View.OnClickListener, OnTriggerMethod {

	/**
	 * Holds this activity, set in onCreate, so code with no reference to the instance can call
	 * onTrigger through the static field; it keeps pointing at the last instance created.
	 */
	public static OnTriggerMethod listener;

	private ViewPager m_vDownloadPager;
	private ViewPager m_vShelfPager;
	/**
	 * Current page of the download pager, written by its page-change listener and clamped to the
	 * last page whenever the catalogue or page size changes.
	 */
	private int page_index_download;
	/**
	 * Current page of the shelf pager; the date and title buttons and the bin toggle restore it
	 * after they replace the adapter.
	 */
	private int page_index_shelf;

	/**
	 * Index, in the download model, of the catalogue cover last opened in detail; the cover view
	 * carries the same index as its tag, which lets the download tab find and click it again.
	 */
	private int indexBookDetailClick;
	private int position;

	private ModelDownloadBookList m_modelDownloadBookList;
	private ModelShelfBookList m_modelShelfBookList;
	private LayoutInflater m_inflater;

	private Dialog m_dialogLogin;
	private Dialog m_dialogRegister;
	private String recieveData;

	/**
	 * Books per row and per page, chosen by orientation: portrait uses 3 and 9, so three full
	 * rows, and landscape uses 4 and 8, so two rows; page counts are ceil(count /
	 * MAX_ITEM_PER_PAGE).
	 */
	private int MAX_ITEM_PER_SHELF;
	private int MAX_ITEM_PER_PAGE;

	private AQuery aq;

	/**
	 * Shelf cells of books that are downloading or waiting, keyed by aid. Rebuilt pages reuse
	 * these views so their progress bar and waiting label survive, and onConfigurationChanged
	 * resizes them directly.
	 */
	private Hashtable<String, LinearLayout> h_bookDownloadingPanel;
	/**
	 * Set of aids known to be on this device, filled from the disk scan, by ShelfTask's parser and
	 * when a download finishes; a cell opens the reader only if its aid is here.
	 */
	private Hashtable<String, Boolean> h_bookId;

	/**
	 * Download queue of aids; index 0 is the running download and the rest wait. It runs parallel
	 * to m_vDownloadPublishDate, so every removal takes the date at the aid's index first and then
	 * the aid, which keeps the two aligned.
	 */
	private Vector<String> m_vDownloadAid;
	/**
	 * Publish date strings (day, month, year joined, for example "25122014") matching
	 * m_vDownloadAid by index; together with aid and uid they rebuild the book folder name
	 * date_aid_uid.
	 */
	private Vector<String> m_vDownloadPublishDate;
	private AQuery m_aQuery;
	
	private Context context = ShelfActivity.this;
	private int selectedPos = -1;
	private String serverParameter = "";
	
	PopupWindow popupWindowCategory,popupWindowPublisher;	
	/**
	 * Static so the dropdown listener classes can change their backgrounds to show the chosen
	 * category or publisher.
	 */
	static ImageButton cat_book,pub_book;
	String catalogy,index_remove,pathremove,status_remove;
	String str_username,str_password,publisher;
	/**
	 * Codes of the last category and publisher chosen in the dropdowns; pub starts at "0", the All
	 * entry.
	 */
	static String cat = null;
	
	/**
	 * Aid stored by postallActivityResult on the background thread and read later by
	 * createActivityResultData in onPostExecute.
	 */
	String aid_result= null;

	String[] popUpContents,popUpContentsPub;
	/**
	 * Static lists behind both dropdown adapters, with "All" always first; because they outlive
	 * the activity, onCreate clears them before refilling.
	 */
	public static List<String> menuName = new ArrayList<String>();
	public static List<String> menuNamePub = new ArrayList<String>();
	/**
	 * Publisher code sent with category requests from the publisher dropdown.
	 */
	static String pub= "0";
	private SelectedAdapter selectedAdapter;
	private SelectedAdapter_pub selectedAdapter_pub;
	
	/** Called when the activity is first created. */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_shelf);
		
		cat_book = (ImageButton) findViewById(R.id.activity_shelf_btn_cat_book);
		pub_book = (ImageButton) findViewById(R.id.activity_shelf_btn_cat_publisher);

		/** Allow network access on the main thread */
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		  
		 // Both lists are static, so without clearing them a recreated activity would append a
		 // second "All" and a second copy of every fetched name.
		 menuName.clear();
		 menuNamePub.clear();
		 
		 String url = "http://www.bookshelf.example/appstore/service/s_category.php";
		   // "All" is added before the fetch so the popup has one usable entry even if MenuTask
		   // brings back nothing.
		   menuName.add("All");
		   
		   // The adapter wraps the live menuName list, so names that MenuTask adds later appear
		   // after notifyDataSetChanged without rebuilding the popup.
		   selectedAdapter = new SelectedAdapter(this, 0, menuName);
		   selectedAdapter.setNotifyOnChange(true);
		   // Array snapshot of the menu as it is now; MenuTask rebuilds it after adding the
		   // fetched names.
		   popUpContents = new String[menuName.size()];
		   menuName.toArray(popUpContents);
		   popupWindowCategory = popupWindowCategory();
		   
		   String url_pub = "http://www.bookshelf.example/appstore/service/s_publisher.php";
		    menuNamePub.add("All");
		   
		   selectedAdapter_pub = new SelectedAdapter_pub(this, 0, menuNamePub);
		   selectedAdapter_pub.setNotifyOnChange(true);
		   popUpContentsPub = new String[menuNamePub.size()];
		   menuNamePub.toArray(popUpContentsPub);
		   // Both popups are built once here and shown from the category and publisher buttons in
		   // onClick.
		   popupWindowPublisher = popupWindowPublisher();
		   // the categories and publishers of the two menus are fetched off the UI thread
		   new MenuTask().execute(url, url_pub);
		   
		// Initialises the PDF library with this context before any book can be opened in the
		// reader.
		Global.Init(this);

		// Runs before anything below lists or writes under Utils.BOOKDOSE_MAIN_PATH, which
		// initMyShelf reads a few lines later.
		Utils.initMainFolder(this);

		// The counts must be set before any adapter or page-dot code runs, because both divide by
		// MAX_ITEM_PER_PAGE.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			MAX_ITEM_PER_SHELF = 3;
			MAX_ITEM_PER_PAGE = 9;
		} else {
			MAX_ITEM_PER_SHELF = 4;
			MAX_ITEM_PER_PAGE = 8;
		}

		// Publishes this instance through the static listener field.
		listener = this;

		m_modelShelfBookList = new ModelShelfBookList();

		h_bookDownloadingPanel = new Hashtable<String, LinearLayout>();
		h_bookId = new Hashtable<String, Boolean>();

		m_vDownloadAid = new Vector<String>();
		m_vDownloadPublishDate =new Vector<String>();

		m_inflater = getLayoutInflater();

		m_vShelfPager = (ViewPager) findViewById(R.id.activity_shelf_pager_shelf);

		m_vShelfPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int index) {
				// Keeps the shelf page index in step with swipes so filtering and the bin toggle
				// can return to the same page.
				page_index_shelf = index;
				LinearLayout m_pageControlPanel = (LinearLayout) findViewById(R.id.activity_shelf_panel_page_control_shelf);
				// Exactly one dot, the one whose position equals the new page, ends up selected; a
				// dot count smaller than the page count simply leaves no dot lit.
				for (int i = 0; i < m_pageControlPanel.getChildCount(); i++) {
					m_pageControlPanel.getChildAt(i).setSelected(false);
					if (i == index)
						m_pageControlPanel.getChildAt(i).setSelected(true);
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

		m_vDownloadPager = (ViewPager) findViewById(R.id.activity_shelf_pager_download);

		m_vDownloadPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int index) {
				// Same bookkeeping as the shelf pager, for the download pager and its own dot
				// panel.
				page_index_download = index;
				LinearLayout m_pageControlPanel = (LinearLayout) findViewById(R.id.activity_shelf_panel_page_control_download);
				for (int i = 0; i < m_pageControlPanel.getChildCount(); i++) {
					m_pageControlPanel.getChildAt(i).setSelected(false);
					if (i == index)
						m_pageControlPanel.getChildAt(i).setSelected(true);
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

		// Date ordering and the My Shelf tab start selected; the download click at the end of
		// onCreate depends on the download button being unselected so that its branch runs.
		findViewById(R.id.activity_shelf_btn_date).setSelected(true);
		findViewById(R.id.activity_shelf_btn_myshelf).setSelected(true);
		findViewById(R.id.activity_shelf_btn_date).setOnClickListener(this);
		findViewById(R.id.activity_shelf_btn_title).setOnClickListener(this);
		findViewById(R.id.activity_shelf_btn_bin).setOnClickListener(this);
		findViewById(R.id.activity_shelf_btn_login_regis).setOnClickListener(this);
		findViewById(R.id.activity_shelf_btn_login).setOnClickListener(this);
		findViewById(R.id.activity_shelf_btn_regis).setOnClickListener(this);
		findViewById(R.id.activity_shelf_btn_tcdc_website).setOnClickListener(this);
		findViewById(R.id.activity_shelf_btn_download).setOnClickListener(this);
		findViewById(R.id.activity_shelf_btn_myshelf).setOnClickListener(this);
		findViewById(R.id.activity_shelf_panel_login_regis).setOnClickListener(this);
		findViewById(R.id.activity_shelf_btn_search).setOnClickListener(this);
		findViewById(R.id.activity_shelf_btn_cat_book).setOnClickListener(this);
		findViewById(R.id.activity_shelf_btn_cat_publisher).setOnClickListener(this);
		try {
			((TextView) findViewById(R.id.activity_shelf_txt_version)).setText(getString(R.string.label_version) + " " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
 
		// The login dialog is built once and reused; its buttons go to onClick below.
		m_dialogLogin = new Dialog(this);
		Drawable login_drawable_bg = new ColorDrawable(Color.TRANSPARENT);
		m_dialogLogin.getWindow().setBackgroundDrawable(login_drawable_bg);
		// Must come before setContentView on the dialog, for the same reason as the activity's own
		// title request.
		m_dialogLogin.requestWindowFeature(Window.FEATURE_NO_TITLE);
		m_dialogLogin.setContentView(R.layout.dialog_login);
 
		m_dialogLogin.findViewById(R.id.dialog_login_btn_cancel).setOnClickListener(this);
		m_dialogLogin.findViewById(R.id.dialog_login_btn_ok).setOnClickListener(this);
		m_dialogLogin.findViewById(R.id.dialog_login_btn_forgot_pw).setOnClickListener(this);
		m_dialogLogin.findViewById(R.id.dialog_login_btn_register).setOnClickListener(this);

		// The condition is true only when both the saved email and password are non-empty; then
		// the disk shelf loads at once and login runs again with the saved pair.
		if ((Shared.getEmail(this).equals("") || Shared.getPassword(this).equals("")) == false) {
			initMyShelf(Enum.FILTER_DATE);
			// LoginTask sees the saved credentials and takes its first branch, which stores a new
			// uid and token and then starts ShelfTask.
			new LoginTask().execute(URLS.URL_LOGIN.getValue(), Shared.getEmail(this), Shared.getPassword(this));
		} else {
			// With no credentials the model is empty; BookShelfAdapter.getCount returns 1 for an
			// empty model, so one blank shelf page still shows.
			m_vShelfPager.setAdapter(new BookShelfAdapter());
			AlertDialog.Builder alert = new AlertDialog.Builder(ShelfActivity.this);
			alert.setMessage(getString(R.string.label_no_login));
			alert.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			});
			// show() creates the dialog's views, so the message TextView can be found and centred
			// only after this call.
			AlertDialog dialog = alert.show();
			TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
			messageText.setGravity(Gravity.CENTER);
			dialog.show();
		}

		// Register dialog, built like the login dialog and opened from the panel or from the login
		// dialog's register button.
		m_dialogRegister = new Dialog(this);
		Drawable register_drawable_bg = new ColorDrawable(Color.TRANSPARENT);
		m_dialogRegister.getWindow().setBackgroundDrawable(register_drawable_bg);
		m_dialogRegister.requestWindowFeature(Window.FEATURE_NO_TITLE);
		m_dialogRegister.setContentView(R.layout.dialog_register);

		m_dialogRegister.findViewById(R.id.dialog_regis_btn_cancel).setOnClickListener(this);
		m_dialogRegister.findViewById(R.id.dialog_regis_btn_ok).setOnClickListener(this);

		// After logout the stored email is set to the not-logged-in label, so any other stored
		// value means a user is logged in and the header shows their email and a logout button.
		if ((Shared.getEmail(this).equals(getString(R.string.label_not_login))) == false) {
			((TextView) findViewById(R.id.activity_shelf_label_email)).setText(getString(R.string.label_logged_as) + " " + Shared.getEmail(this));
			((TextView) findViewById(R.id.activity_shelf_btn_login)).setText(getString(R.string.btn_logout));
		}

		// The download button is unselected at this point, so the click switches to the catalogue
		// panel and, unless Enum.isAutoGotoBookDetail is set, starts AllCategoryTask.
		findViewById(R.id.activity_shelf_btn_download).performClick();

		// Warns once at start-up when no connection is found; the shelf from disk still shows.
		if (Utils.isInternetAvailable(this) == false) {
			AlertDialog.Builder alert = new AlertDialog.Builder(ShelfActivity.this);
			alert.setTitle(getString(R.string.label_working_offline));
			alert.setMessage(getString(R.string.label_internet_connection_error));
			alert.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			});
			AlertDialog dialog = alert.show();
			TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
			messageText.setGravity(Gravity.CENTER);
			dialog.show();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Rotation is handled in this method with the existing views, so backgrounds, paddings,
		// sizes and page counts are swapped here by hand.
		super.onConfigurationChanged(newConfig);

		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			findViewById(R.id.activity_shelf_panel_shelf).setBackgroundResource(R.drawable.bg_shelf_panelh);
			findViewById(R.id.activity_shelf_panel_download).setBackgroundResource(R.drawable.bg_download_panelh);
			findViewById(R.id.activity_shelf_panel_header).setBackgroundResource(R.drawable.bg_shelf_headerh);
			findViewById(R.id.activity_shelf_panel_footer).setBackgroundResource(R.drawable.bg_shelf_footerh);
			findViewById(R.id.activity_shelf_panel_logo_footer).setBackgroundResource(R.drawable.bg_logo_footer_h);
			// The footer logo height comes from an orientation-specific dimension.
			findViewById(R.id.activity_shelf_panel_logo_footer).setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.activity_shelf_panel_logo_footer_height_land)));
			findViewById(R.id.activity_shelf_pager_shelf).setPadding(0, (int) getResources().getDimension(R.dimen.activity_shelf_download_pager_padding_top_land), 0, 0);
			findViewById(R.id.activity_shelf_pager_download).setPadding(0, (int) getResources().getDimension(R.dimen.activity_shelf_download_pager_padding_top_land), 0, 0);

			// Counts change before the pagers are rebuilt below, so new pages use four books per
			// row and eight per page.
			MAX_ITEM_PER_SHELF = 4;
			MAX_ITEM_PER_PAGE = 8;
			// Cells of downloading books are kept outside the adapters, so their progress bar
			// width and cover size are updated directly.
			Enumeration<LinearLayout> mElementsDownloadPanel = h_bookDownloadingPanel.elements();
			LinearLayout m_itemBook;
			while (mElementsDownloadPanel.hasMoreElements()) {
				m_itemBook = mElementsDownloadPanel.nextElement();
				FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams((int) getResources().getDimension(R.dimen.progress_min_width_land), FrameLayout.LayoutParams.WRAP_CONTENT);
				progressParams.gravity = Gravity.CENTER;
				m_itemBook.findViewById(R.id.shelf_item_progress_download).setLayoutParams(progressParams);
				// Landscape cover size divides screen width by two integer resources, the same
				// rule the cell builders use.
				m_itemBook.findViewById(R.id.shelf_item_img_cover).setLayoutParams(new FrameLayout.LayoutParams(getScreenWidth() / getResources().getInteger(R.integer.book_shelf_divide_width), getScreenWidth() / getResources().getInteger(R.integer.book_shelf_divide_height)));
			}
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {

			findViewById(R.id.activity_shelf_panel_shelf).setBackgroundResource(R.drawable.bg_shelf_panelv);
			findViewById(R.id.activity_shelf_panel_download).setBackgroundResource(R.drawable.bg_download_panelv);
			findViewById(R.id.activity_shelf_panel_header).setBackgroundResource(R.drawable.bg_shelf_headerv);
			findViewById(R.id.activity_shelf_panel_footer).setBackgroundResource(R.drawable.bg_shelf_footerv);
			findViewById(R.id.activity_shelf_panel_logo_footer).setBackgroundResource(R.drawable.bg_logo_footer_v);
			findViewById(R.id.activity_shelf_panel_logo_footer).setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.activity_shelf_panel_logo_footer_height_port)));
			findViewById(R.id.activity_shelf_pager_shelf).setPadding(0, (int) getResources().getDimension(R.dimen.activity_shelf_download_pager_padding_top_port), 0, 0);
			findViewById(R.id.activity_shelf_pager_download).setPadding(0, (int) getResources().getDimension(R.dimen.activity_shelf_download_pager_padding_top_port), 0, 0);

			MAX_ITEM_PER_SHELF = 3;
			MAX_ITEM_PER_PAGE = 9;
			Enumeration<LinearLayout> mElementsDownloadPanel = h_bookDownloadingPanel.elements();
			LinearLayout m_itemBook;
			while (mElementsDownloadPanel.hasMoreElements()) {
				m_itemBook = mElementsDownloadPanel.nextElement();
				FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams((int) getResources().getDimension(R.dimen.progress_min_width_port), FrameLayout.LayoutParams.WRAP_CONTENT);
				progressParams.gravity = Gravity.CENTER;
				m_itemBook.findViewById(R.id.shelf_item_progress_download).setLayoutParams(progressParams);
				// Portrait cover size: width is screen height / 6.5 and height is screen height /
				// 5, so a 1300 px tall screen gives 200 × 260.
				m_itemBook.findViewById(R.id.shelf_item_img_cover).setLayoutParams(new FrameLayout.LayoutParams((int) (getScreenHeight() / 6.5), getScreenHeight() / 5));
			}
		}

		// A null model with a token means the shelf is refetched; otherwise the existing model is
		// re-paged at the new size.
		if (m_modelShelfBookList == null) {
			if (Shared.getToken(this).equals("") == false) {
				new ShelfTask().execute(URLS.URL_BOOK_SHELF_LIST.getValue());
			}
		} else {
			LinearLayout m_pageControlPanel = (LinearLayout) findViewById(R.id.activity_shelf_panel_page_control_shelf);
			m_pageControlPanel.removeAllViews();
			// For example 10 books at 8 per page gives ceil(1.25) = 2 pages, and at 9 per page
			// also 2.
			int total_page = (int) Math.ceil((double) m_modelShelfBookList.getCount() / MAX_ITEM_PER_PAGE);

			// Keeps the page index within the new page count: 9 books on page 1 of a landscape
			// layout fit on a single portrait page, so the index becomes 0. With no books
			// total_page is 0, the index becomes -1 and no dots are drawn.
			if (page_index_shelf > total_page - 1)
				page_index_shelf = total_page - 1;

			ImageView m_pageControl;
			LinearLayout.LayoutParams params;
			for (int i = 0; i < total_page; i++) {
				m_pageControl = new ImageView(this);
				m_pageControl.setImageResource(R.drawable.ic_page_control);
				if (i == page_index_shelf)
					m_pageControl.setSelected(true);
				params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				params.setMargins(0, 0, (int) (10 * getDensity()), 0);
				m_pageControl.setLayoutParams(params);
				m_pageControlPanel.addView(m_pageControl);
			}

			// A new adapter is needed because the number of books per page is read when each page
			// is built.
			m_vShelfPager.setAdapter(new BookShelfAdapter());
			m_vShelfPager.setCurrentItem(page_index_shelf);
		}

		// The catalogue is re-paged only once it has been loaded.
		if (m_modelDownloadBookList != null) {
			LinearLayout m_pageControlPanel = (LinearLayout) findViewById(R.id.activity_shelf_panel_page_control_download);
			m_pageControlPanel.removeAllViews();
			// Same page count rule as the shelf, using the catalogue's size.
			int total_page = (int) Math.ceil((double) m_modelDownloadBookList.getCount() / MAX_ITEM_PER_PAGE);

			if (page_index_download > total_page - 1)
				page_index_download = total_page - 1;

			ImageView m_pageControl;
			LinearLayout.LayoutParams params;
			for (int i = 0; i < total_page; i++) {
				m_pageControl = new ImageView(this);
				m_pageControl.setImageResource(R.drawable.ic_page_control);
				if (i == page_index_download)
					m_pageControl.setSelected(true);
				params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				params.setMargins(0, 0, (int) (10 * getDensity()), 0);
				m_pageControl.setLayoutParams(params);
				m_pageControlPanel.addView(m_pageControl);
			}

			// Rebuilds catalogue pages at the new size and returns to the clamped page.
			m_vDownloadPager.setAdapter(new BookDownloadAdapter());
			m_vDownloadPager.setCurrentItem(page_index_download);
		}
	}

	@Override
	protected void onPause() {
		// Leaving the screen with delete mode on clicks the bin again, which turns delete mode off
		// and redraws the shelf without delete buttons.
		if (findViewById(R.id.activity_shelf_btn_bin).isSelected()) {
			findViewById(R.id.activity_shelf_btn_bin).performClick();
		}
		super.onPause();
	}

	private void initMyShelf(int filter) {
		// Book folders are named date_aid_uid under the main path; each one that passes the checks
		// below becomes one shelf entry.
		File m_listBook = new File(Utils.BOOKDOSE_MAIN_PATH + "/book");
		String str_arrFileList[] = m_listBook.list();
		String str_arrBookList[];
		String str_arrDateBookId[];
		int i;
		// list() returns the folder's entry names; each entry is treated as a book folder.
		for (i = 0; i < str_arrFileList.length; i++) {
			File m_book = new File(m_listBook, str_arrFileList[i]);
			str_arrBookList = m_book.list();
			// For example "25122014_77_5" splits into the date "25122014", aid "77" and uid "5".
			str_arrDateBookId = str_arrFileList[i].split("_");
			// A folder counts only if it holds at least three entries (the pdf file plus the html
			// and resource folders that a finished download leaves) and if its uid part equals the
			// logged-in uid, so other users' books are skipped.
			if (str_arrDateBookId != null && str_arrBookList != null && str_arrBookList.length >= 3 && str_arrDateBookId.length >= 3 && str_arrDateBookId[2].equals(Shared.getUid(this))) {
				if (str_arrDateBookId.length > 1) {
					m_modelShelfBookList.addAid(str_arrDateBookId[1]);
					// substring throws when the date part is shorter than eight characters; then
					// the date falls back to 00/00/0000 and the book is still listed.
					try {
						m_modelShelfBookList.addPublishDay(str_arrDateBookId[0].substring(0, 2));
						m_modelShelfBookList.addPublishMonth(str_arrDateBookId[0].substring(2, 4));
						m_modelShelfBookList.addPublishYear(str_arrDateBookId[0].substring(4, 8));
					} catch (Exception e) {
						m_modelShelfBookList.addPublishDay("00");
						m_modelShelfBookList.addPublishMonth("00");
						m_modelShelfBookList.addPublishYear("0000");
						System.out.println("ShelfActivity - initMyShelf " + e.toString());
					}
					// The name comes from the Shared cache keyed by aid, which
					// createMoreBookShelfItemPanel fills whenever a shelf cell is drawn; an aid
					// that was never drawn gets an empty title.
					m_modelShelfBookList.addName(Shared.getBookName(this, str_arrDateBookId[1], ""));
					System.out.println("str_arrDateBookId[1]= "+str_arrDateBookId[1]);
					System.out.println("str_arrDateBookId[1]= "+Shared.getBookName(this, str_arrDateBookId[1], ""));
					// Marks the aid as present on the device, which the cell builder needs before
					// it will open the reader.
					h_bookId.put(str_arrDateBookId[1], true);
				} else {
					m_modelShelfBookList.addAid(str_arrDateBookId[0]);
					m_modelShelfBookList.addPublishDay("00");
					m_modelShelfBookList.addPublishMonth("00");
					m_modelShelfBookList.addPublishYear("0000");
					m_modelShelfBookList.addName(Shared.getBookName(this, str_arrDateBookId[0], ""));
					h_bookId.put(str_arrDateBookId[0], true);
				}
				// Fields that the disk holds no data for are added as empty strings so every model
				// list keeps the same length and index.
				m_modelShelfBookList.addCoverImage("tcdcbook/" + str_arrDateBookId[1] + "/");
				m_modelShelfBookList.addVol("");
				m_modelShelfBookList.addIsRecommend("");
				m_modelShelfBookList.addIssueNo("");
				m_modelShelfBookList.addCid("");
				m_modelShelfBookList.addPromotionText("");
			}
		}
		// The filter code is passed to the model before paging, so pages are cut from the
		// reordered list.
		m_modelShelfBookList.filter(this, filter);
		m_vShelfPager.setAdapter(new BookShelfAdapter());
		// Dots are rebuilt from scratch with the first one selected, since the pager restarts on
		// page 0.
		int total_page = (int) Math.ceil((double) m_modelShelfBookList.getCount() / MAX_ITEM_PER_PAGE);
		LinearLayout m_pageControlPanel = (LinearLayout) findViewById(R.id.activity_shelf_panel_page_control_shelf);
		m_pageControlPanel.removeAllViews();
		ImageView m_pageControl;
		LinearLayout.LayoutParams params;
		for (i = 0; i < total_page; i++) {
			m_pageControl = new ImageView(this);
			m_pageControl.setImageResource(R.drawable.ic_page_control);
			if (i == 0)
				m_pageControl.setSelected(true);
			params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(0, 0, (int) (10 * getDensity()), 0);
			m_pageControl.setLayoutParams(params);
			m_pageControlPanel.addView(m_pageControl);
		}
	}
	

	@Override
	public void onBackPressed() {

		// Back first closes the login panel; only when it is already hidden does it check for
		// downloads.
		if (findViewById(R.id.activity_shelf_panel_login_regis).getVisibility() == View.VISIBLE) {
			findViewById(R.id.activity_shelf_panel_login_regis).setVisibility(View.GONE);
		} else if (m_vDownloadAid.size() > 0) {
			// While books are queued or downloading, leaving needs confirmation, because OK
			// deletes their partial folders.
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(getString(R.string.label_caution));
			alert.setMessage(getString(R.string.label_inprogress_do_u_want_exit));
			alert.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// The running transfer is aborted before its folder is deleted.
					Utils.abortDownloadFile();
					File m_bookFolder;
					for (int i = 0; i < m_vDownloadAid.size(); i++) {
						// The folder path is rebuilt from the parallel vectors at the same index,
						// date_aid_uid, exactly as the download created it.
						m_bookFolder = new File(Utils.BOOKDOSE_MAIN_PATH + "/book/" + m_vDownloadPublishDate.get(i) + "_" + m_vDownloadAid.get(i) + "_" + Shared.getUid(ShelfActivity.this));
						Utils.deleteDirectory(m_bookFolder);
					}

					// Finishing makes isFinishing() true, so the failure callback of the aborted
					// download does not start the next queued book.
					finish();
				}
			});
			alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			});
			alert.show();
		} else {
			super.onBackPressed();
		}
	}

	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public PopupWindow popupWindowCategory(){
		// The popup's list reads selectedAdapter, so names added by MenuTask show the next time it
		// opens.
		PopupWindow popupWindow = new PopupWindow(this);
		ListView listViewCategory = new ListView(this);
		listViewCategory.setAdapter(selectedAdapter);
		listViewCategory.setOnItemClickListener(new CategoryDropdown());
		popupWindow.setFocusable(true);
		// Fixed width of 250 px; height wraps the list.
		popupWindow.setWidth(250);
		popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setContentView(listViewCategory);
		return popupWindow;
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public PopupWindow popupWindowPublisher(){
		// Same construction as the category popup, over the publisher adapter.
		PopupWindow popupWindow = new PopupWindow(this);
		ListView listViewPublisher = new ListView(this);
		listViewPublisher.setAdapter(selectedAdapter_pub);
		listViewPublisher.setOnItemClickListener(new PublisherDropdown());
		popupWindow.setFocusable(true);
		popupWindow.setWidth(250);
		popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setContentView(listViewPublisher);
		return popupWindow;
	}
	
	private ArrayAdapter<String> menuAdapter(String menuArray[]){
		// Each row is a new white 15 sp TextView tagged with its position; convertView is not
		// reused.
		ArrayAdapter<String> adapter =
				new ArrayAdapter<String>(this,
						android.R.layout.simple_list_item_1, menuArray){
			@Override
			public View getView(int position, View convertView,
					ViewGroup parent) {

				String text = getItem(position);
				TextView listItem = new TextView(ShelfActivity.this);

				listItem.setText(text);
				listItem.setTag(position);
				listItem.setTextSize(15);
				listItem.setPadding(10,10,10,10);
				listItem.setTextColor(Color.WHITE);

				return listItem;
			}
		};

		return adapter;
	}

	public String getHttpPost(String url) {
		// Sends a POST with no body and reads the reply; MenuTask calls it from its background
		// thread.
		StringBuilder str = new StringBuilder();
		HttpClient client = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			HttpResponse response = client.execute(httpPost);
			StatusLine statusLine = response.getStatusLine();
			// Only a 200 reply is read; any other status is logged and leaves the result empty.
			if (statusLine.getStatusCode() == 200) {
				HttpEntity entity = response.getEntity();
				InputStream content = entity.getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(content));
				String line;
				// Lines are joined without separators, so "a\nb" comes back as "ab"; a JSON reply
				// is unaffected.
				while ((line = reader.readLine()) != null) {
					str.append(line);
				}
				reader.close();
			} else {
				Log.e("Log", "Failed to download result..");
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Returns the empty string on a non-200 status or an IO error, so callers cannot tell a
		// failure from an empty body.
		return str.toString();
	}
	
	@Override
	public void onClick(View v) {
		// One handler for the screen's buttons and both dialogs' buttons, chosen by view id.
		switch (v.getId()) {

			case R.id.activity_shelf_btn_login_regis:
				// The login and register button toggles the panel between visible and gone.
				View m_panelLogin = findViewById(R.id.activity_shelf_panel_login_regis);
				if (m_panelLogin.getVisibility() != View.VISIBLE) {
					m_panelLogin.setVisibility(View.VISIBLE);
				} else {
					m_panelLogin.setVisibility(View.GONE);
				}
				break;

			case R.id.activity_shelf_btn_download:
				// Tapping an already selected tab does nothing, except that delete mode is still
				// turned off below.
				if (findViewById(R.id.activity_shelf_btn_download).isSelected() == false) {
					// In auto mode the catalogue is not refetched; the last opened catalogue cover
					// is clicked, which opens its detail screen again, and the panels switch after
					// one second.
					if (Enum.isAutoGotoBookDetail) {
						// The cover carries its model index as its tag, which is how it is found
						// here.
						View m_imgBook = m_vDownloadPager.findViewWithTag(indexBookDetailClick);
						if (m_imgBook != null) {
							m_imgBook.setSoundEffectsEnabled(false);
							m_imgBook.performClick();
							m_imgBook.setSoundEffectsEnabled(true);
						}

						// Delayed by 1000 ms so the panel switch happens after the detail screen
						// has been started.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								findViewById(R.id.activity_shelf_btn_download).setSelected(true);
								findViewById(R.id.activity_shelf_btn_myshelf).setSelected(false);
								findViewById(R.id.activity_shelf_btn_bin).setVisibility(View.GONE);
								findViewById(R.id.activity_shelf_panel_shelf).setVisibility(View.GONE);
								findViewById(R.id.activity_shelf_btn_cat_publisher).setVisibility(View.VISIBLE);
								findViewById(R.id.activity_shelf_btn_cat_book).setVisibility(View.VISIBLE);
								findViewById(R.id.activity_shelf_panel_download).setVisibility(View.VISIBLE);
								findViewById(R.id.activity_shelf_panel_logo_footer).setVisibility(View.VISIBLE);
							}
						}, 1000);
					} else {						
						findViewById(R.id.activity_shelf_btn_download).setSelected(true);
						findViewById(R.id.activity_shelf_btn_myshelf).setSelected(false);
						findViewById(R.id.activity_shelf_btn_bin).setVisibility(View.GONE);
						findViewById(R.id.activity_shelf_panel_shelf).setVisibility(View.GONE);
						findViewById(R.id.activity_shelf_btn_cat_book).setVisibility(View.VISIBLE);
						findViewById(R.id.activity_shelf_btn_cat_publisher).setVisibility(View.VISIBLE);
						findViewById(R.id.activity_shelf_panel_download).setVisibility(View.VISIBLE);
						findViewById(R.id.activity_shelf_panel_logo_footer).setVisibility(View.VISIBLE);
						
						// The full catalogue is fetched again every time the user switches to this
						// tab.
						new AllCategoryTask().execute(URLS.URL_BOOK_CATE_LIST.getValue());
						
					}
				}
				// Leaving the shelf with delete mode on clicks the bin, which turns delete mode
				// off.
				if (findViewById(R.id.activity_shelf_btn_bin).isSelected())
					findViewById(R.id.activity_shelf_btn_bin).performClick();
				break;

			case R.id.activity_shelf_btn_myshelf:
				// Switching to the shelf shows the bin and the shelf panel and hides the
				// catalogue, the filter buttons and the footer logo.
				if (findViewById(R.id.activity_shelf_btn_myshelf).isSelected() == false) {
					findViewById(R.id.activity_shelf_btn_myshelf).setSelected(true);
					findViewById(R.id.activity_shelf_btn_download).setSelected(false);
					findViewById(R.id.activity_shelf_btn_bin).setVisibility(View.VISIBLE);
					findViewById(R.id.activity_shelf_panel_shelf).setVisibility(View.VISIBLE);
					findViewById(R.id.activity_shelf_btn_cat_book).setVisibility(View.GONE);
					findViewById(R.id.activity_shelf_btn_cat_publisher).setVisibility(View.GONE);
					findViewById(R.id.activity_shelf_panel_download).setVisibility(View.GONE);
					findViewById(R.id.activity_shelf_panel_logo_footer).setVisibility(View.GONE);
	
					// A shelf that was already loaded from the server is not fetched again.
					if (m_modelShelfBookList != null && m_modelShelfBookList.isAlreadyLoadFromServer())
						break;
	
					// Without a token there is no logged-in user, so only the disk shelf shows.
					if (Shared.getToken(this).equals("") == false) {
						new ShelfTask().execute(URLS.URL_BOOK_SHELF_LIST.getValue());
					}
				}
				break;

			case R.id.activity_shelf_btn_search:
				Intent intent = new Intent(this, SearchBookActivity.class);
				// Extra value 1 means the catalogue tab and 2 the shelf tab; onActivityResult
				// reads the same key and switches tabs with the same mapping.
				if (findViewById(R.id.activity_shelf_btn_download).isSelected()) {
					intent.putExtra(BUNDLE_KEY.KEY_EXTRA_SHELF_OR_DOWNLOAD_SELECT.getValue(), 1);
				} else {
					intent.putExtra(BUNDLE_KEY.KEY_EXTRA_SHELF_OR_DOWNLOAD_SELECT.getValue(), 2);
				}
				// The search screen answers through the book-detail request code, so a search
				// result can also start a download.
				startActivityForResult(intent, Enum.REQUEST_CODE_BOOK_DETAIL_CALLBACK);
				break;

			case R.id.activity_shelf_panel_login_regis:
				// A tap on the panel's own background closes it.
				View m_panelLogin1 = findViewById(R.id.activity_shelf_panel_login_regis);
				if (m_panelLogin1.getVisibility() == View.VISIBLE) {
					m_panelLogin1.setVisibility(View.GONE);
				}
				break;

			case R.id.activity_shelf_btn_login:
				TextView m_btnLogin = (TextView) findViewById(R.id.activity_shelf_btn_login);
				// The button text decides between login and logout, so the text must match the
				// string resources exactly.
				if (m_btnLogin.getText().toString().equals(getString(R.string.btn_login))) {
					m_dialogLogin.show();
				} else {
					// Logout clears uid, token and password but leaves downloaded folders on disk;
					// their names still hold the old uid, so they reappear only when that user
					// logs in again.
					Shared.commitUid(this, "");
					Shared.commitToken(this, "");
					// The email becomes the not-logged-in label, which onCreate compares against
					// to decide whether to show a logged-in header.
					Shared.commitEmail(this, getString(R.string.label_not_login));
					Shared.commitPassword(this, "");
					m_btnLogin.setText(getString(R.string.btn_login));
					((TextView) findViewById(R.id.activity_shelf_label_email)).setText(getString(R.string.label_not_login));
					findViewById(R.id.activity_shelf_panel_login_regis).setVisibility(View.GONE);
					// A new empty model leaves a single blank page (getCount returns 1) and zero
					// dots, because ceil(0 / n) is 0.
					m_modelShelfBookList = new ModelShelfBookList();
					m_vShelfPager.setAdapter(new BookShelfAdapter());
					int total_page = (int) Math.ceil((double) m_modelShelfBookList.getCount() / MAX_ITEM_PER_PAGE);
					LinearLayout m_pageControlPanel = (LinearLayout) findViewById(R.id.activity_shelf_panel_page_control_shelf);
					m_pageControlPanel.removeAllViews();
					ImageView m_pageControl;
					LinearLayout.LayoutParams params;
					for (int i = 0; i < total_page; i++) {
						m_pageControl = new ImageView(this);
						m_pageControl.setImageResource(R.drawable.ic_page_control);
						if (i == 0)
							m_pageControl.setSelected(true);
						params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						params.setMargins(0, 0, (int) (10 * getDensity()), 0);
						m_pageControl.setLayoutParams(params);
						m_pageControlPanel.addView(m_pageControl);
					}
					AlertDialog.Builder alert = new AlertDialog.Builder(this);
					alert.setMessage(getString(R.string.label_no_login));
					alert.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.cancel();
						}
					});
					AlertDialog dialog = alert.show();
					TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
					messageText.setGravity(Gravity.CENTER);
					dialog.show();
				}
				break;

			case R.id.activity_shelf_btn_regis:
				m_dialogRegister.show();
				break;

			case R.id.activity_shelf_btn_tcdc_website:
				// Opens the browser only after the user confirms.
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setMessage(getString(R.string.label_doyou_want_visit_tcdc_website));
				alert.setPositiveButton(getString(R.string.btn_confirm), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.bookshelf.example"));
						startActivity(browserIntent);
					}
				});
				alert.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				});
				alert.show();
				break;

			case R.id.activity_shelf_btn_date:
				// Applies date order to both lists, keeps each pager on its page and re-marks the
				// shelf dots; selecting an already selected order does nothing.
				if (findViewById(R.id.activity_shelf_btn_date).isSelected() == false) {
					// Either model may still be missing or empty, so each is reordered only when
					// present.
					if (m_modelShelfBookList != null) {
						m_modelShelfBookList.filter(this, Enum.FILTER_DATE);
						m_vShelfPager.setAdapter(new BookShelfAdapter());
						m_vShelfPager.setCurrentItem(page_index_shelf);
					}

					if (m_modelDownloadBookList != null) {
						m_modelDownloadBookList.filter(this, Enum.FILTER_DATE);
						m_vDownloadPager.setAdapter(new BookDownloadAdapter());
						m_vDownloadPager.setCurrentItem(page_index_download);
					}

					// Dots are re-marked rather than rebuilt because the page count does not
					// change when only the order changes.
					LinearLayout m_pageControlPanel = (LinearLayout) findViewById(R.id.activity_shelf_panel_page_control_shelf);
					for (int i = 0; i < m_pageControlPanel.getChildCount(); i++) {
						if (i == page_index_shelf) {
							m_pageControlPanel.getChildAt(i).setSelected(true);
						} else {
							m_pageControlPanel.getChildAt(i).setSelected(false);
						}
					}

					findViewById(R.id.activity_shelf_btn_date).setSelected(true);
					findViewById(R.id.activity_shelf_btn_title).setSelected(false);
				}
				break;

			case R.id.activity_shelf_btn_title:
				// Same steps as the date button, with title order.
				if (findViewById(R.id.activity_shelf_btn_title).isSelected() == false) {
					if (m_modelShelfBookList != null) {
						m_modelShelfBookList.filter(this, Enum.FILTER_TITLE);
						m_vShelfPager.setAdapter(new BookShelfAdapter());
						m_vShelfPager.setCurrentItem(page_index_shelf);
					}

					if (m_modelDownloadBookList != null) {
						m_modelDownloadBookList.filter(this, Enum.FILTER_TITLE);
						m_vDownloadPager.setAdapter(new BookDownloadAdapter());
						m_vDownloadPager.setCurrentItem(page_index_download);
					}

					LinearLayout m_pageControlPanel = (LinearLayout) findViewById(R.id.activity_shelf_panel_page_control_shelf);
					for (int i = 0; i < m_pageControlPanel.getChildCount(); i++) {
						if (i == page_index_shelf) {
							m_pageControlPanel.getChildAt(i).setSelected(true);
						} else {
							m_pageControlPanel.getChildAt(i).setSelected(false);
						}
					}

					findViewById(R.id.activity_shelf_btn_date).setSelected(false);
					findViewById(R.id.activity_shelf_btn_title).setSelected(true);
				}
				break;

			case R.id.activity_shelf_btn_bin:
				// Flips the bin's selected state and the model's delete flag together; onPause,
				// the tab switch and cover taps all rely on the bin's state to leave delete mode.
				findViewById(R.id.activity_shelf_btn_bin).setSelected(!findViewById(R.id.activity_shelf_btn_bin).isSelected());
				if (m_modelShelfBookList.isShowBtnDelete())
					m_modelShelfBookList.setIsShowBtnDelete(false);
				else
					m_modelShelfBookList.setIsShowBtnDelete(true);

				// A new adapter redraws every cell, so delete buttons appear or vanish according
				// to the flag.
				m_vShelfPager.setAdapter(new BookShelfAdapter());
				m_vShelfPager.setCurrentItem(page_index_shelf);
				break;
				
			case R.id.activity_shelf_btn_cat_book:	
				// Opens the category list just under the button, shifted 5 px to the left.
				popupWindowCategory.showAsDropDown(v, -5, 0);
				break;
				
			case R.id.activity_shelf_btn_cat_publisher:
				popupWindowPublisher.showAsDropDown(v, -5, 0);
				break;

			case R.id.dialog_login_btn_register:
				// Moves from the login dialog to the register dialog.
				m_dialogLogin.dismiss();
				m_dialogRegister.show();
				break;

			case R.id.dialog_login_btn_forgot_pw:
				AlertDialog.Builder alert1 = new AlertDialog.Builder(this);
				LayoutInflater inflater = getLayoutInflater();
				// The email field is inflated fresh each time, so nothing typed before is kept.
				final EditText m_email = (EditText) inflater.inflate(R.layout.edittext_email, null);
				alert1.setTitle(getString(R.string.label_your_register_email));
				alert1.setView(m_email);
				alert1.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// getText().toString() does not return null, so in practice this only
						// checks for an empty email.
						if (m_email.getText().toString() != null && m_email.getText().toString().equals("") == false) {
							new ForgotTask().execute(URLS.URL_FORGOT_PW.getValue(), m_email.getText().toString());
						} else {
							AlertDialog.Builder alert = new AlertDialog.Builder(ShelfActivity.this);
							alert.setMessage(getString(R.string.alert_please_input_email));
							alert.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.cancel();
								}
							});
							AlertDialog dialog1 = alert.show();
							TextView messageText = (TextView) dialog1.findViewById(android.R.id.message);
							messageText.setGravity(Gravity.CENTER);
							dialog1.show();
						}
					}
				});
				alert1.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
						// Hides the soft keyboard that the email field opened, so it does not stay
						// up after cancel.
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(m_email.getWindowToken(), 0);
					}
				});
				alert1.show();

				break;

			case R.id.dialog_login_btn_cancel:
				m_dialogLogin.dismiss();
				break;

			case R.id.dialog_login_btn_ok:
				// Inputs are checked in order, username then password, and only the first problem
				// is shown.
				String str_username = ((EditText) m_dialogLogin.findViewById(R.id.dialog_login_edt_username)).getText().toString();
				String str_password = ((EditText) m_dialogLogin.findViewById(R.id.dialog_login_edt_password)).getText().toString();

				if (str_username == null || str_username.equals("")) {
					AlertDialog.Builder alert5 = new AlertDialog.Builder(this);
					alert5.setMessage(getString(R.string.alert_please_input_username));
					alert5.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.cancel();
						}
					});
					AlertDialog dialog = alert5.show();
					TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
					messageText.setGravity(Gravity.CENTER);
					dialog.show();
				} else if (str_password == null || str_password.equals("")) {
					AlertDialog.Builder alert3 = new AlertDialog.Builder(this);
					alert3.setMessage(getString(R.string.alert_please_input_password));
					alert3.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.cancel();
						}
					});
					AlertDialog dialog = alert3.show();
					TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
					messageText.setGravity(Gravity.CENTER);
					dialog.show();
				} else {
					// LoginTask posts these values only when no credentials are stored; otherwise
					// postLogin sends the stored pair.
					new LoginTask().execute(URLS.URL_LOGIN.getValue(), str_username, str_password);
				}
				break;

			case R.id.dialog_regis_btn_cancel:
				m_dialogRegister.dismiss();
				break;

			case R.id.dialog_regis_btn_ok:
				String str_username1 = ((EditText) m_dialogRegister.findViewById(R.id.dialog_regis_edt_username)).getText().toString();
				String str_password1 = ((EditText) m_dialogRegister.findViewById(R.id.dialog_regis_edt_password)).getText().toString();
				String str_confirm_password = ((EditText) m_dialogRegister.findViewById(R.id.dialog_regis_edt_confirm_password)).getText().toString();
				// Every check below overwrites alertTxt, so the last failing check wins: an empty
				// username with a mismatched confirmation shows the mismatch message.
				String alertTxt = "";
				if (str_username1 == null || str_username1.equals("")) {
					alertTxt = getString(R.string.alert_please_input_username);
				}
				if (str_password1 == null || str_password1.equals("")) {
					alertTxt = getString(R.string.alert_please_input_password);
				}
				// The length check applies only to non-empty passwords; "abc" confirmed as "abc"
				// gives the length message, since 3 < 6.
				if (str_password1.length() > 0 && str_password1.length() < 6) {
					alertTxt = getString(R.string.alert_password_length_not_match);
				}
				// Runs last, so a mismatch hides every earlier message.
				if (str_password1.equals(str_confirm_password) == false) {
					alertTxt = getString(R.string.alert_password_not_match);
				}
				// An empty alertTxt means every check passed.
				if (alertTxt.equals("") == false) {
					AlertDialog.Builder alert9 = new AlertDialog.Builder(this);
					alert9.setMessage(alertTxt);
					alert9.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.cancel();
						}
					});
					AlertDialog dialog = alert9.show();
					TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
					messageText.setGravity(Gravity.CENTER);
					dialog.show();
				} else {
					// On success RegisterTask stores these credentials and logs in with them.
					new RegisterTask().execute(URLS.URL_REGISTER.getValue(), str_username1, str_password1);
				}
		}
	}

	/**
	 * Builds one shelf cell for model index index: a ready cell that opens the reader when the
	 * book's folder holds pdf, html and resource entries, or else a faded cell that downloads or
	 * queues the book when tapped.
	 */
	private LinearLayout createMoreBookShelfItemPanel(int index) {
		final int i = index;
		final String aid = m_modelShelfBookList.getAid(i);
		final String name = m_modelShelfBookList.getName(i);
		final String coverImg = m_modelShelfBookList.getCoverImage(i);
		// Day, month and year are joined in that order, for example "25" + "12" + "2014" gives
		// "25122014", the same prefix initMyShelf parses from folder names.
		final String publish_date = m_modelShelfBookList.getPublishDay(i) + m_modelShelfBookList.getPublishMonth(i) + m_modelShelfBookList.getPublishYear(i);

		// Caches the title under the aid so initMyShelf can label this book after a restart, when
		// only folder names are known.
		Shared.commitBookName(this, aid, name);
		// Folder of this book for the logged-in user; the delete handlers and the download all use
		// this path.
		final File m_book = new File(Utils.BOOKDOSE_MAIN_PATH + "/book/" + publish_date + "_" + aid + "_" + Shared.getUid(this));
		String str_arrFileBook[] = m_book.list();
		String str_filePathPDF = "", str_filePathHtml = "", str_filePathResource = "";
		if (str_arrFileBook != null) {
			for (int j = 0; j < str_arrFileBook.length; j++) {
				// Entries are sorted by name ending: the pdf file, and the folders that the
				// download creates as aid + "html" and aid + "resource".
				if (str_arrFileBook[j].endsWith("pdf")) {
					str_filePathPDF = Utils.BOOKDOSE_MAIN_PATH + "/book/" + publish_date + "_" + aid + "_" + Shared.getUid(this) + "/" + str_arrFileBook[j];
				} else if (str_arrFileBook[j].endsWith("html")) {
					str_filePathHtml = Utils.BOOKDOSE_MAIN_PATH + "/book/" + publish_date + "_" + aid + "_" + Shared.getUid(this) + "/" + str_arrFileBook[j];
				} else if (str_arrFileBook[j].endsWith("resource")) {
					str_filePathResource = Utils.BOOKDOSE_MAIN_PATH + "/book/" + publish_date + "_" + aid + "_" + Shared.getUid(this) + "/" + str_arrFileBook[j];
				}
			}
		}

		LinearLayout m_itemBook;
		// A ready cell needs the aid in h_bookId and all three paths found; a book whose folder
		// lacks any of them is drawn as downloadable again.
		if (h_bookId.containsKey(aid) && str_filePathPDF != null && str_filePathHtml != null && str_filePathResource != null && str_filePathPDF.equals("") == false && str_filePathHtml.equals("") == false && str_filePathResource.equals("") == false) {
			m_itemBook = createBookShelfItemPanel(aid, str_filePathPDF, str_filePathHtml, str_filePathResource, coverImg);
			// The aid tag lets onActivityResult and createActivityResultData find this cell with
			// findViewWithTag.
			m_itemBook.setTag(aid);
			// Delete button of a downloaded book; it asks the server first, and RemoveTask deletes
			// the folder only after the server reports success.
			if (m_modelShelfBookList.isShowBtnDelete()) {
				ImageView m_btnBookDelete = (ImageView) m_itemBook.findViewById(R.id.shelf_item_btn_delete);
				m_btnBookDelete.setVisibility(View.VISIBLE);
				m_btnBookDelete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AlertDialog.Builder alert = new AlertDialog.Builder(ShelfActivity.this);
						alert.setTitle(getString(R.string.label_caution));
						alert.setMessage(getString(R.string.label_remove_book));
						alert.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// The model index is passed as a string and parsed again in
								// RemoveTask.onPostExecute, which removes that element.
								String remove_index = String.valueOf(i);
								String path_book = m_book.getPath();
								// Status "2" marks a downloaded book: RemoveTask deletes its
								// folder and model entry when the server reports success.
								String status_delete = "2";
								new RemoveTask().execute(URLS.URL_REMOVE_BOOK.getValue(), aid, status_delete, remove_index, path_book);
							}
						});
						alert.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.cancel();
							}
						});
						alert.show();
					}
				});
			}
		} else {
			// A downloading or waiting cell is reused so its progress bar and labels keep their
			// state while pages are rebuilt; only the delete button is adjusted to the bin's
			// state.
			if (h_bookDownloadingPanel.containsKey(aid)) {
				m_itemBook = h_bookDownloadingPanel.get(aid);
				// For a reused cell, delete button visibility follows the bin's selected state.
				if (findViewById(R.id.activity_shelf_btn_bin).isSelected()) {
					m_itemBook.findViewById(R.id.shelf_item_btn_delete).setVisibility(View.VISIBLE);
				} else {
					m_itemBook.findViewById(R.id.shelf_item_btn_delete).setVisibility(View.INVISIBLE);
				}
			} else {
				m_itemBook = (LinearLayout) m_inflater.inflate(R.layout.shelf_item_book, null);
			}

			// Weight 1 makes every cell take an equal share of the row's width.
			m_itemBook.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			m_itemBook.setTag(aid);
			((TextView) m_itemBook.findViewById(R.id.shelf_item_text_title)).setText(name);
			((TextView) m_itemBook.findViewById(R.id.shelf_item_text_title)).setAlpha(0.25f);

			final ProgressBar m_progressDownload = (ProgressBar) m_itemBook.findViewById(R.id.shelf_item_progress_download);

			final ImageView m_imgBook = (ImageView) m_itemBook.findViewById(R.id.shelf_item_img_cover);
			// Cover and title at 25% opacity, with the tap-to-download label, mark a book that is
			// not on the device.
			m_imgBook.setAlpha(0.25f);
			m_itemBook.findViewById(R.id.shelf_item_txt_tap_to_download).setVisibility(View.VISIBLE);
			// Portrait covers are screen height / 6.5 wide and screen height / 5 tall; landscape
			// uses the divisors from integer resources.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				m_imgBook.setLayoutParams(new FrameLayout.LayoutParams((int) (getScreenHeight() / 6.5), getScreenHeight() / 5));
			} else {
				m_imgBook.setLayoutParams(new FrameLayout.LayoutParams(getScreenWidth() / getResources().getInteger(R.integer.book_shelf_divide_width), getScreenWidth() / getResources().getInteger(R.integer.book_shelf_divide_height)));
			}

			// A cover cached earlier as aid.png is shown first; a cover wider than it is tall
			// swaps the two dimensions and gets a top margin so it sits low in the cell.
			File coverFile = new File(Utils.BOOKDOSE_MAIN_PATH + "/pdf/.cover", aid + ".png");
			if (coverFile.exists()) {
				Bitmap bmCover = BitmapFactory.decodeFile(coverFile.getAbsolutePath());
				if (bmCover != null) {
					// Only landscape-shaped bitmaps change size; portrait ones keep the size set
					// above.
					if (bmCover.getHeight() < bmCover.getWidth()) {
						if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
							FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(getScreenHeight() / 5, (int) (getScreenHeight() / 6.5));
							frameParams.setMargins(0, (int) getResources().getDimension(R.dimen.shelf_item_img_cover_margin_top_port), 0, 0);
							m_imgBook.setLayoutParams(frameParams);
						} else {
							FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(getScreenWidth() / 6, getScreenWidth() / 8);
							if (isTablet()) {
								frameParams.setMargins(0, (int) getResources().getDimension(R.dimen.shelf_item_img_cover_margin_top_land), 0, 0);
							}
							m_imgBook.setLayoutParams(frameParams);
						}
					}
				}
				// The decoded bitmap is set even when decoding returned null.
				m_imgBook.setImageBitmap(bmCover);
			} else {
				// With no cached file, Picasso shows the remote cover while the thumbnail is saved
				// as aid.png under pdf/.cover for later drawings; the two URLs are built
				// differently, with a "/" before the aid only in the cover URL.
				String imageUrl= "http://www.bookshelf.example/appstore/"+coverImg + "/" + aid + "-cover.jpg"; 
				Picasso.with(ShelfActivity.this).load(imageUrl).into(m_imgBook);
				// A null progress bar and empty unzip target are passed, and the callbacks do
				// nothing, so this save reports nothing back.
				Utils.downloadFile(this, null, "http://www.bookshelf.example/appstore/" + coverImg + aid + "-thumb.jpg", Utils.BOOKDOSE_MAIN_PATH + "/pdf/.cover", aid + ".png", "", new Utils.OnDownloadListener() {
					@Override
					public void onUnziping(int currentSize, int totalSize) {
					}

					@Override
					public void onUnzipError(String desc) {
					}

					@Override
					public void onUnzipComplete(String filePath) {
					}

					@Override
					public void onDownloadComplete(boolean isSuccess, String file_path, long file_size, String message) {
					}
				});
			}
			// The tag "coverImg,aid" marks a book not yet downloaded; a finished download replaces
			// it with "aid;pdf;html;resource", and the comma test below tells the two apart.
			m_imgBook.setTag(coverImg + "," + aid);
			final LinearLayout layout1 = m_itemBook;
			m_imgBook.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// In delete mode a cover tap only leaves delete mode.
					if (findViewById(R.id.activity_shelf_btn_bin).isSelected()) {
						findViewById(R.id.activity_shelf_btn_bin).performClick();
					} else {
						// The book is ready once its aid is in h_bookId and the tag no longer
						// holds a comma; the tag then has four ";" parts, with the aid first.
						if (h_bookId.containsKey(aid) && v.getTag().toString().contains(",") == false) {
							// For example "77;p.pdf;77html;77resource" splits into the aid, then
							// the pdf, html and resource paths passed to the reader.
							String[] str_splitPathType = v.getTag().toString().split(";");
							Intent m_intent = new Intent(ShelfActivity.this, PDFReaderAct.class);
							m_intent.putExtra(BUNDLE_KEY.KEY_BOOK_ID.getValue(), str_splitPathType[0]);
							m_intent.putExtra(BUNDLE_KEY.KEY_FILE_PATH_PDF.getValue(), str_splitPathType[1]);
							m_intent.putExtra(BUNDLE_KEY.KEY_FILE_PATH_HTML.getValue(), str_splitPathType[2]);
							m_intent.putExtra(BUNDLE_KEY.KEY_FILE_PATH_RESOURCE.getValue(), str_splitPathType[3]);
							startActivity(m_intent);
						} else if (m_vDownloadAid.contains(aid) && (m_progressDownload.getVisibility() == ProgressBar.VISIBLE || layout1.findViewById(R.id.shelf_item_txt_waiting_for_download).getVisibility() == TextView.VISIBLE)) {
							// book is already downloading or queued
						} else if (m_vDownloadAid.size() > 0 && h_bookDownloadingPanel.containsKey(aid) == false) {
							// Another download is running and this book is not yet queued: it
							// joins the end of the queue with a waiting label, and its cell is
							// kept so downloadNextQueuedBook can click it later.
							layout1.findViewById(R.id.shelf_item_text_title).setAlpha(0.25f);
							v.setAlpha(0.25f);
							layout1.findViewById(R.id.shelf_item_txt_waiting_for_download).setVisibility(View.VISIBLE);
							layout1.findViewById(R.id.shelf_item_txt_tap_to_download).setVisibility(View.GONE);
							m_vDownloadAid.add(aid);
							m_vDownloadPublishDate.add(publish_date);
							h_bookDownloadingPanel.put(aid, layout1);
						} else {
							// Nothing else is running, or this is the queued book being started:
							// the download begins at once, with a visible progress bar.
							layout1.findViewById(R.id.shelf_item_text_title).setAlpha(0.25f);
							v.setAlpha(0.25f);
							layout1.findViewById(R.id.shelf_item_txt_tap_to_download).setVisibility(View.GONE);
							m_progressDownload.setVisibility(View.VISIBLE);
							h_bookDownloadingPanel.put(aid, layout1);
							// The book folder and its html and resource subfolders are created
							// first; the zips unpack into them.
							File m_bookFolder = new File(Utils.BOOKDOSE_MAIN_PATH + "/book/" + publish_date + "_" + aid + "_" + Shared.getUid(ShelfActivity.this));
							File m_bookFolderHtml = new File(Utils.BOOKDOSE_MAIN_PATH + "/book/" + publish_date + "_" + aid + "_" + Shared.getUid(ShelfActivity.this) + "/" + aid + "html");
							File m_bookFolderRes = new File(Utils.BOOKDOSE_MAIN_PATH + "/book/" + publish_date + "_" + aid + "_" + Shared.getUid(ShelfActivity.this) + "/" + aid + "resource");
							if (m_bookFolder.exists() == false) {
								m_bookFolder.mkdirs();
							}
							if (m_bookFolderHtml.exists() == false) {
								m_bookFolderHtml.mkdirs();
							}
							if (m_bookFolderRes.exists() == false) {
								m_bookFolderRes.mkdirs();
							}
							// Reads coverImg and aid back from the tag; they shadow the outer
							// variables with the same values.
							String[] str_arrRes = v.getTag().toString().split(",");
							final String coverImg = str_arrRes[0];
							final String aid = str_arrRes[1];
							// The tag records the stage in progress; each onUnzipComplete reads it
							// to decide what to fetch next: html.zip, then resource.zip, then
							// pdf.zip.
							m_progressDownload.setTag("html.zip");
							
							// download html, then resource, then pdf; each step starts the next when unzipped
							Utils.downloadFile(ShelfActivity.this, m_progressDownload, "http://www.bookshelf.example/appstore/" + coverImg + "/app/" + aid + "html.zip", Utils.BOOKDOSE_MAIN_PATH + "/download", aid + "html.zip", Utils.BOOKDOSE_MAIN_PATH + "/book/" + publish_date + "_" + aid + "_" + Shared.getUid(ShelfActivity.this) + "/" + aid + "html", new Utils.OnDownloadListener() {
								@Override
								public void onUnziping(int currentSize, int totalSize) {
								}

								@Override
								public void onUnzipError(String desc) {
								}

								@Override
								public void onUnzipComplete(String file_path) {
									// The html stage finished: its zip is deleted, the tag moves
									// to the resource stage and the same listener (this) is passed
									// on, so one listener runs the whole chain.
									if (m_progressDownload.getTag().toString().endsWith("html.zip")) {
										File m_delete_file_html = new File(Utils.BOOKDOSE_MAIN_PATH + "/download", aid + "html.zip");
										m_delete_file_html.delete();
										m_progressDownload.setTag("resource.zip");
										// Each following stage is started from inside the previous
										// stage's unzip callback, so the three files download one
										// after another, never together.
										Utils.downloadFile(ShelfActivity.this, m_progressDownload, "http://www.bookshelf.example/appstore/" + coverImg + "/app/" + aid + "resource.zip", Utils.BOOKDOSE_MAIN_PATH + "/download", aid + "resource.zip", Utils.BOOKDOSE_MAIN_PATH + "/book/" + publish_date + "_" + aid + "_" + Shared.getUid(ShelfActivity.this) + "/" + aid + "resource", this);
										// When the html folder holds one single entry and it is a
										// directory, delete() is called on that entry.
										if (m_bookFolderHtml.list().length == 1) {
											File m_isDupFolder = m_bookFolderHtml.listFiles()[0];
											if (m_isDupFolder.isDirectory()) {
												m_isDupFolder.delete();
											}
										}
									} else if (m_progressDownload.getTag().toString().endsWith("resource.zip")) {
										File m_delete_file_res = new File(Utils.BOOKDOSE_MAIN_PATH + "/download", aid + "resource.zip");
										m_delete_file_res.delete();
										m_progressDownload.setTag("pdf.zip");
										// The pdf zip unpacks straight into the book folder, so
										// the pdf sits beside the html and resource folders; that
										// gives the three entries initMyShelf needs.
										Utils.downloadFile(ShelfActivity.this, m_progressDownload, "http://www.bookshelf.example/appstore/" + coverImg + "/app/" + aid + "pdf.zip", Utils.BOOKDOSE_MAIN_PATH + "/download", aid + "pdf.zip", Utils.BOOKDOSE_MAIN_PATH + "/book/" + publish_date + "_" + aid + "_" + Shared.getUid(ShelfActivity.this), this);
										if (m_bookFolderRes.list().length == 1) {
											File m_isDupFolder = m_bookFolderRes.listFiles()[0];
											if (m_isDupFolder.isDirectory()) {
												m_isDupFolder.delete();
											}
										}
									} else if (m_progressDownload.getTag().toString().endsWith("pdf.zip")) {
										File m_delete_file_zip_pdf = new File(Utils.BOOKDOSE_MAIN_PATH + "/download", aid + "pdf.zip");
										m_delete_file_zip_pdf.delete();
										// Marks the book as present so the next tap opens the
										// reader.
										h_bookId.put(aid, true);
										File m_book = new File(Utils.BOOKDOSE_MAIN_PATH + "/book/" + publish_date + "_" + aid + "_" + Shared.getUid(ShelfActivity.this));
										// Rescans the finished folder with the same suffix rules
										// as the cell builder to collect the three paths.
										String str_arrFileBook[] = m_book.list();
										String str_filePathPDF = "", str_filePathHtml = "", str_filePathResource = "";
										for (int j = 0; j < str_arrFileBook.length; j++) {
											if (str_arrFileBook[j].endsWith("pdf")) {
												str_filePathPDF = Utils.BOOKDOSE_MAIN_PATH + "/book/" + publish_date + "_" + aid + "_" + Shared.getUid(ShelfActivity.this) + "/" + str_arrFileBook[j];
											} else if (str_arrFileBook[j].endsWith("html")) {
												str_filePathHtml = Utils.BOOKDOSE_MAIN_PATH + "/book/" + publish_date + "_" + aid + "_" + Shared.getUid(ShelfActivity.this) + "/" + str_arrFileBook[j];
											} else if (str_arrFileBook[j].endsWith("resource")) {
												str_filePathResource = Utils.BOOKDOSE_MAIN_PATH + "/book/" + publish_date + "_" + aid + "_" + Shared.getUid(ShelfActivity.this) + "/" + str_arrFileBook[j];
											}
										}

										// The four-part tag has no comma, so from now on a tap
										// opens the reader.
										v.setTag(aid + ";" + str_filePathPDF + ";" + str_filePathHtml + ";" + str_filePathResource);
										h_bookDownloadingPanel.remove(aid);
										// The aid may sit in the queue more than once
										// (downloadNextQueuedBook re-adds it when it starts), so
										// every copy is removed; the date is removed at the aid's
										// index before the aid, which keeps both vectors aligned.
										while (m_vDownloadAid.contains(aid)) {
											m_vDownloadPublishDate.remove(m_vDownloadAid.indexOf(aid));
											m_vDownloadAid.remove(aid);
										}
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												// Starts the next queued book before the completion
												// alert is shown.
												if (m_vDownloadAid.size() > 0) {
													downloadNextQueuedBook();
												}
												layout1.findViewById(R.id.shelf_item_text_title).setAlpha(1f);
												v.setAlpha(1f);
												AlertDialog.Builder alert = new AlertDialog.Builder(ShelfActivity.this);
												alert.setMessage(getString(R.string.label_download_complete));
												alert.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int whichButton) {
														dialog.cancel();
													}
												});
												AlertDialog dialog = alert.show();
												TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
												messageText.setGravity(Gravity.CENTER);
												dialog.show();
												// Hides the progress bar and the waiting label on
												// the main thread, together with the other view
												// changes.
												m_progressDownload.setVisibility(View.GONE);
												layout1.findViewById(R.id.shelf_item_txt_waiting_for_download).setVisibility(View.GONE);
											}
										});
									}
								}

								@Override
								public void onDownloadComplete(boolean isSuccess, String file_path, final long file_size, final String message) {
									if (isSuccess == false) {
										// A failed or cancelled transfer removes this book from
										// the shelf model by the index it was drawn with, then
										// removes every queue copy of its aid.
										m_modelShelfBookList.removeElement(i);
										while (m_vDownloadAid.contains(aid)) {
											m_vDownloadPublishDate.remove(m_vDownloadAid.indexOf(aid));
											m_vDownloadAid.remove(aid);
										}

										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												// Deletes the partial folder with all files unpacked
												// so far.
												Utils.deleteDirectory(m_bookFolder);
												m_progressDownload.setProgress(0);
												m_progressDownload.setVisibility(View.GONE);
												// the next queued book still downloads, unless the screen is being left
												if (m_vDownloadAid.size() > 0 && isFinishing() == false) {
													downloadNextQueuedBook();
												}

												layout1.findViewById(R.id.shelf_item_text_title).setAlpha(1f);
												v.setAlpha(1f);

												AlertDialog.Builder alert = new AlertDialog.Builder(ShelfActivity.this);
												// The cancel text is shown as it came; any other
												// failure shows the generic message.
												if (message.equals("Download was not complete. Cancel by user")) {
													alert.setMessage(message);
												} else {
													alert.setMessage(getString(R.string.alert_download_not_complete));
												}
												alert.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int whichButton) {
														dialog.cancel();
													}
												});
												AlertDialog dialog = alert.show();
												TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
												messageText.setGravity(Gravity.CENTER);
												dialog.show();
											}
										});
									}
								}
							});

							// The aid joins the queue after the transfer has started; a book
							// started from the queue is added again here, which is why removal
							// uses while loops.
							m_vDownloadAid.add(aid);
							m_vDownloadPublishDate.add(publish_date);
						}
					}
				}
			});

			// Delete button of a book not yet downloaded, shown only in delete mode.
			if (m_modelShelfBookList.isShowBtnDelete()) {
				ImageView m_btnBookDelete = (ImageView) m_itemBook.findViewById(R.id.shelf_item_btn_delete);
				m_btnBookDelete.setVisibility(View.VISIBLE);
				m_btnBookDelete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AlertDialog.Builder alert = new AlertDialog.Builder(ShelfActivity.this);
						alert.setTitle(getString(R.string.label_caution));
						alert.setMessage(getString(R.string.label_remove_book));
						alert.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// While a transfer runs, only the abort happens here; the
								// transfer's failure callback then removes the model entry, clears
								// the queue and deletes the folder.
								if (m_progressDownload.getVisibility() == ProgressBar.VISIBLE) {
									Utils.abortDownloadFile();
								} else {
									// A book that is not running is removed from the model, its
									// folder deleted and its aid dropped from the queue right
									// away.
									m_modelShelfBookList.removeElement(i);
									Utils.deleteDirectory(m_book);
									while (m_vDownloadAid.contains(aid)) {
										m_vDownloadPublishDate.remove(m_vDownloadAid.indexOf(aid));
										m_vDownloadAid.remove(aid);
									}
								}
								String remove_index = String.valueOf(i);
								// Passes the parent of the book folder; RemoveTask does not use
								// the path for status "1".
								String path_book = m_book.getParent();
								// Status "1" marks a book not downloaded: on success RemoveTask
								// only shows the message and redraws the shelf, since cleanup is
								// already done.
								String status_delete = "1";
								new RemoveTask().execute(URLS.URL_REMOVE_BOOK.getValue(), aid, status_delete, remove_index, path_book);
							}
						});
						alert.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.cancel();
							}
						});
						alert.show();
					}
				});
			}
		}
		return m_itemBook;
	}

	/** Starts the download of the first queued book, as a tap on its cover does. */
	private void downloadNextQueuedBook() {
		// Starts the book at the head of the queue by clicking its cover silently. The waiting
		// label is hidden first, so the click does not take the already-queued branch. Its cell is
		// in h_bookDownloadingPanel, so it does not take the queue-up branch either, and falls to
		// the start branch, which adds the aid again.
		LinearLayout m_itemBook = h_bookDownloadingPanel.get(m_vDownloadAid.get(0));
		// A queued aid with no stored cell is skipped and left in the queue.
		if (m_itemBook != null) {
			m_itemBook.findViewById(R.id.shelf_item_txt_waiting_for_download).setVisibility(View.GONE);
			m_itemBook.findViewById(R.id.shelf_item_img_cover).setSoundEffectsEnabled(false);
			m_itemBook.findViewById(R.id.shelf_item_img_cover).performClick();
			m_itemBook.findViewById(R.id.shelf_item_img_cover).setSoundEffectsEnabled(true);
		}
	}

	/**
	 * Builds a ready-to-read cell from the three paths found on disk; unlike the downloadable
	 * cell, its tag holds only the three paths, and the aid is captured by the click listener.
	 */
	private LinearLayout createBookShelfItemPanel(String aid, String str_filePathPDF, String str_filePathHtml, String str_filePathResource, String coverImg) {
		LinearLayout m_itemBook = (LinearLayout) m_inflater.inflate(R.layout.shelf_item_book, null);
		m_itemBook.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		// The title key is the pdf file name without "pdf.pdf": "77pdf.pdf" looks up "77" and
		// falls back to "77pdf.pdf" when no title is cached.
		String str_defName = new File(str_filePathPDF).getName();
		((TextView) m_itemBook.findViewById(R.id.shelf_item_text_title)).setText(Shared.getBookName(this, str_defName.replaceAll("pdf.pdf", ""), str_defName));
		System.out.println("Title = "+Shared.getBookName(this, str_defName.replaceAll("pdf.pdf", ""), str_defName));
		ImageView m_imgBook = (ImageView) m_itemBook.findViewById(R.id.shelf_item_img_cover);
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			m_imgBook.setLayoutParams(new FrameLayout.LayoutParams((int) (getScreenHeight() / 6.5), getScreenHeight() / 5));
		} else {
			m_imgBook.setLayoutParams(new FrameLayout.LayoutParams(getScreenWidth() / getResources().getInteger(R.integer.book_shelf_divide_width), getScreenWidth() / getResources().getInteger(R.integer.book_shelf_divide_height)));
		}
		// Three ";" parts in the order pdf, html, resource, read back by the click listener below.
		m_imgBook.setTag(str_filePathPDF + ";" + str_filePathHtml + ";" + str_filePathResource);

		File coverFile = new File(Utils.BOOKDOSE_MAIN_PATH + "/pdf/.cover", aid + ".png");
		// An empty cached cover file is treated like a missing one and fetched again.
		if (coverFile.exists() && coverFile.length() != 0) {
			Bitmap bmCover = BitmapFactory.decodeFile(coverFile.getAbsolutePath());
			if (bmCover != null) {
				if (bmCover.getHeight() < bmCover.getWidth()) {
					if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
						FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(getScreenHeight() / 5, (int) (getScreenHeight() / 6.5));
						frameParams.setMargins(0, (int) getResources().getDimension(R.dimen.shelf_item_img_cover_margin_top_port), 0, 0);
						m_imgBook.setLayoutParams(frameParams);
					} else {
						FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(getScreenWidth() / 6, getScreenWidth() / 8);
						if (isTablet()) {
							frameParams.setMargins(0, (int) getResources().getDimension(R.dimen.shelf_item_img_cover_margin_top_land), 0, 0);
						}
						m_imgBook.setLayoutParams(frameParams);
					}
				}
			}
			m_imgBook.setImageBitmap(bmCover);
		} else {
			String imageUrl= "http://www.bookshelf.example/appstore/"+coverImg + "/" + aid + "-cover.jpg"; 
			Picasso.with(ShelfActivity.this).load(imageUrl).into(m_imgBook);
			Utils.downloadFile(this, null, "http://www.bookshelf.example/appstore/" + coverImg + aid + "-thumb.jpg", Utils.BOOKDOSE_MAIN_PATH + "/pdf/.cover", aid + ".png", "", new Utils.OnDownloadListener() {
				@Override
				public void onUnziping(int currentSize, int totalSize) {
				}

				@Override
				public void onUnzipError(String desc) {
				}

				@Override
				public void onUnzipComplete(String filePath) {
				}

				@Override
				public void onDownloadComplete(boolean isSuccess, String file_path, long file_size, String message) {
				}
			});
		}

		m_imgBook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In delete mode a cover tap only leaves delete mode, as on downloadable cells.
				if (findViewById(R.id.activity_shelf_btn_bin).isSelected()) {
					findViewById(R.id.activity_shelf_btn_bin).performClick();
				} else {
					// Splits the tag back into its three paths and opens the reader with them and
					// the aid.
					String[] str_splitPathType = v.getTag().toString().split(";");
					Intent m_intent = new Intent(ShelfActivity.this, PDFReaderAct.class);
					m_intent.putExtra(BUNDLE_KEY.KEY_BOOK_ID.getValue(), aid);
					m_intent.putExtra(BUNDLE_KEY.KEY_FILE_PATH_PDF.getValue(), str_splitPathType[0]);
					m_intent.putExtra(BUNDLE_KEY.KEY_FILE_PATH_HTML.getValue(), str_splitPathType[1]);
					m_intent.putExtra(BUNDLE_KEY.KEY_FILE_PATH_RESOURCE.getValue(), str_splitPathType[2]);
					startActivity(m_intent);
				}
			}
		});

		return m_itemBook;
	}

	/**
	 * Builds one catalogue cell that opens the detail screen; the fields are passed as they came
	 * from the model, with the date already joined as day/month/year.
	 */
	private LinearLayout createBookDownloadItemPanel(int index, String aid, String name, String desc, String published, String publisher, String category, String price, String coverImg) {
		LinearLayout m_itemBook = (LinearLayout) m_inflater.inflate(R.layout.shelf_item_book, null);
		m_itemBook.setTag(aid);
		m_itemBook.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

		TextView m_txtTitle = (TextView) m_itemBook.findViewById(R.id.shelf_item_text_title);
		m_txtTitle.setTextColor(Color.BLACK);
		m_txtTitle.setText(name);

		// The model decides which books get the new badge.
		if (m_modelDownloadBookList.isNew(index)) {
			m_itemBook.findViewById(R.id.shelf_item_img_new).setVisibility(View.VISIBLE);
		}

		ImageView m_imgBook = (ImageView) m_itemBook.findViewById(R.id.shelf_item_img_cover);

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			// Portrait catalogue covers are screen width / 4 by screen width / 3, so an 800 px
			// wide screen gives 200 × 266.
			m_imgBook.setLayoutParams(new FrameLayout.LayoutParams(getScreenWidth() / 4, getScreenWidth() / 3));
		} else {
			m_imgBook.setLayoutParams(new FrameLayout.LayoutParams(getScreenHeight() / getResources().getInteger(R.integer.book_download_divide_width), getScreenHeight() / getResources().getInteger(R.integer.book_download_divide_height)));
		}
		// The model index as tag lets the download tab find and click this cover again through
		// indexBookDetailClick.
		m_imgBook.setTag(index);
		m_imgBook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Remembered before the detail screen starts, so auto mode can return to the same
				// book.
				indexBookDetailClick = (Integer) v.getTag();
				Intent m_intent = new Intent(ShelfActivity.this, BookDownloadDetailActivity.class);
				m_intent.putExtra(BUNDLE_KEY.KEY_INDEX_MODEL_DOWNLOAD.getValue(), indexBookDetailClick);
				m_intent.putExtra(BUNDLE_KEY.KEY_BOOK_AID.getValue(), aid);
				m_intent.putExtra(BUNDLE_KEY.KEY_BOOK_NAME.getValue(), name);
				m_intent.putExtra(BUNDLE_KEY.KEY_BOOK_COVER_IMG.getValue(), coverImg);
				m_intent.putExtra(BUNDLE_KEY.KEY_BOOK_DESC.getValue(), desc);
				m_intent.putExtra(BUNDLE_KEY.KEY_BOOK_PUBLISHED.getValue(), published);
				m_intent.putExtra(BUNDLE_KEY.KEY_BOOK_PUBLISHER.getValue(), publisher);
				m_intent.putExtra(BUNDLE_KEY.KEY_BOOK_CATEGORY.getValue(), category);
				m_intent.putExtra(BUNDLE_KEY.KEY_BOOK_PRICE.getValue(), price);
				m_intent.putExtra(BUNDLE_KEY.KEY_EXTRA_SHELF_OR_DOWNLOAD_SELECT.getValue(), 1);
				startActivityForResult(m_intent, Enum.REQUEST_CODE_BOOK_DETAIL_CALLBACK);
			}
		});
		String imageUrl= "http://www.bookshelf.example/appstore/" + coverImg + aid+ "-thumb.jpg"; 
		Picasso.with(ShelfActivity.this).load(imageUrl).into(m_imgBook);
		return m_itemBook;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handles the detail and search results: switches to the tab the caller asked for and,
		// when a download was requested, puts the book at the front of the shelf and clicks its
		// cover.
		switch (requestCode) {
			case Enum.REQUEST_CODE_BOOK_DETAIL_CALLBACK:
				if (resultCode == RESULT_OK) {
					Bundle m_bundle = data.getExtras();

					if (m_bundle != null) {
						// A missing flag reads as false, so the tab switches but nothing
						// downloads.
						boolean isStartDownload = m_bundle.getBoolean(BUNDLE_KEY.KEY_EXTRA_START_DOWNLOAD.getValue());
						int index_modelDownload = m_bundle.getInt(BUNDLE_KEY.KEY_INDEX_MODEL_DOWNLOAD.getValue());
						// 1 means the catalogue tab and 2 the shelf tab, as sent in onClick and
						// createBookDownloadItemPanel; 1 is the default.
						int indexSelected = m_bundle.getInt(BUNDLE_KEY.KEY_EXTRA_SHELF_OR_DOWNLOAD_SELECT.getValue(), 1);
						String aid = m_bundle.getString(BUNDLE_KEY.KEY_BOOK_AID.getValue());

						// Tabs are switched by silent clicks so each tab's own click logic runs
						// without a sound.
						switch (indexSelected) {
							case 1:
								findViewById(R.id.activity_shelf_btn_download).setSoundEffectsEnabled(false);
								findViewById(R.id.activity_shelf_btn_download).performClick();
								findViewById(R.id.activity_shelf_btn_download).setSoundEffectsEnabled(true);
								break;
							case 2:
								findViewById(R.id.activity_shelf_btn_myshelf).setSoundEffectsEnabled(false);
								findViewById(R.id.activity_shelf_btn_myshelf).performClick();
								findViewById(R.id.activity_shelf_btn_myshelf).setSoundEffectsEnabled(true);
								break;
						}
						// An older entry with the same aid is removed first, so the book appears
						// only once, at index 0.
						if (isStartDownload) {
							int i;
							boolean isAlreadyHas = false;
							int removeIndex = 0;
							// Only the first match is removed.
							for (i = 0; i < m_modelShelfBookList.getCount(); i++) {
								if (aid.equals(m_modelShelfBookList.getAid(i))) {
									isAlreadyHas = true;
									removeIndex = i;
									break;
								}
							}
							if (isAlreadyHas) {
								m_modelShelfBookList.removeElement(removeIndex);
							}
							LinearLayout layout = null;
							// A known catalogue index copies that book's fields straight across;
							// -1 means the index is unknown and the book is looked up by aid.
							if (index_modelDownload != -1) {
								// Every field is inserted at index 0 so the book lands on page 0,
								// which is selected next; the model's lists must all receive one
								// value to stay aligned.
								m_modelShelfBookList.addAid(aid, 0);
								m_modelShelfBookList.addCid(m_modelDownloadBookList.getCategory(index_modelDownload), 0);
								m_modelShelfBookList.addCoverImage(m_modelDownloadBookList.getCoverImage(index_modelDownload), 0);
								m_modelShelfBookList.addIsRecommend(m_modelDownloadBookList.getIsRecommend(index_modelDownload), 0);
								m_modelShelfBookList.addIssueNo(m_modelDownloadBookList.getIssueNo(index_modelDownload), 0);
								m_modelShelfBookList.addName(m_modelDownloadBookList.getName(index_modelDownload), 0);
								m_modelShelfBookList.addPromotionText("", 0);
								m_modelShelfBookList.addPublishDay(m_modelDownloadBookList.getPublishDay(index_modelDownload), 0);
								m_modelShelfBookList.addPublishMonth(m_modelDownloadBookList.getPublishMonth(index_modelDownload), 0);
								m_modelShelfBookList.addPublishYear(m_modelDownloadBookList.getPublishYear(index_modelDownload), 0);
								m_modelShelfBookList.addVol(m_modelDownloadBookList.getVol(index_modelDownload), 0);
								m_vShelfPager.setAdapter(new BookShelfAdapter());
								// Page 0 is shown so the new cell can be found by its aid tag.
								m_vShelfPager.setCurrentItem(0);
								// If the cell is not found, layout stays null and the book is
								// listed but not downloaded.
								layout = (LinearLayout) m_vShelfPager.findViewWithTag(aid);
							} else if (m_modelDownloadBookList != null) {
								for (i = 0; i < m_modelDownloadBookList.getCount(); i++) {
									if (m_modelDownloadBookList.getAid(i).equals(aid)) {
										m_modelShelfBookList.addAid(aid, 0);
										m_modelShelfBookList.addCid(m_modelDownloadBookList.getCategory(i), 0);
										m_modelShelfBookList.addCoverImage(m_modelDownloadBookList.getCoverImage(i), 0);
										m_modelShelfBookList.addIsRecommend(m_modelDownloadBookList.getIsRecommend(i), 0);
										m_modelShelfBookList.addIssueNo(m_modelDownloadBookList.getIssueNo(i), 0);
										m_modelShelfBookList.addName(m_modelDownloadBookList.getName(i), 0);
										m_modelShelfBookList.addPromotionText("", 0);
										m_modelShelfBookList.addPublishDay(m_modelDownloadBookList.getPublishDay(i), 0);
										m_modelShelfBookList.addPublishMonth(m_modelDownloadBookList.getPublishMonth(i), 0);
										m_modelShelfBookList.addPublishYear(m_modelDownloadBookList.getPublishYear(i), 0);
										m_modelShelfBookList.addVol(m_modelDownloadBookList.getVol(i), 0);
										m_vShelfPager.setAdapter(new BookShelfAdapter());
										m_vShelfPager.setCurrentItem(0);
										layout = (LinearLayout) m_vShelfPager.findViewWithTag(aid);
										break;
									}
								}
							}
							else {
								// With no catalogue loaded yet, it is fetched first;
								// createActivityResultData then inserts the book and starts its
								// download.
								new CategoryActivityResultTask().execute(URLS.URL_BOOK_CATE_LIST.getValue(), aid);
							}
							// Clicking the new cell's cover goes through the download-or-queue
							// logic of createMoreBookShelfItemPanel.
							if (layout != null) {
								layout.findViewById(R.id.shelf_item_img_cover).setSoundEffectsEnabled(false);
								layout.findViewById(R.id.shelf_item_img_cover).performClick();
								layout.findViewById(R.id.shelf_item_img_cover).setSoundEffectsEnabled(true);
							}

							// Dots are rebuilt with page 0 selected, matching the pager's
							// position.
							int total_page = (int) Math.ceil((double) m_modelShelfBookList.getCount() / MAX_ITEM_PER_PAGE);
							LinearLayout m_pageControlPanel = (LinearLayout) findViewById(R.id.activity_shelf_panel_page_control_shelf);
							m_pageControlPanel.removeAllViews();
							ImageView m_pageControl;
							LinearLayout.LayoutParams params;
							for (i = 0; i < total_page; i++) {
								m_pageControl = new ImageView(this);
								m_pageControl.setImageResource(R.drawable.ic_page_control);
								if (i == 0) {
									m_pageControl.setSelected(true);
								}
								params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
								params.setMargins(0, 0, (int) (10 * getDensity()), 0);
								m_pageControl.setLayoutParams(params);
								m_pageControlPanel.addView(m_pageControl);
							}
						}
					}
				}
				break;
		}
		// The superclass is called for every request code, after this handling.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Reloads the shelf after a login made elsewhere: rescans the disk with the current order,
	 * fetches the server shelf when a token exists, and switches the header to the logged-in
	 * state.
	 */
	@Override
	public void onTrigger() {
		// A new model drops every entry from the previous user before the disk scan.
		m_modelShelfBookList = new ModelShelfBookList();

		// The disk is rescanned only when one of the two order buttons is selected.
		if (findViewById(R.id.activity_shelf_btn_date).isSelected()) {
			initMyShelf(Enum.FILTER_DATE);
		} else if (findViewById(R.id.activity_shelf_btn_title).isSelected()) {
			initMyShelf(Enum.FILTER_TITLE);
		}

		// With a token, ShelfTask adds the server's books and redraws the pages; without one the
		// disk shelf is paged here.
		if (Shared.getToken(this).equals("") == false) {
			new ShelfTask().execute(URLS.URL_BOOK_SHELF_LIST.getValue());
		} else {
			m_vShelfPager.setAdapter(new BookShelfAdapter());
			int total_page = (int) Math.ceil((double) m_modelShelfBookList.getCount() / MAX_ITEM_PER_PAGE);
			LinearLayout m_pageControlPanel = (LinearLayout) findViewById(R.id.activity_shelf_panel_page_control_shelf);
			m_pageControlPanel.removeAllViews();
			ImageView m_pageControl;
			LinearLayout.LayoutParams params;
			for (int i = 0; i < total_page; i++) {
				m_pageControl = new ImageView(this);
				m_pageControl.setImageResource(R.drawable.ic_page_control);
				if (i == 0) {
					m_pageControl.setSelected(true);
				}
				params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				params.setMargins(0, 0, (int) (10 * getDensity()), 0);
				m_pageControl.setLayoutParams(params);
				m_pageControlPanel.addView(m_pageControl);
			}
		}

		((TextView) findViewById(R.id.activity_shelf_label_email)).setText(getString(R.string.label_logged_as) + " " + Shared.getEmail(this));
		((TextView) findViewById(R.id.activity_shelf_btn_login)).setText(getString(R.string.btn_logout));
	}
	
	/**
	 * Fixed query for the full catalogue, appended straight after the URL value; no "?" is added
	 * here.
	 */
	public String postall() {
			String postdata = "device=android&app_name=tcdc";
		return postdata;
	}
	
	/**
	 * Pages the catalogue that the task already parsed into m_modelDownloadBookList; the json
	 * argument is not read.
	 */
	public void createDownloadData(String json) {

	      // The catalogue is put in date order here whichever order button is selected.
	      m_modelDownloadBookList.filter(this, Enum.FILTER_DATE);
	      int total_page = (int) Math.ceil((double) m_modelDownloadBookList.getCount() / MAX_ITEM_PER_PAGE);

	      // Clamps the page index for a shorter list; an empty list gives total_page 0 and index
	      // -1.
	      if (page_index_download > total_page - 1) {
	         page_index_download = total_page - 1;
	      }
	      LinearLayout m_pageControlPanel = (LinearLayout) findViewById(R.id.activity_shelf_panel_page_control_download);
	      m_pageControlPanel.removeAllViews();

	      ImageView m_pageControl;
	      LinearLayout.LayoutParams params;
	      for (int i = 0; i < total_page; i++) {
	         m_pageControl = new ImageView(ShelfActivity.this);
	         m_pageControl.setImageResource(R.drawable.ic_page_control);
	         if (i == page_index_download) {
	            m_pageControl.setSelected(true);
	         }
	         params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	         params.setMargins(0, 0, (int) (10 * getDensity()), 0);
	         m_pageControl.setLayoutParams(params);
	         m_pageControlPanel.addView(m_pageControl);
	      }

	      m_vDownloadPager.setAdapter(new BookDownloadAdapter());
	      m_vDownloadPager.setCurrentItem(page_index_download);

	}
	
	/**
	 * Category and publisher are appended unencoded; the dropdowns only pass numeric codes.
	 */
	public String postCategory(String category,String publisher) {
		String postdata = "device=android&app_name=tcdc&cat="+category+"&pub="+publisher;
	return postdata;
	}
	
	/**
	 * Builds the login body; with credentials stored it sends those and ignores the arguments,
	 * otherwise it sends the arguments.
	 */
	public String postLogin(String email,String password) {
		String postdata;
		// True only when both stored email and password are non-empty.
		if ((Shared.getEmail(this).equals("") || Shared.getPassword(this).equals("")) == false) {
			postdata = URL_PARAMS.EMAIL.getValue()+"="+Uri.encode(Shared.getEmail(this))+"&"
					+URL_PARAMS.PASSWORD.getValue()+"="+Uri.encode(Shared.getPassword(this))+"&"
				+URL_PARAMS.DEVICE.getValue()+"=android"
		;
			// The arguments are kept in both branches; LoginTask commits them only when no
			// credentials were stored.
			str_username = email;
			str_password = password;
		} else {
			str_username = email;
			str_password = password;
			postdata = URL_PARAMS.EMAIL.getValue()+"="+Uri.encode(email)+"&"
								+URL_PARAMS.PASSWORD.getValue()+"="+Uri.encode(password)+"&"
								+URL_PARAMS.DEVICE.getValue()+"=android";
		}
		
	return postdata;
	}
	
	/**
	 * Token query for the shelf list, appended to the URL unencoded.
	 */
	public String postshelf() {
		String postdata = URL_PARAMS.TOKEN.getValue()+"="+Shared.getToken(this)+"&"
						+URL_PARAMS.APP_NAME.getValue()+"=tcdc"
								;
	return postdata;
	}
	
	/**
	 * Registration body with email, password, device and app version; the version stays empty if
	 * the package lookup fails.
	 */
	public String postRegister(String email,String password) {
		String version = "";
		try {
			 version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {

		}
		String postdata = URL_PARAMS.EMAIL.getValue()+"="+Uri.encode(email)+"&"
						+URL_PARAMS.PASSWORD.getValue()+"="+Uri.encode(password)+"&"
						+URL_PARAMS.DEVICE.getValue()+"=android&"
						+URL_PARAMS.VERSION.getValue()+"="+Uri.encode(version);
		str_username = email;
		str_password = password;
	return postdata;
	}

	/**
	 * Same query as postall; it also stores the aid so createActivityResultData can find the book
	 * after the fetch.
	 */
	public String postallActivityResult(String aid) {
		String postdata = "device=android&app_name=tcdc";
		aid_result = aid;
	return postdata;
	}
	
	/**
	 * Finishes the start-download request that arrived before the catalogue was loaded: sorts the
	 * new catalogue by the selected order, inserts the matching book at shelf index 0, clicks its
	 * cover and rebuilds the catalogue pages.
	 */
	public void createActivityResultData(String json) {
		if (findViewById(R.id.activity_shelf_btn_date).isSelected()) {
			m_modelDownloadBookList.filter(this, Enum.FILTER_DATE);
		} else if (findViewById(R.id.activity_shelf_btn_title).isSelected()) {
			m_modelDownloadBookList.filter(this, Enum.FILTER_TITLE);
		}
		// Only the first catalogue entry with the stored aid is used; if none matches, the shelf
		// is left unchanged.
		for (int i = 0; i < m_modelDownloadBookList.getCount(); i++) {
			if (m_modelDownloadBookList.getAid(i).equals(aid_result)) {
				m_modelShelfBookList.addAid(aid_result, 0);
				m_modelShelfBookList.addCid(m_modelDownloadBookList.getCategory(i), 0);
				m_modelShelfBookList.addCoverImage(m_modelDownloadBookList.getCoverImage(i), 0);
				m_modelShelfBookList.addIsRecommend(m_modelDownloadBookList.getIsRecommend(i), 0);
				m_modelShelfBookList.addIssueNo(m_modelDownloadBookList.getIssueNo(i), 0);
				m_modelShelfBookList.addName(m_modelDownloadBookList.getName(i), 0);
				m_modelShelfBookList.addPromotionText("", 0);
				m_modelShelfBookList.addPublishDay(m_modelDownloadBookList.getPublishDay(i), 0);
				m_modelShelfBookList.addPublishMonth(m_modelDownloadBookList.getPublishMonth(i), 0);
				m_modelShelfBookList.addPublishYear(m_modelDownloadBookList.getPublishYear(i), 0);
				m_modelShelfBookList.addVol(m_modelDownloadBookList.getVol(i), 0);
				m_vShelfPager.setAdapter(new BookShelfAdapter());
				m_vShelfPager.setCurrentItem(0);
				// The cell is looked for by its aid tag on page 0.
				LinearLayout m_itemBook = (LinearLayout) m_vShelfPager.findViewWithTag(aid_result);
				m_itemBook.findViewById(R.id.shelf_item_img_cover).setSoundEffectsEnabled(false);
				m_itemBook.findViewById(R.id.shelf_item_img_cover).performClick();
				m_itemBook.findViewById(R.id.shelf_item_img_cover).setSoundEffectsEnabled(true);
				break;
			}
		}
		// The catalogue pager gets a new adapter in every case, since its model was replaced.
		m_vDownloadPager.setAdapter(new BookDownloadAdapter());
	}
	
	/**
	 * Forgot-password body holds only the encoded email.
	 */
	public String postForgot(String email) {
		String postdata = URL_PARAMS.EMAIL.getValue()+"="+Uri.encode(email);
		return postdata;
	}
	
	/**
	 * Builds the remove query and stores status, path and index in fields that
	 * RemoveTask.onPostExecute reads; one set of fields serves every RemoveTask.
	 */
	public String postRemove(String issue_aid,String status,String index,String m_book) {
		String postdata = URL_PARAMS.TOKEN.getValue()+"="+Shared.getToken(this)+"&app_name=tcdc&"+URL_PARAMS.ISSUE_AID.getValue()+"="+issue_aid;
		status_remove= status;
		pathremove = m_book;
		index_remove = index;
		return postdata;	
	}

	// =========================================== Remove Task ========================================================

		protected class RemoveTask extends AsyncTask<String, Void, String> {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected String doInBackground(String... params) {
				// Sends the remove request as a GET with the query from postRemove; any failure,
				// including a reply that is not a JSON object, returns null.
				String result = null;
				try {
					OkHttpClient client = new OkHttpClient();
					Request request = new Request.Builder().url(params[0] + postRemove(params[1],params[2],params[3],params[4])).build();
					Response response = client.newCall(request).execute();
					result = response.body().string();

					// Parsed only to check the reply; a parse error goes to the catch and gives
					// null.
					new JSONObject(result);

				} catch (Exception e) {
					result = null;
				}
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				// null means no usable reply; the else branch tells offline apart from a lost
				// connection.
				if (result != null) {
					JsonObject job = new JsonParser().parse(result).getAsJsonObject();
					// Success is the "status" value SUCCESS, compared without case; any other
					// value shows the server's errorMessage.
					if (job.get("status").getAsString().equalsIgnoreCase("SUCCESS")) {
						// Status "1": the local cleanup already ran in the cell's delete handler,
						// so only the message and the shelf redraw happen here.
						if(status_remove.equals("1") ){
							AlertDialog.Builder alert = new AlertDialog.Builder(ShelfActivity.this);
							alert.setMessage(getString(R.string.label_delete_complete));
							alert.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.cancel();
								}
							});
							AlertDialog dialog = alert.show();
							TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
							messageText.setGravity(Gravity.CENTER);
							dialog.show();
							
							
							LinearLayout m_pageControlPanel = (LinearLayout) findViewById(R.id.activity_shelf_panel_page_control_shelf);
							m_pageControlPanel.removeAllViews();
							int total_page = (int) Math.ceil((double) m_modelShelfBookList.getCount() / MAX_ITEM_PER_PAGE);
							if (page_index_shelf > total_page - 1) {
								page_index_shelf = total_page - 1;
							}

							ImageView m_pageControl;
							LinearLayout.LayoutParams params;
							for (int i = 0; i < total_page; i++) {
								m_pageControl = new ImageView(ShelfActivity.this);
								m_pageControl.setImageResource(R.drawable.ic_page_control);
								if (i == page_index_shelf) {
									m_pageControl.setSelected(true);
								}
								params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
								params.setMargins(0, 0, (int) (10 * getDensity()), 0);
								m_pageControl.setLayoutParams(params);
								m_pageControlPanel.addView(m_pageControl);
							}

							m_vShelfPager.setAdapter(new BookShelfAdapter());
							m_vShelfPager.setCurrentItem(page_index_shelf);
							
						} else {
							AlertDialog.Builder alert = new AlertDialog.Builder(ShelfActivity.this);
							alert.setMessage(getString(R.string.label_delete_complete));
							alert.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.cancel();
								}
							});
							AlertDialog dialog = alert.show();
							TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
							messageText.setGravity(Gravity.CENTER);
							dialog.show();
							File m_book;
							m_book = new File(pathremove);
						    // The index was sent as text; it is parsed here to remove the model
						    // element.
						    int index = Integer.parseInt(index_remove); 
							
							Utils.deleteDirectory(m_book);
							// The folder is deleted and the element removed only after the server
							// confirmed, unlike the status "1" path.
							m_modelShelfBookList.removeElement(index);
		
							LinearLayout m_pageControlPanel = (LinearLayout) findViewById(R.id.activity_shelf_panel_page_control_shelf);
							m_pageControlPanel.removeAllViews();
							// Page count after removal; deleting the only book on the last page
							// moves the index back one page.
							int total_page = (int) Math.ceil((double) m_modelShelfBookList.getCount() / MAX_ITEM_PER_PAGE);
							if (page_index_shelf > total_page - 1) {
								page_index_shelf = total_page - 1;
							}

							ImageView m_pageControl;
							LinearLayout.LayoutParams params;
							for (int i = 0; i < total_page; i++) {
								m_pageControl = new ImageView(ShelfActivity.this);
								m_pageControl.setImageResource(R.drawable.ic_page_control);
								if (i == page_index_shelf) {
									m_pageControl.setSelected(true);
								}
								params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
								params.setMargins(0, 0, (int) (10 * getDensity()), 0);
								m_pageControl.setLayoutParams(params);
								m_pageControlPanel.addView(m_pageControl);
							}

							m_vShelfPager.setAdapter(new BookShelfAdapter());
							m_vShelfPager.setCurrentItem(page_index_shelf);

						}

					} else {
						// The server's own error text is shown as the message.
						AlertDialog.Builder alert = new AlertDialog.Builder(ShelfActivity.this);
						alert.setTitle(getString(R.string.label_error));
						alert.setMessage(job.get("errorMessage").getAsString());
						alert.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.cancel();
							}
						});
						AlertDialog dialog = alert.show();
						TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
						messageText.setGravity(Gravity.CENTER);
						dialog.show();
					}
				} else {
					// Offline and reachable-but-failed get different titles and messages.
					if (Utils.isInternetAvailable(ShelfActivity.this) == false) {
						AlertDialog.Builder alert = new AlertDialog.Builder(ShelfActivity.this);
						alert.setTitle(getString(R.string.label_working_offline));
						alert.setMessage(getString(R.string.label_internet_connection_error));
						alert.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.cancel();
							}
						});
						AlertDialog dialog = alert.show();
						TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
						messageText.setGravity(Gravity.CENTER);
						dialog.show();
					} else {
						AlertDialog.Builder alert = new AlertDialog.Builder(ShelfActivity.this);
						alert.setTitle(getString(R.string.label_connection_error));
						alert.setMessage(getString(R.string.label_connection_lost));
						alert.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.cancel();
							}
						});
						AlertDialog dialog = alert.show();
						TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
						messageText.setGravity(Gravity.CENTER);
						dialog.show();
					}
				}
			}
		}
		
	// =========================================== Forgot Task ========================================================

		protected class ForgotTask extends AsyncTask<String, Void, String> {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected String doInBackground(String... params) {
				String result = null;
				try {
					OkHttpClient client = new OkHttpClient();
					// Posts the email form-encoded; the reply is only checked to be a JSON object.
					Request request = new Request.Builder().url(params[0]).post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), postForgot(params[1]))).build();
					Response response = client.newCall(request).execute();
					result = response.body().string();

					new JSONObject(result);

				} catch (Exception e) {
					result = null;
				}
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				// SUCCESS shows a confirmation; any other status shows the server's errorMessage.
				if (result != null) {
					JsonObject job = new JsonParser().parse(result).getAsJsonObject();
					if (job.get("status").getAsString().equalsIgnoreCase("SUCCESS")) {
						 AlertDialog.Builder alert = new AlertDialog.Builder(ShelfActivity.this);
						 alert.setMessage(getString(R.string.label_success));
						 alert.setPositiveButton(getString(R.string.btn_ok), new
						 DialogInterface.OnClickListener() {
						 public void onClick(DialogInterface dialog, int
						 whichButton) {
						 dialog.cancel();
						 }
						 });
						 AlertDialog dialog = alert.show();
						 TextView messageText = (TextView)
						 dialog.findViewById(android.R.id.message);
						 messageText.setGravity(Gravity.CENTER); dialog.show();
					} else {
						AlertDialog.Builder alert = new AlertDialog.Builder(ShelfActivity.this);
						alert.setTitle(getString(R.string.label_error));
						alert.setMessage(job.get("errorMessage").getAsString());
						alert.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.cancel();
							}
						});
						AlertDialog dialog = alert.show();
						TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
						messageText.setGravity(Gravity.CENTER);
						dialog.show();
					}
				} else {
					if (Utils.isInternetAvailable(ShelfActivity.this) == false) {
						AlertDialog.Builder alert = new AlertDialog.Builder(ShelfActivity.this);
						alert.setTitle(getString(R.string.label_working_offline));
						alert.setMessage(getString(R.string.label_internet_connection_error));
						alert.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.cancel();
							}
						});
						AlertDialog dialog = alert.show();
						TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
						messageText.setGravity(Gravity.CENTER);
						dialog.show();
					} else {
						AlertDialog.Builder alert = new AlertDialog.Builder(ShelfActivity.this);
						alert.setTitle(getString(R.string.label_connection_error));
						alert.setMessage(getString(R.string.label_connection_lost));
						alert.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.cancel();
							}
						});
						AlertDialog dialog = alert.show();
						TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
						messageText.setGravity(Gravity.CENTER);
						dialog.show();
					}
				}
			}
		}
		
	// =========================================== CategoryActivityResult Task ========================================================

			protected class CategoryActivityResultTask extends AsyncTask<String, Void, String> {
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					// Shows a blocking progress dialog while the catalogue loads; onPostExecute
					// dismisses it.
					showProgressDialog(getString(R.string.label_progress_pleasewait), getString(R.string.label_progress_loading));
				}

				@Override
				protected String doInBackground(String... params) {
					String result = null;
					try {
						OkHttpClient client = new OkHttpClient();
						// params[1] is the aid, stored by postallActivityResult while the query is
						// built.
						Request request = new Request.Builder().url(params[0] + postallActivityResult(params[1])).build();
						Response response = client.newCall(request).execute();
						result = response.body().string();

						JSONArray m_jsResult = new JSONArray(result);

						// The catalogue model is replaced on the background thread before
						// onPostExecute reads it.
						m_modelDownloadBookList = Parsers.parseDownloadBookList(ShelfActivity.this, m_jsResult);

					} catch (Exception e) {
						result = null;
					}
					return result;
				}

				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);
					dismissProgressDialog();
					
					if (result != null) {
						// A non-null result means the catalogue was parsed, so the pending book
						// can be added.
						createActivityResultData(result);
					} else {
						System.out.println("ShelfActivity - callbackCategoryActivityResultTask ");
						if (Utils.isInternetAvailable(ShelfActivity.this) == false) {
							AlertDialog.Builder alert = new AlertDialog.Builder(ShelfActivity.this);
							alert.setTitle(getString(R.string.label_working_offline));
							alert.setMessage(getString(R.string.label_internet_connection_error));
							alert.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.cancel();
								}
							});
							AlertDialog dialog = alert.show();
							TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
							messageText.setGravity(Gravity.CENTER);
							dialog.show();
						} else {
							AlertDialog.Builder alert = new AlertDialog.Builder(ShelfActivity.this);
							alert.setTitle(getString(R.string.label_connection_error));
							alert.setMessage(getString(R.string.label_connection_lost));
							alert.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.cancel();
								}
							});
							AlertDialog dialog = alert.show();
							TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
							messageText.setGravity(Gravity.CENTER);
							dialog.show();
						}
					}
				}
			}
		
	// =========================================== Register Task ========================================================

		protected class RegisterTask extends AsyncTask<String, Void, String> {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected String doInBackground(String... params) {
				String result = null;
				try {
					OkHttpClient client = new OkHttpClient();
					// Posts the registration form; postRegister also stores the credentials for
					// the login that follows.
					Request request = new Request.Builder().url(params[0]).post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), postRegister(params[1],params[2]))).build();
					Response response = client.newCall(request).execute();
					result = response.body().string();

					new JSONObject(result);

				} catch (Exception e) {
					result = null;
				}
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (result != null) {
					JsonObject job = new JsonParser().parse(result).getAsJsonObject();
					if (job.get("status").getAsString().equalsIgnoreCase("SUCCESS")) {
						AlertDialog.Builder alert = new AlertDialog.Builder(ShelfActivity.this);
						alert.setMessage(getString(R.string.label_success));
						alert.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.cancel();
							}
						});
						AlertDialog dialog = alert.show();
						TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
						messageText.setGravity(Gravity.CENTER);
						dialog.show();
						// On success the panel and dialog close and the stored session is reset
						// before logging in with the new account.
						findViewById(R.id.activity_shelf_panel_login_regis).setVisibility(View.GONE);
						m_dialogRegister.dismiss();
						// Uid and token are cleared while the new email and password are stored,
						// so the LoginTask below takes its stored-credentials branch and fetches
						// the shelf.
						Shared.commitUid(ShelfActivity.this, "");
						Shared.commitToken(ShelfActivity.this, "");
						Shared.commitEmail(ShelfActivity.this, str_username);
						Shared.commitPassword(ShelfActivity.this, str_password);
						// Logs in with the credentials just stored.
						new LoginTask().execute(URLS.URL_LOGIN.getValue(), Shared.getEmail(ShelfActivity.this), Shared.getPassword(ShelfActivity.this));
					} else {
						AlertDialog.Builder alert = new AlertDialog.Builder(ShelfActivity.this);
						alert.setTitle(getString(R.string.label_error));
						alert.setMessage(job.get("errorMessage").getAsString());
						alert.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.cancel();
							}
						});
						AlertDialog dialog = alert.show();
						TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
						messageText.setGravity(Gravity.CENTER);
						dialog.show();
					}
				} else {
					if (Utils.isInternetAvailable(ShelfActivity.this) == false) {
						AlertDialog.Builder alert = new AlertDialog.Builder(ShelfActivity.this);
						alert.setTitle(getString(R.string.label_working_offline));
						alert.setMessage(getString(R.string.label_internet_connection_error));
						alert.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.cancel();
							}
						});
						AlertDialog dialog = alert.show();
						TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
						messageText.setGravity(Gravity.CENTER);
						dialog.show();
					} else {
						AlertDialog.Builder alert = new AlertDialog.Builder(ShelfActivity.this);
						alert.setTitle(getString(R.string.label_connection_error));
						alert.setMessage(getString(R.string.label_connection_lost));
						alert.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.cancel();
							}
						});
						AlertDialog dialog = alert.show();
						TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
						messageText.setGravity(Gravity.CENTER);
						dialog.show();
					}
				}
			}
		}
		
		
	// =========================================== Shelf Task ========================================================

		protected class ShelfTask extends AsyncTask<String, Void, String> {
			/**
			 * Parsed array kept between doInBackground and onPostExecute so the parser runs on the
			 * main thread.
			 */
			private JSONArray m_jsResult;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// Blocking progress dialog while the shelf loads.
				showProgressDialog(getString(R.string.label_progress_pleasewait), getString(R.string.label_progress_loading));
			}

			@Override
			protected String doInBackground(String... params) {
				String result = null;
				try {
					OkHttpClient client = new OkHttpClient();
					// Token query built by postshelf and appended to the shelf list URL.
					Request request = new Request.Builder().url(params[0] + postshelf()).build();
					Response response = client.newCall(request).execute();
					result = response.body().string();

					// A reply that is not a JSON array goes to the catch and gives null.
					m_jsResult = new JSONArray(result);
				} catch (Exception e) {
					result = null;
				}
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				dismissProgressDialog();
				if (result != null) {				
					// Merges the server shelf into the existing model; h_bookId is passed in so
					// the parser can see and mark books on the device.
					Parsers.parseShelfBookList(h_bookId , m_modelShelfBookList, m_jsResult);
					// The model is ordered by the selected order button before paging; with
					// neither selected it keeps its order.
					if (findViewById(R.id.activity_shelf_btn_date).isSelected()) {
						m_modelShelfBookList.filter(ShelfActivity.this, Enum.FILTER_DATE);
					} else if (findViewById(R.id.activity_shelf_btn_title).isSelected()) {
						m_modelShelfBookList.filter(ShelfActivity.this, Enum.FILTER_TITLE);
					}
	
					// A new adapter with page 0 and the first dot selected, because the list was
					// rebuilt.
					m_vShelfPager.setAdapter(new BookShelfAdapter());
					int total_page = (int) Math.ceil((double) m_modelShelfBookList.getCount() / MAX_ITEM_PER_PAGE);
					LinearLayout m_pageControlPanel = (LinearLayout) findViewById(R.id.activity_shelf_panel_page_control_shelf);
					m_pageControlPanel.removeAllViews();
					ImageView m_pageControl;
					LinearLayout.LayoutParams params;
					for (int i = 0; i < total_page; i++) {
						m_pageControl = new ImageView(ShelfActivity.this);
						m_pageControl.setImageResource(R.drawable.ic_page_control);
						if (i == 0) {
							m_pageControl.setSelected(true);
						}
						params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						params.setMargins(0, 0, (int) (10 * getDensity()), 0);
						m_pageControl.setLayoutParams(params);
						m_pageControlPanel.addView(m_pageControl);
					}
				} else {
					System.out.println("ShelfActivity - callbackShelfList ");
					if (Utils.isInternetAvailable(ShelfActivity.this) == false) {
						AlertDialog.Builder alert = new AlertDialog.Builder(ShelfActivity.this);
						alert.setTitle(getString(R.string.label_working_offline));
						alert.setMessage(getString(R.string.label_internet_connection_error));
						alert.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.cancel();
							}
						});
						AlertDialog dialog = alert.show();
						TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
						messageText.setGravity(Gravity.CENTER);
						dialog.show();
					} else {
						AlertDialog.Builder alert = new AlertDialog.Builder(ShelfActivity.this);
						alert.setTitle(getString(R.string.label_connection_error));
						alert.setMessage(getString(R.string.label_connection_lost));
						alert.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.cancel();
							}
						});
						AlertDialog dialog = alert.show();
						TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
						messageText.setGravity(Gravity.CENTER);
						dialog.show();
					}
				}
			}
		}
	
	// =========================================== Login Task ========================================================

	protected class LoginTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			String result = null;
			try {
				OkHttpClient client = new OkHttpClient();
				// Posts the login form; postLogin chooses between stored and typed credentials.
				Request request = new Request.Builder().url(params[0]).post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), postLogin(params[1],params[2]))).build();
				Response response = client.newCall(request).execute();
				result = response.body().string();

				new JSONObject(result);

			} catch (Exception e) {
				result = null;
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			if (result != null) {
				JsonObject job = new JsonParser().parse(result).getAsJsonObject();
				// Success is signalled by the reply having no "status" key; a reply with one is an
				// error whose errorMessage is shown.
				if (job.has("status") == false) {
					findViewById(R.id.activity_shelf_panel_login_regis).setVisibility(View.GONE);

					// With credentials already stored (start-up or after registration) only uid
					// and token are saved, and the shelf is fetched.
					if ((Shared.getEmail(ShelfActivity.this).equals("") || Shared.getPassword(ShelfActivity.this).equals("")) == false) {					
						// uid and token are read from the reply with no check that the keys exist.
						Shared.commitUid(ShelfActivity.this, job.get("uid").getAsString());
						Shared.commitToken(ShelfActivity.this, job.get("token").getAsString());
						// The shelf list needs the token, so it is fetched only after the token is
						// stored.
						if (Shared.getToken(ShelfActivity.this).equals("") == false) {
							new ShelfTask().execute(URLS.URL_BOOK_SHELF_LIST.getValue());
						}
						((TextView) findViewById(R.id.activity_shelf_label_email)).setText(getString(R.string.label_logged_as) + " " + Shared.getEmail(ShelfActivity.this));
						((TextView) findViewById(R.id.activity_shelf_btn_login)).setText(getString(R.string.btn_logout));

						findViewById(R.id.activity_shelf_panel_login_regis).setVisibility(View.GONE);
						m_dialogLogin.dismiss();
					} else {
						// A login typed in the dialog stores uid, token, email and password; this
						// branch does not fetch the shelf.
						Shared.commitUid(ShelfActivity.this, job.get("uid").getAsString());
						Shared.commitToken(ShelfActivity.this, job.get("token").getAsString());
						Shared.commitEmail(ShelfActivity.this, str_username);
						Shared.commitPassword(ShelfActivity.this, str_password);
						System.out.println("Uid = "+job.get("uid").getAsString());
						System.out.println("Email = "+ str_username);
						
						((TextView) findViewById(R.id.activity_shelf_label_email)).setText(getString(R.string.label_logged_as) + " " + Shared.getEmail(ShelfActivity.this));
						((TextView) findViewById(R.id.activity_shelf_btn_login)).setText(getString(R.string.btn_logout));

						findViewById(R.id.activity_shelf_panel_login_regis).setVisibility(View.GONE);
						m_dialogLogin.dismiss();
					}

				} else {
					AlertDialog.Builder alert = new AlertDialog.Builder(ShelfActivity.this);
					alert.setTitle(getString(R.string.label_error));
					alert.setMessage(job.get("errorMessage").getAsString());
					alert.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.cancel();
						}
					});
					AlertDialog dialog = alert.show();
					TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
					messageText.setGravity(Gravity.CENTER);
					dialog.show();
				}
				
			} else {
				System.out.println("ShelfActivity - callbackLogin ");
				// A null result shows an offline message when there is no connection, and a
				// connection-lost message otherwise.
				boolean isOnline = Utils.isInternetAvailable(ShelfActivity.this);
				AlertDialog.Builder alert = new AlertDialog.Builder(ShelfActivity.this);
				alert.setTitle(getString(isOnline ? R.string.label_connection_error : R.string.label_working_offline));
				alert.setMessage(getString(isOnline ? R.string.label_connection_lost : R.string.label_internet_connection_error));
				alert.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				});
				alert.show();
			}
		}
	}

	// =========================================== Menu Task ========================================================

		protected class MenuTask extends AsyncTask<String, Void, Void> {
			/**
			 * Names fetched in the background and added to the static menu lists in onPostExecute.
			 */
			private List<String> MyArrList_cat;
			private List<String> MyArrList_pub;

			@Override
			protected Void doInBackground(String... params) {
				// Category names come from each item's "category_name" field and publisher names
				// from "name"; both requests run one after the other on this thread.
				MyArrList_cat = Parsers.parseMenuNames(getHttpPost(params[0]), "category_name");
				MyArrList_pub = Parsers.parseMenuNames(getHttpPost(params[1]), "name");
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				// The names go after the "All" entry that onCreate added.
				menuName.addAll(MyArrList_cat);
				selectedAdapter.notifyDataSetChanged();
				// Snapshot arrays are rebuilt so they match the lists' new length.
				popUpContents = new String[menuName.size()];
				menuName.toArray(popUpContents);
				menuNamePub.addAll(MyArrList_pub);
				selectedAdapter_pub.notifyDataSetChanged();
				popUpContentsPub = new String[menuNamePub.size()];
				menuNamePub.toArray(popUpContentsPub);
			}
		}

	// =========================================== Category Task ========================================================

		protected class CategoryTask extends AsyncTask<String, Void, String> {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// Blocking progress dialog while a filtered catalogue loads.
				showProgressDialog(getString(R.string.label_progress_pleasewait), getString(R.string.label_progress_loading));
			}

			@Override
			protected String doInBackground(String... params) {
				String result = null;
				try {
					OkHttpClient client = new OkHttpClient();
					// params[1] is the category code and params[2] the publisher code.
					Request request = new Request.Builder().url(params[0] + postCategory(params[1],params[2])).build();
					Response response = client.newCall(request).execute();
					result = response.body().string();

					JSONArray m_jsResult = new JSONArray(result);

					// The catalogue model is replaced here, before onPostExecute pages it.
					m_modelDownloadBookList = Parsers.parseDownloadBookList(ShelfActivity.this, m_jsResult);

				} catch (Exception e) {
					result = null;
				}
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				dismissProgressDialog();
				
				if (result != null) {
					createDownloadData(result);
				} else {
					// A failed filter request is only logged; no alert is shown.
					System.out.println("ShelfActivity - callbackCategoryTask ");
			
				}
			}
		}
		
	// =========================================== All Category Task ========================================================

		protected class AllCategoryTask extends AsyncTask<String, Void, String> {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showProgressDialog(getString(R.string.label_progress_pleasewait), getString(R.string.label_progress_loading));
			}

			@Override
			protected String doInBackground(String... params) {
				String result = null;
				try {
					OkHttpClient client = new OkHttpClient();
					// Full catalogue with the fixed query from postall.
					Request request = new Request.Builder().url(params[0] + postall()).build();
					Response response = client.newCall(request).execute();
					result = response.body().string();

					JSONArray m_jsResult = new JSONArray(result);

					m_modelDownloadBookList = Parsers.parseDownloadBookList(ShelfActivity.this, m_jsResult);

				} catch (Exception e) {
					result = null;
				}
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				dismissProgressDialog();
				
				if (result != null) {
					// The task parsed the reply into the model, so only paging is left.
					createDownloadData(result);
				} else {
					System.out.println("ShelfActivity - callbackAllCategoryTask ");
					if (Utils.isInternetAvailable(ShelfActivity.this) == false) {
						AlertDialog.Builder alert = new AlertDialog.Builder(ShelfActivity.this);
						alert.setTitle(getString(R.string.label_working_offline));
						alert.setMessage(getString(R.string.label_internet_connection_error));
						alert.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.cancel();
							}
						});
						AlertDialog dialog = alert.show();
						TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
						messageText.setGravity(Gravity.CENTER);
						dialog.show();
					} else {
						AlertDialog.Builder alert = new AlertDialog.Builder(ShelfActivity.this);
						alert.setTitle(getString(R.string.label_connection_error));
						alert.setMessage(getString(R.string.label_connection_lost));
						alert.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.cancel();
							}
						});
						AlertDialog dialog = alert.show();
						TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
						messageText.setGravity(Gravity.CENTER);
						dialog.show();
					}
				}
			}
		}
	// =========================================== Dropdown category ==========================================================
		
		class CategoryDropdown implements AdapterView.OnItemClickListener{
		      /**
		       * Maps the chosen text to a category code: All 0, Book 1, Magazine 2, Training 3,
		       * Event Publication 4, Others 5, then the Free entries 6 to 10 in the same order. It
		       * sets the button image and loads the catalogue with publisher "0"; any other text
		       * does nothing.
		       */
		      @Override
		      public void onItemClick(AdapterView<?> arg0, View v, int arg2, long arg3) {
		   	   Context mContext = v.getContext(); 
		   	    // The row's context is cast to ShelfActivity to reach its popup field.
		   	    ShelfActivity shelfActivity = (ShelfActivity) mContext;

		   	    Animation fadeInAnimation = 
		   	            AnimationUtils.loadAnimation(v.getContext(), android.R.anim.fade_in);
		   	    // A 10 ms fade gives brief feedback on the chosen row before the popup closes.
		   	    fadeInAnimation.setDuration(10);
		   	    v.startAnimation(fadeInAnimation);
		   	    shelfActivity.popupWindowCategory.dismiss();

		   	    // Selection is decided by the displayed text, so server-provided names must match
		   	    // these literals exactly.
		   	    String selectedItemText = arg0.getItemAtPosition(arg2).toString();

		   	    // Each recognised entry also records its position so the adapter can mark it.
		   	    if(selectedItemText.equals("All")){
		   	    	selectedAdapter.setSelectedPosition(arg2);
		   	    	cat="0";
		   	    	cat_book.setBackgroundResource(R.drawable.all_category_button_normal);
		   	    	new CategoryTask().execute(URLS.URL_BOOK_CATE_LIST.getValue(),cat,"0");
		   	    }
		   	    else if(selectedItemText.equals("Book")){
		   	    	selectedAdapter.setSelectedPosition(arg2);
		   	    	cat="1";
		   	    	cat_book.setBackgroundResource(R.drawable.book_button);
		   	    	new CategoryTask().execute(URLS.URL_BOOK_CATE_LIST.getValue(),cat,"0");
		   	    }
		   	    else if(selectedItemText.equals("Magazine")){
		   	    	selectedAdapter.setSelectedPosition(arg2);
		   	    	cat="2";
		   	    	cat_book.setBackgroundResource(R.drawable.magazine_button);
		   	    	new CategoryTask().execute(URLS.URL_BOOK_CATE_LIST.getValue(),cat,"0");
		   	    }
		   	    else if(selectedItemText.equals("Training")){
		   	    	selectedAdapter.setSelectedPosition(arg2);
		   	    	cat="3";
		   	    	cat_book.setBackgroundResource(R.drawable.training_button);
		   	    	new CategoryTask().execute(URLS.URL_BOOK_CATE_LIST.getValue(),cat,"0");
		   	    }
		   	    else if(selectedItemText.equals("Event Publication")){
		   	    	selectedAdapter.setSelectedPosition(arg2);
		   	    	cat="4";
		   	    	cat_book.setBackgroundResource(R.drawable.event_publication_button);
		   	    	new CategoryTask().execute(URLS.URL_BOOK_CATE_LIST.getValue(),cat,"0");
		   	    }
		   	    else if(selectedItemText.equals("Others")){
		   	    	selectedAdapter.setSelectedPosition(arg2);
		   	    	cat="5";
		   	    	cat_book.setBackgroundResource(R.drawable.others_button);
		   	    	new CategoryTask().execute(URLS.URL_BOOK_CATE_LIST.getValue(),cat,"0");
		   	    }
		   	    else if(selectedItemText.equals("Free Book")){
		   	    	selectedAdapter.setSelectedPosition(arg2);
		   	    	cat="6";
		   	    	cat_book.setBackgroundResource(R.drawable.free_book_button_normal);
		   	    	new CategoryTask().execute(URLS.URL_BOOK_CATE_LIST.getValue(),cat,"0");
		   	    }
		   	    else if(selectedItemText.equals("Free Magazine")){
		   	    	selectedAdapter.setSelectedPosition(arg2);
		   	    	cat="7";
		   	    	cat_book.setBackgroundResource(R.drawable.free_magazine_button_normal);
		   	    	new CategoryTask().execute(URLS.URL_BOOK_CATE_LIST.getValue(),cat,"0");
		   	    }
		   	    else if(selectedItemText.equals("Free Training")){
		   	    	selectedAdapter.setSelectedPosition(arg2);
		   	    	cat="8";
		   	    	cat_book.setBackgroundResource(R.drawable.free_training_button_normal);
		   	    	new CategoryTask().execute(URLS.URL_BOOK_CATE_LIST.getValue(),cat,"0");
		   	    }
		   	    else if(selectedItemText.equals("Free Event Publication")){
		   	    	selectedAdapter.setSelectedPosition(arg2);
		   	    	cat="9";
		   	    	cat_book.setBackgroundResource(R.drawable.free_event_button_normal);
		   	    	new CategoryTask().execute(URLS.URL_BOOK_CATE_LIST.getValue(),cat,"0");
		   	    }
		   	    else if(selectedItemText.equals("Free Others")){
		   	    	selectedAdapter.setSelectedPosition(arg2);
		   	    	cat="10";
		   	    	cat_book.setBackgroundResource(R.drawable.free_others_button_normal);
		   	    	new CategoryTask().execute(URLS.URL_BOOK_CATE_LIST.getValue(),cat,"0");
		   	    }
		      }
		}	
		
		/**
		 * Same pattern as CategoryDropdown for publishers: the three recognised texts map to codes
		 * "0", "1" and "2", and the category is always sent as "0", so a publisher filter resets
		 * the category filter.
		 */
		class PublisherDropdown implements AdapterView.OnItemClickListener{
		      @Override
		      public void onItemClick(AdapterView<?> arg0, View v, int arg2, long arg3) {
		   	   Context mContext = v.getContext(); 
		   	    ShelfActivity shelfActivity = (ShelfActivity) mContext;

		   	    Animation fadeInAnimation = 
		   	            AnimationUtils.loadAnimation(v.getContext(), android.R.anim.fade_in);
		   	    fadeInAnimation.setDuration(10);
		   	    v.startAnimation(fadeInAnimation);
		   	    shelfActivity.popupWindowPublisher.dismiss();

		   	    String selectedItemText = arg0.getItemAtPosition(arg2).toString();

		   	    // "All" sends publisher code 0.
		   	    if(selectedItemText.equals("All")){
		   	    	selectedAdapter_pub.setSelectedPosition(arg2);
		   	    	pub="0";
		   	    	pub_book.setBackgroundResource(R.drawable.all_publisher_button_normal);
		   	    	// Category code "0" is sent with every publisher choice.
		   	    	new CategoryTask().execute(URLS.URL_BOOK_CATE_LIST.getValue(),"0",pub);
		   	    }
		   	    else if(selectedItemText.equals("CTMagazine")){
		   	    	selectedAdapter_pub.setSelectedPosition(arg2);
		   	    	pub="1";
		   	    	pub_book.setBackgroundResource(R.drawable.ct_magazine_button_normal);
		   	    	new CategoryTask().execute(URLS.URL_BOOK_CATE_LIST.getValue(),"0",pub);
		   	    }
		   	    else if(selectedItemText.equals("TCDC")){
		   	    	selectedAdapter_pub.setSelectedPosition(arg2);
		   	    	pub="2";
		   	    	pub_book.setBackgroundResource(R.drawable.tcdc_button_normal);
		   	    	new CategoryTask().execute(URLS.URL_BOOK_CATE_LIST.getValue(),"0",pub);
		   	    }
		      }
		}
		
		
	/**
	 * Pages the catalogue model; each page is a vertical stack of rows of up to MAX_ITEM_PER_SHELF
	 * cells, with no separators.
	 */
	class BookDownloadAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// No minimum of one page, so an empty catalogue shows no page at all.
			return (int) Math.ceil((double) m_modelDownloadBookList.getCount() / MAX_ITEM_PER_PAGE);
		}

		@Override
		public boolean isViewFromObject(View container, Object view) {
			return container == view;
		}

		@Override
		public void destroyItem(View container, int position, Object view) {
			((ViewPager) container).removeView((View) view);
		}

		@Override
		public Object instantiateItem(View collection, int position) {
			LinearLayout m_downloadPagePanel = new LinearLayout(ShelfActivity.this);
			m_downloadPagePanel.setOrientation(LinearLayout.VERTICAL);

			LinearLayout m_downloadBookPanel = new LinearLayout(ShelfActivity.this);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				params.setMargins(0, 0, 0, (int) getResources().getDimension(R.dimen.portrait_book_download_shelf_margin_bottom));
			} else {
				params.setMargins(0, 0, 0, (int) getResources().getDimension(R.dimen.landscape_book_download_shelf_margin_bottom));
			}
			m_downloadBookPanel.setLayoutParams(params);
			m_downloadPagePanel.addView(m_downloadBookPanel);
			// Page p covers indices p*N up to (p+1)*N - 1: with 9 per page, page 1 shows indices 9
			// to 17, cut short at the end of the list.
			int startIndex = position * MAX_ITEM_PER_PAGE;
			int endIndex = MAX_ITEM_PER_PAGE * (position + 1);
			String aid, name, desc, published, publisher, category, price, coverImg;
			// Also stops at the last index, so the final page may be partly filled.
			for (int i = startIndex; i < endIndex && i <= m_modelDownloadBookList.getCount() - 1; i++) {
				// A full row starts a new row with the same bottom margin.
				if (m_downloadBookPanel.getChildCount() == MAX_ITEM_PER_SHELF) {
					m_downloadBookPanel = new LinearLayout(ShelfActivity.this);
					m_downloadBookPanel.setLayoutParams(params);
					m_downloadPagePanel.addView(m_downloadBookPanel);
				}
				aid = m_modelDownloadBookList.getAid(i);
				name = m_modelDownloadBookList.getName(i);
				desc = m_modelDownloadBookList.getDescription(i);
				published = m_modelDownloadBookList.getPublishDay(i) + "/" + m_modelDownloadBookList.getPublishMonth(i) + "/" + m_modelDownloadBookList.getPublishYear(i);
				publisher = m_modelDownloadBookList.getPublisher(i);
				category = m_modelDownloadBookList.getCategory(i);
				coverImg = m_modelDownloadBookList.getCoverImage(i);
				price = m_modelDownloadBookList.getSalePrice(i);
				m_downloadBookPanel.addView(createBookDownloadItemPanel(i, aid, name, desc, published, publisher, category, price, coverImg));
			}

			// The last row is filled with weighted empty layouts so its cells keep the width of a
			// full row.
			if (m_downloadBookPanel.getChildCount() < MAX_ITEM_PER_SHELF) {
				int amountLeft = MAX_ITEM_PER_SHELF - m_downloadBookPanel.getChildCount();
				LinearLayout m_empty;
				for (int i = 0; i < amountLeft; i++) {
					m_empty = new LinearLayout(ShelfActivity.this);
					m_empty.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
					m_downloadBookPanel.addView(m_empty);
				}
			}

			((ViewPager) collection).addView(m_downloadPagePanel, 0);

			// The page view itself is the key object, which is why isViewFromObject compares by
			// identity.
			return m_downloadPagePanel;
		}
	}

	/**
	 * Pages the shelf model into rows separated by shelf images; it always shows at least one page
	 * and pads short pages with blank shelves.
	 */
	class BookShelfAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// An empty shelf still gives one page, so the shelf background shows.
			return ((m_modelShelfBookList.getCount() == 0) ? 1 : (int) Math.ceil((double) m_modelShelfBookList.getCount() / MAX_ITEM_PER_PAGE));
		}

		@Override
		public boolean isViewFromObject(View container, Object view) {
			return container == view;
		}

		@Override
		public void destroyItem(View container, int position, Object view) {
			// Rows are emptied before the page is dropped because reused downloading cells may be
			// added to a new page later, and a view can have only one parent.
			LinearLayout m_shelfPagePanel = (LinearLayout) view;
			LinearLayout m_shelfChildPanel;
			for (int i = 0; i < m_shelfPagePanel.getChildCount(); i++) {
				m_shelfChildPanel = (LinearLayout) m_shelfPagePanel.getChildAt(i);
				if (m_shelfChildPanel.getChildCount() > 0) {
					m_shelfChildPanel.removeAllViews();
				}
			}
			((ViewPager) container).removeView((View) view);
		}

		@Override
		public Object instantiateItem(View collection, int position) {
			// A page alternates row and separator, starting with one row and its separator.
			LinearLayout m_shelfPagePanel = new LinearLayout(ShelfActivity.this);
			m_shelfPagePanel.setOrientation(LinearLayout.VERTICAL);

			LinearLayout m_shelfSep = new LinearLayout(ShelfActivity.this);
			LinearLayout.LayoutParams sep_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				sep_params.setMargins(0, 0, 0, (int) getResources().getDimension(R.dimen.book_shelf_margin_bottom_port));
			} else {
				sep_params.setMargins(0, 0, 0, (int) getResources().getDimension(R.dimen.book_shelf_margin_bottom_land));
			}
			m_shelfSep.setLayoutParams(sep_params);

			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				m_shelfSep.setBackgroundResource(R.drawable.bg_shelf_sepv);
			} else {
				m_shelfSep.setBackgroundResource(R.drawable.bg_shelf_seph);
			}

			LinearLayout m_shelfPanel = new LinearLayout(ShelfActivity.this);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			m_shelfPanel.setLayoutParams(params);

			m_shelfPagePanel.addView(m_shelfPanel);
			m_shelfPagePanel.addView(m_shelfSep);

			// Same index window as the download adapter: page p holds indices p*N to (p+1)*N - 1.
			int startIndex = position * MAX_ITEM_PER_PAGE;
			int endIndex = MAX_ITEM_PER_PAGE * (position + 1);
			LinearLayout m_shelfSep1;
			for (int i = startIndex; i < endIndex && i <= m_modelShelfBookList.getCount() - 1; i++) {
				// A full row gets a new separator and a new row added after it.
				if (m_shelfPanel.getChildCount() == MAX_ITEM_PER_SHELF) {
					m_shelfSep1 = new LinearLayout(ShelfActivity.this);
					m_shelfSep1.setLayoutParams(sep_params);

					if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
						m_shelfSep1.setBackgroundResource(R.drawable.bg_shelf_sepv);
					} else {
						m_shelfSep1.setBackgroundResource(R.drawable.bg_shelf_seph);
					}

					m_shelfPanel = new LinearLayout(ShelfActivity.this);
					m_shelfPanel.setLayoutParams(params);
					m_shelfPagePanel.addView(m_shelfPanel);
					m_shelfPagePanel.addView(m_shelfSep1);
				}
				// Each shelf cell comes from createMoreBookShelfItemPanel, which may return a
				// reused downloading cell.
				m_shelfPanel.addView(createMoreBookShelfItemPanel(i));
			}

			// Fills the last row with empty weighted layouts whose height matches a cover, so the
			// row keeps its height even with one book.
			if (m_shelfPanel.getChildCount() < MAX_ITEM_PER_SHELF) {
				int amountLeft = MAX_ITEM_PER_SHELF - m_shelfPanel.getChildCount();
				LinearLayout m_empty;
				for (int i = 0; i < amountLeft; i++) {
					m_empty = new LinearLayout(ShelfActivity.this);
					if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
						// Portrait filler height is screen height / 5, the portrait cover height.
						m_empty.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getScreenHeight() / 5, 1));
					} else {
						m_empty.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getScreenWidth() / getResources().getInteger(R.integer.book_shelf_divide_height), 1));
					}

					m_shelfPanel.addView(m_empty);
				}
			}

			// pad the page with empty shelves so it always shows a full set of rows
			LinearLayout m_itemBook;
			LinearLayout m_emptySep;
			ImageView m_imgBook;
			int amountLeft;
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				// Portrait pages need six children, three row and separator pairs; (6 - count) / 2
				// blank pairs are added. For example 4 books fill two rows (4 children), so one
				// blank pair is added.
				if (m_shelfPagePanel.getChildCount() < 6) {
					amountLeft = (6 - m_shelfPagePanel.getChildCount()) / 2;
					for (int i = 0; i < amountLeft; i++) {
						m_itemBook = (LinearLayout) m_inflater.inflate(R.layout.shelf_item_book, null);
						m_imgBook = (ImageView) m_itemBook.findViewById(R.id.shelf_item_img_cover);
						m_imgBook.setLayoutParams(new FrameLayout.LayoutParams((int) (getScreenHeight() / 6.5), getScreenHeight() / 5));
						m_imgBook.setBackgroundColor(Color.TRANSPARENT);
						m_emptySep = new LinearLayout(ShelfActivity.this);
						m_emptySep.setLayoutParams(sep_params);
						m_emptySep.setBackgroundResource(R.drawable.bg_shelf_sepv);
						m_shelfPagePanel.addView(m_itemBook);
						m_shelfPagePanel.addView(m_emptySep);
					}
				}
			} else {
				// Landscape pages need four children, two row and separator pairs, padded the same
				// way.
				if (m_shelfPagePanel.getChildCount() < 4) {
					amountLeft = (4 - m_shelfPagePanel.getChildCount()) / 2;
					for (int i = 0; i < amountLeft; i++) {
						m_itemBook = (LinearLayout) m_inflater.inflate(R.layout.shelf_item_book, null);
						m_imgBook = (ImageView) m_itemBook.findViewById(R.id.shelf_item_img_cover);
						m_imgBook.setLayoutParams(new FrameLayout.LayoutParams(getScreenWidth() / getResources().getInteger(R.integer.book_shelf_divide_width), getScreenWidth() / getResources().getInteger(R.integer.book_shelf_divide_height)));
						m_imgBook.setBackgroundColor(Color.TRANSPARENT);
						m_emptySep = new LinearLayout(ShelfActivity.this);
						m_emptySep.setLayoutParams(sep_params);
						m_emptySep.setBackgroundResource(R.drawable.bg_shelf_seph);
						m_shelfPagePanel.addView(m_itemBook);
						m_shelfPagePanel.addView(m_emptySep);
					}
				}
			}

			((ViewPager) collection).addView(m_shelfPagePanel, 0);

			return m_shelfPagePanel;
		}
	}
	
	
	/**
	 * Reports ten rows and returns the convertView it receives from getView, so it builds no rows
	 * of its own; getItem gives null and every id is 0.
	 */
	class MyAddapter extends BaseAdapter {
        private Activity activity;
        private LayoutInflater rInflater;
        Context rContext;
        
          public MyAddapter(Context c){
              rInflater = LayoutInflater.from(c);
              rContext = c;
          }
          
          public MyAddapter(Activity imagebinding){
              activity=imagebinding;
              rContext=imagebinding;
              rInflater=LayoutInflater.from(imagebinding);
              rContext=imagebinding;
              rInflater =(LayoutInflater)activity.getSystemService(
                      Context.LAYOUT_INFLATER_SERVICE);
          }

          @Override
          public  int getCount() {
              // The row count is fixed at ten, whatever the data.
              return 10;
          }

          @Override
          public Object getItem(int arg0) {
              return null;
          }

          @Override
          public long getItemId(int position) {
              return 0;
          }


          @Override
          public View getView(int i, View convertView, ViewGroup arg2) {
             // Returns the recycled view as given, which is null on first use.
             return convertView;
          }
    }
}
