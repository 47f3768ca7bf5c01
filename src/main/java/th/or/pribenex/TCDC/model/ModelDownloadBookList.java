/*
 * Holds a list of downloadable books as eighteen parallel vectors of strings, where index i in
 * every vector belongs to the same book. Each book must be added with one call to every add method
 * so that the vectors grow in step; getCount takes its size from the aid vector alone. isNew marks
 * books published within the last fifteen days. filter rebuilds all vectors in a new order, newest
 * date first or by book name, and uses the aid values to keep track of which books it has already
 * placed.
 */
package th.or.pribenex.TCDC.model;

import android.content.Context;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Vector;

import th.or.pribenex.TCDC.core.AdvanceModel;
import th.or.pribenex.TCDC.res.Enum;
import th.or.pribenex.TCDC.res.Shared;

public class ModelDownloadBookList extends AdvanceModel {
	private static final long serialVersionUID = 5210536125351257970L;
	
	/**
	 * Every vector must hold the same number of entries, because filter reads each one at every
	 * index below the size of aid.
	 */
	private Vector<String> publishDay = new Vector<String>();
	private Vector<String> vol = new Vector<String>();
	private Vector<String> coverImage = new Vector<String>();
	private Vector<String> issueNo = new Vector<String>();
	private Vector<String> name = new Vector<String>();
	private Vector<String> isRecommend = new Vector<String>();
	private Vector<String> publisher = new Vector<String>();
	private Vector<String> publishYear = new Vector<String>();
	private Vector<String> aid = new Vector<String>();
	private Vector<String> cid = new Vector<String>();
	private Vector<String> publishMonth = new Vector<String>();
	private Vector<String> category = new Vector<String>();
	private Vector<String> totalDownload = new Vector<String>();
	private Vector<String> publisherAid = new Vector<String>();
	private Vector<String> saleCurrency = new Vector<String>();
	private Vector<String> salePrice = new Vector<String>();
	private Vector<String> totalView = new Vector<String>();
	private Vector<String> description = new Vector<String>();

	/**
	 * Each getter throws ArrayIndexOutOfBoundsException for an index outside 0 to getCount() - 1.
	 */
	public String getPublishDay(int index) {
		return publishDay.get(index);
	}

	/**
	 * Each add appends at the end, so book i is the i-th value passed to every add method.
	 */
	public void addPublishDay(String publishDay) {
		this.publishDay.add(publishDay);
	}

	public String getVol(int index) {
		return vol.get(index);
	}

	public void addVol(String vol) {
		this.vol.add(vol);
	}

	public String getCoverImage(int index) {
		return coverImage.get(index);
	}

	public void addCoverImage(String coverImage) {
		this.coverImage.add(coverImage);
	}

	public String getIssueNo(int index) {
		return issueNo.get(index);
	}

	public void addIssueNo(String issueNo) {
		this.issueNo.add(issueNo);
	}

	public String getName(int index) {
		return name.get(index);
	}

	public void addName(String name) {
		this.name.add(name);
	}

	public String getIsRecommend(int index) {
		return isRecommend.get(index);
	}

	public void addIsRecommend(String isRecommend) {
		this.isRecommend.add(isRecommend);
	}

	public String getPublishYear(int index) {
		return publishYear.get(index);
	}

	public void addPublishYear(String publishYear) {
		this.publishYear.add(publishYear);
	}

	public String getAid(int index) {
		return aid.get(index);
	}

	/**
	 * Pads on the left with zeros to five characters, so 42 is stored as 00042 and 123456 stays as
	 * it is; a null aid throws.
	 */
	public void addAid(String aid) {
		
		while (aid.length() < 5) {
			aid = "0" + aid;
		}
		
		this.aid.add(aid);
	}

	public String getCid(int index) {
		return cid.get(index);
	}

	public void addCid(String cid) {
		this.cid.add(cid);
	}

	public String getPublishMonth(int index) {
		return publishMonth.get(index);
	}

	public void addPublishMonth(String publishMonth) {
		this.publishMonth.add(publishMonth);
	}

	public String getCategory(int index) {
		return category.get(index);
	}

	public void addCategory(String category) {
		this.category.add(category);
	}

	public String getTotalDownload(int index) {
		return totalDownload.get(index);
	}

	public void addTotalDownload(String totalDownload) {
		this.totalDownload.add(totalDownload);
	}

	public String getPublisherAid(int index) {
		return publisherAid.get(index);
	}

	public void addPublisherAid(String publisherAid) {
		this.publisherAid.add(publisherAid);
	}

	public String getPublisher(int index) {
		return publisher.get(index);
	}

	public void addPublisher(String publisher) {
		this.publisher.add(publisher);
	}

	public String getSaleCurrency(int index) {
		return saleCurrency.get(index);
	}

	public void addSaleCurrency(String saleCurrency) {
		this.saleCurrency.add(saleCurrency);
	}

	public String getSalePrice(int index) {
		return salePrice.get(index);
	}

	public void addSalePrice(String salePrice) {
		this.salePrice.add(salePrice);
	}

	public String getTotalView(int index) {
		return totalView.get(index);
	}

	public void addTotalView(String totalView) {
		this.totalView.add(totalView);
	}

	public String getDescription(int index) {
		return description.get(index);
	}

	public void addDescription(String description) {
		this.description.add(description);
	}

	/**
	 * Counts books by the aid vector and assumes the other vectors are the same length.
	 */
	public int getCount() {
		return aid.size();
	}
	
	public boolean isNew(int index) {
		
		// The day, month and year are joined with no separators to match this pattern and are
		// parsed in the default time zone.
		SimpleDateFormat sDateFormat = new SimpleDateFormat("ddMMyyyy");
		long timeMilliSec = 0; 
		
		// If parsing fails, timeMilliSec stays 0 and the book is never reported as new.
		try {
			timeMilliSec = sDateFormat.parse(publishDay.get(index)+publishMonth.get(index)+publishYear.get(index)).getTime();
		} catch (ParseException e) {
		}
		
		// The result is whole days since midnight of the publish date, with the remainder dropped:
		// 15.9 days counts as 15 and still passes. A future date gives a negative count, which
		// passes too.
		long day_diff = (System.currentTimeMillis() - timeMilliSec)/1000/86400;
		
		return (timeMilliSec != 0) && (day_diff <= 15);
	}

	/**
	 * Reorders all parallel vectors together: FILTER_DATE puts the newest publish date first, any
	 * other value sorts by book name, ascending.
	 */
	public void filter(Context context, int filter) {

		// sort
		Hashtable<String, Integer> hashCheckPos = new Hashtable<String, Integer>();
		Vector<String> newAid = new Vector<String>();
		Vector<String> newPublishDay = new Vector<String>();
		Vector<String> newVol = new Vector<String>();
		Vector<String> newCoverImage = new Vector<String>();
		Vector<String> newIssueNo = new Vector<String>();
		Vector<String> newName = new Vector<String>();
		Vector<String> newIsRecommend = new Vector<String>();
		Vector<String> newPublishYear = new Vector<String>();
		Vector<String> newCid = new Vector<String>();
		Vector<String> newPublishMonth = new Vector<String>();
		Vector<String> newCategory = new Vector<String>();
		Vector<String> newPublisher = new Vector<String>();
		Vector<String> newTotalDownload = new Vector<String>();
		Vector<String> newPublisherAid = new Vector<String>();
		Vector<String> newSaleCurrency = new Vector<String>();
		Vector<String> newSalePrice = new Vector<String>();
		Vector<String> newTotalView = new Vector<String>();
		Vector<String> newDescription = new Vector<String>();
		
		int i;
		
		if (filter == Enum.FILTER_DATE) {
	        ArrayList<String> arrDate = new ArrayList<String>();
	        
	        // One date string is built per book, and the list is then sorted newest first.
	        for (i = 0; i < aid.size(); i++) {
	        	arrDate.add(publishDay.get(i) + publishMonth.get(i) + publishYear.get(i));
	        }
	        
	        Collections.sort(arrDate, new Comparator<String>() {
	        	SimpleDateFormat f = new SimpleDateFormat("ddMMyyyy");
	        	
	            public int compare(String o1, String o2) {
	                try {
	                    // Comparing o2 with o1, rather than o1 with o2, gives the descending
	                    // order.
	                    return f.parse(o2).compareTo(f.parse(o1));
	                } catch (ParseException e) {
	                    e.printStackTrace();
	                }
	                
	                // An unparseable date goes after every date and ties with another unparseable
	                // one.
	                return (f.parse(o1, new ParsePosition(0)) == null ? 1 : 0) - (f.parse(o2, new ParsePosition(0)) == null ? 1 : 0);
	            }
	        });
	        
	        // Each pass fills the next position k by scanning from index 0 for the first unplaced
	        // book whose date string equals arrDate[k], so books with equal dates keep their
	        // original order. For example, dates old, new, new at indices 0, 1, 2 sort as new,
	        // new, old and are placed as 1, 2, 0.
	        while (newAid.size() < aid.size()) {
		        for (i = 0; i < aid.size(); i++) {
		        	String strDate = publishDay.get(i) + publishMonth.get(i) + publishYear.get(i);
		        	
		        	// The aid values must be unique: a book whose aid is already in hashCheckPos
		        	// is never chosen again, and every position needs a match before the while
		        	// loop can finish.
		        	if (!hashCheckPos.containsKey(aid.get(i)) && strDate.equals(arrDate.get(newAid.size()))) {
		        		hashCheckPos.put(aid.get(i), i);
		        		
		        		newAid.add(aid.get(i));
		        		newPublishDay.add(publishDay.get(i));
		        		newVol.add(vol.get(i));
		        		newCoverImage.add(coverImage.get(i));
		        		newIssueNo.add(issueNo.get(i));
		        		newName.add(name.get(i));
		        		newIsRecommend.add(isRecommend.get(i));
		        		newPublishYear.add(publishYear.get(i));
		        		newCid.add(cid.get(i));
		        		newPublishMonth.add(publishMonth.get(i));
		        		newCategory.add(category.get(i));
		        		newPublisher.add(publisher.get(i));
		        		newTotalDownload.add(totalDownload.get(i));
		        		newPublisherAid.add(publisherAid.get(i));
		        		newSaleCurrency.add(saleCurrency.get(i));
		        		newSalePrice.add(salePrice.get(i));
		        		newTotalView.add(totalView.get(i));
		        		newDescription.add(description.get(i));
		        		
			        	break;
		        	}
		        }
	        }
        } else {
        	// Names are looked up by aid through Shared.getBookName and sorted in natural String
        	// order, which is case-sensitive and puts ASCII uppercase before lowercase.
        	String str_arrFileName[] = new String[aid.size()];
        	
        	for (i = 0; i < aid.size(); i++) {
        		str_arrFileName[i] = Shared.getBookName(context, aid.get(i), "");
        	}
        	
        	Arrays.sort(str_arrFileName);
        	
            while (newAid.size() < aid.size()) {
    	        for (i = 0; i < aid.size(); i++) {
    	        	// Placement works as in the date branch but matches on the name. Because
    	        	// getBookName is called again here, matching needs it to return the same name
    	        	// for an aid on every call. Books with equal names keep their original order.
    	        	if (!hashCheckPos.containsKey(aid.get(i)) && Shared.getBookName(context, aid.get(i), "").equals(str_arrFileName[newAid.size()])) {
    	        		hashCheckPos.put(aid.get(i), i);
    	        		
    	        		newAid.add(aid.get(i));
    	        		newPublishDay.add(publishDay.get(i));
    	        		newVol.add(vol.get(i));
    	        		newCoverImage.add(coverImage.get(i));
    	        		newIssueNo.add(issueNo.get(i));
    	        		newName.add(name.get(i));
    	        		newIsRecommend.add(isRecommend.get(i));
    	        		newPublishYear.add(publishYear.get(i));
    	        		newCid.add(cid.get(i));
    	        		newPublishMonth.add(publishMonth.get(i));
    	        		newCategory.add(category.get(i));
    	        		newPublisher.add(publisher.get(i));
    	        		newTotalDownload.add(totalDownload.get(i));
    	        		newPublisherAid.add(publisherAid.get(i));
    	        		newSaleCurrency.add(saleCurrency.get(i));
    	        		newSalePrice.add(salePrice.get(i));
    	        		newTotalView.add(totalView.get(i));
    	        		newDescription.add(description.get(i));
    	        		
    	        		break;
    	        	}
    	        }
            }
        }
        
        // The old vectors are emptied and refilled rather than replaced, so each field keeps
        // pointing at the same Vector object.
        aid.removeAllElements();
        publishDay.removeAllElements();
		vol.removeAllElements();
		coverImage.removeAllElements();
		issueNo.removeAllElements();
		name.removeAllElements();
		isRecommend.removeAllElements();
		publishYear.removeAllElements();
		cid.removeAllElements();
		publishMonth.removeAllElements();
		category.removeAllElements();
		publisher.removeAllElements();
		totalDownload.removeAllElements();
		publisherAid.removeAllElements();
		saleCurrency.removeAllElements();
		salePrice.removeAllElements();
		totalView.removeAllElements();
		description.removeAllElements();
        
        // The copy runs position by position, so every vector ends up in the same new order.
        for (i = 0; i < newAid.size(); i++) {
        	aid.add(newAid.get(i));
    		publishDay.add(newPublishDay.get(i));
    		vol.add(newVol.get(i));
    		coverImage.add(newCoverImage.get(i));
    		issueNo.add(newIssueNo.get(i));
    		name.add(newName.get(i));
    		isRecommend.add(newIsRecommend.get(i));
    		publishYear.add(newPublishYear.get(i));
    		cid.add(newCid.get(i));
    		publishMonth.add(newPublishMonth.get(i));
    		category.add(newCategory.get(i));
    		publisher.add(newPublisher.get(i));
    		totalDownload.add(newTotalDownload.get(i));
    		publisherAid.add(newPublisherAid.get(i));
    		saleCurrency.add(newSaleCurrency.get(i));
    		salePrice.add(newSalePrice.get(i));
    		totalView.add(newTotalView.get(i));
    		description.add(newDescription.get(i));
        }
	}

	public static long getSerialversionuid() {
		return serialVersionUID;
	}
}
