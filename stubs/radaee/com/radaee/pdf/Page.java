// Stand-in for the Radaee PDF library (a commercial native library that no registry serves), backed by Apache PDFBox.
// Only the members the app uses are here.
package com.radaee.pdf;

import java.awt.image.BufferedImage;

import android.graphics.Bitmap;

public class Page
{
	/** An annotation on a page; the app only names the type in a listener callback. */
	public class Annotation
	{
	}

	private Document m_doc;
	private int m_pageno;

	Page(Document doc, int pageno)
	{
		m_doc = doc;
		m_pageno = pageno;
	}

	/**
	 * Draws the page into bmp through mat: PDFBox renders it at the matrix's x scale, and the pixels
	 * go to the page's top-left corner in the bitmap, clipped to the bitmap. The matrix's signs set
	 * only the position; the page is not mirrored. Returns false when the page cannot be drawn.
	 */
	public boolean RenderToBmp(Bitmap bmp, Matrix mat)
	{
		BufferedImage img;
		float w, h;
		synchronized (m_doc)
		{
			if (m_doc.m_renderer == null)
				return false;
			w = m_doc.GetPageWidth(m_pageno);
			h = m_doc.GetPageHeight(m_pageno);
			try
			{
				img = m_doc.m_renderer.renderImage(m_pageno, Math.abs(mat.m_sx));
			}
			catch (Exception e)
			{
				System.out.println("Page - RenderToBmp " + e.toString());
				return false;
			}
		}
		int iw = img.getWidth();
		int ih = img.getHeight();
		int left = Math.round(mat.m_x0 + Math.min(0, mat.m_sx * w));
		int top = Math.round(mat.m_y0 + Math.min(0, mat.m_sy * h));
		int x = Math.max(0, left);
		int y = Math.max(0, top);
		int cw = Math.min(bmp.getWidth(), left + iw) - x;
		int ch = Math.min(bmp.getHeight(), top + ih) - y;
		if (cw <= 0 || ch <= 0)
			return true;
		int[] pixels = img.getRGB(x - left, y - top, cw, ch, null, 0, cw);
		bmp.setPixels(pixels, 0, cw, x, y, cw, ch);
		return true;
	}

	public void Close()
	{
		// Nothing native to free; the page only names its document and index.
	}
}
