package de.selnenia.ewms.core.fx.model;

import de.selnenia.ewms.core.time.ITimeRangeFilter;

import java.time.Instant;
import java.util.concurrent.Future;

import javafx.beans.property.ReadOnlyProperty;
import javafx.beans.property.SimpleObjectProperty;

/**
 * A view that loads values for a time range and shares its selected data with the views beside it.
 */
public interface IDataComposition {

	/** Loads the data for the time range; the future ends with the load (null when nothing is loaded). */
	Future<?> loadData(ITimeRangeFilter timeRangeFilter);

	/** Loads the data again for the last time range. */
	Future<?> reloadData();

	UIObjectState getState();

	/**
	 * Unlike dataSelectionProperty, this property is writable.
	 */
	SimpleObjectProperty<UIObjectState> stateProperty();

	/** The data the user selected in this view. */
	ReadOnlyProperty<IDataSelection> dataSelectionProperty();

	/** Shows the data at the timestamp as selected, as another view selected it. */
	void selectData(Instant atTimestamp, Object data);

	void dispose();
}
