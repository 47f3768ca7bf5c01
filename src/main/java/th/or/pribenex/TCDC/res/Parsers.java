/*
 * Turns JSON arrays returned by the book services into column-style models. Each field goes to its
 * own list, and one index across all the lists is one book. parseShelfBookList merges into a model
 * the caller owns and skips ids it already knows. parseDownloadBookList builds a fresh model and
 * also saves each book's name through Shared. In both, a record that fails to read is printed and
 * skipped, and the loop goes on with the next one; parseMenuNames instead returns one string per
 * record and stops at the first failure.
 */
package th.or.pribenex.TCDC.res;

import android.content.Context;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import th.or.pribenex.TCDC.model.ModelDownloadBookList;
import th.or.pribenex.TCDC.model.ModelShelfBookList;

public class Parsers {
	
	/**
	 * Only the keys of h_bookId are consulted; its Boolean values are never read.
	 */
	public static void parseShelfBookList(Hashtable<String, Boolean> h_bookId, ModelShelfBookList m_modelShelfBookList, JSONArray m_jsResult) {
		
		for(int i = 0; i < m_jsResult.length(); i++) {
			
			try {
				
				JSONObject m_jsBook = m_jsResult.getJSONObject(i);
				String aid = m_jsBook.getString("aid");
				// Pads the id with leading zeros to at least five characters: "42" becomes
				// "00042", while "123456" stays as it is. Both duplicate checks below use the
				// padded form.
				while (aid.length() < 5) {
					aid = "0" + aid;
				}
				if (!h_bookId.containsKey(aid) && !m_modelShelfBookList.containsAid(aid)) {
					
					// Every field is read before any is added, so a record missing one adds
					// nothing and the parallel lists keep the same length.
					for (String key : new String[] {"cid", "cover_image", "is_recommend", "issue_no", "mag_name", "promotion_text", "publish_day", "publish_month", "publish_year", "vol"}) {
						m_jsBook.getString(key);
					}
					m_modelShelfBookList.addAid(aid);
					m_modelShelfBookList.addCid(m_jsBook.getString("cid"));
					m_modelShelfBookList.addCoverImage(m_jsBook.getString("cover_image"));
					m_modelShelfBookList.addIsRecommend(m_jsBook.getString("is_recommend"));
					m_modelShelfBookList.addIssueNo(m_jsBook.getString("issue_no"));
					m_modelShelfBookList.addName(m_jsBook.getString("mag_name"));
					m_modelShelfBookList.addPromotionText(m_jsBook.getString("promotion_text"));
					m_modelShelfBookList.addPublishDay(m_jsBook.getString("publish_day"));
					m_modelShelfBookList.addPublishMonth(m_jsBook.getString("publish_month"));
					m_modelShelfBookList.addPublishYear(m_jsBook.getString("publish_year"));
					m_modelShelfBookList.addVol(m_jsBook.getString("vol"));
				}
				
				// Set after each record that was either added or skipped as a duplicate. An empty
				// array, or one where every record throws, leaves the flag as it was.
				m_modelShelfBookList.setIsAlreadyLoadFromServer(true);
			}
			catch(Exception e) {
				
				// Only this record is lost; the loop continues with the next index.
				System.out.println("Parsers - parseShelfBookList " + e.toString());
			}
		}
	}
	
	/**
	 * Unlike the shelf parser, this one neither pads ids nor checks for duplicates, and each call
	 * starts a new model.
	 */
	public static ModelDownloadBookList parseDownloadBookList(Context context, JSONArray m_jsResult) {
		
		ModelDownloadBookList m_modelDownloadBookList = new ModelDownloadBookList();
		
		for(int i = 0; i < m_jsResult.length(); i++) {
			
			try {
				
				JSONObject m_jsBook = m_jsResult.getJSONObject(i);
				
				// Every field is read before any is added, so a record missing one adds nothing
				// and the parallel lists keep the same length.
				for (String key : new String[] {"aid", "cid", "cover_image", "is_recommend", "issue_no", "mag_name", "publish_day", "publish_month", "publish_year", "pub_name", "category", "vol", "total_download_android", "publisher_aid", "sale_currency_android", "sale_price_android", "total_view_android", "description"}) {
					m_jsBook.getString(key);
				}
				m_modelDownloadBookList.addAid(m_jsBook.getString("aid"));
				m_modelDownloadBookList.addCid(m_jsBook.getString("cid"));
				m_modelDownloadBookList.addCoverImage(m_jsBook.getString("cover_image"));
				m_modelDownloadBookList.addIsRecommend(m_jsBook.getString("is_recommend"));
				m_modelDownloadBookList.addIssueNo(m_jsBook.getString("issue_no"));
				m_modelDownloadBookList.addName(m_jsBook.getString("mag_name"));
				m_modelDownloadBookList.addPublishDay(m_jsBook.getString("publish_day"));
				m_modelDownloadBookList.addPublishMonth(m_jsBook.getString("publish_month"));
				m_modelDownloadBookList.addPublishYear(m_jsBook.getString("publish_year"));
				m_modelDownloadBookList.addPublisher(m_jsBook.getString("pub_name"));
				m_modelDownloadBookList.addCategory(m_jsBook.getString("category"));
				m_modelDownloadBookList.addVol(m_jsBook.getString("vol"));
				m_modelDownloadBookList.addTotalDownload(m_jsBook.getString("total_download_android"));
				m_modelDownloadBookList.addPublisherAid(m_jsBook.getString("publisher_aid"));
				m_modelDownloadBookList.addSaleCurrency(m_jsBook.getString("sale_currency_android"));
				m_modelDownloadBookList.addSalePrice(m_jsBook.getString("sale_price_android"));
				m_modelDownloadBookList.addTotalView(m_jsBook.getString("total_view_android"));
				m_modelDownloadBookList.addDescription(m_jsBook.getString("description"));
				
				// The row just added is the last one; i counts skipped records too.
				Shared.commitBookName(context, m_modelDownloadBookList.getAid(m_modelDownloadBookList.getCount() - 1), m_modelDownloadBookList.getName(m_modelDownloadBookList.getCount() - 1));
			}
			catch(Exception e) {
				
				// A failure inside Shared.commitBookName also lands here, after the row has
				// already been added.
				System.out.println("Parsers - parseDownloadBookList " + e.toString());
			}
		}
		
		return m_modelDownloadBookList;
	}
	
	/**
	 * The value under key of each record of a menu list; a reply that is no JSON array, or a
	 * record without the key, ends the list there.
	 */
	public static List<String> parseMenuNames(String str_result, String key) {
		
		List<String> m_names = new ArrayList<String>();
		try {
			JSONArray m_jsResult = new JSONArray(str_result);
			for (int i = 0; i < m_jsResult.length(); i++) {
				m_names.add(m_jsResult.getJSONObject(i).getString(key));
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		// Never null: unparseable text yields an empty list.
		return m_names;
	}
}
