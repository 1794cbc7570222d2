/*
 * Saves 3D chart view preferences through the DAO within the caller's transaction and writes the
 * returned id back onto the same prefs object.
 */
package de.selnenia.ewms.core.fx.charts;

import de.selnenia.ewms.core.charts.viewprefs.Chart3DViewPrefs;
import de.selnenia.ewms.core.client.charts.viewprefs.Chart3DViewPrefsDAO;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.Transaction;

public class Chart3DPrefsHelper {
	
	public static void persist(Transaction trx, Chart3DViewPrefs chartViewPrefs) throws DAOOperationException {
		chartViewPrefs.setId(Chart3DViewPrefsDAO.saveOrUpdate(trx, chartViewPrefs));
	}
}
