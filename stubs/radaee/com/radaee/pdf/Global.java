// Stand-in for the Radaee PDF library (a commercial native library that no registry serves), backed by Apache PDFBox.
// Only the members the app uses are here.
package com.radaee.pdf;

import android.content.Context;

public class Global
{
	/** ARGB colour of the ink strokes drawn from now on (see reader.PDFReader). */
	public static int inkColor = 0xFF000000;

	public static void Init(Context context)
	{
		// The native library loads its code, licence and fonts here; PDFBox needs none of that.
	}

	public static void RemoveTmp()
	{
		// The native library deletes its temporary files here; this stand-in writes none.
	}
}
