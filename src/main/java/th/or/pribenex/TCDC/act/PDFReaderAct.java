/*
 * Shows a PDF book with a thumbnail strip, per-page bookmarks and notes, ink drawing tools, and
 * buttons for web pages and videos tied to pages. onCreate indexes the html and resource folders
 * by zero-based page number into the h_ tables, opens the document, wires every button and builds
 * the bookmark list. OnPageChanged is the hub that the reader callback, page clicks, bookmark rows
 * and the web activity's result all go through; it updates m_page_no, the bookmark label, the
 * blinking media buttons and the note field. Bookmarks persist through Shared as one
 * comma-terminated string per PDF path, and h_bookmark mirrors that string, rebuilt by
 * queryBookmark after each change. In landscape two pages are shown, so most lookups also consult
 * m_page_no+1.
 */
package th.or.pribenex.TCDC.act;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.pdf.Matrix;
import com.radaee.pdf.Page;
import com.radaee.pdf.Page.Annotation;
import com.radaee.reader.PDFReader;
import com.radaee.reader.PDFReader.PDFReaderListener;
import com.radaee.view.PDFVPage;
import com.radaee.view.PDFView;
import com.radaee.view.PDFViewThumb.PDFThumbListener;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Hashtable;

import th.or.pribenex.TCDC.R;
import th.or.pribenex.TCDC.core.AdvanceFragmentActivity;
import th.or.pribenex.TCDC.customui.ThumbnailView;
import th.or.pribenex.TCDC.res.AnimUtils;
import th.or.pribenex.TCDC.res.Color.COLORS;
import th.or.pribenex.TCDC.res.Enum.BUNDLE_KEY;
import th.or.pribenex.TCDC.res.Shared;
import th.or.pribenex.TCDC.res.SimpleGestureFilter;
import th.or.pribenex.TCDC.res.SimpleGestureFilter.SimpleGestureListener;
import th.or.pribenex.TCDC.res.Utils;

/**
 * Acts as the click listener for every drawing-tool and colour button, and as the listener that
 * the PDF reader and the thumbnail strip report to.
 */
public class PDFReaderAct extends AdvanceFragmentActivity implements OnItemClickListener,OnClickListener,PDFReaderListener,PDFThumbListener{
	/**
	 * Request code for PDFInternalWebActivity; both web buttons use it, and onActivityResult reads
	 * a page index back under it.
	 */
	private static final int SA_INTERNAL_WEB = 10001;
	
	private ThumbnailView m_vThumb;
	private PDFReader   m_vPDF = null;
	/**
	 * Zero-based index of the page the view reports as current (the left page in landscape);
	 * starts at 0 and is the key for notes, bookmarks and media lookups.
	 */
	private int m_page_no;
	
	/**
	 * Each blink runnable reposts itself on its handler every 500 ms until the matching
	 * removeBlink method cancels it.
	 */
	private Runnable m_runnnableInternalWebBlink;
	private Runnable m_runnnableExternalWebBlink;
	private Runnable m_runnnableVideoBlink;
	private Runnable m_runnnableAudio;
	
	private Handler m_handlerInternalWebBlink;
	private Handler m_handlerExternalWebBlink;
	private Handler m_handlerVideoBlink;
	private Handler m_handlerAudio;
	
	private Document m_doc;
	private EditText m_edtPostit;
	private RelativeLayout m_readerPanel;
	
	/**
	 * Set while the panels slide in or out, so a tap during an animation is ignored; only the
	 * delayed runnables in hideOrShowPDFToolsPanel clear it.
	 */
	private boolean isRunAnim;
	
	/**
	 * Tables keyed by zero-based page index, each giving the file path of that page's media or web
	 * content.
	 */
	private Hashtable<Integer, String> h_video;
	private Hashtable<Integer, String> h_audio;
	private Hashtable<Integer, String> h_extWeb;
	private Hashtable<Integer, String> h_intWeb;
	/**
	 * Holds true for each page listed in the stored bookmark string; created by the first
	 * queryBookmark call.
	 */
	private Hashtable<Integer, Boolean> h_bookmark;
	/**
	 * Path of the open PDF; it also serves as the key under which Shared keeps notes and
	 * bookmarks.
	 */
	private String str_filePathPDF;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// The launching intent must carry all four extras; the book id names the thumbnail cache
		// folder.
		String bookId = getIntent().getExtras().getString(BUNDLE_KEY.KEY_BOOK_ID.getValue());
		str_filePathPDF = getIntent().getExtras().getString(BUNDLE_KEY.KEY_FILE_PATH_PDF.getValue());
		String str_filePathHtml = getIntent().getExtras().getString(BUNDLE_KEY.KEY_FILE_PATH_HTML.getValue());
		String str_filePathResource = getIntent().getExtras().getString(BUNDLE_KEY.KEY_FILE_PATH_RESOURCE.getValue());
		
		File m_fileHtml = new File(str_filePathHtml);
		File m_fileResource = new File(str_filePathResource);
		
		h_video = new Hashtable<Integer, String>();
		h_audio = new Hashtable<Integer, String>();
		h_extWeb = new Hashtable<Integer, String>();
		h_intWeb = new Hashtable<Integer, String>();
		
		int i;
		// Both folders must exist, since the loops below read the listed names directly.
		String[] str_arrFileHtml = m_fileHtml.list();
		String[] str_arrFileResource = m_fileResource.list();
		// file names carry the 1-based page number, e.g. "3.html", "url3.txt", "video3.mp4"
		for(i=0;i<str_arrFileHtml.length;i++){			
			try{
				// A page file reduces to a number once "html" and dots are stripped. "3.html" is
				// stored under key 2. Other files, such as a stylesheet, are skipped by the catch.
				h_intWeb.put(Integer.parseInt(str_arrFileHtml[i].replaceAll("html", "").replaceAll("\\.", ""))-1, str_filePathHtml+"/"+str_arrFileHtml[i]);
			}catch (NumberFormatException e) {
				System.out.println("PDFReaderAct - onCreate "+e.toString());
			}
		}		
		
		// Only .txt files and the four video extensions are indexed; any other file is ignored,
		// and a name that doesn't reduce to a number is logged and skipped.
		for(i=0;i<str_arrFileResource.length;i++){
			try{
				
				if(str_arrFileResource[i].endsWith(".txt")){
					String str_preFileResource = str_arrFileResource[i].substring(0, str_arrFileResource[i].lastIndexOf("."));
					// "url3.txt" loses its extension to "url3", then "url" to "3", and is stored
					// under key 2.
					h_extWeb.put(Integer.parseInt(str_preFileResource.replaceAll("url", ""))-1, str_filePathResource+"/"+str_arrFileResource[i]);
				}else if(str_arrFileResource[i].endsWith(".m4v")
						|| str_arrFileResource[i].endsWith(".flv")
						|| str_arrFileResource[i].endsWith(".mp4")
						|| str_arrFileResource[i].endsWith(".3gp") ){
					String str_preFileResource = str_arrFileResource[i].substring(0, str_arrFileResource[i].lastIndexOf("."));
					// "video3.mp4" becomes "video3", then "3", and is stored under key 2.
					h_video.put(Integer.parseInt(str_preFileResource.replaceAll("video", ""))-1, str_filePathResource+"/"+str_arrFileResource[i]);
				}
			}catch (Exception e) {
				System.out.println("PDFReaderAct - onCreate "+e.toString());
			}
			
		}
		
		
		// The document is opened before PDFOpen and the thumbnail setup below, which both take it.
		m_doc = new Document();
		m_doc.Open(str_filePathPDF, "PDF_PASSWORD_PLACEHOLDER");
		
		// Every drawing-tool and colour button sends its click to this activity's onClick, which
		// dispatches on the view id.
		m_readerPanel = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.actvity_pdfreader, null);
		m_readerPanel.findViewById(R.id.pdf_reader_bt_paint_close).setOnClickListener(this);
		m_readerPanel.findViewById(R.id.pdf_reader_bt_pen).setOnClickListener(this);
		m_readerPanel.findViewById(R.id.pdf_reader_bt_highlight).setOnClickListener(this);
		m_readerPanel.findViewById(R.id.pdf_reader_bt_eraser).setOnClickListener(this);
		m_readerPanel.findViewById(R.id.pdf_reader_bt_eraser_all).setOnClickListener(this);
		m_readerPanel.findViewById(R.id.pdf_reader_bt_undo).setOnClickListener(this);
		m_readerPanel.findViewById(R.id.pdf_reader_bt_color_white).setOnClickListener(this);
		m_readerPanel.findViewById(R.id.pdf_reader_bt_color_black).setOnClickListener(this);
		m_readerPanel.findViewById(R.id.pdf_reader_bt_color_ltgreen).setOnClickListener(this);
		m_readerPanel.findViewById(R.id.pdf_reader_bt_color_yellow).setOnClickListener(this);
		m_readerPanel.findViewById(R.id.pdf_reader_bt_color_red).setOnClickListener(this);
		m_readerPanel.findViewById(R.id.pdf_reader_bt_color_blue).setOnClickListener(this);
		m_readerPanel.findViewById(R.id.pdf_reader_bt_paint_enable).setOnClickListener(this);
		setContentView(m_readerPanel);
		
		m_vPDF = (PDFReader) m_readerPanel.findViewById(R.id.PDFView);
		// Passing this as listener routes page changes and page clicks to OnPageChanged and
		// OnPageClicked.
		m_vPDF.PDFOpen(m_doc, false,this);       

       	// The per-book thumbnail folder is created before the thumbnail view is initialised with
       	// the same book id.
       	File m_thumbFolder = new File(Utils.BOOKDOSE_MAIN_PATH+"/pdf/.thumbnail",bookId);
        if(!m_thumbFolder.exists())m_thumbFolder.mkdirs();
       
        m_vThumb = (ThumbnailView) m_readerPanel.findViewById(R.id.PDFThumb);
        m_vThumb.initialDocument(this,m_vPDF.PDFGetDoc(),bookId);
        m_vThumb.setPDFThumbListener(this);
        
        
		// Only a single tap does anything: it toggles the tool panels.
		final SimpleGestureFilter m_detector = new SimpleGestureFilter(this,new SimpleGestureListener() {
			
			@Override public void onSwipe(int direction) {}
			@Override public void onDoubleTap() {}
			
			@Override
			public void onSingleTap() {
				hideOrShowPDFToolsPanel();
			}
		});
		
		m_vPDF.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				m_detector.onTouchEvent(event);
		        // Returning false leaves the event to the PDF view as well, so scrolling and
		        // zooming keep working under the gesture filter.
		        return false;
			}
		});
		
		
		findViewById(R.id.reader_btn_back).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}
			
		});
		
		// The selected state of reader_btn_bookmark records whether the right-hand panel is open;
		// closing waits 500 ms, the length of the slide, before making the panel invisible.
		findViewById(R.id.reader_btn_bookmark_panel).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				if(!findViewById(R.id.reader_btn_bookmark).isSelected()){
					findViewById(R.id.reader_btn_bookmark).setSelected(true);
					m_readerPanel.findViewById(R.id.reader_panel_menu_right).startAnimation(AnimUtils.getSlideLeftFromRight());
					m_readerPanel.findViewById(R.id.reader_panel_menu_right).setVisibility(View.VISIBLE);
					// Focus goes to the note field so the user can type a note for the current
					// page at once.
					m_edtPostit.requestFocus();
					
				}else{
					findViewById(R.id.reader_btn_bookmark).setSelected(false);
					m_readerPanel.findViewById(R.id.reader_panel_menu_right).startAnimation(AnimUtils.getSlideRightFromLeft());
					new Handler().postDelayed(new Runnable(){

						@Override
						public void run() {
							m_readerPanel.findViewById(R.id.reader_panel_menu_right).setVisibility(View.INVISIBLE);
						}
						
					}, 500);
				}
				
			}
			
		});
		
		// Toggles a real bookmark on the current page; the range check keeps stray page numbers
		// out of the stored string.
		findViewById(R.id.reader_label_bookmark).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				if(m_page_no >=0 && m_page_no < m_doc.GetPageCount()){
					if(!v.isSelected()){
						// A bookmark added here is marked as not note-only, so the label and the
						// list show it as a real bookmark.
						insertBookmark(str_filePathPDF, m_page_no);
						findViewById(R.id.reader_label_bookmark).setSelected(true);
						Shared.commitIsOnlyNote(PDFReaderAct.this, str_filePathPDF, m_page_no,false);
					}else{
						String strNote = Shared.getNote(PDFReaderAct.this, str_filePathPDF, m_page_no);
						// a page with a note keeps its entry, marked as note only
						if(strNote != null && !strNote.equals("")){
							Shared.commitIsOnlyNote(PDFReaderAct.this, str_filePathPDF, m_page_no,true);
						}else{
							removeBookmark(str_filePathPDF, m_page_no);
						}
									
						findViewById(R.id.reader_label_bookmark).setSelected(false);
					}
					// Rebuilds h_bookmark and the list from the stored string so both reflect the
					// change.
					queryBookmark(str_filePathPDF);
				}
			}
		
		});
		
		// Renders the current page to a PNG on a worker thread, then offers it to other apps
		// through a share chooser.
		findViewById(R.id.reader_btn_share).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				final ProgressDialog m_progress = ProgressDialog.show(PDFReaderAct.this, 
		                   getString(R.string.progress_pleasewait), 
		                   getString(R.string.progress_saving_page));
				
				new Thread(new Runnable(){

					@Override
					public void run() {
						try{
							File m_fileTmpImg = new File(Utils.BOOKDOSE_MAIN_PATH+"/pdf/.tmpimg");
							if(!m_fileTmpImg.exists()) m_fileTmpImg.mkdirs();
							
							Page page = m_doc.GetPage(m_page_no);
							float w,h;
							int  iw, ih;

							w = m_doc.GetPageWidth(m_page_no);
							h = m_doc.GetPageHeight(m_page_no);
							iw = (int) m_vPDF.PDFgetView().vGetWinW();
							ih = (int) m_vPDF.PDFgetView().vGetWinH();
							
							// The bitmap has the view's size, and the page is fitted inside it
							// keeping its aspect ratio.
							Bitmap bmp = Bitmap.createBitmap(iw, ih, Bitmap.Config.ARGB_8888);
							bmp.eraseColor(android.graphics.Color.TRANSPARENT);
							float ratiox = iw / w;
							float ratioy = ih / h;
							// The smaller ratio wins so the whole page fits; for a 600x800 page in
							// a 1200x1000 view, ratiox 2 and ratioy 1.25 give 1.25, a 750x1000
							// page offset 225 from the left.
							if (ratiox > ratioy) ratiox = ratioy;
							
							// white page background centred in the view, then render the page on top
							Canvas canvas = new Canvas(bmp);
							Paint paint = new Paint();
							paint.setARGB(255, 255, 255, 255);
							canvas.drawRect((iw-w*ratiox)/2, (ih-h*ratiox)/2, (iw+w*ratiox)/2, (ih+h*ratiox)/2, paint);
							// The negative y scale flips the PDF's bottom-up y axis, so the y
							// offset is the page's bottom edge in the bitmap, (1000+1000)/2 = 1000
							// in the example above.
							Matrix mat = new Matrix(ratiox, -ratiox, (iw-w*ratiox)/2, (ih+h*ratiox)/2);
							page.RenderToBmp(bmp, mat);
							// The page handle is closed once rendering is done; the document stays
							// open.
							page.Close();

							File file = new File(m_fileTmpImg, "tmp_pdf.png");
							FileOutputStream fOut = new FileOutputStream(file);
							bmp.compress(Bitmap.CompressFormat.PNG, 100, fOut);
							fOut.flush();
							fOut.close();	
						
							m_progress.dismiss();
							
							// The image goes out as a file URI with the document's title metadata
							// as the accompanying text.
							final Intent sendIntent = new Intent(Intent.ACTION_SEND);
			                sendIntent.setType("image/*");
			                sendIntent.putExtra(Intent.EXTRA_STREAM,Uri.parse("file://" + file.getAbsolutePath()));
			                sendIntent.putExtra(Intent.EXTRA_TEXT, m_doc.GetMeta("Title")+" from Pagebox");
			                startActivity(Intent.createChooser(sendIntent, "Share via"));
							
						}catch(Exception e){
							System.out.println("PDFReaderAct - onClick Share "+e.toString());
							m_progress.dismiss();
						}
					}
					
				}).start();
			}
			
		});
		
		final View v_internalWeb;
		v_internalWeb = findViewById(R.id.reader_btn_internal_web);
		// The tag is true only while the current page, or in landscape the right page, has an html
		// file; blinkInternalWeb and removeBlinkInternalWeb set it.
		v_internalWeb.setTag(false);
		
		v_internalWeb.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				if((Boolean)v.getTag()){
					Intent m_intent = new Intent(PDFReaderAct.this, PDFInternalWebActivity.class);
					// Landscape looks at the left page first and falls back to the right page;
					// portrait uses only the current page.
					if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
						if(h_intWeb.containsKey(m_page_no)){
							m_intent.putExtra(BUNDLE_KEY.KEY_FILE_PATH_HTML.getValue(), h_intWeb.get(m_page_no));
						}else if(h_intWeb.containsKey(m_page_no+1)){
							m_intent.putExtra(BUNDLE_KEY.KEY_FILE_PATH_HTML.getValue(), h_intWeb.get(m_page_no+1));
						}
					}else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
						m_intent.putExtra(BUNDLE_KEY.KEY_FILE_PATH_HTML.getValue(), h_intWeb.get(m_page_no));
						
					}
					
					// Only the page files are listed, in no set order, so paging skips a stylesheet
					// or other file of the html folder.
					String[] str_arrNewFileHtml = h_intWeb.values().toArray(new String[h_intWeb.size()]);
					
					// The list of all page files lets the web activity page through the html
					// content.
					m_intent.putExtra(BUNDLE_KEY.KEY_FILE_PATH_HTML_FULL.getValue(),str_arrNewFileHtml);
					m_intent.putExtra(BUNDLE_KEY.KEY_IS_INTERNAL_WEB.getValue(),true);
					// Started for a result so the web activity can send back a page index for
					// onActivityResult to jump to.
					startActivityForResult(m_intent, SA_INTERNAL_WEB);
				}
				
			}
			
		});
		
		final View v_externalWeb = findViewById(R.id.reader_btn_web);
		v_externalWeb.setTag(false);
		
		// Opens the same web activity with the page's url text file, flagged as not internal so
		// that activity treats the path differently.
		v_externalWeb.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				if((Boolean)v.getTag()){
					Intent m_intent = new Intent(PDFReaderAct.this, PDFInternalWebActivity.class);
					if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
						if(h_extWeb.containsKey(m_page_no))
							m_intent.putExtra(BUNDLE_KEY.KEY_FILE_PATH_HTML.getValue(), h_extWeb.get(m_page_no));
						else if(h_extWeb.containsKey(m_page_no+1))
							m_intent.putExtra(BUNDLE_KEY.KEY_FILE_PATH_HTML.getValue(), h_extWeb.get(m_page_no+1));
							
					}else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
						m_intent.putExtra(BUNDLE_KEY.KEY_FILE_PATH_HTML.getValue(), h_extWeb.get(m_page_no));
					}					
					m_intent.putExtra(BUNDLE_KEY.KEY_IS_INTERNAL_WEB.getValue(),false);
					startActivityForResult(m_intent, SA_INTERNAL_WEB);
				}
				
			}
			
		});
		
		final View v_video = findViewById(R.id.reader_btn_video);
		v_video.setSelected(false);
		v_video.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				
				// The tag is set only by blinkVideo and removeBlinkVideo, so the null check covers
				// a click before either has run.
				if(v_video.getTag() != null 
						&& (Boolean)v.getTag()){
					
					Intent m_intent = new Intent(PDFReaderAct.this, PDFVideoActivity.class);
					if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
						if(h_video.containsKey(m_page_no)){
							m_intent.putExtra(BUNDLE_KEY.KEY_FILE_PATH_RESOURCE.getValue(), h_video.get(m_page_no));
						}else if(h_video.containsKey(m_page_no+1)){
							m_intent.putExtra(BUNDLE_KEY.KEY_FILE_PATH_RESOURCE.getValue(), h_video.get(m_page_no+1));
						}
					}else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
						m_intent.putExtra(BUNDLE_KEY.KEY_FILE_PATH_RESOURCE.getValue(), h_video.get(m_page_no));
						
					}
					startActivity(m_intent);
				}
								
			}
			
		});
		
		// Loads the note of page 0 at start, since m_page_no hasn't been set yet.
		m_edtPostit = (EditText) findViewById(R.id.reader_edt_postit);
		m_edtPostit.setText(Shared.getNote(this, str_filePathPDF, m_page_no));
		m_edtPostit.setSelection(m_edtPostit.getText().toString().length());
		// On done or enter the note is saved if it differs from the stored one; an emptied note is
		// stored as "" and its bookmark is kept, while a non-empty note also adds a bookmark.
		m_edtPostit.setOnEditorActionListener(new OnEditorActionListener(){

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				
				if ((actionId == EditorInfo.IME_ACTION_DONE
	    				|| actionId == EditorInfo.IME_NULL)) {
					
					if (!m_edtPostit.getText().toString().trim().equals(Shared.getNote(PDFReaderAct.this, str_filePathPDF, m_page_no))){
						if (m_edtPostit.getText().toString().trim().equals("")) {
			    			Shared.commitNote(PDFReaderAct.this, str_filePathPDF, m_page_no,"");
			    		}else{
			    			insertBookmark(str_filePathPDF, m_page_no);
			    			Shared.commitNote(PDFReaderAct.this, str_filePathPDF, m_page_no,m_edtPostit.getText().toString());
			    		}
						queryBookmark(str_filePathPDF);
			    	}
				}
				// Returning false lets the default editor action go ahead as well.
				return false;
			}
			
		});
		
		
		// Hides the soft keyboard after 500 ms, once the window can take the request.
		new Handler().postDelayed(new Runnable(){

			@Override
			public void run() {
				InputMethodManager imm = 
						(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(m_edtPostit.getWindowToken(), 0);
			}
			
		}, 500);
		
		// Must run before h_bookmark is read below, because this call creates the table.
		queryBookmark(str_filePathPDF);	
		
		// Page 0's label state is set the same way OnPageChanged sets it for later pages, so
		// note-only pages leave it unselected.
		if(h_bookmark.containsKey(0) && h_bookmark.get(0)
				&& !Shared.getIsOnlyNote(this, str_filePathPDF, 0)){
			findViewById(R.id.reader_label_bookmark).setSelected(true);
		}
		
		// Each removeBlink call also sets the button's tag to false, which the click handlers
		// read, so every button starts with a defined tag.
		if(h_video.containsKey(0)){
			blinkVideo();
		}else{
			removeBlinkVideo();
		}
		
		if(h_audio.containsKey(0)){
			blinkAudio();
		}else{
			removeBlinkAudio();
		}
		
		if(h_intWeb.containsKey(0)){
			blinkInternalWeb();
		}else{
			removeBlinkInternalWeb();
		}
		
		if(h_extWeb.containsKey(0)){
			blinkExternalWeb();
		}else{
			removeBlinkExternalWeb();
		}	
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		// Added here, after onCreate has filled the field, so that first setText doesn't save
		// anything; later setText calls from OnPageChanged do fire it, but then the text equals
		// the stored note and nothing is written.
		m_edtPostit.addTextChangedListener(new TextWatcher(){

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}

			@Override
			public void afterTextChanged(Editable s) {
				if (!s.toString().trim().equals(Shared.getNote(PDFReaderAct.this, str_filePathPDF, m_page_no))){
		    		if (s.toString().trim().equals("")) {
		    			// Clearing the text drops the bookmark only when it existed just for the
		    			// note, so a real bookmark survives an emptied note.
		    			if(Shared.getIsOnlyNote(PDFReaderAct.this,str_filePathPDF, m_page_no)) {
		    				removeBookmark(str_filePathPDF, m_page_no);
		    			}
		    		}else{
		    			// A bookmark created by typing a note is marked note-only, so the bookmark
		    			// label stays unselected for that page.
		    			if(!h_bookmark.containsKey(m_page_no)) 
		    				Shared.commitIsOnlyNote(PDFReaderAct.this, str_filePathPDF, m_page_no,true);
		    			insertBookmark(str_filePathPDF, m_page_no);
		    			
		    		}
		    		// The untrimmed text is stored, while the comparison above uses the trimmed
		    		// text.
		    		Shared.commitNote(PDFReaderAct.this, str_filePathPDF, m_page_no,m_edtPostit.getText().toString());
		    		queryBookmark(str_filePathPDF);
		    	}
				
			}
			
		});
		
		// The view mode chosen depends on the orientation, one mode number for landscape and
		// another for portrait.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			m_vPDF.PDFSetView(6);
		}else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
			m_vPDF.PDFSetView(3);
		}
		super.onPostCreate(savedInstanceState);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the page index so it can be restored after a rotation recreates the activity.
		outState.putInt(BUNDLE_KEY.KEY_EXTRA_PAGE_INDEX.getValue(), m_page_no);
	}
	
	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if(savedInstanceState.containsKey(BUNDLE_KEY.KEY_EXTRA_PAGE_INDEX.getValue())){

			final int pageIndex = savedInstanceState.getInt(BUNDLE_KEY.KEY_EXTRA_PAGE_INDEX.getValue(), 0);
			if(pageIndex != m_page_no){
				// The jump is posted to the main thread's queue so it runs after this method
				// returns; m_page_no changes only if the jump doesn't throw.
				new Handler().post(new Runnable(){
					public void run(){
						try{
							m_vPDF.PDFGotoPage(pageIndex);
							m_page_no = pageIndex;
						}catch(Exception e){
							System.out.println("PDFReaderAct - onRestoreInstanceState "+e.toString());
						}
					}
				});
			}
		}
		// Reapplies the view mode for the new orientation.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			m_vPDF.PDFSetView(6);
		}else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
			m_vPDF.PDFSetView(3);
		}
	}
	
	@Override
	protected void onDestroy() {
		// The thumbnails, blinking runnables and PDF view are shut down before the document they
		// use is closed.
		if(m_vThumb!=null) m_vThumb.thumbClose();
		// The blinking buttons repost themselves, so they are stopped here.
		removeBlinkInternalWeb();
		removeBlinkExternalWeb();
		removeBlinkVideo();
		removeBlinkAudio();
		if(m_vPDF!=null)   m_vPDF.PDFClose();
		if(m_doc!=null)	   m_doc.Close();
		Global.RemoveTmp();
		super.onDestroy();
	}
	
	@Override
	public void onLowMemory() {		
	
	}	
	
	/**
	 * The three helpers switch on the view id and match disjoint sets of buttons, so one click
	 * acts in at most one of them; the paint close button matches none.
	 */
	@Override
	public void onClick(View v) {
		enableInk(v);
		switchSelctorColors(v);
		switchSelctorTools(v);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
	}		

	/**
	 * Hides the thumbnails and panels when the thumbnails are visible, otherwise shows them;
	 * isRunAnim is cleared only by the delayed runnables.
	 */
	private void hideOrShowPDFToolsPanel(){
		if(!isRunAnim){
			isRunAnim = true;
			if(m_vThumb.getVisibility() == View.VISIBLE){
				// With a hardware keyboard present the panels slide out at once and become
				// invisible after 500 ms.
				if(getResources().getConfiguration().hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO){
					new Handler().postDelayed(new Runnable(){

						@Override
						public void run() {
							m_vThumb.setVisibility(View.INVISIBLE);
							m_readerPanel.findViewById(R.id.reader_panel_menu_top).setVisibility(View.INVISIBLE);
							m_readerPanel.findViewById(R.id.reader_panel_menu_bottom).setVisibility(View.INVISIBLE);
							m_readerPanel.findViewById(R.id.reader_panel_menu_right).setVisibility(View.INVISIBLE);
							// Deselecting the bookmark button here means the next show leaves the
							// right-hand panel closed.
							if(findViewById(R.id.reader_btn_bookmark).isSelected()) findViewById(R.id.reader_btn_bookmark).setSelected(false);
							isRunAnim = false;
						}
						
					}, 500);
					
					m_readerPanel.findViewById(R.id.reader_panel_menu_top).startAnimation(AnimUtils.getSlideUpToOver());
					m_readerPanel.findViewById(R.id.reader_panel_menu_bottom).startAnimation(AnimUtils.getSlideDownToBottom());
					if(m_readerPanel.findViewById(R.id.reader_panel_menu_right).getVisibility() ==  View.VISIBLE)
						m_readerPanel.findViewById(R.id.reader_panel_menu_right).startAnimation(AnimUtils.getSlideRightFromLeft());
				
				}else if(getResources().getConfiguration().hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES){
					// close the soft keyboard first, then animate the panels out
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(m_edtPostit.getWindowToken(), 0);
					new Handler().postDelayed(new Runnable(){

						@Override
						public void run() {
							m_readerPanel.findViewById(R.id.reader_panel_menu_top).startAnimation(AnimUtils.getSlideUpToOver());
							m_readerPanel.findViewById(R.id.reader_panel_menu_bottom).startAnimation(AnimUtils.getSlideDownToBottom());
							if(m_readerPanel.findViewById(R.id.reader_panel_menu_right).getVisibility() ==  View.VISIBLE)
								m_readerPanel.findViewById(R.id.reader_panel_menu_right).startAnimation(AnimUtils.getSlideRightFromLeft());
						}
						
					}, 500);
					
					new Handler().postDelayed(new Runnable(){

						@Override
						public void run() {
							m_vThumb.setVisibility(View.INVISIBLE);
							m_readerPanel.findViewById(R.id.reader_panel_menu_top).setVisibility(View.INVISIBLE);
							m_readerPanel.findViewById(R.id.reader_panel_menu_bottom).setVisibility(View.INVISIBLE);
							m_readerPanel.findViewById(R.id.reader_panel_menu_right).setVisibility(View.INVISIBLE);
							if(findViewById(R.id.reader_btn_bookmark).isSelected()) findViewById(R.id.reader_btn_bookmark).setSelected(false);
							isRunAnim = false;
						}
						
					}, 500+550);	
					
				}
			}else{
					// The right-hand panel reopens only if the bookmark button is still selected;
					// taps are blocked for the 500 ms the slide takes.
					m_vThumb.setVisibility(View.VISIBLE);
					m_readerPanel.findViewById(R.id.reader_panel_menu_top).startAnimation(AnimUtils.getSlideDownFromOver());
					m_readerPanel.findViewById(R.id.reader_panel_menu_bottom).startAnimation(AnimUtils.getSlideUpFromBottom());
					m_readerPanel.findViewById(R.id.reader_panel_menu_top).setVisibility(View.VISIBLE);
					m_readerPanel.findViewById(R.id.reader_panel_menu_bottom).setVisibility(View.VISIBLE);
					if(findViewById(R.id.reader_btn_bookmark).isSelected()){
						m_readerPanel.findViewById(R.id.reader_panel_menu_right).startAnimation(AnimUtils.getSlideLeftFromRight());
						m_readerPanel.findViewById(R.id.reader_panel_menu_right).setVisibility(View.VISIBLE);
						m_edtPostit.requestFocus();
					}
					new Handler().postDelayed(new Runnable(){

						@Override
						public void run() {
							isRunAnim = false;
						}
						
					}, 500);
			}
			
		}
	}
	
	
	/**
	 * Picking a colour ends any drawing in progress, turns off paint mode, sets the global ink
	 * colour, and leaves this colour as the only selected one.
	 */
	private void switchSelctorColors(View v){
		
		switch(v.getId()){
		case R.id.pdf_reader_bt_color_white:
			m_vPDF.PDFEndAnnot();
			m_readerPanel.findViewById(R.id.pdf_reader_bt_paint_enable).setSelected(false);
			Global.inkColor = COLORS.WHITE.getValue(); 
			v.setSelected(true);
			
			m_readerPanel.findViewById(R.id.pdf_reader_bt_color_black).setSelected(false);
			m_readerPanel.findViewById(R.id.pdf_reader_bt_color_ltgreen).setSelected(false);
			m_readerPanel.findViewById(R.id.pdf_reader_bt_color_yellow).setSelected(false);
			m_readerPanel.findViewById(R.id.pdf_reader_bt_color_red).setSelected(false);
			m_readerPanel.findViewById(R.id.pdf_reader_bt_color_blue).setSelected(false);
			
			break;
		case R.id.pdf_reader_bt_color_black:
			m_vPDF.PDFEndAnnot();
			m_readerPanel.findViewById(R.id.pdf_reader_bt_paint_enable).setSelected(false);
			Global.inkColor = COLORS.BLACK.getValue(); 
			v.setSelected(true);
			
			m_readerPanel.findViewById(R.id.pdf_reader_bt_color_white).setSelected(false);
			m_readerPanel.findViewById(R.id.pdf_reader_bt_color_ltgreen).setSelected(false);
			m_readerPanel.findViewById(R.id.pdf_reader_bt_color_yellow).setSelected(false);
			m_readerPanel.findViewById(R.id.pdf_reader_bt_color_red).setSelected(false);
			m_readerPanel.findViewById(R.id.pdf_reader_bt_color_blue).setSelected(false);
			
			break;
		case R.id.pdf_reader_bt_color_ltgreen:
			m_vPDF.PDFEndAnnot();
			m_readerPanel.findViewById(R.id.pdf_reader_bt_paint_enable).setSelected(false);
			Global.inkColor = COLORS.GREEN.getValue(); 
			v.setSelected(true);
			
			m_readerPanel.findViewById(R.id.pdf_reader_bt_color_white).setSelected(false);
			m_readerPanel.findViewById(R.id.pdf_reader_bt_color_black).setSelected(false);
			m_readerPanel.findViewById(R.id.pdf_reader_bt_color_yellow).setSelected(false);
			m_readerPanel.findViewById(R.id.pdf_reader_bt_color_red).setSelected(false);
			m_readerPanel.findViewById(R.id.pdf_reader_bt_color_blue).setSelected(false);
			
			break;
		case R.id.pdf_reader_bt_color_yellow:
			m_vPDF.PDFEndAnnot();
			m_readerPanel.findViewById(R.id.pdf_reader_bt_paint_enable).setSelected(false);
			Global.inkColor = COLORS.YELLOW.getValue(); 
			v.setSelected(true);
			
			m_readerPanel.findViewById(R.id.pdf_reader_bt_color_white).setSelected(false);
			m_readerPanel.findViewById(R.id.pdf_reader_bt_color_black).setSelected(false);
			m_readerPanel.findViewById(R.id.pdf_reader_bt_color_ltgreen).setSelected(false);
			m_readerPanel.findViewById(R.id.pdf_reader_bt_color_red).setSelected(false);
			m_readerPanel.findViewById(R.id.pdf_reader_bt_color_blue).setSelected(false);
			
			
			break;
		case R.id.pdf_reader_bt_color_red:
			m_vPDF.PDFEndAnnot();
			m_readerPanel.findViewById(R.id.pdf_reader_bt_paint_enable).setSelected(false);
			Global.inkColor = COLORS.RED.getValue(); 
			v.setSelected(true);
			
			m_readerPanel.findViewById(R.id.pdf_reader_bt_color_white).setSelected(false);
			m_readerPanel.findViewById(R.id.pdf_reader_bt_color_black).setSelected(false);
			m_readerPanel.findViewById(R.id.pdf_reader_bt_color_ltgreen).setSelected(false);
			m_readerPanel.findViewById(R.id.pdf_reader_bt_color_yellow).setSelected(false);
			m_readerPanel.findViewById(R.id.pdf_reader_bt_color_blue).setSelected(false);
						
			break;
		case R.id.pdf_reader_bt_color_blue:
			m_vPDF.PDFEndAnnot();
			m_readerPanel.findViewById(R.id.pdf_reader_bt_paint_enable).setSelected(false);
			Global.inkColor = COLORS.BLUE.getValue(); 
			v.setSelected(true);

			m_readerPanel.findViewById(R.id.pdf_reader_bt_color_white).setSelected(false);
			m_readerPanel.findViewById(R.id.pdf_reader_bt_color_black).setSelected(false);
			m_readerPanel.findViewById(R.id.pdf_reader_bt_color_ltgreen).setSelected(false);
			m_readerPanel.findViewById(R.id.pdf_reader_bt_color_yellow).setSelected(false);
			m_readerPanel.findViewById(R.id.pdf_reader_bt_color_red).setSelected(false);
			
			break;
		}
	}
	
	/**
	 * Pen, highlight and eraser only change which tool button is selected.
	 */
	private void switchSelctorTools(View v){
		
		switch(v.getId()){
		case R.id.pdf_reader_bt_pen:
			v.setSelected(true);
			
			m_readerPanel.findViewById(R.id.pdf_reader_bt_highlight).setSelected(false);
			m_readerPanel.findViewById(R.id.pdf_reader_bt_eraser).setSelected(false);
			m_readerPanel.findViewById(R.id.pdf_reader_bt_eraser_all).setSelected(false);
			m_readerPanel.findViewById(R.id.pdf_reader_bt_undo).setSelected(false);
			
			break;
		case R.id.pdf_reader_bt_highlight:
			v.setSelected(true);
			
			m_readerPanel.findViewById(R.id.pdf_reader_bt_pen).setSelected(false);
			m_readerPanel.findViewById(R.id.pdf_reader_bt_eraser).setSelected(false);
			m_readerPanel.findViewById(R.id.pdf_reader_bt_eraser_all).setSelected(false);
			m_readerPanel.findViewById(R.id.pdf_reader_bt_undo).setSelected(false);
			
			break;
		case R.id.pdf_reader_bt_eraser:
			v.setSelected(true);
			
			m_readerPanel.findViewById(R.id.pdf_reader_bt_pen).setSelected(false);
			m_readerPanel.findViewById(R.id.pdf_reader_bt_highlight).setSelected(false);
			m_readerPanel.findViewById(R.id.pdf_reader_bt_eraser_all).setSelected(false);
			m_readerPanel.findViewById(R.id.pdf_reader_bt_undo).setSelected(false);
			
			break;
		case R.id.pdf_reader_bt_eraser_all:
			// Removes the annotation in progress and clears all ink, then turns paint mode off.
			m_vPDF.PDFRemoveAnnot();
			m_vPDF.clearInkAnnot();
			m_readerPanel.findViewById(R.id.pdf_reader_bt_paint_enable).setSelected(false);

			break;
		case R.id.pdf_reader_bt_undo:
			// While paint mode is on, undo discards the annotation in progress and ends paint
			// mode; otherwise it undoes the last stored ink.
			if(m_readerPanel.findViewById(R.id.pdf_reader_bt_paint_enable).isSelected()){
				m_vPDF.PDFRemoveAnnot();
				m_readerPanel.findViewById(R.id.pdf_reader_bt_paint_enable).setSelected(false);
			}else{
				m_vPDF.undoInkAnnot();
			}
			
			break;
		}
		
	}
	
	/**
	 * Toggles paint mode; the button's selected state is the only record of whether an annotation
	 * is in progress.
	 */
	private void enableInk(View v){
		
		switch(v.getId()){
		case R.id.pdf_reader_bt_paint_enable:
			if(v.isSelected()){
				v.setSelected(false);
				m_vPDF.PDFEndAnnot();			
			}else{
				v.setSelected(true);
				m_vPDF.PDFPerformAnnot();
			}
			
			break;
	}
		
	}

	/**
	 * Called by the reader on each page change and by this class after every explicit jump; it
	 * keeps m_page_no and the page-dependent controls in step.
	 */
	@Override
	public void OnPageChanged(int pageno) {
		m_page_no = pageno;
		
		// The label shows selected only for a real bookmark, not for one kept just for a note.
		if(h_bookmark.containsKey(pageno) 
				&& h_bookmark.get(pageno) 
				&& !Shared.getIsOnlyNote(this, str_filePathPDF, pageno)){
			findViewById(R.id.reader_label_bookmark).setSelected(true);
		}else{
			findViewById(R.id.reader_label_bookmark).setSelected(false);
		}
		
		// Each blink method does nothing while its button is already blinking, so repeated page
		// changes don't stack runnables.
		if(h_intWeb.containsKey(pageno))
			blinkInternalWeb();
		else
			removeBlinkInternalWeb();
		
		if(h_extWeb.containsKey(pageno))
			blinkExternalWeb();
		else
			removeBlinkExternalWeb();
		
		if(h_video.containsKey(pageno))
			blinkVideo();
		else
			removeBlinkVideo();
		
		if(h_audio.containsKey(pageno))
			blinkAudio();
		else
			removeBlinkAudio();
		
		// The note field always shows the note of the left or current page.
		m_edtPostit.setText(Shared.getNote(this, str_filePathPDF, m_page_no));
		m_edtPostit.setSelection(m_edtPostit.getText().toString().length());
		
		// in landscape two pages are shown, so the right-hand page counts too
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			// The right page's checks can only turn indicators on, so content on either visible
			// page lights its button.
			if(h_bookmark.containsKey(pageno+1) && h_bookmark.get(pageno+1) && !Shared.getIsOnlyNote(this, str_filePathPDF, pageno+1)) findViewById(R.id.reader_label_bookmark).setSelected(true);
			if(h_intWeb.containsKey(pageno+1)) blinkInternalWeb();
			if(h_extWeb.containsKey(pageno+1)) blinkExternalWeb();
			if(h_video.containsKey(pageno+1)) blinkVideo();
			if(h_audio.containsKey(pageno+1)) blinkAudio();
			if(m_edtPostit.getText().toString() == null || m_edtPostit.getText().toString().equals("")){
				m_edtPostit.setText(Shared.getNote(this, str_filePathPDF, m_page_no));
				m_edtPostit.setSelection(m_edtPostit.getText().toString().length());
			}
		}
		
		
		// Scrolls the view to the page's top-left corner: x 0 and y the page height, the top edge
		// in PDF coordinates, where y grows upward.
		PDFView m_pdfView = m_vPDF.PDFgetView();
		if(m_pdfView != null){
			PDFView.PDFPos pos = m_pdfView.new PDFPos();
		    pos.pageno = pageno;	    
		    pos.x = 0; 
		    pos.y = m_doc.GetPageHeight(pageno);
		    m_pdfView.vSetPos(pos,0,0);
		}
		
	}

	/**
	 * These reader callbacks have empty bodies, so annotation clicks, selections, links and
	 * embedded media in the PDF do nothing here.
	 */
	@Override
	public void OnAnnotClicked(PDFVPage vpage, Annotation annot) {}

	@Override
	public void OnSelectEnd(String text) {}

	@Override
	public void OnOpenURI(String uri) {}

	@Override
	public void OnOpenMovie(String path) {}

	@Override
	public void OnOpenSound(int[] paras, String path) {}

	@Override
	public void OnOpenAttachment(String path) {}

	@Override
	public void OnOpen3D(String path) {}

	/**
	 * In landscape the spread is taken as an odd page and the next one; with m_page_no 3, a click
	 * on 4 toggles the panels, while a click on 5 or on 2 jumps to that page.
	 */
	@Override
	public void OnPageClicked(int pageno) {
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			// a click on the other half of the current spread toggles the panels instead of paging
			if(pageno != m_page_no){
				if(pageno%2==0 && pageno != m_page_no+1){
					m_vPDF.PDFGotoPage(pageno);
					OnPageChanged(pageno);
				}else if(pageno%2==1 && pageno != m_page_no-1){
					m_vPDF.PDFGotoPage(pageno);
					OnPageChanged(pageno);
				}else{
					hideOrShowPDFToolsPanel();
				}
			}else{
				hideOrShowPDFToolsPanel();
			}
		}else{
			// In portrait a click on another visible page jumps to it, and a click on the current
			// page toggles the panels.
			if(pageno != m_page_no){
				m_vPDF.PDFGotoPage(pageno);
				OnPageChanged(pageno);
			}else{
				hideOrShowPDFToolsPanel();
			}
			
		}
	}
	
	/**
	 * Rebuilds h_bookmark and the bookmark list from the stored string; a null or empty string
	 * leaves both empty.
	 */
	private void queryBookmark(String filePath){
		if(h_bookmark == null) h_bookmark = new Hashtable<Integer, Boolean>();
		else{
			((LinearLayout) findViewById(R.id.reader_panel_bookmark)).removeAllViews();
			h_bookmark.clear();
		}
		
		if (Shared.getBookmark(this, filePath) != null
				&& !Shared.getBookmark(this, filePath).equals("")) {
			
			// The string ends with a comma, and split drops the trailing empty entry, so "0,4,"
			// gives 0 and 4.
			String[] str_arrBookmark = Shared.getBookmark(this, filePath).split(",");
			for (int i=0;i<str_arrBookmark.length;i++) {
				h_bookmark.put(Integer.parseInt(str_arrBookmark[i]), true);
			}
			createBookmarkList(str_arrBookmark);
		}
	}
	
	/**
	 * Appends "pageno," so the stored string stays comma-terminated; the containsKey check relies
	 * on h_bookmark being current, which each queryBookmark after a change keeps true.
	 */
	private void insertBookmark(String filePath, int pageno){
		if (!h_bookmark.containsKey(pageno)) {
			h_bookmark.put(pageno, true);
			String str_bookmark = Shared.getBookmark(this, filePath);
			Shared.commitBookmark(this, filePath, str_bookmark + pageno+ ",");
		}
	}
	
	/**
	 * Drops the page from the table and from the stored string; callers run queryBookmark
	 * afterwards to rebuild the list.
	 */
	private void removeBookmark(String filePath, int pageno){
		
		h_bookmark.remove(pageno);
		String str_bookmark = Shared.getBookmark(this, filePath);
		// match whole entries only, so removing page 1 leaves page 11 intact
		Shared.commitBookmark(this, filePath, ("," + str_bookmark).replace("," + pageno + ",", ",").substring(1));
	}
	
	/**
	 * Fills the bookmark panel with one row per bookmarked page, sorted ascending, each row's view
	 * id set to its zero-based page index.
	 */
	private void createBookmarkList(String[] str_arrBookmark){
		
		Bitmap bmIcBookmark = BitmapFactory.decodeResource(
                getResources(),
                R.drawable.ic_bookmark_bullet);
		
		// The icon is the bullet drawable's size less 10 dp on each side, and is also the size of
		// the page thumbnails rendered into it.
		int icBookmarkWidth = bmIcBookmark.getWidth() - (int) (getDensity()*10f); 
		int icBookmarkHeight = bmIcBookmark.getHeight() - (int) (getDensity()*10f); 
		
		int[] int_arrBookmark = new int[str_arrBookmark.length];
		for (int i = 0; i < int_arrBookmark.length; i++) {
			int_arrBookmark[i] = Integer.parseInt(str_arrBookmark[i]);
		}
		
		Arrays.sort(int_arrBookmark);
		
		final LinearLayout m_bookmarkPanel = ((LinearLayout) findViewById(R.id.reader_panel_bookmark));
		
		LinearLayout m_bookmarkItem;
		
		for (int i = 0; i < int_arrBookmark.length; i++) {
			
			m_bookmarkItem = (LinearLayout) getLayoutInflater().inflate(
					R.layout.reader_item_bookmark,null);
			m_bookmarkItem.setId(int_arrBookmark[i]);
			m_bookmarkItem.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			((TextView) m_bookmarkItem.findViewById(R.id.reader_item_bookmark_txt)).setText(getString(R.string.label_pageno)+" "+(m_bookmarkItem.getId() + 1));
			
			ImageView icBookmark = (ImageView) m_bookmarkItem.findViewById(R.id.reader_item_bookmark_ic);
			icBookmark.setLayoutParams(new LinearLayout.LayoutParams(icBookmarkWidth,icBookmarkHeight));
			
			// The note marker appears for any page with a non-empty note; note-only rows hide the
			// page thumbnail.
			if(!Shared.getNote(this, str_filePathPDF, m_bookmarkItem.getId()).equals(""))
				m_bookmarkItem.findViewById(R.id.reader_item_note_ic).setVisibility(View.VISIBLE);
		
			if(Shared.getIsOnlyNote(this, str_filePathPDF, m_bookmarkItem.getId()))
				icBookmark.setVisibility(View.INVISIBLE);
			else
				icBookmark.setImageBitmap(Utils.render(m_doc,icBookmarkWidth,icBookmarkHeight,m_bookmarkItem.getId()));
			
			m_bookmarkItem.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Only the clicked row is highlighted; the jump then syncs the thumbnail strip
					// and the page-dependent controls.
					for (int k = 0; k < m_bookmarkPanel.getChildCount(); k++) {
						m_bookmarkPanel.getChildAt(k).setBackgroundColor(android.graphics.Color.TRANSPARENT);
					}
					v.setBackgroundColor(android.graphics.Color.GRAY);
					m_vPDF.PDFGotoPage(v.getId());
					m_vThumb.thumbGotoPage(v.getId());
					OnPageChanged(v.getId());
				}

			});
			m_bookmarkPanel.addView(m_bookmarkItem);

		}
	}
	
	/**
	 * A true tag marks the button as enabled and blinking; only the first call starts the
	 * runnable, which flips the selected state every 500 ms.
	 */
	private void blinkInternalWeb(){
		final View v_internalWeb = findViewById(R.id.reader_btn_internal_web);
		
		if(v_internalWeb.getTag() == null || !(Boolean)v_internalWeb.getTag()){
			v_internalWeb.setTag(true);
			v_internalWeb.setEnabled(true);
			
			m_runnnableInternalWebBlink = new Runnable(){
				
				@Override
				public void run() {
					v_internalWeb.setSelected(!v_internalWeb.isSelected());
					m_handlerInternalWebBlink.postDelayed(this, 500);
				}
			};
			m_handlerInternalWebBlink = new Handler();
			m_handlerInternalWebBlink.postDelayed(m_runnnableInternalWebBlink, 500);
		}
		
	}
	
	/**
	 * Sets the tag to false, disables and deselects the button, and cancels the pending repost;
	 * the null check lets this run before any blink has started.
	 */
	private void removeBlinkInternalWeb(){
		final View v_internalWeb = findViewById(R.id.reader_btn_internal_web);
		v_internalWeb.setTag(false);
		v_internalWeb.setEnabled(false);
		v_internalWeb.setSelected(false);
		if(m_handlerInternalWebBlink != null)
			m_handlerInternalWebBlink.removeCallbacks(m_runnnableInternalWebBlink);
	}
	
	/**
	 * Same pattern as blinkInternalWeb, for the external web button.
	 */
	private void blinkExternalWeb(){
		final View v_externalWeb = findViewById(R.id.reader_btn_web);
		
		if(v_externalWeb.getTag() == null || !(Boolean)v_externalWeb.getTag()){
			v_externalWeb.setTag(true);
			v_externalWeb.setEnabled(true);
			
			m_runnnableExternalWebBlink = new Runnable(){
				
				@Override
				public void run() {
					v_externalWeb.setSelected(!v_externalWeb.isSelected());
					m_handlerExternalWebBlink.postDelayed(this, 500);
				}
			};
			m_handlerExternalWebBlink = new Handler();
			m_handlerExternalWebBlink.postDelayed(m_runnnableExternalWebBlink, 500);
		}
		
	}
	
	/**
	 * Same pattern as removeBlinkInternalWeb, for the external web button.
	 */
	private void removeBlinkExternalWeb(){
		final View v_externalWeb = findViewById(R.id.reader_btn_web);
		v_externalWeb.setTag(false);
		v_externalWeb.setEnabled(false);
		v_externalWeb.setSelected(false);
		if(m_handlerExternalWebBlink != null) 
			m_handlerExternalWebBlink.removeCallbacks(m_runnnableExternalWebBlink);
	}
	
	
	/**
	 * Same pattern as blinkInternalWeb, for the video button.
	 */
	private void blinkVideo(){
		final View v_video = findViewById(R.id.reader_btn_video);
		
		if(v_video.getTag() == null || !(Boolean)v_video.getTag()){
			v_video.setTag(true);
			v_video.setEnabled(true);
			
			m_runnnableVideoBlink = new Runnable(){
				
				@Override
				public void run() {
					v_video.setSelected(!v_video.isSelected());
					m_handlerVideoBlink.postDelayed(this, 500);
				}
			};
			m_handlerVideoBlink = new Handler();
			m_handlerVideoBlink.postDelayed(m_runnnableVideoBlink, 500);
		}
		
	}
	
	/**
	 * Same pattern as removeBlinkInternalWeb, for the video button.
	 */
	private void removeBlinkVideo(){
		final View v_video = findViewById(R.id.reader_btn_video);
		v_video.setTag(false);
		v_video.setEnabled(false);
		v_video.setSelected(false);
		if(m_handlerVideoBlink != null) 
			m_handlerVideoBlink.removeCallbacks(m_runnnableVideoBlink);
	}
	
	/**
	 * Same pattern as blinkInternalWeb, for the audio button.
	 */
	private void blinkAudio(){
		final View v_audio = findViewById(R.id.reader_btn_audio);
		
		if(v_audio.getTag() == null || !(Boolean)v_audio.getTag()){
			v_audio.setTag(true);
			v_audio.setEnabled(true);
					
			m_runnnableAudio = new Runnable(){
				
				@Override
				public void run() {
					v_audio.setSelected(!v_audio.isSelected());
					m_handlerAudio.postDelayed(this, 500);
				}
			};
			m_handlerAudio = new Handler();
			m_handlerAudio.postDelayed(m_runnnableAudio, 500);
		}
		
	}
	
	/**
	 * Same pattern as removeBlinkInternalWeb, for the audio button.
	 */
	private void removeBlinkAudio(){
		final View v_audio = findViewById(R.id.reader_btn_audio);
		v_audio.setTag(false);
		v_audio.setEnabled(false);
		v_audio.setSelected(false);
		if(m_handlerAudio != null) 
			m_handlerAudio.removeCallbacks(m_runnnableAudio);
	}
	
	/**
	 * When the web activity returns OK with extras, the reader jumps to the page index it sent and
	 * refreshes the page-dependent controls; other results are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case SA_INTERNAL_WEB:
			if(resultCode==RESULT_OK){
				Bundle m_bundle = data.getExtras();
				if(m_bundle!=null){
					int pageno = m_bundle.getInt(BUNDLE_KEY.KEY_EXTRA_PAGE_INDEX.getValue());
					m_vPDF.PDFGotoPage(pageno);
					OnPageChanged(pageno);
				}
			}
			break;

		default:
			break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
}
