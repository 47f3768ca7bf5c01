/*
 * Shows a horizontal strip with one panel per PDF page, each an image above a one-based page
 * number, and fills the images in the background. initialDocument builds every panel at once, then
 * after a delay asyncRender walks the pages in order. For each page it either loads a PNG cached
 * in the book's folder or draws the page with the PDF library and saves it there. Images reach the
 * ImageViews on the activity's UI thread, found by panel index, so panel i must stay page i. A
 * click reports the panel's zero-based page to the listener, and thumbClose stops the rendering.
 */
package th.or.pribenex.TCDC.customui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.radaee.pdf.Document;
import com.radaee.pdf.Matrix;
import com.radaee.pdf.Page;
import com.radaee.view.PDFViewThumb;

import java.io.File;
import java.io.FileOutputStream;

import th.or.pribenex.TCDC.R;
import th.or.pribenex.TCDC.core.AdvanceFragmentActivity;
import th.or.pribenex.TCDC.res.Utils;

public class ThumbnailView extends HorizontalScrollView 
{
	private AdvanceFragmentActivity act;
	
	private AsyncTask<Integer, Integer, Void> m_async;
	private boolean m_closed;
	private LinearLayout m_thumbPanel;
	private Bitmap m_bmpThumb;
	private Paint m_paint;
	private PDFViewThumb.PDFThumbListener listener;
	
	private String bookId;
	
	private int iw;
	private int ih;

	public ThumbnailView(Context context) 
	{
		super(context);
		initView(context);
	}
	
	public ThumbnailView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initView(context);
	}
	
	public ThumbnailView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		initView(context);
	}
	
	private void initView(Context c)
	{
		// The context must be an AdvanceFragmentActivity or this cast throws; its screen size and
		// density set the thumbnail sizes and gaps.
		act = (AdvanceFragmentActivity) c;
		
		m_paint = new Paint();
		m_thumbPanel = new LinearLayout(c);
		m_thumbPanel.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		
		addView(m_thumbPanel);
	}

	public void initialDocument(Context c, final Document doc, String bookId)
	{
		// A null document or an empty book id leaves the strip empty and starts no rendering.
		if (doc == null)
			return;
		
		if (bookId == null || bookId.equals(""))
			return;
		
		// เก็บไว้ใช้สร้าง path ใน async 
		this.bookId = bookId;
		
		// กำหนดขนาดรูป
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			// Sizes come from the screen height in portrait and the width in landscape; a
			// 1900-pixel side gives 200 by 223, the cast truncating 223.5.
			iw = (int)(act.getScreenHeight() / 9.5);
			ih = (int)(act.getScreenHeight() / 8.5);
		} else {
			iw = (int)(act.getScreenWidth() / 9.5);
			ih = (int)(act.getScreenWidth() / 8.5);
		}

		final int pcount = doc.GetPageCount();		
		for (int i = 0; i < pcount; i++)
		{
			LayoutParams layout_params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// กำหนด gap ระหว่างรูป
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				layout_params.setMargins(0, 0, 0, (int)(10 * act.getDensity()));
			else
				layout_params.setMargins(0, 0, (int)(10 * act.getDensity()), 0);
			
			final LinearLayout m_childThumbPanel = new LinearLayout(act);
			// The id is the zero-based page index, which the click listener passes on as the page
			// number.
			m_childThumbPanel.setId(i);
			m_childThumbPanel.setOrientation(LinearLayout.VERTICAL);
			m_childThumbPanel.setGravity(Gravity.CENTER_HORIZONTAL);
			m_childThumbPanel.setLayoutParams(layout_params);
			m_childThumbPanel.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					// A click that comes before a listener is set is ignored.
					if (listener != null)
						listener.OnPageClicked(v.getId());
				}
			});
			
			final ImageView m_thumb = new ImageView(act);
			m_thumb.setLayoutParams(new FrameLayout.LayoutParams(iw, ih));
			m_thumb.setAdjustViewBounds(true);
			
			TextView m_txtPageNumber = new TextView(act);
			m_txtPageNumber.setGravity(Gravity.CENTER);
			m_txtPageNumber.setPadding(0, (int)(5 * act.getDensity()), 0, 0);
			m_txtPageNumber.setTypeface(Typeface.DEFAULT_BOLD);
			m_txtPageNumber.setText((i + 1) + "");
			m_txtPageNumber.setTextSize(c.getResources().getInteger(R.integer.activity_pdf_reader_thumbnail_textsize));
			m_txtPageNumber.setTextColor(Color.WHITE);
			
			m_childThumbPanel.addView(m_thumb);
			m_childThumbPanel.addView(m_txtPageNumber);
			
			m_thumbPanel.addView(m_childThumbPanel);
		}
		
		Handler handler = new Handler();
		// Rendering starts one second after the panels are built, on the thread that called this
		// method, unless thumbClose was called in that second.
		handler.postDelayed(new Runnable() 
		{
			@Override
			public void run() {
				if (!m_closed)
					asyncRender(doc);
			}				
		}, 1000);
	}
	
	public void setPDFThumbListener(PDFViewThumb.PDFThumbListener listener)
	{
		this.listener = listener;
	}
	
	/**
	 * Scrolls the strip so that the thumbnail of the zero-based page pageno sits in the middle,
	 * as far as the strip's ends allow. The strip is empty when no document was set.
	 */
	public void thumbGotoPage(int pageno)
	{
		View m_childThumbPanel = m_thumbPanel.getChildAt(pageno);
		if (m_childThumbPanel != null)
			scrollTo(m_childThumbPanel.getLeft() - (getWidth() - m_childThumbPanel.getWidth()) / 2, 0);
	}
	
	private void asyncRender(final Document doc)
	{
		// The task is kept in m_async so thumbClose can cancel it, and it runs on the shared
		// thread pool with the page count as params[0].
		m_async = new AsyncTask<Integer, Integer, Void>() 
		{
			@Override
			protected Void doInBackground(Integer... params) 
			{					
				// Panels are read back by child index, so child i must be page i as built in
				// initialDocument. A cancelled task stops before its next page.
				for (int i = 0; i < params[0] && !isCancelled(); ++i)
				{
					final int page = i;
					final Page d_page = doc.GetPage(page);
					final float w = doc.GetPageWidth(page);
					final float h = doc.GetPageHeight(page);
					float ratiox, ratioy;
					
					final LinearLayout m_childThumbPanel = (LinearLayout)m_thumbPanel.getChildAt(page);
					// Cached thumbnails are stored per book and named by the zero-based page index
					// with a .png extension.
					final File thumbFile = new File(Utils.BOOKDOSE_MAIN_PATH + "/pdf/.thumbnail/" + bookId, i + ".png");
					if (thumbFile.exists())
					{												
						act.runOnUiThread(new Runnable() 
						{
							@Override
							public void run()
							{
								// local bitmap, so the render loop's shared field is not overwritten from the UI thread
								Bitmap bmpCached = BitmapFactory.decodeFile(thumbFile.getAbsolutePath());
								final ImageView m_thumb = (ImageView)m_childThumbPanel.getChildAt(0);
								m_thumb.setImageBitmap(bmpCached);
							}
						});
					}
					else
					{
						// A new bitmap is made for each page and cleared to transparent, so the
						// area outside the scaled page stays see-through.
						m_bmpThumb = Bitmap.createBitmap(iw, ih, Bitmap.Config.ARGB_8888);
						m_bmpThumb.eraseColor(Color.TRANSPARENT);
											
						// scale to fit the page into the thumbnail
						ratiox = iw / w;
						ratioy = ih / h;						
											
						if (ratiox > ratioy)
							ratiox = ratioy;
						
						Canvas canvas = new Canvas(m_bmpThumb);
						m_paint.setARGB(255, 255, 255, 255);
						// A white sheet is painted under the page, covering only the scaled page
						// area.
						canvas.drawRect((iw - w * ratiox)/2, (ih - h * ratiox)/2, (iw + w * ratiox)/2, (ih + h * ratiox)/2, m_paint);
						// The negative y scale, with its origin at the bottom edge of the page
						// area, turns the PDF's upward y axis into the bitmap's downward one.
						Matrix mat = new Matrix(ratiox, -ratiox, (iw - w * ratiox)/2, (ih + h * ratiox)/2);
						d_page.RenderToBmp(m_bmpThumb, mat);
						mat.Destroy();
						
						// keep this page's bitmap; the field is reassigned by the next iteration
						final Bitmap bmpPage = m_bmpThumb;
						act.runOnUiThread(new Runnable() {
							@Override
							public void run() 
							{
								final ImageView m_thumb = (ImageView) m_childThumbPanel.getChildAt(0);
								m_thumb.setImageBitmap(bmpPage);
							}
						});
					}
					// The page is closed before the save, since only the bitmap is needed from
					// this point.
					d_page.Close();
					
					// Only a page rendered in this pass reaches the save, so m_bmpThumb is the
					// bitmap just drawn, and the next run takes the cached branch for it. A failed
					// write, such as one into a folder that does not exist, is logged and the loop
					// moves on to the next page.
					if (!thumbFile.exists())
					{
						try
						{
							FileOutputStream fOut = new FileOutputStream(thumbFile);
		    				m_bmpThumb.compress(Bitmap.CompressFormat.PNG, 100, fOut);
							fOut.flush();
							fOut.close();		    				
						}
						catch (Exception e)
						{
							System.out.println("Thumbnail - asyncRender " + e.toString());
						}
					}
				}
				return null;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, doc.GetPageCount());
	}

	/**
	 * Cancels the render task if one was started, and keeps one from starting later.
	 */
	public void thumbClose()
	{
		// The delayed start in initialDocument also reads this flag before it begins rendering.
		m_closed = true;
		if (m_async != null)
			m_async.cancel(true);
	}
}
