/*
 * Checks that ModelShelfBookList keeps its per-field lists lined up by index. Inserting every
 * field at 0 and removing an index must move whole rows, and filter(context, mode) must reorder
 * whole rows, in date order or by the name stored in Shared. Rows are read back as "aid name cover
 * ddMMyyyy", so a field that falls out of line shows up in the compared text.
 */
package th.or.pribenex.TCDC.model;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import th.or.pribenex.TCDC.AppTestCase;
import th.or.pribenex.TCDC.res.Shared;

/** The My-shelf list: rows stay whole when inserted first or removed, and both shelf orders, a book listed twice included. */
public class ModelShelfBookListTest extends AppTestCase {

	@Test
	public void insertFirstAndRemoveMoveWholeRows() {
		ModelShelfBookList list = new ModelShelfBookList();
		addRow(list, "2", "Second", "01012026");
		addRow(list, "3", "Third", "02012026");
		// Each field is inserted at index 0, so the new row goes in front of the two added with
		// addRow. The aid "1" reads back as "00001".
		list.addAid("1", 0);
		list.addCid("6", 0);
		list.addCoverImage("tcdcbook/00001/", 0);
		list.addIsRecommend("1", 0);
		list.addIssueNo("1", 0);
		list.addName("First", 0);
		list.addPromotionText("", 0);
		list.addPublishDay("10", 0);
		list.addPublishMonth("12", 0);
		list.addPublishYear("2026", 0);
		list.addVol("1", 0);

		assertEquals(List.of("00001 First tcdcbook/00001/ 10122026", "00002 Second tcdcbook/00002/ 01012026", "00003 Third tcdcbook/00003/ 02012026"), rows(list));

		// Removing index 1 must drop "Second" from every field, not just the aid.
		list.removeElement(1);
		assertEquals(List.of("00001 First tcdcbook/00001/ 10122026", "00003 Third tcdcbook/00003/ 02012026"), rows(list));
	}

	@Test
	public void filterOrdersByNewestDateOrByStoredName() {
		Context context = RuntimeEnvironment.getApplication();
		ModelShelfBookList list = new ModelShelfBookList();
		addRow(list, "1", "Zeta", "20122025");
		addRow(list, "2", "Able", "15012026");
		addRow(list, "3", "Mid", "15012026");
		addRow(list, "4", "Nine", "01062025");
		// the same book twice, as a reload can list it: every row is placed
		addRow(list, "2", "Again", "15012026");
		Shared.commitBookName(context, "00001", "Alpha");
		Shared.commitBookName(context, "00002", "Delta");
		Shared.commitBookName(context, "00003", "Charlie");
		Shared.commitBookName(context, "00004", "Bravo");

		// Mode 0 puts the newest date first: the three 15012026 rows keep the order they were
		// added, then 20122025, then 01062025.
		list.filter(context, 0);
		assertEquals(List.of("00002 Able tcdcbook/00002/ 15012026", "00003 Mid tcdcbook/00003/ 15012026", "00002 Again tcdcbook/00002/ 15012026", "00001 Zeta tcdcbook/00001/ 20122025", "00004 Nine tcdcbook/00004/ 01062025"), rows(list));

		// Mode 1 sorts by the name saved in Shared, not the row's own name: Alpha (00001), Bravo
		// (00004), Charlie (00003), then Delta (00002) twice, with both 00002 rows kept in the
		// order they were added.
		list.filter(context, 1);
		assertEquals(List.of("00001 Zeta tcdcbook/00001/ 20122025", "00004 Nine tcdcbook/00004/ 01062025", "00003 Mid tcdcbook/00003/ 15012026", "00002 Able tcdcbook/00002/ 15012026", "00002 Again tcdcbook/00002/ 15012026"), rows(list));
	}

	private static void addRow(ModelShelfBookList list, String aid, String name, String ddMMyyyy) {
		list.addAid(aid);
		list.addCid("6");
		// Prefixing "0000" gives a five-digit folder only for a one-digit aid, such as
		// "tcdcbook/00002/".
		list.addCoverImage("tcdcbook/0000" + aid + "/");
		list.addIsRecommend("0");
		list.addIssueNo("1");
		list.addName(name);
		list.addPromotionText("");
		// The date string is split as ddMMyyyy, so "15012026" gives day 15, month 01 and year
		// 2026.
		list.addPublishDay(ddMMyyyy.substring(0, 2));
		list.addPublishMonth(ddMMyyyy.substring(2, 4));
		list.addPublishYear(ddMMyyyy.substring(4));
		list.addVol("1");
	}

	private static List<String> rows(ModelShelfBookList list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			rows.add(list.getAid(i) + " " + list.getName(i) + " " + list.getCoverImage(i) + " " + list.getPublishDay(i) + list.getPublishMonth(i) + list.getPublishYear(i));
		}
		return rows;
	}
}
