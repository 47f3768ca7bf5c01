// Stand-in for the Radaee PDF library (a commercial native library that no registry serves), backed by Apache PDFBox.
// Only the members the app uses are here.
package com.radaee.view;

/** A page as laid out in the view; the app only names the type in a listener callback. */
public class PDFVPage
{
}
