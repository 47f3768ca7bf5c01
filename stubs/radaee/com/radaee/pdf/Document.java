// Stand-in for the Radaee PDF library (a commercial native library that no registry serves), backed by Apache PDFBox.
// Only the members the app uses are here.
package com.radaee.pdf;

import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * A PDF file opened with PDFBox. PDFBox documents are not thread-safe, and the reader view and the
 * thumbnail strip use one document from two threads, so every access locks the document.
 */
public class Document
{
	PDDocument m_pdf;
	PDFRenderer m_renderer;

	/**
	 * Returns 0 when opened, -1 for a wrong password, -3 for a damaged or non-PDF file and -10 for a
	 * file that cannot be read, as the native library does.
	 */
	public synchronized int Open(String path, String password)
	{
		File file = new File(path);
		if (!file.canRead())
			return -10;
		try
		{
			m_pdf = PDDocument.load(file, password);
			m_renderer = new PDFRenderer(m_pdf);
			return 0;
		}
		catch (InvalidPasswordException e)
		{
			return -1;
		}
		catch (IOException e)
		{
			return -3;
		}
	}

	public synchronized int GetPageCount()
	{
		if (m_pdf == null)
			return 0;
		return m_pdf.getNumberOfPages();
	}

	public synchronized float GetPageWidth(int pageno)
	{
		return pageSize(pageno)[0];
	}

	public synchronized float GetPageHeight(int pageno)
	{
		return pageSize(pageno)[1];
	}

	// The size PDFBox renders: the crop box (the media box unless the file sets one), turned by the
	// page's rotation.
	private float[] pageSize(int pageno)
	{
		if (m_pdf == null)
			return new float[] { 0, 0 };
		PDPage page = m_pdf.getPage(pageno);
		PDRectangle box = page.getCropBox();
		if (page.getRotation() % 180 != 0)
			return new float[] { box.getHeight(), box.getWidth() };
		return new float[] { box.getWidth(), box.getHeight() };
	}

	public Page GetPage(int pageno)
	{
		return new Page(this, pageno);
	}

	/** The value of the document information entry tag (e.g. "Title"), or "" when it has none. */
	public synchronized String GetMeta(String tag)
	{
		if (m_pdf == null)
			return "";
		String value = m_pdf.getDocumentInformation().getCustomMetadataValue(tag);
		return value == null ? "" : value;
	}

	public synchronized void Close()
	{
		if (m_pdf == null)
			return;
		try
		{
			m_pdf.close();
		}
		catch (IOException e)
		{
			System.out.println("Document - Close " + e.toString());
		}
		m_pdf = null;
		m_renderer = null;
	}
}
