package th.or.pribenex.TCDC.act;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of the category drop-down, made like ShelfActivity.menuAdapter makes them; the chosen row
 * gets its own background so that it shows apart.
 */
public class SelectedAdapter extends ArrayAdapter<String> {
	
	private int m_selectedPosition = -1;

	public SelectedAdapter(Context context, int textViewResourceId, List<String> objects) {
		super(context, textViewResourceId, objects);
	}

	public void setSelectedPosition(int position) {
		m_selectedPosition = position;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		String text = getItem(position);
		TextView listItem = new TextView(getContext());

		listItem.setText(text);
		listItem.setTag(position);
		listItem.setTextSize(15);
		listItem.setPadding(10, 10, 10, 10);
		listItem.setTextColor(Color.WHITE);
		// Dark rows keep the white text readable on a light popup panel.
		listItem.setBackgroundColor((position == m_selectedPosition) ? 0xFF0066AA : 0xFF333333);

		return listItem;
	}
}
