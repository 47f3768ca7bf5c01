/*
 * Runs a keyword book search and lists the results. The typed keyword goes to SearchBookTask,
 * which appends the query string from postSearchBook to the search URL, fetches it with OkHttp and
 * parses the JSON array into a ModelDownloadBookList. MyAdapterSearchBook draws each row from that
 * shared model field, which is swapped only on the UI thread. Tapping a row opens
 * BookDownloadDetailActivity with that book's fields, and an OK result from it is passed back to
 * this screen's caller. The two tab buttons, 1 for download and 2 for my shelf, also return the
 * chosen tab to the caller and close the screen.
 */
package th.or.pribenex.TCDC.act;

import static th.or.pribenex.TCDC.res.Enum.REQUEST_CODE_SEARCHBOOK_CALLBACK;
import static th.or.pribenex.TCDC.res.Enum.BUNDLE_KEY.KEY_BOOK_AID;
import static th.or.pribenex.TCDC.res.Enum.BUNDLE_KEY.KEY_BOOK_CATEGORY;
import static th.or.pribenex.TCDC.res.Enum.BUNDLE_KEY.KEY_BOOK_COVER_IMG;
import static th.or.pribenex.TCDC.res.Enum.BUNDLE_KEY.KEY_BOOK_DESC;
import static th.or.pribenex.TCDC.res.Enum.BUNDLE_KEY.KEY_BOOK_NAME;
import static th.or.pribenex.TCDC.res.Enum.BUNDLE_KEY.KEY_BOOK_PRICE;
import static th.or.pribenex.TCDC.res.Enum.BUNDLE_KEY.KEY_BOOK_PUBLISHED;
import static th.or.pribenex.TCDC.res.Enum.BUNDLE_KEY.KEY_BOOK_PUBLISHER;
import static th.or.pribenex.TCDC.res.Enum.BUNDLE_KEY.KEY_EXTRA_FROM_BOOK_DETAIL;
import static th.or.pribenex.TCDC.res.Enum.BUNDLE_KEY.KEY_EXTRA_SHELF_OR_DOWNLOAD_SELECT;
import static th.or.pribenex.TCDC.res.Enum.BUNDLE_KEY.KEY_EXTRA_START_DOWNLOAD;
import static th.or.pribenex.TCDC.res.Enum.BUNDLE_KEY.KEY_INDEX_MODEL_DOWNLOAD;
import static th.or.pribenex.TCDC.res.Enum.URLS.URL_SEARCH_BOOK;
import static th.or.pribenex.TCDC.res.Enum.URL_PARAMS.KEYWORD;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;

import th.or.pribenex.TCDC.R;
import th.or.pribenex.TCDC.core.AdvanceFragmentActivity;
import th.or.pribenex.TCDC.model.ModelDownloadBookList;
import th.or.pribenex.TCDC.res.Parsers;
import th.or.pribenex.TCDC.res.Utils;

/**
 * The activity itself handles both list item taps and the tab button clicks, so onItemClick and
 * onClick share its fields.
 */
public class SearchBookActivity extends AdvanceFragmentActivity implements
		OnItemClickListener,OnClickListener {
	private ListView mListView;
	private EditText mEdtSearch;

	private MyAdapterSearchBook mAdapter;
	/**
	 * Holds the results of the last successful search. Row positions in the list and in
	 * onItemClick index into this model.
	 */
	private ModelDownloadBookList m_modelDownloadBookListSearch;

	/**
	 * The tab that was active on entry: 1 for download, 2 for my shelf. It defaults to 1 when the
	 * extra is missing and is passed on to the detail screen.
	 */
	private int indexSelected;
	/**
	 * When true, a row tap first sends message 0 to the detail screen's static handler before a
	 * new detail screen is opened.
	 */
	private boolean isFromBookDetail;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_searchbook);

		indexSelected = getIntent().getIntExtra(KEY_EXTRA_SHELF_OR_DOWNLOAD_SELECT.getValue(), 1);
		isFromBookDetail = getIntent().getBooleanExtra(KEY_EXTRA_FROM_BOOK_DETAIL.getValue(), false);
		
		// Only the tab that is not selected gets a click listener, so tapping the current tab does
		// nothing. Any value other than 1 or 2 leaves both tabs unselected and without listeners.
		switch(indexSelected){
			case 1:
				findViewById(R.id.activity_shelf_btn_download).setSelected(true);
				findViewById(R.id.activity_shelf_btn_myshelf).setOnClickListener(this);
				break;
			case 2:
				findViewById(R.id.activity_shelf_btn_myshelf).setSelected(true);
				findViewById(R.id.activity_shelf_btn_download).setOnClickListener(this);
				break;
		}
		
		// The list starts with an empty model and no adapter, so it stays blank until the first
		// search finishes.
		m_modelDownloadBookListSearch = new ModelDownloadBookList();
		mListView = (ListView) findViewById(R.id.activity_searchbook_listview);
		mListView.setOnItemClickListener(this);

		mEdtSearch = (EditText) findViewById(R.id.activity_searchbook_edt_search);
		mEdtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// A search runs for the keyboard's action, which comes with a null event, or for an
				// Enter key's ACTION_DOWN event (its ACTION_UP does nothing). Returning false leaves
				// the action to the default handling.
				if ((event == null || event.getAction() == KeyEvent.ACTION_DOWN) &&
                       ((actionId == EditorInfo.IME_ACTION_SEARCH) ||
                        (actionId == EditorInfo.IME_ACTION_GO)||
                        (actionId == EditorInfo.IME_ACTION_UNSPECIFIED))) {
					// The search uses the field's text at this moment. An empty field still sends
					// a request, with an empty keyword.
					loadSearchBook();
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mEdtSearch.getWindowToken(),0);
				}
				return false;
			}
		});
		
		// This button and the close button below both finish without calling setResult, so the
		// caller gets the default cancelled result.
		findViewById(R.id.activity_shelf_btn_search).setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		findViewById(R.id.activity_searchbook_btn_close).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Each call starts a new task and nothing cancels an earlier one. When two searches overlap,
	 * whichever finishes last fills the list.
	 */
	private void loadSearchBook() {
		new SearchBookTask().execute(URL_SEARCH_BOOK.getValue(), mEdtSearch.getText().toString());
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,long arg3) {
		// The handler is notified before the new detail screen starts, so it acts on the detail
		// screen already open.
		if(isFromBookDetail)
			BookDownloadDetailActivity.mHandler.sendEmptyMessage(0);
		
		Intent m_intent = new Intent(SearchBookActivity.this,BookDownloadDetailActivity.class);
			m_intent.putExtra(KEY_INDEX_MODEL_DOWNLOAD.getValue(), -1);
			m_intent.putExtra(KEY_BOOK_AID.getValue(), m_modelDownloadBookListSearch.getAid(position));
			m_intent.putExtra(KEY_BOOK_NAME.getValue(), m_modelDownloadBookListSearch.getName(position));
			m_intent.putExtra(KEY_BOOK_COVER_IMG.getValue(), m_modelDownloadBookListSearch.getCoverImage(position));
			m_intent.putExtra(KEY_BOOK_DESC.getValue(), m_modelDownloadBookListSearch.getDescription(position));
			// The published date is joined as day/month/year. For example, day 5, month 3 and year
			// 2015 give "5/3/2015".
			m_intent.putExtra(KEY_BOOK_PUBLISHED.getValue(), m_modelDownloadBookListSearch.getPublishDay(position)+"/"+ m_modelDownloadBookListSearch.getPublishMonth(position)+"/"+m_modelDownloadBookListSearch.getPublishYear(position));
			m_intent.putExtra(KEY_BOOK_PUBLISHER.getValue(), m_modelDownloadBookListSearch.getPublisher(position));
			m_intent.putExtra(KEY_BOOK_CATEGORY.getValue(), m_modelDownloadBookListSearch.getCategory(position));
			m_intent.putExtra(KEY_BOOK_PRICE.getValue(), m_modelDownloadBookListSearch.getSalePrice(position));
			m_intent.putExtra(KEY_EXTRA_SHELF_OR_DOWNLOAD_SELECT.getValue(), indexSelected);
		// The detail screen's result comes back in onActivityResult under this request code.
		startActivityForResult(m_intent, REQUEST_CODE_SEARCHBOOK_CALLBACK);
	}
	
	@Override
	public void onClick(View v) {
		// Both cases reuse the intent that started this screen as the result. Each sets
		// start-download to false and the chosen tab, then closes the screen, so the selection
		// change just before finish shows only briefly.
		switch (v.getId()) {
		case R.id.activity_shelf_btn_download:
			findViewById(R.id.activity_shelf_btn_myshelf).setSelected(false);
			findViewById(R.id.activity_shelf_btn_download).setSelected(true);

			Intent m_intent = getIntent();
			m_intent.putExtra(KEY_EXTRA_START_DOWNLOAD.getValue(), false);
			m_intent.putExtra(KEY_EXTRA_SHELF_OR_DOWNLOAD_SELECT.getValue(), 1);
			setResult(RESULT_OK, m_intent);
			finish();
			break;

		case R.id.activity_shelf_btn_myshelf:
			findViewById(R.id.activity_shelf_btn_myshelf).setSelected(true);
			findViewById(R.id.activity_shelf_btn_download).setSelected(false);

			Intent mm_intent = getIntent();
			mm_intent.putExtra(KEY_EXTRA_START_DOWNLOAD.getValue(), false);
			mm_intent.putExtra(KEY_EXTRA_SHELF_OR_DOWNLOAD_SELECT.getValue(), 2);
			setResult(RESULT_OK, mm_intent);
			finish();
			break;
		}
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // For the detail request, a RESULT_OK bundle from the detail screen is relayed to this
        // screen's caller and this screen closes. Tab values other than 1 or 2 leave it open.
        switch (requestCode) {
            case REQUEST_CODE_SEARCHBOOK_CALLBACK:
            	if(resultCode == RESULT_OK){
            		Bundle m_bundle = data.getExtras();
            		if(m_bundle != null){
            			// This local shadows the field and reads the tab chosen on the detail
            			// screen, with 1 as the default.
            			int indexSelected = m_bundle.getInt(KEY_EXTRA_SHELF_OR_DOWNLOAD_SELECT.getValue(), 1);
            			switch(indexSelected){
	            			case 1:
	        					findViewById(R.id.activity_shelf_btn_myshelf).setSelected(false);
	        					findViewById(R.id.activity_shelf_btn_download).setSelected(true);
	        					// data itself becomes the result, so every other extra the detail
	        					// screen put into it reaches this screen's caller as well.
	        					data.putExtra(KEY_EXTRA_SHELF_OR_DOWNLOAD_SELECT.getValue(), 1);
	        					setResult(RESULT_OK, data);
	        					finish();
	        					break;
	        					
	            			case 2:
	        					findViewById(R.id.activity_shelf_btn_myshelf).setSelected(true);
	        					findViewById(R.id.activity_shelf_btn_download).setSelected(false);
	        					data.putExtra(KEY_EXTRA_SHELF_OR_DOWNLOAD_SELECT.getValue(), 2);
	        					setResult(RESULT_OK, data);
	        					finish();
	        					break;
            			}
            		}
            	}
                break;
        }
 
        // The superclass call runs for every request code, even after finish has been called
        // above.
        super.onActivityResult(requestCode, resultCode, data);
    }
	
	/**
	 * Rows read the outer activity's model field directly, so onPostExecute sets a new adapter
	 * after each search to make the list redraw.
	 */
	class MyAdapterSearchBook extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdapterSearchBook() {
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// The count is read from the field each time because onPostExecute replaces the model
			// object on every search.
			return m_modelDownloadBookListSearch.getCount();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Holder pattern: a row is inflated only when there is no recycled view, and the cover
			// size is set once per inflation.
			ViewHolder mHolder;

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.search_item_book, null);
				mHolder = new ViewHolder();
				mHolder.mTextViewTitle = (TextView) convertView.findViewById(R.id.search_item_text_title);
				mHolder.mTextViewDesc = (TextView) convertView.findViewById(R.id.search_item_text_desc);
				mHolder.mImageView = (ImageView) convertView.findViewById(R.id.search_item_img_cover);
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					// ROTATED TO PORTRAIT
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)(getScreenHeight()/6.5), getScreenHeight()/5);
					// Horizontal margins are 40 times the density on each side. For example, a
					// density of 2 gives 80 on each side.
					params.setMargins((int) (40*getDensity()), 0, (int) (40*getDensity()), 0);
					mHolder.mImageView.setLayoutParams(params);

				} else {
					// ROTATED TO LANDSCAPE
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(getScreenWidth()/8, getScreenWidth()/6);
					params.setMargins((int) (40*getDensity()), 0, (int) (40*getDensity()), 0);
					mHolder.mImageView.setLayoutParams(params);
				}
				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}

			mHolder.mTextViewTitle.setText(m_modelDownloadBookListSearch.getName(position));
			mHolder.mTextViewDesc.setText(m_modelDownloadBookListSearch.getDescription(position));

			// The thumbnail address is a fixed host prefix followed by the cover image path, the
			// aid and "-thumb.jpg". Picasso loads it asynchronously and replaces any earlier
			// request on the recycled ImageView.
			Picasso.with(SearchBookActivity.this).load("http://www.pribenex.or.th/appstore/"+ m_modelDownloadBookListSearch.getCoverImage(position) + m_modelDownloadBookListSearch.getAid(position) + "-thumb.jpg").into(mHolder.mImageView);
			
			return convertView;
		}

		class ViewHolder {
			TextView mTextViewTitle, mTextViewDesc;
			ImageView mImageView;
		}
	}

	/**
	 * execute runs onPreExecute on the UI thread to show the progress dialog and doInBackground on
	 * a worker thread to fetch and parse. onPostExecute then runs on the UI thread to dismiss the
	 * dialog and show either the results or an error alert.
	 */
	protected class SearchBookTask extends AsyncTask<String, Void, String> {
		/**
		 * Set on the worker thread and read in onPostExecute. It is meaningful only when
		 * doInBackground returned a non-null body.
		 */
		private ModelDownloadBookList m_model;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog(getString(R.string.label_progress_pleasewait),getString(R.string.label_progress_loading));
		}

		@Override
		protected String doInBackground(String... params) {
			String body;
			try {
				OkHttpClient client = new OkHttpClient();
				// params[0] is the base search URL and params[1] the raw keyword. The encoded
				// query string is concatenated onto the URL as is.
				Request request = new Request.Builder().url(params[0]+ postSearchBook(params[1])).build();
				Response response = client.newCall(request).execute();
				body = response.body().string();
				JSONArray m_jsResult = new JSONArray(body);
				// The new model is parsed on the background thread, but the shown list's model is
				// replaced only in onPostExecute, together with its new adapter.
				m_model = Parsers.parseDownloadBookList(SearchBookActivity.this,m_jsResult);
			} catch (Exception e) {
				// Any failure makes the result null: network errors, a missing body, a reply that
				// is not a JSON array, or a parser exception. onPostExecute then shows an error
				// alert.
				body = null;
			}
			return body;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			dismissProgressDialog();
			// A non-null result means both the fetch and the parse succeeded, so m_model has been
			// set.
			if (result != null) {
				
				new JsonParser().parse(result).getAsJsonArray();
				
				m_modelDownloadBookListSearch = m_model;
				mAdapter = new MyAdapterSearchBook();
				mListView.setAdapter(mAdapter);
				
				// When nothing matches, the empty list stays on screen and a not-found alert is
				// shown.
				if(m_modelDownloadBookListSearch.getCount() ==0){
					AlertDialog.Builder alert = new AlertDialog.Builder(SearchBookActivity.this);
			        alert.setTitle(getString(R.string.label_not_found));
			        alert.setMessage(getString(R.string.label_no_matchbook));
			        alert.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int whichButton) 
			            { 
			                dialog.cancel();
			            }
			        });
			        AlertDialog dialog = alert.show();
			        // The message view is looked up after show(), because the dialog builds its
			        // views when first shown. Its text is then centred.
			        TextView messageText = (TextView)dialog.findViewById(android.R.id.message);
			        messageText.setGravity(Gravity.CENTER);
			        dialog.show();
				}
			
			} else {
				// On failure, the alert depends on Utils.isInternetAvailable. With no connection
				// the user gets the offline message; otherwise a connection error is shown, which
				// also covers server and parse failures.
				if (!Utils.isInternetAvailable(SearchBookActivity.this)) {
					AlertDialog.Builder alert = new AlertDialog.Builder(SearchBookActivity.this);
			        alert.setTitle(getString(R.string.label_working_offline));
			        alert.setMessage(getString(R.string.label_internet_connection_error));
			        alert.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int whichButton) 
			            { 
			                dialog.cancel();
			            }
			        });
			        AlertDialog dialog = alert.show();
			        TextView messageText = (TextView)dialog.findViewById(android.R.id.message);
			        messageText.setGravity(Gravity.CENTER);
			        dialog.show();
				} else{
					AlertDialog.Builder alert = new AlertDialog.Builder(SearchBookActivity.this);
			        alert.setTitle(getString(R.string.label_connection_error));
			        alert.setMessage(getString(R.string.label_connection_lost));
			        alert.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int whichButton) 
			            { 
			                dialog.cancel();
			            }
			        });
			        AlertDialog dialog = alert.show();
			        TextView messageText = (TextView)dialog.findViewById(android.R.id.message);
			        messageText.setGravity(Gravity.CENTER);
			        dialog.show();
				}
			}

		}
	}

	/**
	 * Builds the query string with fixed device and app fields plus the keyword parameter. For
	 * example, "art & design" is encoded to "art+%26+design" before being appended.
	 */
	public String postSearchBook(String keyword) {
		// encode the keyword so that '&', '=' and similar characters cannot add query parameters
		String encodedKeyword = keyword;
		// A null keyword skips encoding, so string concatenation appends the text "null".
		if (keyword != null) {
			try {
				encodedKeyword = URLEncoder.encode(keyword, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				// Java guarantees the UTF-8 charset, so this fallback to the raw keyword is not
				// reached in practice.
				encodedKeyword = keyword;
			}
		}
		String postdata = "device=android&app_name=tcdc&" + KEYWORD.getValue() + "=" + encodedKeyword;
		return postdata;
	}
}
