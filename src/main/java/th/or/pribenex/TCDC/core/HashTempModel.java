/*
 * Holds the one table behind AdvanceModel's static helpers. It is created lazily on the first
 * getInstance call, whose constructor fills the static table.
 */
package th.or.pribenex.TCDC.core;

import java.util.Hashtable;

public class HashTempModel {

	private static HashTempModel instance;
	private static Hashtable<Long, AdvanceModel> m_HTmpData; 
	
	private HashTempModel () {
		m_HTmpData = new Hashtable<Long, AdvanceModel>();
	}
	
	protected static HashTempModel getInstance() {
		if (instance == null) 
			instance = new HashTempModel();
		
        return instance;  
	}
	
	public Hashtable<Long, AdvanceModel> getHashTempData() {
		return m_HTmpData;
	}
}
