/*
 * Holds My shelf's books as rows over eleven string vectors, one per field. A row is built by one
 * add call per field, either appended or inserted at an index; it lines up only once every vector
 * got its value at the same position. removeElement drops a row from all vectors, and filter sorts
 * row indexes once, then rebuilds every vector in that order. Two flags hold whether the list came
 * from the server and whether delete buttons show.
 */
package th.or.pribenex.TCDC.model;

import android.content.Context;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import th.or.pribenex.TCDC.core.AdvanceModel;
import th.or.pribenex.TCDC.res.Enum;
import th.or.pribenex.TCDC.res.Shared;

/**
 * The books of My shelf, one row per book, held across parallel vectors like
 * ModelDownloadBookList. Every vector must have the same length and order, since rows are read by
 * a shared index.
 */
public class ModelShelfBookList extends AdvanceModel {
	private static final long serialVersionUID = 3381926401672950814L;
	
	/**
	 * Book ids, each stored zero-padded to at least five characters; the shelf sorts by name
	 * through these and counts rows by them.
	 */
	private Vector<String> aid = new Vector<String>();
	private Vector<String> cid = new Vector<String>();
	private Vector<String> coverImage = new Vector<String>();
	private Vector<String> isRecommend = new Vector<String>();
	private Vector<String> issueNo = new Vector<String>();
	private Vector<String> name = new Vector<String>();
	private Vector<String> promotionText = new Vector<String>();
	private Vector<String> publishDay = new Vector<String>();
	private Vector<String> publishMonth = new Vector<String>();
	private Vector<String> publishYear = new Vector<String>();
	private Vector<String> vol = new Vector<String>();
	
	/**
	 * Neither flag is read or changed by this class's own methods; callers set and query them.
	 */
	private boolean isAlreadyLoadFromServer = false;
	private boolean isShowBtnDelete = false;

	public String getAid(int index) {
		return aid.get(index);
	}

	public boolean containsAid(String aid) {
		return this.aid.contains(aid);
	}

	public void addAid(String aid) {
		// Appending means inserting at the current size, so the padding below applies to both
		// overloads.
		addAid(aid, this.aid.size());
	}

	public void addAid(String aid, int index) {
		
		// Pads on the left, e.g. "42" becomes "00042" and "" becomes "00000"; ids of five or more
		// characters stay as they are. containsAid compares its argument unchanged, so an unpadded
		// id does not match a stored one.
		while (aid.length() < 5) {
			aid = "0" + aid;
		}
		
		this.aid.add(index, aid);
	}

	public void addCid(String cid) {
		this.cid.add(cid);
	}

	public void addCid(String cid, int index) {
		this.cid.add(index, cid);
	}

	public String getCoverImage(int index) {
		return coverImage.get(index);
	}

	public void addCoverImage(String coverImage) {
		this.coverImage.add(coverImage);
	}

	public void addCoverImage(String coverImage, int index) {
		this.coverImage.add(index, coverImage);
	}

	public void addIsRecommend(String isRecommend) {
		this.isRecommend.add(isRecommend);
	}

	public void addIsRecommend(String isRecommend, int index) {
		this.isRecommend.add(index, isRecommend);
	}

	public void addIssueNo(String issueNo) {
		this.issueNo.add(issueNo);
	}

	public void addIssueNo(String issueNo, int index) {
		this.issueNo.add(index, issueNo);
	}

	public String getName(int index) {
		return name.get(index);
	}

	public void addName(String name) {
		this.name.add(name);
	}

	public void addName(String name, int index) {
		this.name.add(index, name);
	}

	public void addPromotionText(String promotionText) {
		this.promotionText.add(promotionText);
	}

	public void addPromotionText(String promotionText, int index) {
		this.promotionText.add(index, promotionText);
	}

	public String getPublishDay(int index) {
		return publishDay.get(index);
	}

	public void addPublishDay(String publishDay) {
		this.publishDay.add(publishDay);
	}

	public void addPublishDay(String publishDay, int index) {
		this.publishDay.add(index, publishDay);
	}

	public String getPublishMonth(int index) {
		return publishMonth.get(index);
	}

	public void addPublishMonth(String publishMonth) {
		this.publishMonth.add(publishMonth);
	}

	public void addPublishMonth(String publishMonth, int index) {
		this.publishMonth.add(index, publishMonth);
	}

	public String getPublishYear(int index) {
		return publishYear.get(index);
	}

	public void addPublishYear(String publishYear) {
		this.publishYear.add(publishYear);
	}

	public void addPublishYear(String publishYear, int index) {
		this.publishYear.add(index, publishYear);
	}

	public void addVol(String vol) {
		this.vol.add(vol);
	}

	public void addVol(String vol, int index) {
		this.vol.add(index, vol);
	}

	/**
	 * The row count is the length of aid alone; the other vectors are taken to be the same length.
	 */
	public int getCount() {
		return aid.size();
	}

	/**
	 * Removes the row at index from every vector.
	 */
	public void removeElement(int index) {
		// A vector shorter than index throws here, after the vectors before it have already lost
		// their row.
		aid.remove(index);
		cid.remove(index);
		coverImage.remove(index);
		isRecommend.remove(index);
		issueNo.remove(index);
		name.remove(index);
		promotionText.remove(index);
		publishDay.remove(index);
		publishMonth.remove(index);
		publishYear.remove(index);
		vol.remove(index);
	}

	public boolean isAlreadyLoadFromServer() {
		return isAlreadyLoadFromServer;
	}

	public void setIsAlreadyLoadFromServer(boolean isAlreadyLoadFromServer) {
		this.isAlreadyLoadFromServer = isAlreadyLoadFromServer;
	}

	public boolean isShowBtnDelete() {
		return isShowBtnDelete;
	}

	public void setIsShowBtnDelete(boolean isShowBtnDelete) {
		this.isShowBtnDelete = isShowBtnDelete;
	}

	/**
	 * Reorders all parallel vectors together: FILTER_DATE puts the newest publish date first, any
	 * other value sorts by the book name stored with Shared, ascending.
	 */
	public void filter(final Context context, int filter) {

		// sort: the row indexes are sorted, so rows with the same date or name keep their order
		Vector<Integer> newOrder = new Vector<Integer>();
		
		// Starts from the identity order 0..n-1, where n is the number of aids.
		for (int i = 0; i < aid.size(); i++) {
			newOrder.add(i);
		}
		
		if (filter == Enum.FILTER_DATE) {
			Collections.sort(newOrder, new Comparator<Integer>() {
				SimpleDateFormat f = new SimpleDateFormat("ddMMyyyy");
				
				public int compare(Integer o1, Integer o2) {
					try {
						// Comparing o2's date against o1's gives descending order, newest first;
						// if either date fails to parse, the code below decides.
						return f.parse(publishDay.get(o2) + publishMonth.get(o2) + publishYear.get(o2)).compareTo(f.parse(publishDay.get(o1) + publishMonth.get(o1) + publishYear.get(o1)));
					} catch (ParseException e) {
						e.printStackTrace();
					}
					
					// An unparseable date goes after every date and ties with another unparseable
					// one.
					String d1 = publishDay.get(o1) + publishMonth.get(o1) + publishYear.get(o1);
					String d2 = publishDay.get(o2) + publishMonth.get(o2) + publishYear.get(o2);
					// This parse overload returns null rather than throwing, so each side scores 1
					// when unparseable and 0 otherwise: o1 bad and o2 good gives 1 - 0 = 1,
					// placing o1 after o2.
					return (f.parse(d1, new ParsePosition(0)) == null ? 1 : 0) - (f.parse(d2, new ParsePosition(0)) == null ? 1 : 0);
				}
			});
		} else {
			Collections.sort(newOrder, new Comparator<Integer>() {
				public int compare(Integer o1, Integer o2) {
					// Names are looked up in Shared by aid rather than taken from the name vector,
					// and String.compareTo orders by character code, so "B" sorts before "a".
					return Shared.getBookName(context, aid.get(o1), "").compareTo(Shared.getBookName(context, aid.get(o2), ""));
				}
			});
		}
		
		// Every vector is refilled in the new row order, keeping the same Vector objects in the
		// fields.
		reorder(aid, newOrder);
		// Every vector is reordered with the indexes sorted from aid; a shorter vector throws
		// inside reorder, and a longer one keeps only as many values as aid has.
		reorder(cid, newOrder);
		reorder(coverImage, newOrder);
		reorder(isRecommend, newOrder);
		reorder(issueNo, newOrder);
		reorder(name, newOrder);
		reorder(promotionText, newOrder);
		reorder(publishDay, newOrder);
		reorder(publishMonth, newOrder);
		reorder(publishYear, newOrder);
		reorder(vol, newOrder);
	}
	
	private static void reorder(Vector<String> vector, Vector<Integer> newOrder) {
		// The copy is needed because the vector is emptied before it is refilled; e.g. newOrder
		// [2, 0, 1] turns [a, b, c] into [c, a, b].
		Vector<String> old = new Vector<String>(vector);
		
		vector.removeAllElements();
		
		for (int i = 0; i < newOrder.size(); i++) {
			vector.add(old.get(newOrder.get(i)));
		}
	}
}
