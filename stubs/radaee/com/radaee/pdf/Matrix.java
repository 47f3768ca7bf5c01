// Stand-in for the Radaee PDF library (a commercial native library that no registry serves), backed by Apache PDFBox.
// Only the members the app uses are here.
package com.radaee.pdf;

/**
 * Maps a PDF point (x, y) to the bitmap point (x0 + sx * x, y0 + sy * y). PDF space grows upward,
 * so callers pass a negative sy and the bottom edge of the page area as y0.
 */
public class Matrix
{
	float m_sx;
	float m_sy;
	float m_x0;
	float m_y0;

	public Matrix(float sx, float sy, float x0, float y0)
	{
		m_sx = sx;
		m_sy = sy;
		m_x0 = x0;
		m_y0 = y0;
	}

	public void Destroy()
	{
		// Nothing native to free.
	}
}
