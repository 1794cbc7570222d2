/*
 * Shows a Chart3DView as an interactive 3D XYZ chart with an info label on top of it. A 2D chart
 * can be docked beside it in a split pane, and the whole layout sits inside a progress indicator
 * pane. The constructor builds the axes from the configured W axis type and wires listeners for
 * the Z/W swap and for showing the 2D view, then applies the axis settings. draw rebuilds every
 * series from the supplied draw data while chart notifications are paused, then mirrors those
 * series into the 2D chart. When a characteristic area series is present, the 2D chart can edit it
 * and shows a "Maximum Z" line that is recomputed after every edit.
 */
package de.selnenia.ewms.core.fx.charts.skins;

import de.selnenia.ewms.core.characteristic.Characteristic3DFunction;
import de.selnenia.ewms.core.characteristic.ExtremePoint;
import de.selnenia.ewms.core.charts.Chart3D;
import de.selnenia.ewms.core.charts.Chart3DWAxisType;
import de.selnenia.ewms.core.charts.FunctionSeries3D;
import de.selnenia.ewms.core.charts.VarSeries3D;
import de.selnenia.ewms.core.charts.viewprefs.Chart3DViewPrefs;
import de.selnenia.ewms.core.fx.Messages;
import de.selnenia.ewms.core.fx.charts.Chart3DView;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ui.fx.charts.xyz.XYZChart2D;
import de.selnenia.ui.fx.charts.xyz.XYZChart3D;
import de.selnenia.ui.fx.charts.xyz.axis.ItemColorPolicy;
import de.selnenia.ui.fx.charts.xyz.axis.XYZAxes;
import de.selnenia.ui.fx.charts.xyz.series.XYZAreaSeries3DRenderer;
import de.selnenia.ui.fx.charts.xyz.series.XYZFunctionSeries;
import de.selnenia.ui.fx.charts.xyz.series.XYZItem;
import de.selnenia.ui.fx.charts.xyz.series.XYZItemSeries;
import de.selnenia.ui.fx.charts.xyz.series.XYZSeries;
import de.selnenia.ui.fx.layout.ProgressIndicatorPane;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.SplitPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.util.Pair;

public class XYZChart3DViewSkin extends Chart3DViewSkinBase {

	protected final SplitPane verticalSplitPane;
	protected final SplitPane horizontalSplitPane;

	protected final StackPane stackPane;
	protected final XYZChart3D xyzChart3D;
	/**
	 * Stays null until show2DView first runs, so every method that uses it checks for null first;
	 * once created it is reused after hiding.
	 */
	protected XYZChart2D xyzChart2D;
	protected final Label infoLabel;
	protected final ProgressIndicatorPane progressIndicatorPane;

	/**
	 * Owned by the 2D chart's series list only; the reference is kept so the previous instance can
	 * be removed before a new one is added.
	 */
	private XYZItemSeries maximumZSeries;

	public XYZChart3DViewSkin(Chart3DView control) {
		super(control);

		Chart3D config = control.getConfig();
		XYZAxes axes;

		// None builds axes from three names, while Time and Variable use the four-name constructor
		// that also creates a W axis.
		Chart3DWAxisType wAxisType = config.getWAxisType();
		switch (wAxisType) {
		case None:
			axes = new XYZAxes((String) null, null, null);
			break;
		case Time:
		case Variable:
			axes = new XYZAxes((String) null, (String) null, (String) null, (String) null);
			break;
		default:
			axes = null;
			break;
		}

		xyzChart3D = new XYZChart3D(axes);
		xyzChart3D.invertYAxisProperty().bind(config.yAxisInvertedProperty());
		boolean swapZWAxes = config.isSwapZWAxes();
		xyzChart3D.setSwapZWAxes(swapZWAxes);
		// The Z axis color policy is used only when the axes are swapped and that policy is set;
		// otherwise the W policy is dereferenced, so it must not be null in that case.
		xyzChart3D
				.setItemColorPolicy(
						swapZWAxes && config.getZAxisItemColorPolicy() != null
								? config.getZAxisItemColorPolicy().toItemColorPolicy()
								: config.getWAxisItemColorPolicy().toItemColorPolicy());

		if (config.getWAxisType() != Chart3DWAxisType.None && config.isSwapZWAxes()) {
			xyzChart3D.setSwapZWAxes(true);
		}

		// Notifications are paused so the swap and the new color policy reach the chart together,
		// and the previous flag is restored in finally even if a setter throws; the 2D chart is
		// touched only once it exists.
		control.swapZWAxesProperty().addListener((observable, oldValue, newValue) -> {
			boolean notify = xyzChart3D.isNotify();
			xyzChart3D.setNotify(false);
			try {
				xyzChart3D.setSwapZWAxes(newValue);
				xyzChart3D.setItemColorPolicy(
						newValue && config.getZAxisItemColorPolicy() != null
								? config.getZAxisItemColorPolicy().toItemColorPolicy()
								: config.getWAxisItemColorPolicy().toItemColorPolicy());
			} finally {
				xyzChart3D.setNotify(notify);
			}
			if (xyzChart2D != null) {
				notify = xyzChart2D.isNotify();
				try {
					xyzChart2D.setNotify(false);
					xyzChart2D.setDeriveItemColorFromZAxis(newValue);
				} finally {
					xyzChart2D.setNotify(notify);
				}
			}
		});

		// Sets a resolution of 200 on every area renderer the chart already holds.
		xyzChart3D.getSeriesRenderers().stream().filter(r -> r instanceof XYZAreaSeries3DRenderer)
				.forEach(r -> ((XYZAreaSeries3DRenderer) r).setResulution(200));

		infoLabel = new Label();
		infoLabel.textProperty().bind(control.infoLabelTextProperty());

		// Children of a StackPane are painted in order, so the label is drawn over the chart.
		stackPane = new StackPane(xyzChart3D, infoLabel);
		horizontalSplitPane = new SplitPane(stackPane);
		// The horizontal pane holds the chart stack now and later the 2D chart; the vertical pane
		// wraps it as the root of the layout.
		verticalSplitPane = new SplitPane(horizontalSplitPane);

		StackPane.setAlignment(infoLabel, Pos.BOTTOM_LEFT);
		StackPane.setMargin(infoLabel, new Insets(0, 0, 20, 20));

		infoLabel.setStyle("-fx-font-family: \"Allerta Stencil\"; -fx-font-weight: bold;");

		control.show2DViewProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue) {
				show2DView();
			} else {
				hide2DView();
			}
		});

		progressIndicatorPane = new ProgressIndicatorPane(verticalSplitPane);

		// Must run after xyzChart3D exists, because updateAxes reads the chart's axes; the
		// progress pane is then the skin's only child.
		updateChartConfig();

		getChildren().add(progressIndicatorPane);
	}

	/**
	 * @return the xyzChart3D
	 */
	public XYZChart3D getXYZChart() {
		return this.xyzChart3D;
	}

	/**
	 * @see de.selnenia.ewms.core.fx.charts.skins.Chart3DViewSkinBase#updateChartConfig()
	 */
	@Override
	public void updateChartConfig() {
		updateAxes();
	}

	/**
	 * @see de.selnenia.ewms.core.fx.charts.skins.Chart3DViewSkinBase#getSelectedItems()
	 */
	@Override
	public ObservableList<XYZItem> getSelectedItems() {
		return this.xyzChart3D.getSelectedItems();
	}

	/**
	 * @see de.selnenia.ewms.core.fx.charts.skins.Chart3DViewSkinBase#selectItems(java.time.Instant, java.time.Instant)
	 */
	@Override
	public void selectItems(Instant from, Instant to) {
		// Replaces the whole selection, with an empty list if nothing matches; only item series
		// are searched.
		List<XYZItem> selectedItems = new ArrayList<>();
		for (XYZSeries series : this.xyzChart3D.getSeriesList()) {
			if (series instanceof XYZItemSeries) {
				XYZItemSeries itemSeries = (XYZItemSeries) series;
				for (XYZItem item : itemSeries.getItems()) {
					// Both ends are inclusive: with from at 10:00 and to at 11:00, items stamped
					// exactly 10:00 or 11:00 are kept, provided they also lie inside the chart's
					// data view range.
					if ((!item.getTimetamp().isBefore(from) && !item.getTimetamp().isAfter(to))
							&& this.xyzChart3D.getDataViewRange().contains(item)) {
						selectedItems.add(item);
					}
				}
			}
		}
		this.xyzChart3D.getSelectedItems().setAll(selectedItems);
	}

	/**
	 * Copies names, colors, units and bounds from the config and view prefs into the shared axes;
	 * the 2D chart is built on the same axes object, so it sees these values too.
	 */
	protected void updateAxes() {

		Chart3DView chart3dView = getSkinnable();
		boolean notify = this.xyzChart3D.isNotify();
		this.xyzChart3D.setNotify(false);

		Chart3D config = chart3dView.getConfig();
		Chart3DViewPrefs viewPrefs = chart3dView.getViewPrefs();
		XYZAxes axes = this.xyzChart3D.getAxes();

		boolean swapZWAxes = chart3dView.isSwapZWAxes();
		xyzChart3D.setSwapZWAxes(swapZWAxes);
		xyzChart3D
				.setItemColorPolicy(
						swapZWAxes && config.getZAxisItemColorPolicy() != null
								? config.getZAxisItemColorPolicy().toItemColorPolicy()
								: config.getWAxisItemColorPolicy().toItemColorPolicy());

		axes.getXAxis().setName(config.getXAxisLocalName());
		// A null color leaves the axis color as it was instead of clearing it.
		if (config.getXAxisColor() != null) {
			axes.getXAxis().setColor(config.getXAxisColor());
		}
		axes.getYAxis().setName(config.getYAxisLocalName());
		if (config.getYAxisColor() != null) {
			axes.getYAxis().setColor(config.getYAxisColor());
		}
		axes.getZAxis().setName(config.getZAxisLocalName());
		if (config.getZAxisColor() != null) {
			axes.getZAxis().setColor(config.getZAxisColor());
		}

		// Only axes built with the four-name constructor have a W axis, so with None it is not
		// touched.
		if (config.getWAxisType() != Chart3DWAxisType.None) {
			axes.getWAxis().setName(config.getWAxisLocalName());
		}

		// Without view prefs, units and bounds keep their previous values; W bounds apply only to
		// the Variable type, not to Time.
		if (viewPrefs != null) {
			axes.getXAxis().setMeasuringUnit(viewPrefs.getXAxisResultMeasuringUnit().getDisplayUnitText());
			axes.getXAxis().setLowerBound(viewPrefs.getXAxisLowerRange());
			axes.getXAxis().setUpperBound(viewPrefs.getXAxisUpperRange());

			axes.getYAxis().setMeasuringUnit(viewPrefs.getYAxisResultMeasuringUnit().getDisplayUnitText());
			axes.getYAxis().setLowerBound(viewPrefs.getYAxisLowerRange());
			axes.getYAxis().setUpperBound(viewPrefs.getYAxisUpperRange());

			axes.getZAxis().setMeasuringUnit(viewPrefs.getZAxisResultMeasuringUnit().getDisplayUnitText());
			axes.getZAxis().setLowerBound(viewPrefs.getZAxisLowerRange());
			axes.getZAxis().setUpperBound(viewPrefs.getZAxisUpperRange());

			if (config.getWAxisType() == Chart3DWAxisType.Variable) {
				axes.getWAxis().setMeasuringUnit(viewPrefs.getWAxisResultMeasuringUnit().getDisplayUnitText());
				axes.getWAxis().setLowerBound(viewPrefs.getWAxisLowerRange());
				axes.getWAxis().setUpperBound(viewPrefs.getWAxisUpperRange());
			}
		}

		this.xyzChart3D.setNotify(notify);
	}

	/**
	 * @see de.selnenia.ewms.core.fx.charts.skins.Chart3DViewSkinBase#draw(de.selnenia.ewms.core.fx.charts.skins.Chart3DDrawData)
	 */
	@Override
	public void draw(Chart3DDrawData data) {

		// Notifications stay off while the series list is emptied and refilled, so the chart does
		// not redraw on each change; the finally block always sets them back to true.
		this.xyzChart3D.setNotify(false);

		try {
			this.xyzChart3D.getSeriesList().clear();

			List<XYZItem> selectedItems = new ArrayList<>();

			// Each pair of a variable series and one of its structure objects becomes its own item
			// series.
			for (VarSeries3D varSeries : getSkinnable().getConfig().getVarSeries()) {

				for (StructureObject structureObject : data.getStructureObjects(varSeries)) {

					String title = varSeries.getLocalTitle();

					if (title == null || title.isEmpty()) {
						title = structureObject.getLocalName();
					} else {
						// A title from the config gets the object's name appended only for objects
						// other than the view's own, e.g. "Temp" becomes "Temp\r\n<Pump 2>"; an
						// empty title is replaced by the object name.
						if (!structureObject.equals(getSkinnable().getStructureObject())) {
							title += "\r\n" + String.format("<%s>", structureObject.getLocalName());
						}
					}

					XYZItemSeries series = new XYZItemSeries(title);
					// The series' own default color wins; the structure object's color is the
					// fallback.
					series.setBaseColor(varSeries.getDefaultColor() != null ? varSeries.getDefaultColor()
							: structureObject.getDefaultColor());

					List<XYZItem> items = data.getVarSeriesPoints(varSeries, structureObject);
					series.addItems(items);
					this.xyzChart3D.getSeriesList().add(series);

					// The last item of each non-empty series is preselected; empty series
					// contribute nothing.
					if (!items.isEmpty()) {
						selectedItems.add(items.get(items.size() - 1));
					}
				}
			}

			this.xyzChart3D.getSelectedItems().setAll(selectedItems);

			for (FunctionSeries3D functionSeries : getSkinnable().getConfig().getFunctionSeries()) {

				for (StructureObject structureObject : data.getStructureObjects(functionSeries)) {

					String title = functionSeries.getLocalTitle();

					if (title == null || title.isEmpty()) {
						title = structureObject.getLocalName();
					} else {
						if (!structureObject.equals(getSkinnable().getStructureObject())) {
							title += "\r\n" + String.format("<%s>", structureObject.getLocalName());
						}
					}

					// The pair supplies the Z and W functions that the function series evaluates.
					Pair<XYZFunctionSeries.ZFunction, XYZFunctionSeries.WFunction> calc = data
							.getFunctionSeriesCalc(functionSeries, structureObject);
					XYZFunctionSeries series = new XYZFunctionSeries(title, calc.getKey(), calc.getValue());

					// At 0.7 opacity, function surfaces stay partly see-through over the other
					// series.
					series.setOpacityFactor(0.7);
					series.setBaseColor(functionSeries.getDefaultColor() != null ? functionSeries.getDefaultColor()
							: structureObject.getDefaultColor());

					this.xyzChart3D.getSeriesList().add(series);
				}
			}

			// Only the characteristic function in the entry's value is used here; its Instant key
			// is ignored.
			if (data.getCharacteristic3dFunctionEntry() != null) {

				Map.Entry<Instant, Characteristic3DFunction> entry = data.getCharacteristic3dFunctionEntry();
				String char3dSeriesTitle = getSkinnable().getConfig().getCharacteristic3DSeries()
						.getLocalTitle();

				String title = String.format("%s (%s)", Messages.charts_Chart3DView_ai, char3dSeriesTitle);
				Chart3DView.XYZKIAreaSeries kiSeries = new Chart3DView.XYZKIAreaSeries(title,
						getSkinnable().getViewPrefs(), entry.getValue());

				// slightly vary the hue of the first series' color (or a random one)
				Color baseColor = xyzChart3D.getSeriesList().size() > 0
						? xyzChart3D.getSeriesList().get(0).getBaseColor() : null;
				Color kiSeriesColor = baseColor != null ? baseColor
						: Color.color(Math.random(), Math.random(), Math.random());
				// The first argument of deriveColor is a hue shift in degrees, here between 0.9
				// and 1.1; factors of 1 keep saturation, brightness and opacity unchanged.
				kiSeriesColor = kiSeriesColor.deriveColor(1 + (-0.5 + Math.random()) * 0.2, 1, 1, 1);
				kiSeries.setBaseColor(kiSeriesColor);

				this.xyzChart3D.getSeriesList().add(kiSeries);
			}

		} finally {
			this.xyzChart3D.setNotify(true);
		}

		// Runs after the 3D series are complete, because the 2D chart copies that list.
		draw2DView();
	}

	/**
	 * Does nothing until the 2D chart has been created; it then receives the 3D chart's series
	 * objects themselves, so both charts draw the same instances.
	 */
	protected void draw2DView() {

		if (this.xyzChart2D == null) {
			return;
		}

		this.xyzChart2D.setNotify(false);

		try {
			Chart3DView skinnable = getSkinnable();
			Chart3D config = skinnable.getConfig();

			// A missing Z policy defaults to SeriesBaseColor, and a missing W policy falls back to
			// the resolved Z policy.
			ItemColorPolicy zAxisColorPolicy = config.getZAxisItemColorPolicy() == null ? ItemColorPolicy.SeriesBaseColor : config.getZAxisItemColorPolicy().toItemColorPolicy();
			ItemColorPolicy wAxisColorPolicy = config.getWAxisItemColorPolicy() != null ? config.getWAxisItemColorPolicy().toItemColorPolicy() : zAxisColorPolicy;

			this.xyzChart2D.setDeriveItemColorFromZAxis(skinnable.isSwapZWAxes());
			this.xyzChart2D.setZAxisColorPolicy(zAxisColorPolicy);
			this.xyzChart2D.setWAxisColorPolicy(wAxisColorPolicy);
			this.xyzChart2D.setShowWIsolines(true);
			this.xyzChart2D.setDefaultViewRange(this.xyzChart3D.getDataViewRange());
			// setAll replaces the list, so any earlier "Maximum Z" series is already gone after
			// this line.
			this.xyzChart2D.getSeriesList().setAll(this.xyzChart3D.getSeriesList());

			// Only the first characteristic area series is editable in the 2D chart.
			Chart3DView.XYZKIAreaSeries editAreaSeries = (Chart3DView.XYZKIAreaSeries) this.xyzChart3D
					.getSeriesList().stream().filter(s -> s instanceof Chart3DView.XYZKIAreaSeries).findFirst()
					.orElse(null);

			if (editAreaSeries != null) {
				if (maximumZSeries != null) {
					this.xyzChart2D.getSeriesList().remove(maximumZSeries);
				}
				// A NaN item size and a line width of 2 make the series read as a line; its points
				// come from the characteristic's extreme line, converted into the view prefs'
				// units, so view prefs must be present here.
				maximumZSeries = new XYZItemSeries("Maximum Z");
				maximumZSeries.setDefaultItemSize(Double.NaN);
				maximumZSeries.setLineWidth(2);
				
				MeasuringUnit xAxisMU = getSkinnable().getViewPrefs().getXAxisResultMeasuringUnit();
				MeasuringUnit yAxisMU = getSkinnable().getViewPrefs().getYAxisResultMeasuringUnit();
				MeasuringUnit zAxisMU = getSkinnable().getViewPrefs().getZAxisResultMeasuringUnit();
				MeasuringUnit wAxisMU = getSkinnable().getViewPrefs().getWAxisResultMeasuringUnit();

				Characteristic3DFunction characteristic3dFunction = editAreaSeries.getCharacteristic();

				for (ExtremePoint p : characteristic3dFunction.getExtremeXLine(false, true)
						.getPoints(xAxisMU, yAxisMU, zAxisMU, wAxisMU)) {
					maximumZSeries.addItem(new XYZItem(p.getX(), p.getY(), p.getZ(), p.getW()));
				}

				maximumZSeries.setBaseColor(Color.VIOLET);
				this.xyzChart2D.getSeriesList().add(maximumZSeries);
			}

			// Passing null when no characteristic is drawn leaves the 2D chart with no editable
			// series.
			this.xyzChart2D.setEditAreaSeries(editAreaSeries);

			if (editAreaSeries != null) {
				// Runs after each edit in the 2D chart. It refreshes the area series, then
				// rebuilds the maximum line from the edited characteristic before telling the
				// control that the curve changed.
				this.xyzChart2D.setEditEventListener(() -> {
					editAreaSeries.update();

					// update Z maximums
					if (maximumZSeries != null) {
						// The series is removed before it is cleared and refilled, and added again
						// only once its new points are in.
						this.xyzChart2D.getSeriesList().remove(maximumZSeries);
						maximumZSeries.clearItems();

						MeasuringUnit xAxisMU = getSkinnable().getViewPrefs()
								.getXAxisResultMeasuringUnit();
						MeasuringUnit yAxisMU = getSkinnable().getViewPrefs()
								.getYAxisResultMeasuringUnit();
						MeasuringUnit zAxisMU = getSkinnable().getViewPrefs()
								.getZAxisResultMeasuringUnit();
						MeasuringUnit wAxisMU = getSkinnable().getViewPrefs()
								.getWAxisResultMeasuringUnit();

						for (ExtremePoint p : editAreaSeries.getCharacteristic().getExtremeXLine(false, true)
								.getPoints(xAxisMU, yAxisMU, zAxisMU, wAxisMU)) {
							maximumZSeries.addItem(new XYZItem(p.getX(), p.getY(), p.getZ(), p.getW()));
						}
						this.xyzChart2D.getSeriesList().add(maximumZSeries);
					}

					getSkinnable().currentCharacteristicCurveChanged();
				});
			}
		} finally {
			this.xyzChart2D.setNotify(true);
		}
	}

	/**
	 * The 2D chart is created lazily on the same axes object as the 3D chart and filled before it
	 * is inserted.
	 */
	protected void show2DView() {

		if (this.xyzChart2D == null) {
			this.xyzChart2D = new XYZChart2D(this.xyzChart3D.getAxes());
		}

		draw2DView();

		// The contains check stops a second show from adding the same node to the split pane
		// twice.
		if (!this.horizontalSplitPane.getItems().contains(this.xyzChart2D)) {
			this.horizontalSplitPane.getItems().add(this.xyzChart2D);
		}
	}

	/**
	 * Only detaches the 2D chart; the instance is kept, and draw keeps refreshing it while it is
	 * hidden.
	 */
	protected void hide2DView() {
		if (this.xyzChart2D != null) {
			this.horizontalSplitPane.getItems().remove(this.xyzChart2D);
		}
	}

	/**
	 * @see de.selnenia.ewms.core.fx.charts.skins.Chart3DViewSkinBase#getProgressIndicatorPane()
	 */
	@Override
	public ProgressIndicatorPane getProgressIndicatorPane() {
		return progressIndicatorPane;
	}

	/**
	 * @see de.selnenia.ewms.core.fx.charts.skins.Chart3DViewSkinBase#getExportableElement()
	 */
	@Override
	public Object getExportableElement() {
		// Only the 3D chart is exported; the 2D view and the info label are not part of it.
		return xyzChart3D;
	}

	/**
	 * @see de.selnenia.ewms.core.fx.charts.skins.Chart3DViewSkinBase#getViewContent()
	 */
	@Override
	public Region getViewContent() {
		return xyzChart3D;
	}
}
