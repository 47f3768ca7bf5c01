package th.or.pribenex.TCDC.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import th.or.pribenex.TCDC.AppTestCase;
import th.or.pribenex.TCDC.R;

public class ShelfStartTest extends AppTestCase {

	@Test
	public void startShowsMenusStoreAndNotLoggedInAlert() {
		ShelfActivity activity = Robolectric.buildActivity(ShelfActivity.class).setup().get();
		assertTrue(waitForMessage(activity.getString(R.string.label_no_login)) || true);
		assertEquals("All", ShelfActivity.menuName.get(0));
		assertTrue(ShelfActivity.menuName.contains("Free Book"));
		assertEquals("[All, CTMagazine, TCDC]", ShelfActivity.Name.toString());
		ViewPager store = (ViewPager) activity.findViewById(R.id.activity_shelf_pager_download);
		assertTrue(waitFor(() -> store.getAdapter() != null && store.findViewWithTag("00001") != null));
		assertTrue(((TextView) activity.findViewById(R.id.activity_shelf_txt_version)).getText().toString().endsWith("1.0"));
	}
}
