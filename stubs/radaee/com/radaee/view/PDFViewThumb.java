// Stand-in for the Radaee PDF library (a commercial native library that no registry serves), backed by Apache PDFBox.
// Only the members the app uses are here: the app draws its own thumbnail strip and keeps only this listener.
package com.radaee.view;

public class PDFViewThumb
{
	public interface PDFThumbListener
	{
		public void OnPageClicked(int pageno);
	}
}
