/*
 * A modal JavaFX dialog for editing a 2D chart's view preferences: the time raster, each series'
 * visibility, line, shape, sizes and colour, the axis units and ranges, and the notes settings for
 * time charts. The constructor copies the series and axis prefs into observable lists that back
 * two tables. Most editors write straight into the prefs objects, but the series order is written
 * back only when OK closes the dialog. persist() is called separately; in one transaction it
 * stores the prefs and, if the copy checkbox is ticked, clones them onto the other objects of
 * related chart classes through copyPreferences.
 */
package de.selnenia.ewms.core.fx.charts;

import de.selnenia.ewms.core.charts.LineType;
import de.selnenia.ewms.core.charts.ShapeType;
import de.selnenia.ewms.core.charts.VarSeries2D;
import de.selnenia.ewms.core.charts.XAxisType;
import de.selnenia.ewms.core.charts.YAxis;
import de.selnenia.ewms.core.charts.viewprefs.AxisViewPrefs;
import de.selnenia.ewms.core.charts.viewprefs.Chart2DViewPrefs;
import de.selnenia.ewms.core.charts.viewprefs.Series2DViewPrefs;
import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.charts.viewprefs.Chart2DViewPrefsDAO;
import de.selnenia.ewms.core.client.structure.StructureClassDAO;
import de.selnenia.ewms.core.client.variable.VariableDAO;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.fx.Messages;
import de.selnenia.ewms.core.fx.internal.ComplexRasterDescriptor;
import de.selnenia.ewms.core.notes.NoteType;
import de.selnenia.ewms.core.structure.SearchPolicy;
import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.time.Raster;
import de.selnenia.ewms.core.time.TimeRangeFilterType;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.virtualtime.ComplexRaster;
import de.selnenia.ui.formats.NumberFormats;
import de.selnenia.ui.fx.cells.editable.DoubleFieldTableCell;
import de.selnenia.ui.fx.cells.editable.DynamicComboBoxTableCell;
import de.selnenia.ui.fx.cells.editable.IntegerFieldTableCell;
import de.selnenia.ui.fx.cells.uimodel.UIModelListCell;
import de.selnenia.ui.fx.cells.uimodel.UIModelTableCell;
import de.selnenia.ui.fx.cells.uimodel.dnd.DnDUIModelTableCell;
import de.selnenia.ui.fx.controls.IntermediateCheckBox;
import de.selnenia.ui.fx.dialogs.ColorPickerDialog;
import de.selnenia.ui.fx.utils.FXUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Map;

import javafx.beans.InvalidationListener;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Window;
import javafx.util.StringConverter;

public class ChartPrefsDialog extends Dialog<ButtonType> {
	
	private final Chart2DViewPrefs chartViewPrefs;
	/**
	 * Rows of the series table. When OK is pressed, their order in this list becomes each series'
	 * visual order position and the chart's series list.
	 */
	private final ObservableList<Series2DViewPrefs> seriesViewPreferences = FXCollections.observableArrayList();
	/**
	 * Rows of the axis table: at most one entry without a y axis, and only when the chart's x axis
	 * is of type Variable, followed by every y axis.
	 */
	private final ObservableList<AxisViewPrefs> axisViewPreferences = FXCollections.observableArrayList();
	/**
	 * Follows the copy checkbox through a binding made in the constructor; persist() reads it to
	 * decide whether to copy to other objects.
	 */
	private final SimpleBooleanProperty copyPreferencesProperty = new SimpleBooleanProperty(false);
	private final ArrayList<Series2DViewPrefs> seriesViewHistory = new ArrayList<Series2DViewPrefs>();
	/**
	 * Lowest raster offered in the raster chooser, and the fallback whenever the chosen complex
	 * raster does not rank above it.
	 */
	private final Raster minRaster;
	
	/**
	 * This value and custoViewIndex are not edited in the dialog; persist() writes them onto the
	 * prefs before saving.
	 */
	private final TimeRangeFilterType timeRangeFilterType;
	private final Integer custoViewIndex;
	
	/**
	 * Three-state summary of the series visibility: true when every row is visible, false when
	 * none is, null when mixed. It is bound in both directions to the header checkbox of the
	 * visible column.
	 */
	private final SimpleObjectProperty<Boolean> rowsEnabled = new SimpleObjectProperty<Boolean>();
	
	/**
	 * Displays null and LineType.None as empty cell text. fromString is not used to pick values,
	 * because the combo cells choose from the enum values rather than parse typed text.
	 */
	private StringConverter<LineType> lineTypeConverter = new StringConverter<LineType>() {
		
		@Override
		public String toString(LineType object) {
			
			if(object==null||object==LineType.None)
				return null;
			return object.toString();
		}
		
		@Override
		public LineType fromString(String string) {
			return null;
		}
	};
	
	/**
	 * Same display rule as lineTypeConverter: null and ShapeType.None show as empty text.
	 */
	private StringConverter<ShapeType> shapeTypeConverter = new StringConverter<ShapeType>() {
		
		@Override
		public String toString(ShapeType object) {
			
			if(object==null||object==ShapeType.None)
				return null;
			return object.toString();
		}
		
		@Override
		public ShapeType fromString(String string) {
			return null;
		}
	};
	

	
	/**
	 * Builds the layout from the given prefs. seriesInstances is not read here; the time range
	 * filter and custom view index are kept for persist().
	 */
	public ChartPrefsDialog(Window window, final Chart2DViewPrefs chartViewPrefs, 
			Map<VarSeries2D, VariableInstance[]> seriesInstances, TimeRangeFilterType timeRangeFilterType, 
			Integer customViewIndex, Raster minRaster, boolean fixedRaster) {
		
		this.chartViewPrefs = chartViewPrefs;
		this.timeRangeFilterType = timeRangeFilterType;
		this.custoViewIndex = customViewIndex;
		this.minRaster = minRaster;
		
		seriesViewPreferences.addAll(chartViewPrefs.getSeriesViewPrefs());
		seriesViewHistory.addAll(seriesViewPreferences);
		
		// The break keeps only the first axis entry without a y axis, and the check on the x axis
		// type means it is listed only for charts whose x axis is Variable; it goes first, ahead
		// of the y axes.
		for (AxisViewPrefs cvp : chartViewPrefs.getAxesViewPrefs()) 
		{
			if ((cvp.getYAxis() == null)  && (chartViewPrefs.getChart().getXAxisType() == XAxisType.Variable)){
				axisViewPreferences.add(cvp);
				break;
			}			
		}
		
		for (AxisViewPrefs cvp : chartViewPrefs.getAxesViewPrefs()) //add all non time axis!
		{
			if (cvp.getYAxis() != null)
				axisViewPreferences.add(cvp);
		}
		
		initModality(Modality.WINDOW_MODAL);
		initOwner(window);
		
		getDialogPane().getButtonTypes().addAll(
				ButtonType.CANCEL,
				ButtonType.OK);
		
		BorderPane pane = new BorderPane();
		// With a fixed raster the chooser is left out, so the raster stored in the prefs cannot be
		// changed here.
		if (!fixedRaster)
			pane.setTop(createRasterSettingsUI());
		pane.setCenter(createSeriesSettingsUI());	
		pane.setBottom(createAxesSettingsUI());	
		
		CheckBox copyPrefsCb = new CheckBox(Messages.charts_ChartPrefsDialog_Copy_preferences_to_similar_charts);
		copyPrefsCb.setPadding(new Insets(0,0,0,10));
		copyPreferencesProperty.bind(copyPrefsCb.selectedProperty());
		
		VBox.setVgrow(pane,Priority.ALWAYS);
		VBox contentBox = new VBox(10, pane);
		
		// The notes settings and their separator are shown only for time-based charts.
		if (chartViewPrefs.getChart().getXAxisType() == XAxisType.Time)
		{
			contentBox.getChildren().addAll(createNotesSettingsUI(),
					new Separator(Orientation.HORIZONTAL));
		}
		contentBox.getChildren().add(copyPrefsCb);
		
		getDialogPane().setContent(contentBox);
		
		// On OK the rows are numbered in their current table order; for example, three rows get
		// positions 0, 1 and 2. The chart's series list is then replaced in that order. Any button
		// is returned unchanged. Cell edits were already written into the prefs objects through
		// their properties, so Cancel skips only the reordering step.
		setResultConverter(bt->{
			
			if (bt == ButtonType.OK) {
				
				int i = 0;
				
				for (Series2DViewPrefs seriesViewPrefs : seriesViewPreferences)
					seriesViewPrefs.setVisualOrderPosition(i++);
				
				chartViewPrefs.getSeriesViewPrefs().clear();
				chartViewPrefs.getSeriesViewPrefs().addAll(seriesViewPreferences);
				
				return bt;
			}
			return bt;
		});
		
		setTitle(Messages.charts_ChartPrefsDialog_Chart_Preferences);
		
		getDialogPane().setPrefWidth(800);
		setResizable(true);
	}
	
	/**
	 * Builds one grid row with a search policy chooser and a note type filter; both chooser
	 * changes go straight into chartViewPrefs.
	 */
	protected Node createNotesSettingsUI()
	{
		GridPane notesPrefs = new GridPane();
		
		notesPrefs.setHgap(10);
		notesPrefs.setVgap(5);
		
		Collection<SearchPolicyDescr> searchPolicies = new LinkedList<>();
		
		// Entry wrapping a null policy, so the user can choose no policy; its toString gives null,
		// and the entry shows as empty.
		searchPolicies.add(new SearchPolicyDescr(null));
		SearchPolicyDescr selected = null;
		for (SearchPolicy searchPolicy : SearchPolicy.values()) {
			SearchPolicyDescr searchPolicyDescr = new SearchPolicyDescr(searchPolicy);
			// Preselects the wrapper matching the stored policy. If no policy is stored, no enum
			// value matches, selected stays null and the combo starts empty.
			if (searchPolicy == this.chartViewPrefs.getNotesSearchPolicy())
				selected = searchPolicyDescr;
			searchPolicies.add(searchPolicyDescr);
		}
		
		ComboBox<SearchPolicyDescr> notesSearchPolicyCb = new ComboBox<>(FXCollections.observableArrayList(searchPolicies));
		notesSearchPolicyCb.setValue(selected);
		// Writes the chosen wrapper's policy back; picking the null entry stores a null policy.
		notesSearchPolicyCb.valueProperty().addListener((observable,oldValue,newValue)->{
			this.chartViewPrefs.setNotesSearchPolicy(newValue.searchPolicy);
		});
	
		ComboBox<NoteType> notesFilterCb = new ComboBox<>(FXCollections.observableArrayList(NoteType.values()));
		notesFilterCb.setButtonCell(new UIModelListCell<>());
		notesFilterCb.setCellFactory(listView->new UIModelListCell<>());
		// Bound in both directions, so the combo shows the stored filter and every change updates
		// the prefs at once.
		notesFilterCb.valueProperty().bindBidirectional(this.chartViewPrefs.notesFilterProperty());
		
		Label notesSearchPolicyLabel = new Label(Messages.charts_ChartPrefsDialog_NotesSearchPolicy);
		Label notesFilterLabel = new Label(Messages.charts_ChartPrefsDialog_NotesFilter);
		
		notesPrefs.addRow(0, notesSearchPolicyLabel,notesSearchPolicyCb,notesFilterLabel,notesFilterCb);
		
		// Minimum widths apply to the two label columns only; the combo columns use default
		// sizing.
		ColumnConstraints c1 = new ColumnConstraints();
		c1.setMinWidth(150);
				
		ColumnConstraints c2 = new ColumnConstraints();
		
		ColumnConstraints c3 = new ColumnConstraints();
		c3.setMinWidth(100);
		
		ColumnConstraints c4 = new ColumnConstraints();
		
		notesPrefs.getColumnConstraints().addAll(c1,c2,c3,c4);
		
		notesPrefs.setPadding(new Insets(0, 0, 0, 10));
		
		return notesPrefs;
	}
	
	/**
	 * Offers the complex rasters derived from minRaster and stores the choice as a plain raster
	 * plus an optional virtual raster.
	 */
	protected Node createRasterSettingsUI(){
		ObservableList<ComplexRasterDescriptor> rasters = 
				ComplexRasterDescriptor.createDescriptors(minRaster);
		
		ComboBox<ComplexRasterDescriptor> rasterCb = new ComboBox<>(rasters);			
		// Starts from the stored complex raster, or from one built from minRaster when none is
		// stored.
		rasterCb.setValue(new ComplexRasterDescriptor(
				this.chartViewPrefs.getComplexRaster()!=null 
				? this.chartViewPrefs.getComplexRaster() 
				: ComplexRaster.of(minRaster)));
		rasterCb.valueProperty().addListener((InvalidationListener)il->{
			ComplexRaster cr = rasterCb.getValue().getComplexRaster();
			// Only a choice whose ordinal exceeds minRaster's is stored as chosen. A null choice
			// or one with an equal ordinal falls back to minRaster and clears the virtual raster.
			if (cr!=null && cr.ordinal()>minRaster.ordinal()) {
				this.chartViewPrefs.setRaster(cr.getRaster());
				this.chartViewPrefs.setVirtualRaster(cr.getVirtualRaster());
			}
			else {
				this.chartViewPrefs.setRaster(minRaster);
				this.chartViewPrefs.setVirtualRaster(null);
			}
		});	
	
		
		
		Label label = new Label(Messages.charts_ChartPrefsDialog_Raster1);
		label.setPadding(new Insets(5));
		HBox box = new HBox(10,label,rasterCb);
		box.setPadding(new Insets(10));
		
		return box;
	}
	
	/**
	 * Builds the editable series table. Its cells bind to each row's own properties, and a double
	 * click opens a colour picker.
	 */
	protected Node createSeriesSettingsUI()
	{
		TableView<Series2DViewPrefs> tableView = new TableView<>(seriesViewPreferences);
		tableView.setEditable(true);
		tableView.setMaxHeight(Double.MAX_VALUE);
		tableView.setMaxWidth(Double.MAX_VALUE);
		
		IntermediateCheckBox rowsEnabledCB = new IntermediateCheckBox();
		rowsEnabledCB.compositeValueProperty().bindBidirectional(rowsEnabled);
		// A null value (mixed state) changes no row; true or false sets every row's visibility to
		// match.
		rowsEnabled.addListener((observable, oldValue, newValue) -> {
			if (newValue == null) return;
			if (newValue) seriesViewPreferences.forEach(row -> row.setVisible(true));
			if (!newValue) seriesViewPreferences.forEach(row -> row.setVisible(false));
		});
		
		// Recomputes the header state from the rows; for example, 2 of 3 visible gives null, 3 of
		// 3 gives true. An empty list counts 0 and gives false.
		InvalidationListener updateRowsSelection = (o) -> {
			int count = 0;
			for (Series2DViewPrefs row : seriesViewPreferences)
				if (row.isVisible()) count++;
			if (count == 0)
				rowsEnabled.set(false);
			else if (count == seriesViewPreferences.size())
				rowsEnabled.set(true);
			else
				rowsEnabled.set(null);
		};
		// Runs once so the header reflects the rows before any listener fires.
		updateRowsSelection.invalidated(null);
		// While the header listener sets rows one at a time, this recomputes after each, possibly
		// passing through null before ending at the header's value. The null case returns early in
		// the header listener, so the update does not feed back into the rows.
		seriesViewPreferences.forEach(row -> row.isVisibleProperty().addListener(updateRowsSelection));
		
		TableColumn<Series2DViewPrefs,Boolean> visibleColumn = new TableColumn<>();
		visibleColumn.setGraphic(rowsEnabledCB);
		visibleColumn.setCellFactory(column -> new CheckBoxTableCell<>());
		visibleColumn.setCellValueFactory(cellData -> cellData.getValue().isVisibleProperty());		
		
		TableColumn<Series2DViewPrefs,Series2DViewPrefs> seriesColumn = new TableColumn<>(Messages.charts_ChartPrefsDialog_Var_Series);
		seriesColumn.setGraphic(new ImageView(VarSeries2D.DEFAULT_ICON.toString()));
		seriesColumn.setCellFactory(column -> new DnDUIModelTableCell<>());
		// Wraps the whole prefs object so the cell renders the series row itself rather than one
		// of its fields.
		seriesColumn.setCellValueFactory(cellData->new ReadOnlyObjectWrapper<>(cellData.getValue()));		
		seriesColumn.setPrefWidth(200);		
		
		TableColumn<Series2DViewPrefs,StructureObject> objectColumn = new TableColumn<>(Messages.charts_ChartPrefsDialog_Object);		
		// A series with a variable instance shows that instance's structure object; one without
		// shows its custom-data structure object.
		objectColumn.setCellValueFactory(cellData -> {
			if(cellData.getValue().getVariableInstance()!=null)
			return new ReadOnlyObjectWrapper<>(cellData.getValue().getVariableInstance().getStructureObject());
			else
				return new ReadOnlyObjectWrapper<>(cellData.getValue().getCustomDataStructureObject());
		});
		
		TableColumn<Series2DViewPrefs,LineType> lineTypeColumn = new TableColumn<>(Messages.charts_ChartPrefsDialog_Line);		
		lineTypeColumn.setCellFactory(column -> new ComboBoxTableCell<Series2DViewPrefs, LineType>(lineTypeConverter, LineType.values()));
		lineTypeColumn.setCellValueFactory(cellData->cellData.getValue().lineTypeProperty());		
		lineTypeColumn.setPrefWidth(100);
		
		TableColumn<Series2DViewPrefs,ShapeType> shapeTypeColumn = new TableColumn<>(Messages.charts_ChartPrefsDialog_Shape);		
		shapeTypeColumn.setCellFactory(column -> new ComboBoxTableCell<Series2DViewPrefs, ShapeType>(shapeTypeConverter, ShapeType.values()));
		shapeTypeColumn.setCellValueFactory(cellData->cellData.getValue().shapeTypeProperty());		
		shapeTypeColumn.setPrefWidth(100);

		TableColumn<Series2DViewPrefs,Integer> lineWidthColumn = new TableColumn<>(Messages.charts_ChartPrefsDialog_Line_Width);		
		lineWidthColumn.setCellFactory(ics->new IntegerFieldTableCell<>(NumberFormats.INTEGER, true));
		lineWidthColumn.setCellValueFactory(cellData->cellData.getValue().lineWidthProperty());	
			
		TableColumn<Series2DViewPrefs,Integer> shapeSizeColumn = new TableColumn<>(Messages.charts_ChartPrefsDialog_Shape_Size);		
		shapeSizeColumn.setCellFactory(ics->new IntegerFieldTableCell<>(NumberFormats.INTEGER, true));
		shapeSizeColumn.setCellValueFactory(cellData->cellData.getValue().shapeSizeProperty());	
		
		TableColumn<Series2DViewPrefs,Boolean> showValuesBoundsColumn = new TableColumn<>(Messages.charts_ChartPrefsDialog_ShowValuesBounds);		
		showValuesBoundsColumn.setCellFactory(ics->new CheckBoxTableCell<>());
		showValuesBoundsColumn.setCellValueFactory(cellData->cellData.getValue().showValuesBoundsProperty());				
		
		tableView.getColumns().addAll(
				visibleColumn,
				seriesColumn,
				objectColumn,
				lineTypeColumn,
				shapeTypeColumn,
				lineWidthColumn,
				shapeSizeColumn,
				showValuesBoundsColumn);
	
		// The picker is owned by this dialog's owner window. The colour changes only if the picker
		// returns a value, so closing it without one leaves the colour as it was.
		FXUtils.addOnMouseDoubleClickListener(tableView, Series2DViewPrefs.class, seriesPrefs -> {
			ColorPickerDialog colorDialog = new ColorPickerDialog(getOwner(), seriesPrefs.getColor());
			colorDialog.showAndWait().ifPresent(c -> seriesPrefs.setColor(c));
		});
		
		return tableView;
	}
	
	/**
	 * Builds the editable axis table over axisViewPreferences, with unit, absolute flag and lower
	 * and upper limits bound to each axis's properties.
	 */
	protected Node createAxesSettingsUI(){
		TableView<AxisViewPrefs> tableView = new TableView<>(axisViewPreferences);
		tableView.setEditable(true);
		
		TableColumn<AxisViewPrefs,AxisViewPrefs> titleColumn = new TableColumn<>(Messages.charts_ChartPrefsDialog_Axis);
		titleColumn.setGraphic(new ImageView(YAxis.DEFAULT_ICON.toString()));
		titleColumn.setCellFactory(column -> new UIModelTableCell<>());
		titleColumn.setCellValueFactory(cellData->new ReadOnlyObjectWrapper<>(cellData.getValue()));		
		titleColumn.setMinWidth(200);		
		
		TableColumn<AxisViewPrefs,MeasuringUnit> measuringUnitColumn = new TableColumn<>(Messages.charts_ChartPrefsDialog_Unit);
		// Choices are computed per cell from the current unit's physical unit, so only units of
		// the same physical quantity are offered.
		measuringUnitColumn.setCellFactory(column -> new DynamicComboBoxTableCell<>((MeasuringUnit mu)->mu.getPhysicalUnit().getMeasuringUnits()));
		measuringUnitColumn.setCellValueFactory(cellData->cellData.getValue().measuringUnitProperty());				
		
		TableColumn<AxisViewPrefs,Boolean> isAbsoluteColumn = new TableColumn<>(Messages.charts_ChartPrefsDialog_v);
		isAbsoluteColumn.setCellFactory(column -> new CheckBoxTableCell<>());
		isAbsoluteColumn.setCellValueFactory(cellData->cellData.getValue().isAbsoluteProperty());		
		
		TableColumn<AxisViewPrefs,Double> lowerRange = new TableColumn<>(Messages.charts_ChartPrefsDialog_l_lim);		
		lowerRange.setCellFactory(ics->new DoubleFieldTableCell<>(NumberFormats.DEFAULT_DOUBLE));				
		lowerRange.setCellValueFactory(cellData->cellData.getValue().lowerRangeProperty());
		lowerRange.setMinWidth(100);

		TableColumn<AxisViewPrefs,Double> upperRange = new TableColumn<>(Messages.charts_ChartPrefsDialog_u_lim);		
		upperRange.setCellFactory(ics->new DoubleFieldTableCell<>(NumberFormats.DEFAULT_DOUBLE));		
		upperRange.setCellValueFactory(cellData->cellData.getValue().upperRangeProperty());
		upperRange.setMinWidth(100);
	
		tableView.getColumns().addAll(
				titleColumn,
				measuringUnitColumn,
				isAbsoluteColumn,
				lowerRange,
				upperRange);
		
		tableView.setMinHeight(100);
		tableView.setPrefHeight(150);
		VBox box = new VBox(tableView);
		box.setPadding(new Insets(10, 0, 0, 0));
		return box;
	}
	
	/**
	 * Everything runs in one transaction, so the copies to other objects are committed or rolled
	 * back together with this chart's own prefs.
	 */
	public void persist() {
	
		Transaction trx = Transactions.begin();		
		try {
			
			this.chartViewPrefs.setTimeRangeFilterType(this.timeRangeFilterType);
			this.chartViewPrefs.setCustomViewIndex(this.custoViewIndex);
			ChartPrefsHelper.persist(trx, this.chartViewPrefs);
						
			// Copies go only to objects of the chart's structure classes that are subclasses of
			// the source object's class, and the source object itself is skipped.
			if (copyPreferencesProperty.get()) {
				StructureClass thisClass = this.chartViewPrefs.getStructureObject().getStructureClass();
				for (StructureClass chartClass : this.chartViewPrefs.getChart().getStructureClasses()) {
					//copy only to objects of chart classes related to this object's class
					if (StructureClassDAO.isSubclass(trx, chartClass, thisClass)) {	
						for (StructureObject object : StructureClassDAO.getAllObjects(trx, chartClass.getId())) {						
							if (!object.equals(this.chartViewPrefs.getStructureObject())) {
					
								Chart2DViewPrefs clonedPrefs = copyPreferences(trx, this.chartViewPrefs, object);
								ChartPrefsHelper.persist(trx, clonedPrefs);								
							}
						}
					}
				}
			}
			
			Transactions.commitSync(trx);
		} catch (DAOOperationException e) {		
			e.printStackTrace();
			Transactions.rollback(trx);	
			return;
		} finally {
			Transactions.close(trx);
		}	
	}
	
	/**
	 * Builds prefs for the target object from the source prefs. An existing prefs record of the
	 * target supplies its id to the new object; otherwise a new one is made without an id.
	 */
	private Chart2DViewPrefs copyPreferences(Transaction trx, 
			Chart2DViewPrefs sourcePrefs, 
			StructureObject object) throws DAOOperationException {
		
		Chart2DViewPrefs prefs = Chart2DViewPrefsDAO.get(trx, sourcePrefs.getChart(), object);
		
		if (prefs!=null) {
		
			prefs = new Chart2DViewPrefs(prefs.getId(), sourcePrefs.getChart(), object);
		}
		else {
			prefs = new Chart2DViewPrefs(sourcePrefs.getChart(), object);
		}
		// Scalar settings are copied one by one, while axes and series are cloned so each belongs
		// to the new prefs object.
		prefs.setTitle(sourcePrefs.getTitle());
		prefs.setAutoupdate(sourcePrefs.isAutoupdate());
		prefs.setTimeRangeFilterType(sourcePrefs.getTimeRangeFilterType());
		prefs.setCustomViewIndex(sourcePrefs.getCustomViewIndex());
		prefs.setRaster(sourcePrefs.getRaster());
		prefs.setVirtualRaster(sourcePrefs.getVirtualRaster());
		prefs.setNotesFilter(sourcePrefs.getNotesFilter());
		prefs.setNotesSearchPolicy(sourcePrefs.getNotesSearchPolicy());
		
		for (AxisViewPrefs yAxisPrefs : sourcePrefs.getAxesViewPrefs()) {
			prefs.getAxesViewPrefs().add(yAxisPrefs.clone(prefs));			
		}
			
		for (Series2DViewPrefs seriesViewPrefs : sourcePrefs.getSeriesViewPrefs()) {

			// A custom-data series has no variable to resolve on the target object, so it is left out.
			if (seriesViewPrefs.getVariableInstance() == null)
				continue;

			// Resolves the same variable on the target object using the series' own search policy;
			// for example, two matches on the target mean the series is not copied.
			SearchPolicy searchPolicy = seriesViewPrefs.getSeries().getSearchPolicy();
			VariableInstance[] instancesForObject = 
					VariableDAO.findInstances(trx, seriesViewPrefs.getVariableInstance().getVariable(), object, searchPolicy);

			if (instancesForObject.length == 1) { //only if exactly one VariableInstance is found, the series is copied
				
				prefs.getSeriesViewPrefs().add(seriesViewPrefs.clone(prefs, instancesForObject[0]));
			}
		}
		
		return prefs;		
	}
	
	/**
	 * Wrapper that lets the policy combo hold a null choice next to the enum values; toString
	 * gives null for it, so that entry shows as empty.
	 */
	private static class SearchPolicyDescr{
		final SearchPolicy searchPolicy;
		
		public SearchPolicyDescr(SearchPolicy searchPolicy) {
			this.searchPolicy = searchPolicy;
		}
		
		@Override
		public String toString(){
			if(searchPolicy==null)
				return null;
			return searchPolicy.toString();
		}
	}

}
