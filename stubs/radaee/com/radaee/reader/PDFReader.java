// Stand-in for the Radaee PDF library (a commercial native library that no registry serves), backed by Apache PDFBox.
// Only the members the app uses are here.
package com.radaee.reader;

import java.util.ArrayList;
import java.util.HashMap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.pdf.Matrix;
import com.radaee.pdf.Page;
import com.radaee.view.PDFVPage;
import com.radaee.view.PDFView;

/**
 * The reader view. It shows the current page fitted to the view (in dual view, style 6, the
 * page's spread: page 0 alone, then pages (1, 2), (3, 4)...), turns pages on a horizontal swipe and
 * reports each page change to its listener. While annotation mode is on, touches draw ink strokes
 * in Global.inkColor; the strokes live in this view only and are not written to the file.
 */
public class PDFReader extends View
{
	public interface PDFReaderListener
	{
		public void OnPageChanged(int pageno);
		public void OnAnnotClicked(PDFVPage vpage, Page.Annotation annot);
		public void OnSelectEnd(String text);
		public void OnOpenURI(String uri);
		public void OnOpenMovie(String path);
		public void OnOpenSound(int[] paras, String path);
		public void OnOpenAttachment(String path);
		public void OnOpen3D(String path);
	}

	private static final int STYLE_DUAL = 6;
	// ink line width, in PDF units, so it scales with the page
	private static final float INK_WIDTH = 3;

	// One ink line on a page, in PDF units from the page's top-left corner.
	private static class Stroke
	{
		int m_pageno;
		int m_color;
		Path m_path = new Path();
	}

	private Document m_doc;
	private PDFReaderListener m_listener;
	private PDFView m_view;
	private int m_style;
	private int m_pageno;
	private HashMap<Integer, Bitmap> m_bmps = new HashMap<Integer, Bitmap>();
	private Paint m_inkPaint;

	// kept ink annotations, each the strokes of one annotation session
	private ArrayList<ArrayList<Stroke>> m_inks = new ArrayList<ArrayList<Stroke>>();
	// the annotation in progress; null while annotation mode is off
	private ArrayList<Stroke> m_ink;
	private Stroke m_stroke;
	private float[] m_strokeRect;
	private float m_downX;

	public PDFReader(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		m_view = new PDFView(this);
		m_inkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		m_inkPaint.setStyle(Paint.Style.STROKE);
		m_inkPaint.setStrokeWidth(INK_WIDTH);
		m_inkPaint.setStrokeCap(Paint.Cap.ROUND);
		m_inkPaint.setStrokeJoin(Paint.Join.ROUND);
	}

	/** Shows doc from page 0. The flag is not used by this stand-in. */
	public void PDFOpen(Document doc, boolean flag, PDFReaderListener listener)
	{
		m_doc = doc;
		m_listener = listener;
		m_pageno = 0;
		m_bmps.clear();
		invalidate();
	}

	public Document PDFGetDoc()
	{
		return m_doc;
	}

	public PDFView PDFgetView()
	{
		return m_view;
	}

	/** 6 shows spreads of two pages; any other style shows one page. */
	public void PDFSetView(int style)
	{
		m_style = style;
		invalidate();
	}

	/** Goes to pageno and tells the listener; a page out of range or already current is ignored. */
	public void PDFGotoPage(int pageno)
	{
		if (m_doc == null || pageno < 0 || pageno >= m_doc.GetPageCount() || pageno == m_pageno)
			return;
		m_pageno = pageno;
		invalidate();
		if (m_listener != null)
			m_listener.OnPageChanged(pageno);
	}

	/** Lets go of the document; the caller closes it. */
	public void PDFClose()
	{
		m_doc = null;
		m_listener = null;
		m_bmps.clear();
		invalidate();
	}

	/** Turns annotation mode on: touches draw ink. */
	public void PDFPerformAnnot()
	{
		if (m_ink == null)
			m_ink = new ArrayList<Stroke>();
	}

	/** Turns annotation mode off and keeps the strokes drawn in it. */
	public void PDFEndAnnot()
	{
		if (m_ink != null && !m_ink.isEmpty())
			m_inks.add(m_ink);
		m_ink = null;
		m_stroke = null;
		invalidate();
	}

	/** Turns annotation mode off and drops the strokes drawn in it. */
	public void PDFRemoveAnnot()
	{
		m_ink = null;
		m_stroke = null;
		invalidate();
	}

	/** Drops the last kept ink annotation. */
	public void undoInkAnnot()
	{
		if (!m_inks.isEmpty())
			m_inks.remove(m_inks.size() - 1);
		invalidate();
	}

	/** Drops every kept ink annotation. */
	public void clearInkAnnot()
	{
		m_inks.clear();
		invalidate();
	}

	// the pages on screen
	private int[] visiblePages()
	{
		if (m_style != STYLE_DUAL || m_pageno == 0)
			return new int[] { m_pageno };
		int first = m_pageno % 2 == 1 ? m_pageno : m_pageno - 1;
		if (first + 1 >= m_doc.GetPageCount())
			return new int[] { first };
		return new int[] { first, first + 1 };
	}

	// { left, top, scale } of visible page i of n: each page fits its share of the width, a single
	// page is centred and two pages meet in the middle.
	private float[] pageRect(int pageno, int i, int n)
	{
		float w = m_doc.GetPageWidth(pageno);
		float h = m_doc.GetPageHeight(pageno);
		float cell = (float) getWidth() / n;
		float scale = Math.min(cell / w, getHeight() / h);
		float left;
		if (n == 1)
			left = (getWidth() - w * scale) / 2;
		else if (i == 0)
			left = cell - w * scale;
		else
			left = cell;
		return new float[] { left, (getHeight() - h * scale) / 2, scale };
	}

	// the page drawn at scale, kept while it stays on screen at that size
	private Bitmap pageBitmap(int pageno, float scale)
	{
		float h = m_doc.GetPageHeight(pageno);
		int bw = Math.max(1, (int) (m_doc.GetPageWidth(pageno) * scale));
		int bh = Math.max(1, (int) (h * scale));
		Bitmap bmp = m_bmps.get(pageno);
		if (bmp != null && bmp.getWidth() == bw && bmp.getHeight() == bh)
			return bmp;
		bmp = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.WHITE);
		Page page = m_doc.GetPage(pageno);
		Matrix mat = new Matrix(scale, -scale, 0, h * scale);
		page.RenderToBmp(bmp, mat);
		mat.Destroy();
		page.Close();
		return bmp;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if (m_doc == null || m_doc.GetPageCount() == 0 || getWidth() == 0 || getHeight() == 0)
			return;
		int[] pages = visiblePages();
		HashMap<Integer, Bitmap> bmps = new HashMap<Integer, Bitmap>();
		for (int i = 0; i < pages.length; i++)
		{
			float[] r = pageRect(pages[i], i, pages.length);
			Bitmap bmp = pageBitmap(pages[i], r[2]);
			bmps.put(pages[i], bmp);
			canvas.drawBitmap(bmp, r[0], r[1], null);

			canvas.save();
			canvas.translate(r[0], r[1]);
			canvas.scale(r[2], r[2]);
			for (ArrayList<Stroke> ink : m_inks)
				drawInk(canvas, ink, pages[i]);
			if (m_ink != null)
				drawInk(canvas, m_ink, pages[i]);
			canvas.restore();
		}
		// pages no longer on screen let go of their bitmaps
		m_bmps = bmps;
	}

	private void drawInk(Canvas canvas, ArrayList<Stroke> ink, int pageno)
	{
		for (Stroke stroke : ink)
		{
			if (stroke.m_pageno != pageno)
				continue;
			m_inkPaint.setColor(stroke.m_color);
			canvas.drawPath(stroke.m_path, m_inkPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (m_doc == null || m_doc.GetPageCount() == 0)
			return false;
		if (m_ink != null)
		{
			inkTouch(event);
			return true;
		}
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
		{
			m_downX = event.getX();
		}
		else if (event.getActionMasked() == MotionEvent.ACTION_UP)
		{
			// a swipe over a fifth of the width turns to the next or previous page (or spread)
			float dx = event.getX() - m_downX;
			int[] pages = visiblePages();
			if (dx < -getWidth() / 5f)
				PDFGotoPage(pages[pages.length - 1] + 1);
			else if (dx > getWidth() / 5f)
				PDFGotoPage(pages[0] - 1);
		}
		return true;
	}

	// A stroke starts on the page under the finger and is kept in that page's units.
	private void inkTouch(MotionEvent event)
	{
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
		{
			m_stroke = null;
			int[] pages = visiblePages();
			for (int i = 0; i < pages.length; i++)
			{
				float[] r = pageRect(pages[i], i, pages.length);
				float px = (event.getX() - r[0]) / r[2];
				float py = (event.getY() - r[1]) / r[2];
				if (px >= 0 && py >= 0 && px <= m_doc.GetPageWidth(pages[i]) && py <= m_doc.GetPageHeight(pages[i]))
				{
					m_stroke = new Stroke();
					m_stroke.m_pageno = pages[i];
					m_stroke.m_color = Global.inkColor;
					m_stroke.m_path.moveTo(px, py);
					m_strokeRect = r;
					m_ink.add(m_stroke);
					break;
				}
			}
		}
		else if (m_stroke != null)
		{
			m_stroke.m_path.lineTo((event.getX() - m_strokeRect[0]) / m_strokeRect[2], (event.getY() - m_strokeRect[1]) / m_strokeRect[2]);
			if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL)
				m_stroke = null;
		}
		invalidate();
	}
}
