/*
 * Shows a single OPC UA signal in an Eclipse e4 part, with a read-only attribute sheet, a table of
 * its generic properties and a live chart that polls its current value. postConstruct builds the
 * layout, takes the signal from the injected tree item, loads its attributes through DataSourceDAO
 * and registers one chart series for it. A JavaFX Timeline calls plotTime on each key frame;
 * plotTime appends one point per registered series and refreshes the value and timestamp rows for
 * the selected signal. The boolean animated is the one run switch: the toggle button, error
 * handling, interval changes and attribute reloads all set it, and its listener starts or stops
 * the Timeline.
 */
package de.selnenia.ewms.engin.gui.system.processinterface.parts;

import de.selnenia.ewms.core.charts.ShapeType;
import de.selnenia.ewms.core.client.datasource.DataSourceDAO;
import de.selnenia.ewms.core.datasource.DataSource;
import de.selnenia.ewms.core.datasource.SignalId;
import de.selnenia.ewms.core.datasource.opcua.datatypes.SignalDataValue;
import de.selnenia.ewms.core.fx.charts.ChartUtils;
import de.selnenia.ewms.core.fx.charts.DefaultJFreeChartTheme;
import de.selnenia.ewms.core.fx.jfree.EfficientXYLineAndOptionalShapeRenderer;
import de.selnenia.ewms.core.time.Raster;
import de.selnenia.ui.controlsfx.propertysheet.SeparatorItem;
import de.selnenia.ui.di.Refresh;
import de.selnenia.ui.fx.controls.tree.LazyTreeItem;
import de.selnenia.ui.fx.propertysheet.StringPropertyItem;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.util.Duration;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.controlsfx.control.PropertySheet;
import org.controlsfx.dialog.ExceptionDialog;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.fx.ChartViewer;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.time.Millisecond;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.time.TimeSeriesDataItem;

public class OpcItemAttributesPart {

	public static final String ID = "de.selnenia.ewms.engin.gui.system.processinterface.partdescriptor.opcitemattributespart";

	/* A. Shows live data current plot interval */
	private final SimpleIntegerProperty sampleIntervalProperty = new SimpleIntegerProperty();

	/* B. Shows properties table */
	private final SimpleStringProperty signalTypeProperty = new SimpleStringProperty();
	private final SimpleStringProperty namespaceProperty = new SimpleStringProperty();
	private final SimpleStringProperty identifierProperty = new SimpleStringProperty();
	private final SimpleStringProperty identifierTypeProperty = new SimpleStringProperty();
	private final SimpleStringProperty displayNameProperty = new SimpleStringProperty();
	private final SimpleStringProperty valueProperty = new SimpleStringProperty();
	private final SimpleStringProperty sourceTimestampProperty = new SimpleStringProperty();
	private final SimpleStringProperty serverTimestampProperty = new SimpleStringProperty();

	/* C. Shows the live chart, displays current data */
	private final long TIME_RANGE = Raster.Minute_2.toMilli();
	/**
	 * One renderer is shared by every series; addSignalToChart styles each series through its
	 * index in the collection.
	 */
	private final XYLineAndShapeRenderer renderer = new EfficientXYLineAndOptionalShapeRenderer();

	private final DateAxis xAxis = new DateAxis("Responce Timestamp");
	private final NumberAxis yAxis = new NumberAxis("Value");
	private JFreeChart liveChart;
	private XYPlot plot;
	/**
	 * Dataset of the plot; a series' index here is its insertion order, which addSignalToChart
	 * relies on when it styles by index.
	 */
	private TimeSeriesCollection seriecCollection = new TimeSeriesCollection();
	/**
	 * Maps each charted signal to its series; plotTime walks this map on every tick, so only
	 * signals added here are polled.
	 */
	private Map<SignalId, TimeSeries> seriesMap = new HashMap<>();

	/**
	 * Its single key frame is replaced whenever the sample interval changes, and it repeats
	 * indefinitely.
	 */
	private final Timeline animation = new Timeline();
	/**
	 * Bound both ways to the Start/Stop toggle, so the button and code changes both go through the
	 * same listener.
	 */
	private final SimpleBooleanProperty animated = new SimpleBooleanProperty(false);

	List<SignalDataValue> liveItems = new LinkedList<>();

	/* D. Items table */
	private final TableView<SignalId> itemsTableView = new TableView<>();

	/* E. Shows generic properties of the signal */
	private final TableView<Map.Entry<String, String>> propertiesTable = new TableView<>();

	/**
	 * Set once from the injected tree item; plotTime compares keys against it by reference to pick
	 * the signal whose values fill the attribute sheet.
	 */
	private SignalId selectedSignalId;

	@Inject
	private DataSource dataSource;
	@Inject
	private LazyTreeItem<SignalId> selectedItem;
	@Inject
	private MPart part;
	@Inject
	private Scene scene;

	/**
	 * Runs once after injection; parent receives a split pane with the live chart on the left and
	 * the attribute sheet above the properties table on the right.
	 */
	@PostConstruct
	public void postConstruct(BorderPane parent) {
		xAxis.setStandardTickUnits(
				ChartUtils.createStandardDateTickUnits(TimeZone.getDefault(), Locale.getDefault()));

		SplitPane opcItemSplitPane = new SplitPane();
		SplitPane opcItemDetailSplitPane = new SplitPane();

		VBox opcItemLivePane = new VBox();
		PropertySheet attributePropertySheet = new PropertySheet();

		opcItemSplitPane.setDividerPosition(0, 0.8d);
		opcItemSplitPane.getItems().add(opcItemLivePane);
		opcItemSplitPane.getItems().add(opcItemDetailSplitPane);

		opcItemDetailSplitPane.setOrientation(Orientation.VERTICAL);
		opcItemDetailSplitPane.setDividerPosition(0, 0.63d);
		opcItemDetailSplitPane.getItems().add(attributePropertySheet);
		opcItemDetailSplitPane.getItems().add(propertiesTable);

		ToggleButton startStop = new ToggleButton("Start");
		startStop.selectedProperty().bindBidirectional(animated);

		// Only rasters of at least ten milliseconds are offered as sample intervals.
		Raster[] updateIntervals = Arrays.stream(Raster.values()).filter(r -> r.toMilli() >= Raster.Milli_10.toMilli())
				.toArray(l -> new Raster[l]);
		ComboBox<Raster> intervalField = new ComboBox<>(FXCollections.observableArrayList(updateIntervals));
		// Converts the chosen raster to whole milliseconds; the setValue below fires this before
		// the interval listener exists, so it does not rebuild the Timeline yet.
		intervalField.valueProperty().addListener((observable, oldValue, newValue) -> sampleIntervalProperty.set((int) newValue.toMilli()));
		intervalField.setValue(Raster.Milli_500);
		Label sampleIntervalLabel = new Label("Sample Interval");
		sampleIntervalLabel.setPadding(new Insets(5));
		HBox startStopBox = new HBox(5, sampleIntervalLabel, intervalField, startStop);
		startStopBox.setAlignment(Pos.CENTER);
		startStopBox.setPadding(new Insets(5));
		startStopBox.setBackground(new Background(new BackgroundFill(Color.WHITE, null, null)));
		HBox.setHgrow(startStop, Priority.ALWAYS);

		yAxis.setAutoRangeIncludesZero(false);
		renderer.setDataBoundsIncludesVisibleSeriesOnly(true);
		renderer.setUseFillPaint(true);
		plot = new XYPlot(seriecCollection, xAxis, yAxis, renderer);
		liveChart = new JFreeChart(null, JFreeChart.DEFAULT_TITLE_FONT, plot, true);
		ChartViewer chartViewer = new ChartViewer(liveChart);
		VBox.setVgrow(chartViewer, Priority.ALWAYS);
		opcItemLivePane.getChildren().addAll(chartViewer, startStopBox);
		parent.setCenter(opcItemSplitPane);

		// Every change of animated plays or stops the Timeline and relabels the toggle to the
		// action it will perform next.
		animated.addListener((observable, oldValue, newValue) -> {
			if (newValue)
				startAnimatedLineChart();
			else
				stopAnimatedLineChart();
			startStop.setText(newValue ? "Stop" : "Start");
		});
		// Each interval change rebuilds the key frame and restarts polling; the direct call below
		// builds the first frame with the 500 ms default.
		sampleIntervalProperty.addListener(il -> initAnimatedLineChart());
		initAnimatedLineChart();

		StringPropertyItem signalTypeItem = new StringPropertyItem("Type", signalTypeProperty);
		signalTypeItem.setReadOnly(true);
		StringPropertyItem namespaceItem = new StringPropertyItem("Namespace", namespaceProperty);
		namespaceItem.setReadOnly(true);
		StringPropertyItem identifierItem = new StringPropertyItem("Identifier", identifierProperty);
		identifierItem.setReadOnly(true);
		StringPropertyItem idType = new StringPropertyItem("Identifier Type", identifierTypeProperty);
		idType.setReadOnly(true);
		StringPropertyItem displayNameItem = new StringPropertyItem("Displayname", displayNameProperty);
		displayNameItem.setReadOnly(true);
		StringPropertyItem valueItem = new StringPropertyItem("Value", valueProperty);
		valueItem.setReadOnly(true);
		StringPropertyItem sourceTSItem = new StringPropertyItem("Source Timestamp", sourceTimestampProperty);
		sourceTSItem.setReadOnly(true);
		StringPropertyItem serverTSItem = new StringPropertyItem("Server Timestamp", serverTimestampProperty);
		serverTSItem.setReadOnly(true);
		attributePropertySheet.setModeSwitcherVisible(false);
		attributePropertySheet.setSearchBoxVisible(false);
		attributePropertySheet.getItems().addAll(new SeparatorItem(), signalTypeItem, namespaceItem, identifierItem, idType,
				displayNameItem, new SeparatorItem(), valueItem, sourceTSItem, serverTSItem);

		this.selectedSignalId = selectedItem.getValue();
		/* Show properties table */

		showProperties(selectedSignalId);
		// showProperties runs after the first Timeline start and sets animated to false, so the
		// part opens with polling stopped until the user presses Start.
		addSignalToChart(selectedSignalId);
	}

	/**
	 * Reloads the attributes of the same signal; through showProperties this also stops live
	 * polling.
	 */
	@Refresh
	public void refresh() {
		showProperties(selectedSignalId);
	}

	/* C. Adds a series for the signal to the live chart */
	public void addSignalToChart(SignalId signalId) {
		// Notification is suspended so the renderer changes and the new series produce a single
		// chart update instead of one per call.
		plot.setNotify(false);
		// Taken before the put below, so the first signal gets index 0, matching its position in
		// seriecCollection.
		int seriesIndex = seriesMap.size();

		renderer.setSeriesShapesVisible(seriesIndex, true);
		renderer.setSeriesShapesFilled(seriesIndex, true);
		renderer.setSeriesOutlinePaint(seriesIndex, renderer.getSeriesPaint(seriesIndex));
		renderer.setSeriesFillPaint(seriesIndex, java.awt.Color.white);
		renderer.setSeriesShape(seriesIndex, ShapeType.Circle.createAWTShape(4f));

		TimeSeries series = new TimeSeries(signalId.getIdentifier());
		// The period type is Millisecond, so items older than TIME_RANGE milliseconds behind the
		// newest one are dropped, keeping the chart a sliding window.
		series.setMaximumItemAge(TIME_RANGE);
		seriecCollection.addSeries(series);
		seriesMap.put(signalId, series);
		plot.setNotify(true);
	}

	/* B. Shows properties table */
	public void showProperties(SignalId signalId) {

		// Attributes are loaded for the selectedSignalId field, and the parameter is replaced by
		// the loaded result, which the rest of the method reads.
		signalId = DataSourceDAO.loadSignalAttributes(dataSource.getId(), selectedSignalId);

		// Setting this to false stops the Timeline through the animated listener, so every reload
		// pauses live polling.
		animated.set(false);
		liveChart.setTitle(signalId.getFullId());
		DefaultJFreeChartTheme.getChartTheme().apply(liveChart);
		liveChart.removeLegend();

		signalTypeProperty.set(signalId.getGenericProperties().get("NodeClass"));
		namespaceProperty.set(signalId.getNamespace());
		identifierProperty.set(signalId.getIdentifier());
		identifierTypeProperty.set(signalId.getIdentifierType());
		displayNameProperty.set(signalId.getDisplayName());
		valueProperty.set(signalId.getGenericProperties().get("Value"));

		itemsTableView.getColumns().clear();
		TableColumn<SignalId, String> instanceIdCol = new TableColumn<SignalId, String>("InstanceId");
		instanceIdCol.setCellValueFactory(features -> identifierProperty);
		TableColumn<SignalId, String> valueCol = new TableColumn<SignalId, String>("Value");
		valueCol.setCellValueFactory(features -> valueProperty);
		itemsTableView.getColumns().add(instanceIdCol);
		itemsTableView.getColumns().add(valueCol);
		itemsTableView.getItems().add(selectedSignalId);

		// Columns are rebuilt and rows replaced with setAll, so repeated refreshes do not pile up
		// columns or entries.
		propertiesTable.getColumns().clear();
		TableColumn<Map.Entry<String, String>, String> propNameCol = new TableColumn<>("Propertyname");
		propNameCol.setCellValueFactory(cf -> new ReadOnlyStringWrapper(cf.getValue().getKey()));
		TableColumn<Map.Entry<String, String>, String> propValueCol = new TableColumn<>("Propertyvalue");
		propValueCol.setCellValueFactory(cf -> new ReadOnlyStringWrapper(cf.getValue().getValue()));
		propertiesTable.getColumns().add(propNameCol);
		propertiesTable.getColumns().add(propValueCol);
		propertiesTable.getItems().setAll(signalId.getGenericProperties().entrySet());

		// The part's tab label and icon follow the loaded signal's display name and icon URI.
		part.setLabel(signalId.getDisplayName());
		part.setIconURI(signalId.getIconUri());
	}

	/**
	 * Called on the JavaFX thread by each Timeline key frame; it issues one current-value request
	 * per series in seriesMap.
	 */
	private void plotTime() {
		plot.setNotify(false);
		try {
			// One request timestamp is shared by all series in a tick, so points of different
			// signals line up on the same x position.
			Millisecond requestTs = new Millisecond();
			for (Map.Entry<SignalId, TimeSeries> entry : seriesMap.entrySet()) {
				SignalId signalId = entry.getKey();
				TimeSeries dataSeries = entry.getValue();
				SignalDataValue dataValue = DataSourceDAO.getCurrentValue(dataSource.getId(), signalId);
				// A missing reading still adds a point, with a null value, at this tick's
				// timestamp.
				Number value = dataValue == null ? null : dataValue.getNummericValue();
				dataSeries.add(new TimeSeriesDataItem(requestTs, value));
				// Reference comparison works because addSignalToChart was given this same SignalId
				// instance as the map key.
				if (signalId == this.selectedSignalId) {
					if (dataValue == null || dataValue.getValue() == null)
						valueProperty.setValue(null);
					else
						valueProperty.setValue(dataValue.getValue().toString());
					// Server-side instants are shown as local date-times in the system default
					// zone, in ISO form.
					if (dataValue != null && dataValue.getSourceTime() != null)
						sourceTimestampProperty.set(LocalDateTime.ofInstant(dataValue.getSourceTime(), ZoneOffset.systemDefault()).toString());
					else
						sourceTimestampProperty.set(null);
					if (dataValue != null && dataValue.getServerTime() != null)
						serverTimestampProperty.set(LocalDateTime.ofInstant(dataValue.getServerTime(), ZoneOffset.systemDefault()).toString());
					else
						serverTimestampProperty.set(null);
				}
			}

		} catch (Exception exc) {
			// Stopping the animation first keeps the next ticks from opening another dialog for
			// the same failure.
			animated.set(false);
			ExceptionDialog dlg = new ExceptionDialog(exc);
			dlg.initOwner(scene.getWindow());
			dlg.show();
		} finally {
			// In finally so the plot resumes redrawing even after a failed request.
			plot.setNotify(true);
		}
	}

	/**
	 * Rebuilds the key frame for the current interval and always leaves animated true, which
	 * starts or restarts the Timeline.
	 */
	private void initAnimatedLineChart() {
		boolean needStart = animated.get();
		if (needStart)
			animated.set(false);
		// The period is never below 100 ms: a 10 ms raster still ticks every 100 ms, while 500 ms
		// is used as is.
		animation.getKeyFrames().setAll(new KeyFrame(Duration.millis(Math.max(100, sampleIntervalProperty.get())), actionEvent -> plotTime()));
		animation.setCycleCount(Animation.INDEFINITE);
		// When animated was already true it was set false above, so this true is a real change and
		// the listener fires play with the new key frame.
		animated.set(true);
	}

	private void startAnimatedLineChart() {
		if (animation != null)
			animation.play();
	}

	/**
	 * Also runs when the part is destroyed, so the Timeline stops calling plotTime on a disposed
	 * part.
	 */
	@PreDestroy
	public void stopAnimatedLineChart() {
		if (animation != null)
			animation.stop();
	}

}
