/*
 * Adds a snapshots submenu to a 2D chart view's context menu. One entry opens a dialog that
 * creates a snapshot of the chart's x- and y-axis variable instances for the current time range.
 * The other lets the user pick one stored snapshot group. Each matching series then gets a copy
 * with the same styling, fed with the snapshot's stored values through a callback. The copies are
 * kept in a shared set so the next selection can strip them from the axes, series groups and view
 * prefs before the config is reapplied and the data reloaded. The addon reports no configuration
 * changes, so its save, reset and load hooks do nothing.
 */
package de.selnenia.ewms.core.fx.charts.addons;

import de.selnenia.ewms.core.charts.Chart2D;
import de.selnenia.ewms.core.charts.SeriesGroup;
import de.selnenia.ewms.core.charts.VarSeries2D;
import de.selnenia.ewms.core.charts.YAxis;
import de.selnenia.ewms.core.charts.viewprefs.Chart2DViewPrefs;
import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.variable.VariableDAO;
import de.selnenia.ewms.core.client.variable.snapshot.VariableInstanceSnapshotGroupDAO;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.fx.Messages;
import de.selnenia.ewms.core.fx.charts.Chart2DView;
import de.selnenia.ewms.core.fx.charts.IChartViewAddon;
import de.selnenia.ewms.core.fx.charts.IChartViewAddonSkin;
import de.selnenia.ewms.core.fx.charts.LoadCustomSeriesDataCallback;
import de.selnenia.ewms.core.fx.charts.skins.XYChartViewSkin;
import de.selnenia.ewms.core.fx.dialogs.CreateVariableInstanceSnapshotDialog;
import de.selnenia.ewms.core.fx.dialogs.SelectOrEditVariableInstanceSnapshotDialog;
import de.selnenia.ewms.core.rawvalues.RawValuesViewType;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.time.ITimeRangeFilter;
import de.selnenia.ewms.core.time.Raster;
import de.selnenia.ewms.core.time.TimeRange;
import de.selnenia.ewms.core.time.TimeRangeFilterType;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.snapshot.VariableInstanceSnapshotGroup;
import de.selnenia.ewms.core.variable.value.IVarValuesCollection;
import de.selnenia.jfree.data.SeriesPoint;
import de.selnenia.jfree.data.SeriesPointList;
import de.selnenia.ui.formats.TimeFormatType;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.value.ObservableBooleanValue;
import javafx.scene.Scene;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.stage.Window;

import javax.inject.Inject;

import org.controlsfx.dialog.ExceptionDialog;
import org.eclipse.fx.core.ThreadSynchronize;

/**
 * {@link Chart2DView}-Snapshot-Addon.
 */
public class Chart2DSnapshotAddon implements IChartViewAddon<Void> {
	/** Das Chart-Control. */
	private final Chart2DView chartView;
	/** Das Fenster, zu dem das Content-Control gehört. */
	private final Window window;
	/** Liste der in den Snapshot-Gruppen enthaltenen/angezeigten Series. */
	private final Set<VarSeries2D> snapshotSeries = new HashSet<>();
	/** Die ThreadSynchronize. */
	@Inject
	private ThreadSynchronize sync;
	
	
	/**
	 * Konstruktor.
	 * 
	 * @param chartView
	 * 		das Chart-Control.
	 * @param scene
	 * 		die Scene, zu der das Content-Control gehört.
	 */
	@Inject
	public Chart2DSnapshotAddon(Chart2DView chartView, Scene scene) {
		this.chartView = chartView;
		// The window is read once here, so every dialog opened later is owned by whatever window
		// the scene had at construction time.
		window = scene.getWindow();
	}
	
	
	/**
	 * A new wrapper holding false is returned on each call, and nothing ever sets it, so the chart
	 * never sees this addon as changed.
	 */
	@Override
	public ObservableBooleanValue hasChangedProperty() {
		// kein Aspekt der Chart-Konfiguration betroffen
		return new ReadOnlyBooleanWrapper(false);
	}


	@Override
	public void saveChanges(Transaction trx) throws DAOOperationException {
		// kann nicht vorkommen (keine Konfiguration)
	}
	
	
	@Override
	public void resetChanges() {
		// kein Aspekt der Chart-Konfiguration betroffen
	}

	@Override
	public void loadStaticModel(Transaction trx, Chart2D chartDefinition, StructureObject structureObject) {
		// nicht relevant
	}
	
	
	/**
	 * The type parameter is Void, so there is no draw data and null is the only possible result.
	 */
	@Override
	public Void loadDrawData(Chart2DViewPrefs chartViewPrefs, ITimeRangeFilter timeRangeFilter) {
		// nicht relevant
		return null;
	}
	
	
	@Override
	public void installMenuItems(ContextMenu contextMenu) {
		Menu snapshotsItem = new Menu(Messages.charts_addon_Chart2DSnapshotAddon_snapshots);
		snapshotsItem.setId("chart.menuitem.createsnapshot");
		// The loop counts items up to and including the separator with the adjust id, so the
		// submenu lands right after it. For items [A, separator, B] the index becomes 2. If there
		// is no such separator, the index ends at the list size and the submenu is appended.
		Integer insertIndex = 0;
		for (MenuItem item : contextMenu.getItems()) {
			insertIndex++;
			if ("chart.menuitem.adjustmenuitemseparator".equals(item.getId())) break;
		}
		contextMenu.getItems().add(insertIndex, snapshotsItem);
		MenuItem createSnapshotItem = new MenuItem(Messages.charts_addon_Chart2DSnapshotAddon_createSnapshot);
		createSnapshotItem.setId("chart.menuitem.createsnapshot");
		createSnapshotItem.setOnAction(event -> {
			// The view type and custom view index come from the chart's current time range filter,
			// so the new snapshot covers what the chart shows.
			RawValuesViewType viewType = chartView.getTimeRangeFilter().getType().toRawValueViewType();
			Integer viewIndex = chartView.getTimeRangeFilter().getCustomViewIndex();
			Instant fromTs = chartView.getTimeRangeFilter().getFrom();
			Instant toTs = chartView.getTimeRangeFilter().getTo();
			Raster baseRaster = chartView.getViewPrefs().getRaster();
			// When a virtual raster is active, the dialog gets the hourly raster as its base
			// instead of the view's raster.
			if (chartView.getViewPrefs().getVirtualRaster() != null) {
				baseRaster = Raster.Hour;
			}
			// The bounds are converted to local date-times in the system default zone, and a null
			// bound stays null. The round trip through epoch milliseconds drops sub-millisecond
			// digits, so a nanosecond part of 123456789 becomes 123000000.
			LocalDateTime from = (fromTs != null) ? LocalDateTime.ofInstant(Instant.ofEpochMilli(fromTs.toEpochMilli()), ZoneId.systemDefault()) : null;
			LocalDateTime to = (toTs != null) ? LocalDateTime.ofInstant(Instant.ofEpochMilli(toTs.toEpochMilli()), ZoneId.systemDefault()) : null;
			CreateVariableInstanceSnapshotDialog dlg = new CreateVariableInstanceSnapshotDialog(window, sync, viewType, viewIndex, from, to, null, null, baseRaster, chartView.getStaticModelXAxisVariableInstances(), chartView.getStaticModelYAxisVariableInstances());
			dlg.showAndWait();
		});
		snapshotsItem.getItems().add(createSnapshotItem);
		MenuItem selectOrDeleteSnapshotItem = new MenuItem(Messages.charts_addon_Chart2DSnapshotAddon_selectSnapshot);
		selectOrDeleteSnapshotItem.setId("chart.menuitem.selectordeleteshapshot");
		selectOrDeleteSnapshotItem.setOnAction(event -> {
			Instant fromTs = chartView.getTimeRangeFilter().getFrom();
			Instant toTs = chartView.getTimeRangeFilter().getTo();
			// The same conversion as for creating a snapshot, repeated here for the selection
			// dialog.
			LocalDateTime from = (fromTs != null) ? LocalDateTime.ofInstant(Instant.ofEpochMilli(fromTs.toEpochMilli()), ZoneId.systemDefault()) : null;
			LocalDateTime to = (toTs != null) ? LocalDateTime.ofInstant(Instant.ofEpochMilli(toTs.toEpochMilli()), ZoneId.systemDefault()) : null;
			SelectOrEditVariableInstanceSnapshotDialog dlg = new SelectOrEditVariableInstanceSnapshotDialog(window, sync, null, from, to);
			if (dlg.showAndWait().get() == ButtonType.OK) {
				try {
					List<VariableInstanceSnapshotGroup> groups = dlg.getSelectedGroups();
					// Exactly one selected group is shown. Any other selection, including none,
					// only removes the snapshot series shown so far.
					if (groups.size() == 1) {
						addSnapshotGroupSeries(groups.get(0));
					} else {
						removePreviousSelection();
					}
					// Reapplying the config and reloading makes the view pick up the added or
					// removed series. Any exception from these steps is shown in a dialog owned by
					// the chart's window.
					chartView.applyConfig(chartView.getConfig());
					chartView.reloadData();
				} catch (Exception exc) {
					ExceptionDialog excDlg = new ExceptionDialog(exc);
					excDlg.initOwner(window);
					excDlg.show();
				}
			}
		});
		snapshotsItem.getItems().add(selectOrDeleteSnapshotItem);
	}


	/**
	 * Hilfsmethode: entfernt alle Series für Snapshot-Gruppen aus dem Chart.
	 */
	private void removePreviousSelection() {
		// Each y-axis holds snapshot series both in its own list and in its series groups, so both
		// are cleaned. The set must still be filled while its entries are removed, which is why it
		// is cleared last. With an empty set the lists stay unchanged, but the config is still
		// normalized.
		Chart2D config = chartView.getConfig();
		for (YAxis yAxis : config.getYAxes()) {  
			yAxis.getSeries().removeAll(snapshotSeries);  
			for (SeriesGroup sg : yAxis.getSeriesGroups()) {  
				sg.getSeries().removeAll(snapshotSeries);  
			}  
		}
		// View prefs that belong to removed series are dropped as well, so no settings for
		// vanished series remain.
		chartView.getViewPrefs().getSeriesViewPrefs().removeIf(svp -> snapshotSeries.contains(svp.getSeries()));
		config.normilize();
		snapshotSeries.clear();
	}
	
	
	/**
	 * Hilfsmethode: fügt die Series-Definitionen zur gegebenen Snapshot-Gruppe hinzu.
	 * 
	 * @param snapshotGroup
	 * 		die Snapshot-Gruppe.
	 * @throws Exception
	 * 		bei Fehler.
	 */
	private void addSnapshotGroupSeries(VariableInstanceSnapshotGroup snapshotGroup) throws Exception {
		// Old snapshot series are removed first, so at most one snapshot group is shown at a time.
		removePreviousSelection();
		Chart2D config = chartView.getConfig(); 
		// The group's instances go into a set so that the membership checks in the loops below are
		// cheap lookups.
		Set<VariableInstance> groupInstances = new HashSet<>(Arrays.asList(VariableInstanceSnapshotGroupDAO.getVariableInstances(snapshotGroup)));
		Transaction trx = Transactions.begin();
		// Distinct variable ids are fetched in one call and kept in a map, so each variable is
		// read only once, even when many instances share it.
		Map<Integer, Variable> variables = VariableDAO.getAsMap(trx, groupInstances.stream().mapToInt(instance -> instance.getVariable().getId()).distinct().toArray());
		try {
			for (YAxis yAxis : config.getYAxes()) {
				for (SeriesGroup sg : yAxis.getSeriesGroups()) {
					// New series are collected first and added after the loop, so the list being
					// iterated is not changed while the loop runs over it.
					List<VarSeries2D> snapshotGroupSeriesList = new LinkedList<>();
					for (VarSeries2D series : sg.getSeries()) {
						// A series can stand for several y-axis instances, and each instance in
						// the group gets its own snapshot series.
						for (VariableInstance yAxisInstance : chartView.getStaticModelYAxisVariableInstances(series)) {
							if (groupInstances.contains(yAxisInstance)) {
								VariableInstance xAxisInstance = chartView.getStaticModelXAxisVariableInstance(series, yAxisInstance);
								// A series without an x-axis instance qualifies on its y instance
								// alone. Otherwise both instances must be in the group.
								if ((xAxisInstance == null) || groupInstances.contains(xAxisInstance)) {
									MeasuringUnit xAxisVarMU = (xAxisInstance != null) ? variables.get(xAxisInstance.getVariable().getId()).getMeasuringUnit() : null; 
									MeasuringUnit yAxisVarMU = variables.get(yAxisInstance.getVariable().getId()).getMeasuringUnit(); 
									String seriesTitle = series.getLocalTitle();
									// A blank local title falls back to the series' result title.
									if ((seriesTitle == null) || seriesTitle.isBlank()) seriesTitle = series.getResultTitle();
									String snapshotGroupTitle = snapshotGroup.getLocalName();
									if ((snapshotGroupTitle == null) || snapshotGroupTitle.isBlank()) { 
										// An unnamed group is labelled by its timestamp in the
										// system default zone.
										snapshotGroupTitle = TimeFormatType.DateTimeHMs.format(LocalDateTime.ofInstant(snapshotGroup.getTimestamp(), ZoneId.systemDefault()));
									}
									// For example, series "Flow" and group "Base" give the title
									// "Flow (Base)".
									String title = String.format("%s (%s)", seriesTitle, snapshotGroupTitle);
									// Color, line type, line width, shape type and shape size are
									// copied, so a snapshot looks like its source series.
									VarSeries2D snapshotGroupSeries = new VarSeries2D(title, true, series.getDefaultColor(), series.getLineType(), series.getLineWidth(), series.getShapeType(), series.getShapeSize());
									// Snapshot values are read now, inside the open transaction,
									// and kept in the callback. The x values stay null when there
									// is no x-axis instance.
									IVarValuesCollection xAxisVarValues = (xAxisInstance != null) ? VariableInstanceSnapshotGroupDAO.getSnapshotVarValues(trx, snapshotGroup, xAxisInstance) : null;
									IVarValuesCollection yAxisVarValues = VariableInstanceSnapshotGroupDAO.getSnapshotVarValues(trx, snapshotGroup, yAxisInstance); 
									LoadSnapshotSeriesDataCallback lssdc = new LoadSnapshotSeriesDataCallback(xAxisVarValues, xAxisVarMU, yAxisVarValues, yAxisVarMU);
									// The chart calls this callback instead of its usual loading
									// for the new series, using the y instance's structure object.
									chartView.setOnLoadCustomSeriesData(snapshotGroupSeries, lssdc, yAxisInstance.getStructureObject());
									snapshotGroupSeriesList.add(snapshotGroupSeries);
								}
							}
						}
					}
					// The new series go into both the series group and the axis, and into the set,
					// mirroring the two places that the removal cleans.
					sg.getSeries().addAll(snapshotGroupSeriesList);
					yAxis.getSeries().addAll(snapshotGroupSeriesList);
					snapshotSeries.addAll(snapshotGroupSeriesList);
				}
			} 
		} finally {
			// The transaction is closed in finally, so it is released even when loading snapshot
			// values fails.
			Transactions.close(trx);
		}
		
	}


	@Override
	public IChartViewAddonSkin<Void> createSkin(XYChartViewSkin skin) {
		// The addon draws nothing itself and so supplies no skin.
		return null;
	}
	
	
	/**
	 * Klasse für Callback zum kontextbezogenen Laden/Berechnen von Datenpunkten einer Snapshot-Series
	 */
	private static final class LoadSnapshotSeriesDataCallback implements LoadCustomSeriesDataCallback {
		/** Die x-Achsen Variablen-Werte. */
		private final IVarValuesCollection xAxisVarValues;
		/** Die Maßeinheit der x-Achsen Variablen. */
		private final MeasuringUnit xAxisVarMU;
		/** Die y-Achsen Variablen-Werte. */
		private final IVarValuesCollection yAxisVarValues;
		/** Die Maßeinheit der y-Achsen Variablen. */
		private final MeasuringUnit yAxisVarMU;
		
		
		/**
		 * Konstruktor. 
		 * 
		 * @param xAxisVarValues
		 * 		die x-Achsen Variablen-Werte.
		 * @param xAxisVarMU
		 * 		die Maßeinheit der x-Achsen Variablen.
		 * @param yAxisVarValues
		 * 		die y-Achsen Variablen-Werte.
		 * @param yAxisVarMU
		 * 		die Maßeinheit der y-Achsen Variablen.
		 */
		public LoadSnapshotSeriesDataCallback(IVarValuesCollection xAxisVarValues, MeasuringUnit xAxisVarMU, IVarValuesCollection yAxisVarValues, MeasuringUnit yAxisVarMU) {
			this.xAxisVarValues = xAxisVarValues;
			this.xAxisVarMU = xAxisVarMU;
			this.yAxisVarValues = yAxisVarValues;
			this.yAxisVarMU = yAxisVarMU;
		}
		
		
		/**
		 * The points are built from the values captured at creation. They are converted from each
		 * variable's unit to the display units passed in for this load.
		 */
		@Override
		public List<SeriesPoint> loadData(VarSeries2D customSeries, StructureObject structureObject, MeasuringUnit xAxisDisplayMU, MeasuringUnit yAxisDisplayMU, ITimeRangeFilter timeRangeFilter) {
			// In the realtime view no time range is passed, while every other filter type limits
			// the points to the filter's time range.
			TimeRange timeRange = (timeRangeFilter.getType() == TimeRangeFilterType.RealtimeView) ? null : timeRangeFilter.getTimeRange(null); 
			SeriesPointList spList = Chart2DView.toSeriesPoints(xAxisVarValues, xAxisVarMU, xAxisDisplayMU, false, yAxisVarValues, yAxisVarMU, yAxisDisplayMU, false, timeRange, null, false);
			return spList;
		}
	}
}
