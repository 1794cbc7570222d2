package de.selnenia.ewms.core.fx.charts;

import de.selnenia.ewms.core.charts.Chart2D;
import de.selnenia.ewms.core.charts.viewprefs.Chart2DViewPrefs;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.fx.charts.skins.XYChartViewSkin;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.time.ITimeRangeFilter;

import javafx.beans.value.ObservableBooleanValue;
import javafx.scene.control.ContextMenu;

/**
 * Addon to add some additional functionality to the chart view. For example the demand chart addon, to prefetch
 * demand data from the server or a deep learning addon, that allows to display the result of a model.
 * 
 * @param <DD> type of the object that holds the data to be drawn
 * 
 *
 */
public interface IChartViewAddon<DD> {

	/**
	 * the changed property gets changed when the addon has local changes
	 * @return
	 */
	public ObservableBooleanValue hasChangedProperty();
	
	/**
	 * the chart themself got changed. Commit the data to the database
	 * @param t
	 * @throws DAOOperationException
	 */
	public void saveChanges(Transaction t) throws DAOOperationException;

	/**
	 * reset local changes
	 */
	public void resetChanges();
	
	/**
	 * Load data that is bound to a model (ViewPrefs)
	 * 
	 * @param t
	 * @param chart
	 */
	public void loadStaticModel(Transaction t, Chart2D chart, StructureObject ctxObject);
	
	/**
	 * load the live data. For example prefetch necessary values for the result of a model.
	 * @param viewPrefs 
	 * @return
	 */
	public DD loadDrawData(Chart2DViewPrefs viewPrefs, ITimeRangeFilter masterTimeRangeFilter);
	
	/**
	 * install additional functionality / context menu items for the addon
	 * @param menu
	 */
	public void installMenuItems(ContextMenu menu);
	
	/**
	 * create the necessary charts skin
	 * @param xyChartViewSkin
	 * @return
	 */
	public IChartViewAddonSkin<DD> createSkin(XYChartViewSkin xyChartViewSkin);

}
