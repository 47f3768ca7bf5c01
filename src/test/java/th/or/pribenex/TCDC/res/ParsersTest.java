/*
 * Feeds JSON arrays to Parsers.parseDownloadBookList and Parsers.parseShelfBookList, where the
 * first record lacks one field and the second is complete. The lists must skip the broken record
 * entirely and add the next one with every field in line. storeBook builds on shelfBook by adding
 * the store-only fields.
 */
package th.or.pribenex.TCDC.res;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import th.or.pribenex.TCDC.AppTestCase;
import th.or.pribenex.TCDC.model.ModelDownloadBookList;
import th.or.pribenex.TCDC.model.ModelShelfBookList;

/** The server's book lists as the store and My shelf read them: a record missing a field adds no part row. */
public class ParsersTest extends AppTestCase {

	@Test
	public void storeRecordWithoutDescriptionAddsNothingAndTheNextRowStaysWhole() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		JSONObject noDescription = storeBook("7", "Colour Notes");
		noDescription.remove("description");
		JSONArray answer = new JSONArray().put(noDescription).put(storeBook("8", "Workshop Handbook"));

		ModelDownloadBookList list = Parsers.parseDownloadBookList(context, answer);

		assertEquals(1, list.getCount());
		assertEquals("00008 Workshop Handbook About 8", list.getAid(0) + " " + list.getName(0) + " " + list.getDescription(0));
		// Parsing the store list also saves the book name in Shared under the padded aid.
		assertEquals("Workshop Handbook", Shared.getBookName(context, "00008", ""));
	}

	@Test
	public void shelfRecordWithoutPublishDayAddsNothingAndTheNextRowStaysWhole() throws Exception {
		JSONObject noDay = shelfBook("7", "Colour Notes");
		noDay.remove("publish_day");
		JSONArray answer = new JSONArray().put(noDay).put(shelfBook("8", "Workshop Handbook"));
		ModelShelfBookList list = new ModelShelfBookList();

		// An empty Hashtable is passed as the first argument.
		Parsers.parseShelfBookList(new Hashtable<String, Boolean>(), list, answer);

		assertEquals(1, list.getCount());
		// publish_day "0" + "8" gives "08", which with month "03" and year "2026" reads
		// "08032026".
		assertEquals("00008 Workshop Handbook 08032026", list.getAid(0) + " " + list.getName(0) + " " + list.getPublishDay(0) + list.getPublishMonth(0) + list.getPublishYear(0));
	}

	private static JSONObject storeBook(String aid, String name) throws Exception {
		return shelfBook(aid, name).put("pub_name", "TCDC").put("category", "Book").put("total_download_android", "3")
				.put("publisher_aid", "1").put("sale_currency_android", "THB").put("sale_price_android", "0")
				.put("total_view_android", "5").put("description", "About " + aid);
	}

	private static JSONObject shelfBook(String aid, String name) throws Exception {
		// The "0000" and "0" prefixes yield five- and two-digit values only for one-digit aids.
		return new JSONObject().put("aid", aid).put("cid", "6").put("cover_image", "tcdcbook/0000" + aid + "/")
				.put("is_recommend", "0").put("issue_no", "1").put("mag_name", name).put("promotion_text", "")
				.put("publish_day", "0" + aid).put("publish_month", "03").put("publish_year", "2026").put("vol", "1");
	}
}
