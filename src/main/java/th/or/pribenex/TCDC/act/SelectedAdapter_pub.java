package th.or.pribenex.TCDC.act;

import android.content.Context;

import java.util.List;

/**
 * Rows of the publisher drop-down; they look and mark the chosen row as the category ones do.
 */
public class SelectedAdapter_pub extends SelectedAdapter {

	public SelectedAdapter_pub(Context context, int textViewResourceId, List<String> objects) {
		super(context, textViewResourceId, objects);
	}
}
