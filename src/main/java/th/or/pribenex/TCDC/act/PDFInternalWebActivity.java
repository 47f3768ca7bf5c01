/*
 * Shows a set of local HTML pages one at a time in a WebView, with reader controls for font size,
 * background colour, screen brightness and paging. onCreate sorts the page paths from the intent
 * and finds the opening page's index, which both m_page_no and m_save_page_no then hold; the prev
 * and next buttons move only m_page_no. On leaving, the page number parsed from the current file
 * name is handed back through the launching intent. While night mode is on, each page turn
 * reapplies white text through changeFontColor.
 */
package th.or.pribenex.TCDC.act;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;

import th.or.pribenex.TCDC.R;
import th.or.pribenex.TCDC.res.Enum.BUNDLE_KEY;

public class PDFInternalWebActivity extends Activity implements OnClickListener{

	/**
	 * Index into the sorted path array of the page now shown.
	 */
	private int m_page_no;
	/**
	 * Index of the opening page, compared on the back key to decide whether a page result is sent.
	 */
	private int m_save_page_no;
	private File m_internalHtmlfilePath;
	/**
	 * Sorted by string order, so page order follows the path text; prev and next step through it.
	 */
	private String[] str_arrInternalHtmlFilePath;
	private WebView m_webDisplay;
	private WindowManager.LayoutParams m_windowParams;
	/**
	 * Starts at 0.5 and moves in steps of 0.1; it is only written to the window once a button
	 * changes it.
	 */
	private float curBrightnessValue;
	/**
	 * Changed by one on each font button press, with no lower or upper bound.
	 */
	private int defaultFontSize = 16;
	/**
	 * Set only by the background menu; while true, page turns rewrite the text colour as white.
	 */
	private boolean isNight;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_internal_web);

		String str_internalHtmlFilePath = getIntent().getExtras().getString(BUNDLE_KEY.KEY_FILE_PATH_HTML.getValue());
		str_arrInternalHtmlFilePath = getIntent().getExtras().getStringArray(BUNDLE_KEY.KEY_FILE_PATH_HTML_FULL.getValue());
		if(str_arrInternalHtmlFilePath != null){
			// If the opening path is not found in the array, both indexes stay at 0.
			Arrays.sort(str_arrInternalHtmlFilePath);
			for(int i=0;i<str_arrInternalHtmlFilePath.length;i++){
				if(str_internalHtmlFilePath.equals(str_arrInternalHtmlFilePath[i])){
					m_page_no = i;
					m_save_page_no = i;
					break;
				}
			}
		}

		m_internalHtmlfilePath = new File(str_internalHtmlFilePath);
		m_webDisplay = (WebView)findViewById(R.id.activity_internal_web_display);
		m_webDisplay.getSettings().setDefaultTextEncodingName("utf-8");
		m_webDisplay.getSettings().setJavaScriptEnabled(true);
		m_webDisplay.getSettings().setSaveFormData(true);
		// Links open inside this WebView instead of being handed to another app.
		m_webDisplay.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});

		// The extension picks how the file is shown; any other extension loads nothing.
		if(m_internalHtmlfilePath.getAbsolutePath().endsWith(".html")){
			m_webDisplay.loadUrl("file:///" + m_internalHtmlfilePath.getAbsolutePath());
		}else if(m_internalHtmlfilePath.getAbsolutePath().endsWith(".txt")){
			StringBuilder sb_url = new StringBuilder();
			try {
				BufferedReader br = new BufferedReader(new FileReader(m_internalHtmlfilePath));
				String line;
				while ((line = br.readLine()) != null) {
					sb_url.append(line);
				}
				br.close();
				m_webDisplay.loadUrl(sb_url.toString());
			}catch (IOException ex){ }
		}

		// The same attributes object is edited and set again on each brightness change.
		m_windowParams = getWindow().getAttributes();
		// Not read from the window, so the first press sets 0.4 or 0.6, whatever the screen showed
		// before.
		curBrightnessValue = 0.5f;
		
		findViewById(R.id.activity_internal_web_btn_back).setOnClickListener(this);
		findViewById(R.id.activity_internal_web_btn_bigger_font).setOnClickListener(this);
		findViewById(R.id.activity_internal_web_btn_smaller_font).setOnClickListener(this);
		findViewById(R.id.activity_internal_web_btn_background).setOnClickListener(this);
		findViewById(R.id.activity_internal_web_btn_less_bright).setOnClickListener(this);
		findViewById(R.id.activity_internal_web_btn_more_bright).setOnClickListener(this);
		findViewById(R.id.activity_internal_web_btn_prev).setOnClickListener(this);
		findViewById(R.id.activity_internal_web_btn_next).setOnClickListener(this);	
		
		// A missing key reads as false, which hides the menu bar.
		boolean isInternalWeb = getIntent().getExtras().getBoolean(BUNDLE_KEY.KEY_IS_INTERNAL_WEB.getValue());
		if(!isInternalWeb){
			findViewById(R.id.activity_internal_web_main_menu).setVisibility(View.GONE);
		}
	}

	@Override
	public void onBackPressed() {
		// Only a changed page is reported; otherwise the result is cancelled.
		if(m_page_no != m_save_page_no){
			String real_page_no = str_arrInternalHtmlFilePath[m_page_no];
			// Takes the file name without its extension, then drops "html", as PDFReaderAct does
			// when it maps the files to pages. For example, "/x/html10.html" gives "10", so the
			// extra is 9. What is left must be digits only, or parseInt throws.
			real_page_no = real_page_no.substring(real_page_no.lastIndexOf("/")+1, real_page_no.lastIndexOf(".")).replaceAll("html", "");
			// The launching intent is reused, so its other extras go back along with the page
			// index.
			Intent m_intent = getIntent();
			m_intent.putExtra(BUNDLE_KEY.KEY_EXTRA_PAGE_INDEX.getValue(), Integer.parseInt(real_page_no)-1);
			setResult(Activity.RESULT_OK, m_intent);
			finish();
		}else{
			setResult(Activity.RESULT_CANCELED);
			super.onBackPressed();
		}
	}
	
	@Override
	public void onClick(View v) {
		String real_page_no;
		Intent m_intent;
		switch(v.getId()){
		case R.id.activity_internal_web_btn_back:
			// Unlike the back key, this button returns OK with a page index even when the page has
			// not changed.
			real_page_no = str_arrInternalHtmlFilePath[m_page_no];
			real_page_no = real_page_no.substring(real_page_no.lastIndexOf("/")+1, real_page_no.lastIndexOf(".")).replaceAll("html", "");
			m_intent = getIntent();
			m_intent.putExtra(BUNDLE_KEY.KEY_EXTRA_PAGE_INDEX.getValue(), Integer.parseInt(real_page_no)-1);
			setResult(Activity.RESULT_OK, m_intent);
			finish();
			break;
		case R.id.activity_internal_web_btn_smaller_font:
			defaultFontSize--;
			m_webDisplay.getSettings().setDefaultFontSize(defaultFontSize);
			break;
		case R.id.activity_internal_web_btn_bigger_font:
			defaultFontSize++;
			m_webDisplay.getSettings().setDefaultFontSize(defaultFontSize);
			break;
		case R.id.activity_internal_web_btn_background:
			// The background button opens the white, sepia and night menu itself instead of
			// waiting for a long press.
			registerForContextMenu(v);
			openContextMenu(v);
			break;
		case R.id.activity_internal_web_btn_less_bright:
			// Brightness is kept from dropping below about 0.1, so the screen is never set fully
			// dark.
			if((curBrightnessValue - 0.1f < 0.1f)){
				break;
			}else{
				curBrightnessValue -= 0.1f;
			}
			m_windowParams.screenBrightness = curBrightnessValue;
			getWindow().setAttributes(m_windowParams);
			break;
		case R.id.activity_internal_web_btn_more_bright:
			// The cap is 1.0, the highest value the window's screen brightness accepts.
			if((curBrightnessValue + 0.1f > 1.0f)){
				break;
			}else{
				curBrightnessValue += 0.1f;
			}
			m_windowParams.screenBrightness = curBrightnessValue;
			getWindow().setAttributes(m_windowParams);
			break;
		case R.id.activity_internal_web_btn_prev:
			// At the first page nothing new loads, but night colouring is still reapplied below.
			if(m_page_no > 0){
				m_page_no--;
				m_webDisplay.loadUrl("file:///" + str_arrInternalHtmlFilePath[m_page_no]);
			}
			// Loading the file drops the colour injected earlier, so night mode has to write it
			// again.
			if(isNight){
				changeFontColor("#FFFFFF");
			}
			break;
		case R.id.activity_internal_web_btn_next:
			if(m_page_no < str_arrInternalHtmlFilePath.length-1){
				m_page_no++;
				m_webDisplay.loadUrl("file:///" + str_arrInternalHtmlFilePath[m_page_no]);
			}
            if(isNight){
                changeFontColor("#FFFFFF");
            }
            break;
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		getMenuInflater().inflate(R.menu.menu_full_image_more, menu);
        menu.setHeaderTitle(getResources().getString(R.string.label_select_background));
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {		
        switch (item.getItemId()){
        case R.id.menu_internal_web_background_white:
			isNight = false;
            changeFontColor("#000000");
        	m_webDisplay.setBackgroundColor(Color.WHITE);
        	findViewById(R.id.activity_internal_web_display_frame).setBackgroundColor(Color.TRANSPARENT);
            break;
        case R.id.menu_internal_web_background_sepia:
			isNight = false;
			changeFontColor("#000000");
			m_webDisplay.setBackgroundColor(Color.WHITE);
        	// Sepia keeps the page white and tints the frame behind the web view with this colour.
        	findViewById(R.id.activity_internal_web_display_frame).setBackgroundColor(0x50643B0F);
            break;
        case R.id.menu_internal_web_background_night:
            isNight = true;
            changeFontColor("#FFFFFF");
        	m_webDisplay.setBackgroundColor(Color.BLACK);
        	findViewById(R.id.activity_internal_web_display_frame).setBackgroundColor(Color.TRANSPARENT);
            break;
		// Any other item turns night mode off without changing the colours.
		default:
			isNight = false;
			break;
        }
        return super.onContextItemSelected(item);
	}

	/**
	 * Rereads the current page file and injects a CSS text colour, then shows the result as data
	 * instead of from the file. If the read fails, the page is left as it is.
	 */
	private void changeFontColor(String color){
		final String css = "color: "+color+";";
		final StringBuilder sb_url = new StringBuilder();
		try {
			BufferedReader br = new BufferedReader(new FileReader(new File(str_arrInternalHtmlFilePath[m_page_no])));
			String line;
			while ((line = br.readLine()) != null) {
				// the line break is kept, so words and script line comments stay apart
				sb_url.append(line).append("\n");
			}
			br.close();
		}catch (Exception ex){ return; }

		// The edited page is loaded 100 ms later, through a handler on the thread that made it.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				String html = sb_url.toString();
				// Only the first match with this exact spacing is used; "body {" becomes "body
				// {\ncolor: #FFFFFF;", which makes the colour the rule's first declaration.
				if(html.contains("body {")){
					html = html.substring(0,html.indexOf("body {")+"body {".length()) + "\n" + css + html.substring(html.indexOf("body {")+"body {".length(),html.length());
				}else{
					// When there is no body rule, a style block is added right after the html tag,
					// whatever its case or attributes, or at the start when the page has none.
					html = html.replaceFirst("(?i)^(?:[\\s\\S]*?<html[^>]*>)?", "$0<style type=\"text/css\">body {\n" + css + "}</style>");
				}
				// The page is now shown from memory, with no base URL, and no longer loaded from
				// its file path.
				m_webDisplay.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
			}
		}, 100);

	}

}
