package de.selnenia.ewms.gui.monitoring;

import static de.selnenia.ewms.client.ClientFixture.await;
import static de.selnenia.ewms.client.ClientFixture.commit;
import static de.selnenia.ewms.client.ClientFixture.fx;
import static de.selnenia.ewms.client.ClientFixture.nodes;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import de.selnenia.ewms.client.ClientFixture;
import de.selnenia.ewms.core.charts.Chart2D;
import de.selnenia.ewms.core.charts.Chart3D;
import de.selnenia.ewms.core.charts.SankeyChart;
import de.selnenia.ewms.core.charts.SankeyNode;
import de.selnenia.ewms.core.charts.SankeyNodeType;
import de.selnenia.ewms.core.charts.VarSeries2D;
import de.selnenia.ewms.core.charts.VarSeries3D;
import de.selnenia.ewms.core.charts.YAxis;
import de.selnenia.ewms.core.client.charts.Chart3DDAO;
import de.selnenia.ewms.core.client.charts.ChartDAO;
import de.selnenia.ewms.core.client.charts.SankeyChartDAO;
import de.selnenia.ewms.core.client.charts.SankeyNodeDAO;
import de.selnenia.ewms.core.client.charts.VarSeries3DDAO;
import de.selnenia.ewms.core.client.charts.VarSeriesDAO;
import de.selnenia.ewms.core.client.charts.YAxisDAO;
import de.selnenia.ewms.core.client.dataview.ViewNodeDAO;
import de.selnenia.ewms.core.client.dataview.ViewPerspectiveDAO;
import de.selnenia.ewms.core.client.graphs.GraphDefinitionDAO;
import de.selnenia.ewms.core.client.measurements.MeasurementsDAO;
import de.selnenia.ewms.core.client.notes.NoteDAO;
import de.selnenia.ewms.core.client.structure.PropertyDAO;
import de.selnenia.ewms.core.client.structure.PropertyGroupDAO;
import de.selnenia.ewms.core.client.structure.PropertyValueDAO;
import de.selnenia.ewms.core.client.structure.StructureClassDAO;
import de.selnenia.ewms.core.client.structure.StructureObjectDAO;
import de.selnenia.ewms.core.client.tables.ColumnDAO;
import de.selnenia.ewms.core.client.tables.TableDAO;
import de.selnenia.ewms.core.client.variable.MediumDAO;
import de.selnenia.ewms.core.client.variable.SourceDAO;
import de.selnenia.ewms.core.client.variable.VariableDAO;
import de.selnenia.ewms.core.client.variable.VariableInstanceDAO;
import de.selnenia.ewms.core.dataview.ViewNode;
import de.selnenia.ewms.core.dataview.ViewPerspective;
import de.selnenia.ewms.core.dataview.ViewType;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.fx.charts.Chart2DView;
import de.selnenia.ewms.core.fx.charts.skins.Chart2DDrawData;
import de.selnenia.ewms.core.fx.graph.GraphChartView;
import de.selnenia.ewms.core.fx.tables.VarTableRow;
import de.selnenia.ewms.core.fx.tables.VarTableView;
import de.selnenia.ewms.core.graph.GraphChart;
import de.selnenia.ewms.core.graph.ObjectGroup;
import de.selnenia.ewms.core.graph.ObjectValue;
import de.selnenia.ewms.core.graph.ObjectValues;
import de.selnenia.ewms.core.notes.Note;
import de.selnenia.ewms.core.notes.NoteType;
import de.selnenia.ewms.core.rawvalues.RawValuesViewType;
import de.selnenia.ewms.core.structure.Property;
import de.selnenia.ewms.core.structure.PropertyGroup;
import de.selnenia.ewms.core.structure.PropertyValue;
import de.selnenia.ewms.core.structure.SearchPolicy;
import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.structure.propertytypes.TextPropertyType;
import de.selnenia.ewms.core.tables.Column;
import de.selnenia.ewms.core.tables.Table;
import de.selnenia.ewms.core.time.Raster;
import de.selnenia.ewms.core.units.Aggregation;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.variable.Medium;
import de.selnenia.ewms.core.variable.Source;
import de.selnenia.ewms.core.variable.SupplementValueStrategy;
import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.VariableInstanceType;
import de.selnenia.ewms.core.variable.value.IVarValue;
import de.selnenia.ewms.core.variable.value.MeasuredValue;
import de.selnenia.ewms.core.variable.value.VarInstanceMeasuredValuesMap;
import de.selnenia.ewms.core.virtualtime.ComplexRaster;
import de.selnenia.ewms.gui.Messages;
import de.selnenia.ewms.gui.partdescriptors.DynamicTimeChartPart;
import de.selnenia.ewms.gui.partdescriptors.ViewNodeInstancePart;
import de.selnenia.ewms.gui.partdescriptors.ViewPerspectiveNavigationPart;
import de.selnenia.ewms.gui.toolbar.TimeRangeFilterEditor;
import de.selnenia.jfree.data.SeriesPoint;
import de.selnenia.ui.fx.charts.sankey.SankeyFXChart;
import de.selnenia.ui.fx.charts.xyz.XYZChart3D;
import de.selnenia.ui.fx.charts.xyz.series.XYZItemSeries;

import java.time.Instant;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.TreeView;
import javafx.scene.image.Image;
import javafx.scene.layout.Region;
import javafx.scene.shape.Path;
import javafx.stage.Stage;

import org.controlsfx.control.PopOver;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The monitoring perspective on a view perspective of the server: its navigation, made when the
 * client starts, opens the view nodes' parts, whose views show the values appended on the server.
 */
class MonitoringViewsTest {

	private static final String PERSPECTIVE = "de.selnenia.ewms.monitoring.gui.perspective"; //$NON-NLS-1$

	private static final String ROOT = "Furnace Views"; //$NON-NLS-1$

	/** the values appended, one a second up to the start of the second of the append */
	private static final double[] VALUES = { 1, 2, 3, 4, 5 };

	/** the graph's object group background, a plain SVG of 20 x 10 */
	private static final String BACKGROUND = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"20\" height=\"10\">" //$NON-NLS-1$
			+ "<rect width=\"20\" height=\"10\" fill=\"red\"/></svg>"; //$NON-NLS-1$

	private static VariableInstance instance;

	/** the perspective shown before */
	private static String shown;

	@BeforeAll
	static void viewPerspectiveOfAnObjectWithValues() throws Exception {
		MApplication app = ClientFixture.application();
		shown = fx(() -> app.getContext().get(EModelService.class).getActivePerspective(app.getChildren().get(0)).getElementId());
		int id = commit(MonitoringViewsTest::furnace);
		instance = commit(trx -> VariableInstanceDAO.get(trx, id));
		commit(trx -> {
			Variable variable = VariableDAO.get(trx, instance.getVariable().getId());
			StructureClass furnaces = variable.getStructureClass();
			ViewPerspective perspective = new ViewPerspective();
			perspective.setName(ROOT);
			perspective.setTargetPartStackId("de.selnenia.ewms.monitoring.gui.partstack.left"); //$NON-NLS-1$
			perspective = new ViewPerspective(ViewPerspectiveDAO.saveOrUpdate(trx, perspective));
			ViewNode root = new ViewNode();
			root.setPerspective(perspective);
			root.setCustomName(ROOT);
			root.setDataObject(instance.getStructureObject());
			root = new ViewNode(ViewNodeDAO.saveOrUpdate(trx, root));
			node(trx, root, "Time Chart", ViewType.Chart2D, chart(trx, variable)); //$NON-NLS-1$
			node(trx, root, "3D Chart", ViewType.Chart3D, chart3D(trx, variable)); //$NON-NLS-1$
			node(trx, root, "Table", ViewType.Table, table(trx, variable)); //$NON-NLS-1$
			node(trx, root, "Sankey", ViewType.SankeyChart, sankey(trx, variable)); //$NON-NLS-1$
			node(trx, root, "Graph", ViewType.GraphChart, graph(trx, variable)); //$NON-NLS-1$
			node(trx, root, "Notes", ViewType.Notes, null); //$NON-NLS-1$
			node(trx, root, "Properties", ViewType.ObjectProperties, null); //$NON-NLS-1$
			PropertyGroupDAO.saveOrUpdate(trx, new PropertyGroup(furnaces, "furnace", "Furnace")); //$NON-NLS-1$ //$NON-NLS-2$
			Property property = new Property(PropertyGroupDAO.get(trx, "furnace"), "power", "Power"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			property.setTypeId(TextPropertyType.ID);
			property = new Property(PropertyDAO.saveOrUpdate(trx, property));
			PropertyValueDAO.saveOrUpdate(trx, new PropertyValue(instance.getStructureObject(), property, "2 MW")); //$NON-NLS-1$
			return null;
		});
		// all in one quarter of an hour, so the global view keeps their average
		long now = System.currentTimeMillis();
		long quarter = Raster.Minute_15.getRasterBegin(now);
		if (now - quarter < (VALUES.length + 1) * 1_000) {
			Thread.sleep(quarter + (VALUES.length + 1) * 1_000 - now);
		}
		long valuesEnd = Raster.Second_1.getRasterBegin(System.currentTimeMillis());
		MeasuredValue[] values = new MeasuredValue[VALUES.length];
		for (int i = 0; i < values.length; i++) {
			values[i] = new MeasuredValue(valuesEnd - (values.length - i) * 1_000, valuesEnd - (values.length - i - 1) * 1_000,
					VALUES[i], 1);
		}
		VarInstanceMeasuredValuesMap map = new VarInstanceMeasuredValuesMap();
		map.put(new VariableInstance(instance.getId()), values);
		MeasurementsDAO.appendMeasuredValues(map, true);

		// the views are opened once the server's views serve the values (their writers store them
		// every few seconds); the navigation of the view perspectives is made as the client starts
		for (RawValuesViewType view : List.of(RawValuesViewType.RealtimeView, RawValuesViewType.GlobalView)) {
			await(() -> VariableInstanceDAO.getVarValues(view, null, instance.getId(), Instant.ofEpochMilli(valuesEnd - 1_000),
					Instant.ofEpochMilli(valuesEnd), ComplexRaster.of(Raster.Second_1), Aggregation.Avg).stream()
					.anyMatch(IVarValue::isValid) ? Boolean.TRUE : null);
		}
		ClientFixture.restart();
		ClientFixture.switchPerspective(PERSPECTIVE);
		timeFilter(Messages.toolbar_Real_Time_Values);
	}

	/** The time filter and the perspective as they were (the historical values). */
	@AfterAll
	static void asBefore() throws Exception {
		timeFilter(Messages.toolbar_TimeRangeFilterEditor_Historical_Values);
		ClientFixture.switchPerspective(shown);
	}

	/**
	 * The time chart and the 3D chart show the realtime view's values; the global view's once the
	 * historical values are chosen in the time filter (the open view reloads).
	 */
	@Test
	void charts() throws Exception {
		Chart2DView chart = view(open("Time Chart"), Chart2DView.class); //$NON-NLS-1$
		shows(Set.of(1.0, 2.0, 3.0, 4.0, 5.0), () -> points(chart));
		XYZChart3D chart3D = view(open("3D Chart"), XYZChart3D.class); //$NON-NLS-1$
		shows(Set.of(1.0, 2.0, 3.0, 4.0, 5.0), () -> points(chart3D));

		// the dynamic time chart of the instance, made from the engineering navigation
		try {
			ClientFixture.switchPerspective("de.selnenia.ewms.engin.gui.perspective"); //$NON-NLS-1$
			ClientFixture.select("Server", "Variables and Instances", "Furnace", "furnace.flue.T.furnace", "Furnace 1 [key: furnace1]"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			ClientFixture.popup("Create New Chart"); //$NON-NLS-1$
			MPart dynamic = ClientFixture.opened(DynamicTimeChartPart.ID);
			Chart2DView dynamicChart = view(fx(() -> (Node) dynamic.getWidget()), Chart2DView.class);
			shows(Set.of(1.0, 2.0, 3.0, 4.0, 5.0), () -> points(dynamicChart));
		} finally {
			ClientFixture.switchPerspective(PERSPECTIVE);
		}

		// the global view's average over the quarter of an hour
		try {
			timeFilter(Messages.toolbar_TimeRangeFilterEditor_Historical_Values);
			shows(Set.of(3.0), () -> points(chart3D));
			Chart2DView historical = view(open("Time Chart"), Chart2DView.class); //$NON-NLS-1$
			shows(Set.of(3.0), () -> points(historical));
		} finally {
			timeFilter(Messages.toolbar_Real_Time_Values);
		}
	}

	/** The table shows the realtime view's values in its rows. */
	@Test
	void table() throws Exception {
		VarTableView table = view(open("Table"), VarTableView.class); //$NON-NLS-1$
		@SuppressWarnings("unchecked")
		TableView<VarTableRow> rows = view(table, TableView.class);
		shows(Set.of(1.0, 2.0, 3.0, 4.0, 5.0), () -> {
			Set<Double> values = new TreeSet<>();
			rows.getItems().forEach(r -> Arrays.stream(r.getColumnValues("temperature")) //$NON-NLS-1$
					.map(c -> (IVarValue) c.getObject()).filter(v -> v != null && v.isValid()).forEach(v -> values.add(v.getValue())));
			return values;
		});
	}

	/** The sankey chart shows the current value flowing between its nodes, the graph shows it. */
	@Test
	void sankeyAndGraph() throws Exception {
		SankeyFXChart sankey = view(open("Sankey"), SankeyFXChart.class); //$NON-NLS-1$
		await(() -> nodes(sankey, Path.class).isEmpty() ? null : Boolean.TRUE);
		assertEquals(Set.of("Heat\n5.000 [K]", "Steam\n5.000 [K]"), fx(() -> texts(sankey))); //$NON-NLS-1$ //$NON-NLS-2$
		Node graph = view(open("Graph"), GraphChartView.class); //$NON-NLS-1$
		await(() -> texts(graph).containsAll(Set.of("Plant", "Furnace", "5.000", "[K]")) ? Boolean.TRUE : null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	/**
	 * The graph's object group shows its background SVG: the client's life cycle hook
	 * InitializeJavaFXGlobalProperties installed the SVG image loader.
	 */
	@Test
	void graphBackground() throws Exception {
		Node graph = view(open("Graph"), GraphChartView.class); //$NON-NLS-1$
		Image background = await(() -> {
			Region group = (Region) graph.lookup(".object-group"); //$NON-NLS-1$
			return group == null || group.getBackground() == null ? null : group.getBackground().getImages().get(0).getImage();
		});
		assertFalse(background.isError(), String.valueOf(background.getException()));
		assertEquals(20, background.getWidth());
	}

	/** A note added in the notes view is saved on the server and listed; the properties view shows the object's property. */
	@Test
	void notesAndProperties() throws Exception {
		Node notes = open("Notes"); //$NON-NLS-1$
		MPart part = ClientFixture.opened(ViewNodeInstancePart.ID);
		TableView<?> list = view(notes, TableView.class);
		ClientFixture.menu(fx(list::getContextMenu), "Add..."); //$NON-NLS-1$
		DialogPane dialog = await(() -> ClientFixture.dialog("From")); //$NON-NLS-1$
		LocalDateTime now = LocalDateTime.now().withNano(0);
		ClientFixture.set(dialog, "From", now.minusMinutes(1)); //$NON-NLS-1$
		ClientFixture.set(dialog, "To", now); //$NON-NLS-1$
		ClientFixture.set(dialog, "Type", NoteType.Service); //$NON-NLS-1$
		ClientFixture.set(dialog, "Name", "Burner serviced"); //$NON-NLS-1$ //$NON-NLS-2$
		ClientFixture.answer("From", ButtonType.OK); //$NON-NLS-1$
		ClientFixture.save(part);
		assertEquals(List.of("Burner serviced"), commit(trx -> Arrays.stream(NoteDAO.getByStructureObject(trx, //$NON-NLS-1$
				RawValuesViewType.RealtimeView, null, instance.getStructureObject(), null, null)).map(Note::getName)
				.collect(Collectors.toList())));
		await(() -> list.getItems().size() == 1 && ((Note) list.getItems().get(0)).getId() != null ? Boolean.TRUE : null);

		Node properties = open("Properties"); //$NON-NLS-1$
		assertEquals("2 MW", ClientFixture.properties(properties, "Power").get(0).getValue()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** Waits until the view shows the values. */
	private static void shows(Set<Double> values, Callable<Set<Double>> shown) throws Exception {
		try {
			await(() -> values.equals(shown.call()) ? Boolean.TRUE : null);
		} catch (AssertionError e) {
			assertEquals(values, fx(shown));
		}
	}

	/** The y values the time chart shows, once it has loaded some. */
	private static Set<Double> points(Chart2DView chart) {
		Chart2DDrawData data = chart.getChartDrawData();
		Set<Double> values = new TreeSet<>();
		if (data != null) {
			data.getSeriesViewPrefs().forEach(p -> data.getSeriesPoints(p).stream().map(SeriesPoint::getYValue)
					.filter(v -> v != null && !v.isNaN()).forEach(values::add));
		}
		return values.isEmpty() ? null : values;
	}

	/** The z values the 3D chart shows, once it has loaded some. */
	private static Set<Double> points(XYZChart3D chart) {
		Set<Double> values = new TreeSet<>();
		chart.getSeriesList().stream().filter(XYZItemSeries.class::isInstance)
				.forEach(s -> ((XYZItemSeries) s).getItems().forEach(i -> values.add(i.getZ())));
		return values.isEmpty() ? null : values;
	}

	/**
	 * Chooses the option in the editor of the time filter tool control, which its button opens,
	 * applies it and closes the editor.
	 */
	private static void timeFilter(String option) throws Exception {
		Stage stage = ClientFixture.stage();
		ToggleButton button = fx(() -> (ToggleButton) stage.getScene().lookup(".toggle-button-content").getParent());
		ClientFixture.press(button);
		TimeRangeFilterEditor editor = await(() -> ClientFixture.windows().stream().filter(PopOver.class::isInstance)
				.map(w -> ((PopOver) w).getContentNode()).filter(TimeRangeFilterEditor.class::isInstance)
				.map(TimeRangeFilterEditor.class::cast).findFirst().orElse(null));
		fx(() -> {
			nodes(editor, RadioButton.class).stream().filter(r -> option.equals(r.getText())).findFirst().orElseThrow().fire();
			ClientFixture.button(editor, Messages.toolbar_TimeRangeFilterEditor_Apply_Timefilter).fire();
			button.fire();
			return null;
		});
	}

	/** The texts of the labels under the node. */
	private static Set<String> texts(Node node) {
		return nodes(node, Labeled.class).stream().map(Labeled::getText).filter(Objects::nonNull).collect(Collectors.toSet());
	}

	/** The view of the type in the part's node, once it is there. */
	private static <T> T view(Node part, Class<T> type) throws Exception {
		return await(() -> nodes(part, type).stream().findFirst().orElse(null));
	}

	/** Clicks the view node's item under the root in the navigation and gives the node of the part it opens. */
	private static Node open(String label) throws Exception {
		MPart navigation = ClientFixture.part(ViewPerspectiveNavigationPart.ID);
		TreeView<?> tree = fx(() -> (TreeView<?>) ((Node) navigation.getWidget()).lookup(".tree-view")); //$NON-NLS-1$
		ClientFixture.select(tree, ROOT, label);
		EPartService partService = ClientFixture.partService();
		MPart part = await(() -> {
			MPart active = partService.getActivePart();
			return active != null && ViewNodeInstancePart.ID.equals(active.getElementId()) && active.getObject() != null
					&& label.equals(active.getLabel()) ? active : null;
		});
		return fx(() -> (Node) part.getWidget());
	}

	private static void node(Transaction trx, ViewNode parent, String name, ViewType type, Integer referenceId) throws Exception {
		ViewNode node = new ViewNode();
		node.setParent(parent);
		node.setCustomName(name);
		node.setViewType(type);
		node.setReferenceObjectId(referenceId);
		ViewNodeDAO.saveOrUpdate(trx, node);
	}

	/** A time chart of the variable on its class; its id. */
	private static int chart(Transaction trx, Variable variable) throws Exception {
		Chart2D chart = new Chart2D();
		chart.setName("Furnace Chart"); //$NON-NLS-1$
		chart.getStructureClasses().add(variable.getStructureClass());
		chart = new Chart2D(ChartDAO.saveOrUpdate(trx, chart));
		YAxis axis = new YAxis();
		axis.setChart(chart);
		axis.setTitle("Temperature"); //$NON-NLS-1$
		axis.setPhysicalUnit(variable.getPhysicalUnit());
		axis.setDefaultMeasuringUnit(variable.getMeasuringUnit());
		VarSeries2D series = new VarSeries2D();
		series.setYAxis(new YAxis(YAxisDAO.saveOrUpdate(trx, axis)));
		series.setVariable(variable);
		VarSeriesDAO.saveOrUpdate(trx, series);
		return chart.getId();
	}

	/** A 3D chart of the variable over itself on its class; its id. */
	private static int chart3D(Transaction trx, Variable variable) throws Exception {
		Chart3D chart = new Chart3D();
		chart.setName("Furnace 3D"); //$NON-NLS-1$
		chart.setDataStructureClass(variable.getStructureClass());
		chart.setXAxisPhysicalUnit(variable.getPhysicalUnit());
		chart.setXAxisMeasuringUnit(variable.getMeasuringUnit());
		chart.setYAxisPhysicalUnit(variable.getPhysicalUnit());
		chart.setYAxisMeasuringUnit(variable.getMeasuringUnit());
		chart.setZAxisPhysicalUnit(variable.getPhysicalUnit());
		chart.setZAxisMeasuringUnit(variable.getMeasuringUnit());
		chart = new Chart3D(Chart3DDAO.saveOrUpdate(trx, chart));
		VarSeries3D series = new VarSeries3D();
		series.setChart(chart);
		series.setTitle("Temperatures"); //$NON-NLS-1$
		series.setXAxisVariable(variable);
		series.setYAxisVariable(variable);
		series.setZAxisVariable(variable);
		VarSeries3DDAO.saveOrUpdate(trx, series);
		return chart.getId();
	}

	/** A table with a column of the variable on its class; its id. */
	private static int table(Transaction trx, Variable variable) throws Exception {
		Table table = new Table();
		table.setName("Furnace Table"); //$NON-NLS-1$
		table.setStructureClass(variable.getStructureClass());
		table = new Table(TableDAO.saveOrUpdate(trx, table));
		Column column = new Column();
		column.setTable(table);
		column.setName("Temperature"); //$NON-NLS-1$
		column.setKey("temperature"); //$NON-NLS-1$
		column.setVariable(variable);
		ColumnDAO.saveOrUpdate(trx, column);
		return table.getId();
	}

	/** A sankey chart of the variable on the object flowing into itself; its id. */
	private static int sankey(Transaction trx, Variable variable) throws Exception {
		SankeyChart chart = new SankeyChart();
		chart.setName("Furnace Sankey"); //$NON-NLS-1$
		chart.setStructureClass(variable.getStructureClass());
		chart.setPhysicalUnit(variable.getPhysicalUnit());
		chart.setDefaultMeasuringUnit(variable.getMeasuringUnit());
		chart = new SankeyChart(SankeyChartDAO.saveOrUpdate(trx, chart));
		SankeyNode source = sankeyNode(chart, variable, "Heat"); //$NON-NLS-1$
		source = new SankeyNode(SankeyNodeDAO.saveOrUpdate(trx, source));
		SankeyNode target = sankeyNode(chart, variable, "Steam"); //$NON-NLS-1$
		target.setParentNode(source);
		SankeyNodeDAO.saveOrUpdate(trx, target);
		return chart.getId();
	}

	private static SankeyNode sankeyNode(SankeyChart chart, Variable variable, String title) {
		SankeyNode node = new SankeyNode();
		node.setChart(chart);
		node.setName(title);
		node.setTitle(title);
		node.setType(SankeyNodeType.ObjectVariable);
		node.setStructureClass(variable.getStructureClass());
		node.setVariable(variable);
		return node;
	}

	/** A graph showing the variable's value on the object, as the graph editor stores it; its id. */
	private static int graph(Transaction trx, Variable variable) throws Exception {
		ObjectValue value = new ObjectValue();
		value.setVariable(variable);
		value.setRealtimeVariable(variable);
		ObjectValues values = new ObjectValues();
		values.setStructureClass(variable.getStructureClass());
		values.setStructureObjectSearchPolicy(SearchPolicy.This);
		values.setLabel("Furnace"); //$NON-NLS-1$
		values.getValues().add(value);
		ObjectGroup group = new ObjectGroup();
		group.setLabel("Plant"); //$NON-NLS-1$
		group.setBackgroundSvg(BACKGROUND);
		group.getObjectValues().add(values);
		GraphChart graph = new GraphChart();
		graph.setName("Furnace Graph"); //$NON-NLS-1$
		graph.setStructureClass(variable.getStructureClass());
		graph.setDefinition(group.toJson());
		return GraphDefinitionDAO.saveOrUpdate(trx, graph);
	}

	/** A PLC instance of a new variable on a new object of a new class; its id. */
	private static int furnace(Transaction trx) throws Exception {
		StructureClass newClass = new StructureClass();
		newClass.setName("Furnace"); //$NON-NLS-1$
		newClass.setToken("furnace"); //$NON-NLS-1$
		StructureClass structureClass = new StructureClass(StructureClassDAO.saveOrUpdate(trx, newClass));
		StructureObject object = new StructureObject();
		object.setName("Furnace 1"); //$NON-NLS-1$
		object.setKey("furnace1"); //$NON-NLS-1$
		object.setStructureClass(structureClass);
		StructureObject furnace = new StructureObject(StructureObjectDAO.saveOrUpdate(trx, object));
		Variable variable = new Variable(structureClass, null, new Medium(MediumDAO.saveOrUpdate(trx, new Medium("flue", "Flue Gas"))), //$NON-NLS-1$ //$NON-NLS-2$
				MeasuringUnit.getMeasuringUnit("temperature / kelvin"), null, //$NON-NLS-1$
				new Source(SourceDAO.saveOrUpdate(trx, new Source("furnace", "Furnace")))); //$NON-NLS-1$ //$NON-NLS-2$
		variable.setAggregation(Aggregation.Avg);
		variable.setPlcRawValueAggregation(Aggregation.Avg);
		variable = new Variable(VariableDAO.saveOrUpdate(trx, variable));
		return VariableInstanceDAO.saveOrUpdate(trx,
				new VariableInstance(VariableInstanceType.PLC, SupplementValueStrategy.Rasterized, variable, furnace));
	}
}
