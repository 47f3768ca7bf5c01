// Stand-in for the Radaee PDF library (a commercial native library that no registry serves), backed by Apache PDFBox.
// Only the members the app uses are here.
package com.radaee.view;

import com.radaee.reader.PDFReader;

/** The page layout of a reader view. Pages are always shown whole, fitted to the view. */
public class PDFView
{
	/** A point on a page, in PDF coordinates (origin at the bottom-left). */
	public class PDFPos
	{
		public int pageno;
		public float x;
		public float y;
	}

	private PDFReader m_reader;

	public PDFView(PDFReader reader)
	{
		m_reader = reader;
	}

	public int vGetWinW()
	{
		return m_reader.getWidth();
	}

	public int vGetWinH()
	{
		return m_reader.getHeight();
	}

	/**
	 * Shows pos's page with pos at view point (vx, vy). Pages are shown whole, so only the page
	 * number has an effect.
	 */
	public void vSetPos(PDFPos pos, int vx, int vy)
	{
		m_reader.PDFGotoPage(pos.pageno);
	}
}
