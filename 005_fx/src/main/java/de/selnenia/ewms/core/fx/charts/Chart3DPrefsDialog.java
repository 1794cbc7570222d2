/*
 * Modal dialog for editing a 3D chart's view preferences, with an optional raster picker on top,
 * an editable axis table in the middle and a checkbox for copying the settings to similar charts.
 * Edits go straight into the Chart3DViewPrefs passed in. The raster combo listener writes the
 * raster fields, and the table cells are bound to the prefs' own axis properties. Nothing in the
 * dialog reverts these edits on Cancel. The dialog only reports which button was pressed, and the
 * caller must call persist() afterwards to store the prefs, plus the copies if the checkbox was
 * ticked, in one transaction.
 */
package de.selnenia.ewms.core.fx.charts;

import de.selnenia.ewms.core.charts.Chart3DWAxisType;
import de.selnenia.ewms.core.charts.ShapeType;
import de.selnenia.ewms.core.charts.YAxis;
import de.selnenia.ewms.core.charts.viewprefs.Chart3DViewPrefs;
import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.charts.viewprefs.Chart3DViewPrefsDAO;
import de.selnenia.ewms.core.client.structure.StructureClassDAO;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.fx.Messages;
import de.selnenia.ewms.core.fx.internal.ComplexRasterDescriptor;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.time.Raster;
import de.selnenia.ewms.core.time.TimeRangeFilterType;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.virtualtime.ComplexRaster;
import de.selnenia.ui.formats.NumberFormats;
import de.selnenia.ui.fx.cells.editable.DoubleFieldTableCell;
import de.selnenia.ui.fx.cells.editable.DynamicComboBoxTableCell;
import de.selnenia.ui.fx.cells.uimodel.UIModelTableCell;
import de.selnenia.ui.model.UIModelElement;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Window;
import javafx.util.StringConverter;

public class Chart3DPrefsDialog extends Dialog<ButtonType> {

	/**
	 * Edited in place by the raster listener and the axis table, then saved by persist().
	 */
	private final Chart3DViewPrefs chartViewPrefs;
	/**
	 * Mirrors the copy checkbox through a binding and is read only in persist().
	 */
	private final SimpleBooleanProperty copyPreferencesProperty = new SimpleBooleanProperty(false);
	/**
	 * Held until persist(), where this value and customViewIndex are written into the prefs just
	 * before saving.
	 */
	private final TimeRangeFilterType timeRangeFilterType;
	private final Integer customViewIndex;
	
	/**
	 * Finest raster offered by the combo, and the fallback when the prefs have no complex raster
	 * or the selection is not coarser than it.
	 */
	private final Raster minRaster;
	/**
	 * Display-only converter: null and ShapeType.None render as no text, and parsing always yields
	 * null.
	 */
	private StringConverter<ShapeType> shapeTypeConverter = new StringConverter<ShapeType>() {
		@Override
		public String toString(ShapeType object) {
			if (object == null || object == ShapeType.None) {
				return null;
			}
			return object.toString();
		}
		@Override
		public ShapeType fromString(String string) {
			return null;
		}
	};
	
	/**
	 * When fixedRaster is true, the raster row is left out and the prefs' raster fields are not
	 * touched by this dialog.
	 */
	public Chart3DPrefsDialog(Window window, Chart3DViewPrefs chartViewPrefs, TimeRangeFilterType timeRangeFilterType, Integer customViewIndex, Raster minRaster, boolean fixedRaster) {
		this.chartViewPrefs = chartViewPrefs;
		this.timeRangeFilterType = timeRangeFilterType;
		this.customViewIndex = customViewIndex;
		this.minRaster = minRaster;
		
		initModality(Modality.WINDOW_MODAL);
		initOwner(window);
		
		getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.OK);
		
		BorderPane pane = new BorderPane();
		if (!fixedRaster) pane.setTop(createRasterSettingsUI());
		pane.setCenter(createAxesSettingsUI());
		
		CheckBox copyPrefsCb = new CheckBox(Messages.charts_ChartPrefsDialog_Copy_preferences_to_similar_charts);
		copyPrefsCb.setPadding(new Insets(0,0,0,10));
		// Binding makes the property follow the checkbox, so persist() sees the state at the
		// moment it runs.
		copyPreferencesProperty.bind(copyPrefsCb.selectedProperty());
		
		// Lets the settings pane take the extra height when the resizable dialog grows, while the
		// checkbox keeps its natural size.
		VBox.setVgrow(pane, Priority.ALWAYS);
		VBox contentBox = new VBox(10, pane);
		contentBox.getChildren().add(copyPrefsCb);
		getDialogPane().setContent(contentBox);
		
		// The result is the pressed button itself (OK or CANCEL).
		setResultConverter(bt -> bt);
		
		setTitle(Messages.charts_ChartPrefsDialog_Chart_Preferences);
		getDialogPane().setPrefWidth(800);
		setResizable(true);
	}
	
	protected Node createRasterSettingsUI() {
		ObservableList<ComplexRasterDescriptor> rasters = ComplexRasterDescriptor.createDescriptors(minRaster);
		
		ComboBox<ComplexRasterDescriptor> rasterCb = new ComboBox<>(rasters);
		// Preselects the prefs' stored complex raster, or minRaster wrapped as a complex raster
		// when none is stored.
		rasterCb.setValue(new ComplexRasterDescriptor(
				chartViewPrefs.getComplexRaster() != null ? chartViewPrefs.getComplexRaster() :
					ComplexRaster.of(minRaster)));
		// Writes into the prefs on every selection change. For example, with minRaster at ordinal
		// 3, a selection at ordinal 2 or 3 stores minRaster with no virtual raster, while ordinal
		// 5 copies the selection's raster and virtual raster.
		rasterCb.valueProperty().addListener(il -> {
			ComplexRaster cr = rasterCb.getValue().getComplexRaster();
			if (cr != null && cr.ordinal() > minRaster.ordinal()) {
				chartViewPrefs.setRaster(cr.getRaster());
				chartViewPrefs.setVirtualRaster(cr.getVirtualRaster());
			}
			else {
				chartViewPrefs.setRaster(minRaster);
				chartViewPrefs.setVirtualRaster(null);
			}
		});
		
		Label label = new Label(Messages.charts_ChartPrefsDialog_Raster1);
		label.setPadding(new Insets(5));
		HBox box = new HBox(10, label, rasterCb);
		box.setPadding(new Insets(10));
		return box;
	}
	
	protected Node createAxesSettingsUI() {
		// Each row wraps the prefs' own property objects, so a committed cell edit changes the
		// chart prefs directly.
		TableView<Chart3DAxisWrapper> tableView = new TableView<>();
		tableView.setEditable(true);
		
		TableColumn<Chart3DAxisWrapper, Chart3DAxisWrapper> titleColumn = new TableColumn<>(Messages.charts_ChartPrefsDialog_Axis);
		titleColumn.setGraphic(new ImageView(YAxis.DEFAULT_ICON.toString()));
		// The cell value is the row wrapper itself, which UIModelTableCell renders as a
		// UIModelElement.
		titleColumn.setCellFactory(cf -> new UIModelTableCell<>());
		titleColumn.setCellValueFactory(cf -> new ReadOnlyObjectWrapper<>(cf.getValue()));
		titleColumn.setMinWidth(200);
		TableColumn<Chart3DAxisWrapper, MeasuringUnit> measuringUnitColumn = new TableColumn<>(Messages.charts_ChartPrefsDialog_Unit);
		// Unit choices come from the physical unit of the cell's current measuring unit, so the
		// list changes with the unit shown.
		measuringUnitColumn.setCellFactory(cf -> new DynamicComboBoxTableCell<>(unit -> unit.getPhysicalUnit().getMeasuringUnits()));
		// Returns the prefs' property itself rather than a copy, which is what makes edits write
		// back.
		measuringUnitColumn.setCellValueFactory(cf -> cf.getValue().measuringUnit);
		TableColumn<Chart3DAxisWrapper, Double> lowerRange = new TableColumn<>(Messages.charts_ChartPrefsDialog_l_lim);
		lowerRange.setCellFactory(cf -> new DoubleFieldTableCell(NumberFormats.DEFAULT_DOUBLE));
		lowerRange.setCellValueFactory(cf -> cf.getValue().lowerRange);
		lowerRange.setMinWidth(100);
		TableColumn<Chart3DAxisWrapper, Double> upperRange = new TableColumn<>(Messages.charts_ChartPrefsDialog_u_lim);
		upperRange.setCellFactory(cf -> new DoubleFieldTableCell(NumberFormats.DEFAULT_DOUBLE));
		upperRange.setCellValueFactory(cf -> cf.getValue().upperRange);
		upperRange.setMinWidth(100);
		
		tableView.getColumns().addAll(titleColumn, measuringUnitColumn, lowerRange, upperRange);
		
		// X, Y and Z rows are always present. The W row appears only for a Variable W axis type
		// and is drawn in black.
		List<Chart3DAxisWrapper> axes = new ArrayList<>();
		axes.add(new Chart3DAxisWrapper('X', chartViewPrefs.getChart().getXAxisLocalName(), chartViewPrefs.getChart().getXAxisColor(), chartViewPrefs.xAxisMeasuringUnitProperty(), chartViewPrefs.xAxisLowerRangeProperty(), chartViewPrefs.xAxisUpperRangeProperty()));
		axes.add(new Chart3DAxisWrapper('Y', chartViewPrefs.getChart().getYAxisLocalName(), chartViewPrefs.getChart().getYAxisColor(), chartViewPrefs.yAxisMeasuringUnitProperty(), chartViewPrefs.yAxisLowerRangeProperty(), chartViewPrefs.yAxisUpperRangeProperty()));
		axes.add(new Chart3DAxisWrapper('Z', chartViewPrefs.getChart().getZAxisLocalName(), chartViewPrefs.getChart().getZAxisColor(), chartViewPrefs.zAxisMeasuringUnitProperty(), chartViewPrefs.zAxisLowerRangeProperty(), chartViewPrefs.zAxisUpperRangeProperty()));
		if (chartViewPrefs.getChart().getWAxisType() == Chart3DWAxisType.Variable)
			axes.add(new Chart3DAxisWrapper('W', chartViewPrefs.getChart().getWAxisLocalName(), Color.BLACK, chartViewPrefs.wAxisMeasuringUnitProperty(), chartViewPrefs.wAxisLowerRangeProperty(), chartViewPrefs.wAxisUpperRangeProperty()));
		tableView.getItems().setAll(axes);
		
		tableView.setMinHeight(100);
		tableView.setPrefHeight(150);
		
		VBox box = new VBox(tableView);
		box.setPadding(new Insets(10,0,0,0));
		return box;
	}
	
	/**
	 * Saves the edited prefs and, if the checkbox is ticked, a copy for every other object of the
	 * chart's data structure class, all in one transaction. On DAOOperationException the stack
	 * trace is printed, the transaction is rolled back and nothing is thrown. The transaction is
	 * closed in every case.
	 */
	public void persist() {
		Transaction trx = Transactions.begin();
		try {
			// Set before saving and before copying, so the copies also take this filter type and
			// custom view index from the source.
			chartViewPrefs.setTimeRangeFilterType(timeRangeFilterType);
			chartViewPrefs.setCustomViewIndex(customViewIndex);
			Chart3DPrefsHelper.persist(trx, chartViewPrefs);
			if (copyPreferencesProperty.get()) {
				for (StructureObject object : StructureClassDAO.getAllObjects(trx, chartViewPrefs.getChart().getDataStructureClass()))
				{
					// The source object was already saved above and is not overwritten with a
					// copy.
					if (object.equals(chartViewPrefs.getStructureObject())) continue;
					Chart3DViewPrefs clonedPrefs = copyPreferences(trx, chartViewPrefs, object);
					Chart3DPrefsHelper.persist(trx, clonedPrefs);
				}
			}
			
			Transactions.commitSync(trx);
		}
		catch (DAOOperationException e) {
			e.printStackTrace();
			Transactions.rollback(trx);
		}
		finally {
			Transactions.close(trx);
		}
	}
	/**
	 * Builds the prefs to store for another object. If that object already has stored prefs, only
	 * their id is kept; otherwise the new prefs have no id. A fresh object is built either way, so
	 * only the fields copied below come from the source, and other settings of the target's stored
	 * prefs are not carried over.
	 */
	private Chart3DViewPrefs copyPreferences(Transaction trx, Chart3DViewPrefs sourcePrefs, StructureObject object) throws DAOOperationException {
		Chart3DViewPrefs prefs = Chart3DViewPrefsDAO.get(trx, sourcePrefs.getChart(), object);
		if (prefs != null) {
			prefs = new Chart3DViewPrefs(prefs.getId().intValue(), sourcePrefs.getChart(), object);
		}
		else {
			prefs = new Chart3DViewPrefs(sourcePrefs.getChart(), object);
		}
		// The raster, virtual raster and all four axes' unit and range are copied, even when the
		// chart has no Variable W axis.
		prefs.setAutoupdate(sourcePrefs.isAutoupdate());
		prefs.setTimeRangeFilterType(sourcePrefs.getTimeRangeFilterType());
		prefs.setCustomViewIndex(sourcePrefs.getCustomViewIndex());
		prefs.setRaster(sourcePrefs.getRaster());
		prefs.setVirtualRaster(sourcePrefs.getVirtualRaster());
		prefs.setXAxisMeasuringUnit(sourcePrefs.getXAxisMeasuringUnit());
		prefs.setXAxisLowerRange(sourcePrefs.getXAxisLowerRange());
		prefs.setXAxisUpperRange(sourcePrefs.getXAxisUpperRange());
		prefs.setYAxisMeasuringUnit(sourcePrefs.getYAxisMeasuringUnit());
		prefs.setYAxisLowerRange(sourcePrefs.getYAxisLowerRange());
		prefs.setYAxisUpperRange(sourcePrefs.getYAxisUpperRange());
		prefs.setZAxisMeasuringUnit(sourcePrefs.getZAxisMeasuringUnit());
		prefs.setZAxisLowerRange(sourcePrefs.getZAxisLowerRange());
		prefs.setZAxisUpperRange(sourcePrefs.getZAxisUpperRange());
		prefs.setWAxisMeasuringUnit(sourcePrefs.getWAxisMeasuringUnit());
		prefs.setWAxisLowerRange(sourcePrefs.getWAxisLowerRange());
		prefs.setWAxisUpperRange(sourcePrefs.getWAxisUpperRange());
		return prefs;
	}
	
	/**
	 * Table row model for one axis. It holds the letter, display name and color, plus the prefs'
	 * own unit and range properties, which are shared with the prefs.
	 */
	public static class Chart3DAxisWrapper implements UIModelElement {
		
		private final char axisType;
		private final String name;
		private final Color axisColor;
		private final ObjectProperty<MeasuringUnit> measuringUnit;
		private final ObjectProperty<Double> lowerRange;
		private final ObjectProperty<Double> upperRange;
		
		public Chart3DAxisWrapper(char axisType, String name, Color axisColor, ObjectProperty<MeasuringUnit> measuringUnit, ObjectProperty<Double> lowerRange, ObjectProperty<Double> upperRange) {
			this.axisType = axisType;
			this.name = name;
			this.axisColor = axisColor;
			this.measuringUnit = measuringUnit;
			this.lowerRange = lowerRange;
			this.upperRange = upperRange;
		}
		
		@Override
		public String toString() { return name; }
		@Override
		public Node getGraphic() {
			Label label = new Label(Character.toString(axisType));
			// JavaFX Color.toString gives "0x" plus RGBA hex, turned here into a CSS color. For
			// example, Color.RED becomes "#ff0000ff". A null color falls back to black.
			String colorStr = axisColor != null ? axisColor.toString().replaceAll("0x", "#") : "black";
			label.setStyle(String.format("-fx-text-fill: %s; -fx-font-weight: bold;", colorStr));
			return label;
		}
	}
}
