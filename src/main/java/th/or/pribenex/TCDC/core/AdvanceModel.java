/*
 * A Serializable base for models whose static methods keep models in one shared Long-keyed table
 * held by HashTempModel, so code can store a model under an id and fetch it later. Adding under an
 * id that is already used replaces the stored model.
 */
package th.or.pribenex.TCDC.core;

import java.io.Serializable;

public class AdvanceModel implements Serializable {
	
	private static final long serialVersionUID = -5886449718834667195L;

	public static void addTempModel (Long id, AdvanceModel m_AdvModel) {
		
		HashTempModel.getInstance().getHashTempData().put(id, m_AdvModel);
	}
		
	public static boolean containsTempModel (Long id) {
		return HashTempModel.getInstance().getHashTempData().containsKey(id);
	}
	
	public static AdvanceModel getTempModel (Long id) {
		return HashTempModel.getInstance().getHashTempData().get(id);
	}
	
	public static void clearAllTempModel () {
		HashTempModel.getInstance().getHashTempData().clear();
	}

	public static void removeTempModel(Long id) {
		HashTempModel.getInstance().getHashTempData().remove(id);
	}
}
