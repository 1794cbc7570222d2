package de.selnenia.ewms.analisys.gui;

import static de.selnenia.ewms.client.ClientFixture.await;
import static de.selnenia.ewms.client.ClientFixture.children;
import static de.selnenia.ewms.client.ClientFixture.fx;
import static de.selnenia.ewms.client.ClientFixture.menu;
import static de.selnenia.ewms.client.ClientFixture.nodes;
import static de.selnenia.ewms.client.ClientFixture.opened;
import static de.selnenia.ewms.client.ClientFixture.part;
import static de.selnenia.ewms.client.ClientFixture.popup;
import static de.selnenia.ewms.client.ClientFixture.select;
import static org.junit.jupiter.api.Assertions.assertEquals;

import de.selnenia.ewms.analisys.gui.parts.DynamicPieChartPart;
import de.selnenia.ewms.analisys.gui.parts.DynamicSankeyChartPart;
import de.selnenia.ewms.analisys.gui.parts.ObjectSeriesPart;
import de.selnenia.ewms.client.ClientFixture;
import de.selnenia.ewms.core.client.measurements.MeasurementsDAO;
import de.selnenia.ewms.core.client.preferences.ServerDAO;
import de.selnenia.ewms.core.client.structure.StructureClassDAO;
import de.selnenia.ewms.core.client.structure.StructureObjectDAO;
import de.selnenia.ewms.core.client.variable.MediumDAO;
import de.selnenia.ewms.core.client.variable.SourceDAO;
import de.selnenia.ewms.core.client.variable.VariableDAO;
import de.selnenia.ewms.core.client.variable.VariableInstanceDAO;
import de.selnenia.ewms.core.rawvalues.RawValuesViewType;
import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.time.ITimeRangeFilter;
import de.selnenia.ewms.core.time.Raster;
import de.selnenia.ewms.core.time.TimeRange;
import de.selnenia.ewms.core.units.Aggregation;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.units.UsageDomains;
import de.selnenia.ewms.core.variable.Medium;
import de.selnenia.ewms.core.variable.Source;
import de.selnenia.ewms.core.variable.SupplementValueStrategy;
import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.VariableInstanceType;
import de.selnenia.ewms.core.variable.value.MeasuredValue;
import de.selnenia.ewms.core.variable.value.VarInstanceMeasuredValuesMap;
import de.selnenia.ewms.core.virtualtime.ComplexRaster;
import de.selnenia.ewms.gui.Messages;
import de.selnenia.ewms.gui.partdescriptors.DynamicTimeChartPart;
import de.selnenia.ui.fx.charts.sankey.SankeyFXChart;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.event.Event;
import javafx.event.EventType;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.Cell;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.PickResult;
import javafx.stage.Stage;

import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.jfree.chart.fx.ChartViewer;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.general.PieDataset;
import org.jfree.data.xy.XYDataset;
import org.junit.jupiter.api.Test;

/**
 * Charts of the server's values of instances: in the analysis perspective an object chosen in the
 * object tree lists its instance in the object series and its variable's instances in the variable
 * series, whose popups open a time, a sankey and a pie chart; in the engineering navigation the
 * variables popup opens a time chart of an instance and adds another instance to it. The values
 * are appended to a site object and its two halls.
 */
class AnalysisTest {

	/**
	 * The label of the navigation tree's node above the variables and their instances.
	 */
	private static final String VAI = "Variables and Instances"; //$NON-NLS-1$

	/**
	 * The unit key of the variable's values; the appended numbers are in kelvin.
	 */
	private static final String KELVIN = "temperature / kelvin"; //$NON-NLS-1$

	@Test
	void chartsOfAnObjectsSeries() throws Exception {
		// A new name per run keeps this test's class, objects and tree items apart from those
		// other tests made on the same server.
		String name = "analysis " + UUID.randomUUID(); //$NON-NLS-1$
		plant(name);
		ClientFixture.switchPerspective("de.selnenia.ewms.analisys.gui.perspective"); //$NON-NLS-1$
		TreeView<?> objects = view(part("de.selnenia.ewms.analisys.gui.part.objecttree"), TreeView.class); //$NON-NLS-1$
		// Waits for the object tree to list the new site object, then clicks it so that the series
		// parts follow the selection.
		click(objects, MouseButton.PRIMARY, await(() -> objects.getRoot().getChildren().stream()
				.filter(i -> name.equals(String.valueOf(i.getValue()))).findFirst().orElse(null)));
		ListView<?> objectSeries = view(part(ObjectSeriesPart.ID), ListView.class);
		// The object series lists only the chosen object's instance, hence exactly one item.
		click(objectSeries, MouseButton.PRIMARY, await(() -> objectSeries.getItems().size() == 1 ? objectSeries.getItems().get(0) : null));

		menu(fx(objectSeries::getContextMenu), "Create Time Chart"); //$NON-NLS-1$
		MPart timeChart = opened(DynamicTimeChartPart.ID);
		// The site object's own instance gives one point, 30 K.
		assertEquals(Map.of(name, List.of(30d)), await(() -> timeSeries(timeChart)));

		menu(fx(objectSeries::getContextMenu), "Create Sankey Chart"); //$NON-NLS-1$
		MPart sankeyChart = opened(DynamicSankeyChartPart.ID);
		// The sankey labels show each value converted from kelvin into the default unit of
		// temperature, so the expected texts are formatted the same way.
		MeasuringUnit kelvin = MeasuringUnit.getMeasuringUnit(KELVIN);
		MeasuringUnit shown = kelvin.getPhysicalUnit().getMeasuringUnit(UsageDomains.DEFAULT);
		// sankeyNodes sorts the labels: "Hall A" and "Hall B" come before the name, whose
		// lowercase first letter sorts after the uppercase H.
		assertEquals(List.of("Hall A\n" + shown.formatValue(10d, kelvin), "Hall B\n" + shown.formatValue(20d, kelvin), //$NON-NLS-1$ //$NON-NLS-2$
				name + "\n" + shown.formatValue(30d, kelvin)), await(() -> sankeyNodes(sankeyChart))); //$NON-NLS-1$

		// the variable series shows the variable chosen with the instance, and its instances
		TreeView<?> variableSeries = view(part("de.selnenia.ewms.analisys.gui.part.variableseries"), TreeView.class); //$NON-NLS-1$
		// Waits until the variable series holds one variable with the instances of all three
		// objects before clicking it.
		click(variableSeries, MouseButton.PRIMARY, await(() -> variableSeries.getRoot().getChildren().size() == 1
				&& variableSeries.getRoot().getChildren().get(0).getChildren().size() == 3 ? variableSeries.getRoot().getChildren().get(0) : null));
		menu(fx(variableSeries::getContextMenu), "Create Pie Chart"); //$NON-NLS-1$
		MPart pieChart = opened(DynamicPieChartPart.ID);
		// The pie has one slice per instance of the variable: 10, 20 and 30.
		assertEquals(Map.of("Hall A", 10d, "Hall B", 20d, name, 30d), await(() -> pieSlices(pieChart))); //$NON-NLS-1$ //$NON-NLS-2$

		// the client's restart makes the charts anew from the objects their state keeps
		ClientFixture.restart();
		EPartService partService = ClientFixture.partService();
		// This uses contains, not equals, since parts of the same descriptor that other tests
		// opened in this client are shown too.
		await(() -> shown(partService, DynamicTimeChartPart.ID, AnalysisTest::timeSeries).contains(Map.of(name, List.of(30d))) ? Boolean.TRUE : null);
		await(() -> shown(partService, DynamicPieChartPart.ID, AnalysisTest::pieSlices)
				.contains(Map.of("Hall A", 10d, "Hall B", 20d, name, 30d)) ? Boolean.TRUE : null); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	void chartFromTheEngineeringNavigation() throws Exception {
		String name = "engineering chart " + UUID.randomUUID(); //$NON-NLS-1$
		plant(name);
		ClientFixture.switchPerspective("de.selnenia.ewms.engin.gui.perspective"); //$NON-NLS-1$
		// The object's class has one variable, so its label is the only child.
		String variable = children("Server", VAI, name).get(0); //$NON-NLS-1$
		List<String> instances = children("Server", VAI, name, variable); //$NON-NLS-1$
		// Instance labels begin with their object's name. The rest of each label is used as the
		// tree shows it.
		String hallA = instances.stream().filter(i -> i.startsWith("Hall A")).findFirst().orElseThrow(); //$NON-NLS-1$
		String hallB = instances.stream().filter(i -> i.startsWith("Hall B")).findFirst().orElseThrow(); //$NON-NLS-1$

		select("Server", VAI, name, variable, hallA); //$NON-NLS-1$
		popup("Create New Chart"); //$NON-NLS-1$
		MPart chart = opened(DynamicTimeChartPart.ID);
		assertEquals(Map.of("Hall A", List.of(10d)), await(() -> timeSeries(chart))); //$NON-NLS-1$

		// a right click selects the other instance without opening it, the chart stays on top
		TreeView<?> navigation = ClientFixture.navigationTree();
		// The other instance is a sibling of the selected one, found by its full label.
		TreeItem<?> instance = fx(() -> navigation.getSelectionModel().getSelectedItem().getParent().getChildren().stream()
				.filter(i -> hallB.equals(String.valueOf(i.getValue()))).findFirst().orElseThrow());
		click(navigation, MouseButton.SECONDARY, instance);
		popup("Add Values To Dynamic Chart"); //$NON-NLS-1$
		assertEquals(Map.of("Hall A", List.of(10d), "Hall B", List.of(20d)), //$NON-NLS-1$ //$NON-NLS-2$
				await(() -> {
					// The chart may show Hall A alone for a while, so only both series end the
					// wait.
					Map<String, List<Double>> series = timeSeries(chart);
					return series != null && series.size() == 2 ? series : null;
				}));
	}

	/**
	 * A site object (of a new class, with the name) and two halls below it, with PLC instances of
	 * the class's variable, whose values are appended: 30, 10 and 20 kelvin. Returns once the
	 * server's global view serves them, and the client has a time filter.
	 */
	private static void plant(String name) throws Exception {
		// Maps each object's name to the value appended to its instance, in kelvin.
		Map<String, Double> values = Map.of(name, 30d, "Hall A", 10d, "Hall B", 20d); //$NON-NLS-1$ //$NON-NLS-2$
		Map<String, Integer> instances = ClientFixture.commit(trx -> {
			StructureClass newClass = new StructureClass();
			newClass.setName(name);
			// The objects and the variable refer to the class as saved (the one returned), not the
			// unsaved one.
			StructureClass structureClass = new StructureClass(StructureClassDAO.saveOrUpdate(trx, newClass));
			// The site object is saved first, so each later object (the halls) gets it as parent.
			// The sorted map orders the ids by name.
			Map<String, StructureObject> objects = new TreeMap<>();
			for (String objectName : List.of(name, "Hall A", "Hall B")) { //$NON-NLS-1$ //$NON-NLS-2$
				StructureObject object = new StructureObject();
				object.setName(objectName);
				object.setKey(UUID.randomUUID().toString());
				object.setStructureClass(structureClass);
				if (!objects.isEmpty()) {
					object.getParents().add(objects.get(name));
				}
				objects.put(objectName, new StructureObject(StructureObjectDAO.saveOrUpdate(trx, object)));
			}
			// Medium and source get random names, so repeated runs add new ones instead of
			// clashing.
			Variable newVariable = new Variable(structureClass, null,
					new Medium(MediumDAO.saveOrUpdate(trx, new Medium(UUID.randomUUID().toString(), name))), MeasuringUnit.getMeasuringUnit(KELVIN), null,
					new Source(SourceDAO.saveOrUpdate(trx, new Source(UUID.randomUUID().toString(), name))));
			newVariable.setAggregation(Aggregation.Avg);
			newVariable.setPlcRawValueAggregation(Aggregation.Avg);
			Variable variable = new Variable(VariableDAO.saveOrUpdate(trx, newVariable));
			// Maps each object's name to the id of its PLC instance.
			Map<String, Integer> ids = new TreeMap<>();
			for (Map.Entry<String, StructureObject> object : objects.entrySet()) {
				ids.put(object.getKey(), VariableInstanceDAO.saveOrUpdate(trx,
						new VariableInstance(VariableInstanceType.PLC, SupplementValueStrategy.Rasterized, variable, object.getValue())));
			}
			return ids;
		});
		// One value per instance covers the last whole second, from to - 1000 to to.
		long to = Raster.Second_1.getRasterBegin(System.currentTimeMillis());
		VarInstanceMeasuredValuesMap measured = new VarInstanceMeasuredValuesMap();
		values.forEach((object, value) -> measured.put(new VariableInstance(instances.get(object)),
				new MeasuredValue[] { new MeasuredValue(to - 1_000, to, value, 1) }));
		MeasurementsDAO.appendMeasuredValues(measured, true);
		// the global view serves them once its writer has stored them
		TimeRange range = await(ServerDAO::getGlobalViewTimeRange);
		for (int id : instances.values()) {
			// The overall average over the view's range stays NaN while an instance has no stored
			// value yet.
			await(() -> Double.isNaN(VariableInstanceDAO.getVarValues(RawValuesViewType.GlobalView, null, id, range.getFrom(),
					range.getTo(), ComplexRaster.OVERALL, Aggregation.Avg).getFirst().getValue()) ? null : Boolean.TRUE);
		}
		applyTimeFilter();
	}

	/**
	 * Applies the time filter that the toolbar's time filter editor offers, as a user does: the
	 * client may have started before the server's global view had its first values, and then
	 * holds no time filter.
	 */
	private static void applyTimeFilter() throws Exception {
		MApplication app = ClientFixture.application();
		Stage stage = ClientFixture.stage();
		// The time filter toggle is the toggle button whose graphic carries the style class
		// toggle-button-content.
		ToggleButton filter = fx(() -> stage.getScene().getRoot().lookupAll(".toggle-button").stream() //$NON-NLS-1$
				.map(ToggleButton.class::cast).filter(b -> b.getGraphic() != null
						&& b.getGraphic().getStyleClass().contains("toggle-button-content")) //$NON-NLS-1$
				.findFirst().orElseThrow());
		fx(() -> {
			filter.setSelected(true);
			return null;
		});
		// The editor opens in a window of its own, so the Apply button is looked for in every
		// window shown.
		ClientFixture.press(await(() -> ClientFixture.windows().stream()
				.map(w -> ClientFixture.button(w.getScene().getRoot(), Messages.toolbar_TimeRangeFilterEditor_Apply_Timefilter))
				.filter(Objects::nonNull).findFirst().orElse(null)));
		await(() -> app.getContext().get(ITimeRangeFilter.class));
		// closed with its button again (a click elsewhere would only close it)
		fx(() -> {
			filter.setSelected(false);
			return null;
		});
	}

	/** The view of the type in the part. */
	private static <T extends Control> T view(MPart part, Class<T> type) throws Exception {
		return fx(() -> nodes((Node) part.getWidget(), type).get(0));
	}

	/** The points with values of each series of the time chart in the part by object, once it shows some. */
	private static Map<String, List<Double>> timeSeries(MPart part) {
		Map<String, List<Double>> series = new TreeMap<>();
		for (ChartViewer viewer : nodes((Node) part.getWidget(), ChartViewer.class)) {
			XYPlot plot = viewer.getChart().getXYPlot();
			for (int d = 0; d < plot.getDatasetCount(); d++) {
				XYDataset dataset = plot.getDataset(d);
				// A plot may have empty dataset slots; null datasets are skipped.
				for (int s = 0; dataset != null && s < dataset.getSeriesCount(); s++) {
					int serie = s;
					List<Double> values = java.util.stream.IntStream.range(0, dataset.getItemCount(s))
							.mapToObj(i -> dataset.getYValue(serie, i)).filter(v -> !Double.isNaN(v)).collect(Collectors.toList());
					if (!values.isEmpty()) {
						series.put(object(dataset.getSeriesKey(s)), values);
					}
				}
			}
		}
		// Returns null while no series has values, so that await keeps polling.
		return series.isEmpty() ? null : series;
	}

	/** The slices of the pie chart in the part by object, once it shows some. */
	private static Map<String, Double> pieSlices(MPart part) {
		Map<String, Double> slices = new TreeMap<>();
		for (ChartViewer viewer : nodes((Node) part.getWidget(), ChartViewer.class)) {
			PieDataset<?> dataset = ((PiePlot<?>) viewer.getChart().getPlot()).getDataset();
			for (int i = 0; dataset != null && i < dataset.getItemCount(); i++) {
				slices.put(object(dataset.getKey(i)), dataset.getValue(i).doubleValue());
			}
		}
		return slices.isEmpty() ? null : slices;
	}

	/** What the parts of the descriptor show, each shown in turn (those that show nothing yet left out). */
	private static <T> List<T> shown(EPartService partService, String partDescriptorId, Function<MPart, T> shows) {
		List<T> shown = new ArrayList<>();
		for (MPart part : partService.getParts()) {
			if (partDescriptorId.equals(part.getElementId())) {
				// A part's widget exists only once the part is shown, so each part of the
				// descriptor is shown before it is read.
				partService.showPart(part, EPartService.PartState.VISIBLE);
				T value = part.getWidget() == null ? null : shows.apply(part);
				if (value != null) {
					shown.add(value);
				}
			}
		}
		return shown;
	}

	/** The labels of the nodes of the sankey chart in the part, sorted, once it shows some. */
	private static List<String> sankeyNodes(MPart part) {
		List<String> labels = nodes((Node) part.getWidget(), SankeyFXChart.class).stream().flatMap(c -> nodes(c, Label.class).stream())
				.map(Label::getText).sorted().collect(Collectors.toList());
		// Returns null while the chart has no labels, so that await polls on.
		return labels.isEmpty() ? null : labels;
	}

	/** The object of a full series name ("variable\n&lt;object&gt;"). */
	private static String object(Comparable<?> seriesKey) {
		String key = String.valueOf(seriesKey);
		// The object is the text between the last < and the last >: "Temperature\n<Hall A>" gives
		// "Hall A". A key must hold both marks.
		return key.substring(key.lastIndexOf('<') + 1, key.lastIndexOf('>'));
	}

	/** A click with the button on the cell that shows the item (of a list) or the tree item. */
	private static void click(Control view, MouseButton button, Object item) throws Exception {
		await(() -> {
			// CSS and layout are applied first, so that cells exist for items just added to the
			// view.
			view.getScene().getRoot().applyCss();
			view.getScene().getRoot().layout();
			// The cell is matched by identity with the item. If no such cell exists, the click
			// fails rather than retrying.
			Cell<?> cell = view.lookupAll(".cell").stream().map(c -> (Cell<?>) c) //$NON-NLS-1$
					.filter(c -> c instanceof TreeCell ? ((TreeCell<?>) c).getTreeItem() == item : c.getItem() == item)
					.findFirst().orElseThrow();
			Point2D at = cell.localToScene(cell.getWidth() / 2, cell.getHeight() / 2);
			for (EventType<MouseEvent> type : List.of(MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED)) {
				boolean down = type == MouseEvent.MOUSE_PRESSED;
				// The button-down flag matches the button only on the press, and stillSincePress
				// is set on the click, as for a click without movement.
				Event.fireEvent(cell, new MouseEvent(type, at.getX(), at.getY(), at.getX(), at.getY(), button, 1, false, false, false,
						false, down && button == MouseButton.PRIMARY, false, down && button == MouseButton.SECONDARY, false, false,
						type == MouseEvent.MOUSE_CLICKED, new PickResult(cell, at.getX(), at.getY())));
				// After the press the item must be selected. Otherwise null makes await repeat the
				// whole press, release and click.
				if (down && item != (view instanceof TreeView ? ((TreeView<?>) view).getSelectionModel().getSelectedItem()
						: ((ListView<?>) view).getSelectionModel().getSelectedItem())) {
					// the press that activated the part missed the item (the part's layout changed meanwhile)
					return null;
				}
			}
			return Boolean.TRUE;
		});
	}
}
