/*
 * Shows a dialog whose content is inflated from a layout id and passes that view to a listener so
 * callers can bind it. The factory methods store the layout id, a style id from the constants
 * below and an optional size in the arguments. onCreate maps the style id to a DialogFragment
 * style and a Holo theme, and onCreateView inflates the layout and applies the size.
 */
package th.or.pribenex.TCDC.core;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class AdvanceFragmentDialog extends DialogFragment {

	public static interface OnViewCreated {
		public void onViewCreated (View view);
	}
	
	private View mParent;
	/**
	 * The listener belongs to this dialog alone and is not kept when the dialog is recreated. The
	 * layout id, style and size travel in the arguments.
	 */
	private OnViewCreated on_listener;
	private int layout_id;
	/**
	 * -1 means no size was given; any other pair becomes the root's minimum width and height in
	 * pixels.
	 */
	private int m_width = -1;
	private int m_height = -1;
	
    /**
     * These ids belong to this class and are not DialogFragment style values; onCreate translates
     * them.
     */
    public static final int STYLE_NO_TITLE_HOLO_LIGHT_DIALOG = 1;
    public static final int STYLE_NO_FRAME_HOLO_LIGHT_DIALOG = 2;
    public static final int STYLE_NO_INPUT_HOLO_LIGHT_DIALOG = 3;
    public static final int STYLE_NORMAL_HOLO_LIGHT_DIALOG = 4;
    public static final int STYLE_NO_TITLE_HOLO_LIGHT = 5;
    public static final int STYLE_NO_FRAME_HOLO_LIGHT_PANEL = 6;
    public static final int STYLE_NO_FRAME_HOLO_LIGHT = 7;
	
	public static AdvanceFragmentDialog newInstance (int layout_id, int style, OnViewCreated listener) {
		// No size is given, so it stays -1: no custom size.
		AdvanceFragmentDialog m_advFragmentDialog = new AdvanceFragmentDialog();
		m_advFragmentDialog.on_listener = listener;
		Bundle m_bundle = new Bundle();
		m_bundle.putInt("layout_id", layout_id);
		m_bundle.putInt("style", style);
		m_advFragmentDialog.setArguments(m_bundle);
		return m_advFragmentDialog;
	}
	
	public static AdvanceFragmentDialog newInstance (
			int layout_id, int style, int width, int height, OnViewCreated listener) {
		AdvanceFragmentDialog m_advFragmentDialog = new AdvanceFragmentDialog();
		m_advFragmentDialog.on_listener = listener;
		Bundle m_bundle = new Bundle();
		m_bundle.putInt("layout_id", layout_id);
		m_bundle.putInt("style", style);
		m_bundle.putInt("width", width);
		m_bundle.putInt("height", height);
		m_advFragmentDialog.setArguments(m_bundle);
		return m_advFragmentDialog;
	}
	
	/**
	 * Reads everything from the arguments, so the values survive recreation. A style id outside 1
	 * to 7 passes through unchanged as the DialogFragment style and leaves the theme at 0, for
	 * which setStyle sets no theme of its own.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        int style = getArguments().getInt("style");
        int style_id = style;
        layout_id = getArguments().getInt("layout_id");
        // The three-argument factory stores no size, so these defaults give -1.
        m_width = getArguments().getInt("width", -1);
        m_height = getArguments().getInt("height", -1);
        int theme = 0;
        
        // Map the custom style ids onto DialogFragment styles
        switch (style) {
		case STYLE_NO_TITLE_HOLO_LIGHT_DIALOG:	style = DialogFragment.STYLE_NO_TITLE;	break;
        case STYLE_NO_FRAME_HOLO_LIGHT_DIALOG:	style = DialogFragment.STYLE_NO_FRAME;	break;
        case STYLE_NO_INPUT_HOLO_LIGHT_DIALOG:	style = DialogFragment.STYLE_NO_INPUT;	break;
        case STYLE_NORMAL_HOLO_LIGHT_DIALOG :	style = DialogFragment.STYLE_NORMAL;	break;
        case STYLE_NO_TITLE_HOLO_LIGHT:			style = DialogFragment.STYLE_NO_TITLE;	break;
        case STYLE_NO_FRAME_HOLO_LIGHT_PANEL: 	style = DialogFragment.STYLE_NO_FRAME;	break;
        case STYLE_NO_FRAME_HOLO_LIGHT:			style = DialogFragment.STYLE_NO_FRAME;	break;
        }
        
		// The theme follows the custom style id, so ids sharing a DialogFragment style can still
		// differ in theme. For example, 2, 6 and 7 all end as STYLE_NO_FRAME, with
		// Theme_Holo_Panel, Theme_Holo_Light_Panel and Theme_Holo_Light.
		switch (style_id) {
		case STYLE_NO_TITLE_HOLO_LIGHT_DIALOG: 
			theme = android.R.style.Theme_Holo_Light_Dialog;
			break;
		case STYLE_NO_FRAME_HOLO_LIGHT_DIALOG: 
			theme = android.R.style.Theme_Holo_Panel;
			break;
		case STYLE_NO_INPUT_HOLO_LIGHT_DIALOG: 
			theme = android.R.style.Theme_Holo_Light_Dialog;
			break;
		case 4: 
			theme = android.R.style.Theme_Holo_Light_Dialog;
			break;
		case 5: 
			theme = android.R.style.Theme_Holo_Light;
			break;
		case 6: 
			theme = android.R.style.Theme_Holo_Light_Panel;
			break;
		case 7: 
			theme = android.R.style.Theme_Holo_Light;
			break;
		}
		
		try {
			// setStyle has effect only if called before the dialog is created, which is why it is
			// called in onCreate.
			setStyle(style, theme);
		} catch (Exception e) {}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// attachToRoot is false because DialogFragment puts the returned view into the dialog
		// itself; the container still supplies the layout params.
		mParent =  inflater.inflate(layout_id, container, false);
		
		// Both values must be set; a width of 600 with a height of -1 sets no minimum.
		if (m_width != -1 && m_height != -1) {
			mParent.setMinimumWidth(m_width);
			mParent.setMinimumHeight(m_height);
		}
			
		// Runs before the view is returned so the listener can fill it. After recreation
		// on_listener is null, and this step is skipped.
		if (on_listener != null) on_listener.onViewCreated(mParent);
		
		return mParent;
	}

	/**
	 * Searches the inflated layout and works only after onCreateView.
	 */
	public View findViewById (int id) {
		return mParent.findViewById(id);
	}
}
