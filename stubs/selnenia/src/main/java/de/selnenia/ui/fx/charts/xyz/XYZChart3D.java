/*
 * Stand-in for the maker's XYZ chart library (not served by any package registry).
 */
package de.selnenia.ui.fx.charts.xyz;

import de.selnenia.ui.fx.charts.xyz.axis.ItemColorPolicy;
import de.selnenia.ui.fx.charts.xyz.axis.XYZAxes;
import de.selnenia.ui.fx.charts.xyz.series.XYZAreaSeries3DRenderer;
import de.selnenia.ui.fx.charts.xyz.series.XYZItem;
import de.selnenia.ui.fx.charts.xyz.series.XYZItemSeries;
import de.selnenia.ui.fx.charts.xyz.series.XYZSeries;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.InvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Point3D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.PerspectiveCamera;
import javafx.scene.SceneAntialiasing;
import javafx.scene.SubScene;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.paint.Stop;
import javafx.scene.shape.Box;
import javafx.scene.shape.MeshView;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.Sphere;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.transform.Rotate;

/**
 * A simple 3D view of XYZ series in a box: x across, y in depth, z upwards (W instead, when Z and
 * W are swapped). Items are spheres colored by the item color policy over w (over z when
 * swapped), surfaces are meshes in the series color. Dragging turns the box, the wheel zooms,
 * a click selects an item (with Ctrl: adds or removes it), the right mouse button opens the
 * context menu. A legend shows the series and the color scale.
 */
public class XYZChart3D extends XYZChartBase {

	private static final double HALF = 100;

	private final BooleanProperty invertYAxis = new SimpleBooleanProperty(this, "invertYAxis");
	private boolean swapZWAxes;
	private ItemColorPolicy itemColorPolicy = ItemColorPolicy.SeriesBaseColor;
	private final XYZAreaSeries3DRenderer areaRenderer = new XYZAreaSeries3DRenderer();
	private final ObservableList<XYZItem> selectedItems = FXCollections.observableArrayList();
	private final ContextMenu contextMenu = new ContextMenu();

	private final Group content = new Group();
	private final Rotate rotateX = new Rotate(-25, Rotate.X_AXIS);
	private final Rotate rotateY = new Rotate(-35, Rotate.Y_AXIS);
	private final PerspectiveCamera camera = new PerspectiveCamera(true);
	private final SubScene subScene;
	private final VBox legend = new VBox(2);
	private final Map<Color, PhongMaterial> materials = new HashMap<>();
	private double dragX;
	private double dragY;

	/** Bounds of the last drawing: x, y, vertical and color value as min, max pairs. */
	private double[] drawn = new double[8];
	private boolean drawnSwapped;

	public XYZChart3D(XYZAxes axes) {
		super(axes);
		Group world = new Group(content);
		world.getTransforms().addAll(rotateX, rotateY);
		camera.setNearClip(0.1);
		camera.setFarClip(5000);
		camera.setFieldOfView(35);
		camera.setTranslateZ(-620);
		subScene = new SubScene(new Group(world), 500, 400, true, SceneAntialiasing.BALANCED);
		subScene.setFill(Color.WHITE);
		subScene.setCamera(camera);
		legend.setMouseTransparent(true);
		legend.setPadding(new Insets(4));
		legend.setBackground(new Background(new BackgroundFill(Color.rgb(255, 255, 255, 0.7), null, null)));
		getChildren().addAll(subScene, legend);

		subScene.setOnMousePressed(e -> {
			dragX = e.getSceneX();
			dragY = e.getSceneY();
			if (e.getButton() == MouseButton.PRIMARY) {
				contextMenu.hide();
			}
		});
		subScene.setOnMouseDragged(e -> {
			if (e.getButton() == MouseButton.PRIMARY) {
				rotateY.setAngle(rotateY.getAngle() - (e.getSceneX() - dragX) * 0.4);
				rotateX.setAngle(Math.max(-90, Math.min(90, rotateX.getAngle() + (e.getSceneY() - dragY) * 0.4)));
			}
			dragX = e.getSceneX();
			dragY = e.getSceneY();
		});
		subScene.setOnScroll(e -> camera.setTranslateZ(Math.min(-150, Math.max(-2000, camera.getTranslateZ() + e.getDeltaY()))));
		setOnContextMenuRequested(e -> contextMenu.show(this, e.getScreenX(), e.getScreenY()));

		InvalidationListener redraw = o -> changed();
		invertYAxis.addListener(redraw);
		selectedItems.addListener(redraw);
	}

	public BooleanProperty invertYAxisProperty() {
		return invertYAxis;
	}

	public void setSwapZWAxes(boolean swapZWAxes) {
		this.swapZWAxes = swapZWAxes;
		changed();
	}

	public void setItemColorPolicy(ItemColorPolicy itemColorPolicy) {
		this.itemColorPolicy = itemColorPolicy;
		changed();
	}

	/** The renderers of the chart; surfaces are drawn by an {@link XYZAreaSeries3DRenderer}. */
	public List<XYZAreaSeries3DRenderer> getSeriesRenderers() {
		return Collections.singletonList(areaRenderer);
	}

	public ObservableList<XYZItem> getSelectedItems() {
		return selectedItems;
	}

	public ContextMenu getContextMenu() {
		return contextMenu;
	}

	/** The bounds of the series' data, each replaced by the fixed bound of its axis where set. */
	public XYZDataViewRange getDataViewRange() {
		double[] b = seriesBounds();
		applyAxisBounds(b);
		return toRange(b);
	}

	@Override
	protected double computePrefWidth(double height) {
		return 500;
	}

	@Override
	protected double computePrefHeight(double width) {
		return 400;
	}

	@Override
	protected void layoutChildren() {
		subScene.setWidth(getWidth());
		subScene.setHeight(getHeight());
		legend.resizeRelocate(8, 8, legend.prefWidth(-1), legend.prefHeight(-1));
	}

	@Override
	protected void redraw() {
		content.getChildren().clear();
		materials.clear();
		legend.getChildren().clear();
		drawnSwapped = swapZWAxes && axis(3) != null;

		// Bounds: the data, widened by the sampled surfaces, then the fixed axis bounds.
		double[] b = seriesBounds();
		double[] xy = b.clone();
		applyAxisBounds(xy);
		makeDrawable(xy);
		Map<XYZSeries, XYZAreaSeries3DRenderer.Samples> surfaces = new HashMap<>();
		for (XYZSeries series : getSeriesList()) {
			XYZAreaSeries3DRenderer.Samples samples = areaRenderer.sample(series, xy[0], xy[1], xy[2], xy[3]);
			if (samples != null) {
				surfaces.put(series, samples);
				for (int xi = 0; xi < samples.xs.length; xi++) {
					for (int yi = 0; yi < samples.ys.length; yi++) {
						double z = samples.getZ(xi, yi);
						double w = samples.getW(xi, yi);
						include(b, new double[] { Double.NaN, Double.NaN, Double.NaN, Double.NaN, z, z, w, w });
					}
				}
			}
		}
		applyAxisBounds(b);
		makeDrawable(b);
		drawn = drawnSwapped ? new double[] { b[0], b[1], b[2], b[3], b[6], b[7], b[4], b[5] } : b;

		drawBox();
		for (XYZSeries series : getSeriesList()) {
			Color color = seriesColor(series);
			if (series instanceof XYZItemSeries) {
				drawItems((XYZItemSeries) series, color);
			} else if (surfaces.containsKey(series)) {
				MeshView mesh = areaRenderer.createMesh(surfaces.get(series), this::toScene);
				mesh.setMaterial(material(color.deriveColor(0, 1, 1, series.getOpacityFactor())));
				content.getChildren().add(mesh);
			}
			Rectangle swatch = new Rectangle(10, 10, color);
			legend.getChildren().add(new HBox(4, swatch, new Label(series.getName())));
		}
		if (itemColorPolicy != null && itemColorPolicy != ItemColorPolicy.SeriesBaseColor) {
			Stop[] stops = new Stop[5];
			for (int i = 0; i < stops.length; i++) {
				double t = i / (stops.length - 1.0);
				stops[i] = new Stop(t, scaleColor(itemColorPolicy, Color.GRAY, drawn[6] + t * (drawn[7] - drawn[6]), drawn[6], drawn[7]));
			}
			double step = tickStep(drawn[6], drawn[7], 4);
			Rectangle scale = new Rectangle(80, 10, new LinearGradient(0, 0, 1, 0, true, CycleMethod.NO_CYCLE, stops));
			legend.getChildren().add(new HBox(4, new Label(format(drawn[6], step)), scale, new Label(format(drawn[7], step)),
					new Label(title(drawnSwapped ? 2 : 3))));
		}
		requestLayout();
	}

	private void drawItems(XYZItemSeries series, Color color) {
		double radius = series.getDefaultItemSize() * 0.35;
		if (!(radius > 0)) {
			return;
		}
		for (XYZItem item : series.getItems()) {
			Point3D p = toScene(item.getX(), item.getY(), item.getZ(), item.getW());
			if (p == null) {
				continue;
			}
			double colorValue = drawnSwapped ? item.getZ() : item.getW();
			Color itemColor = scaleColor(itemColorPolicy, color, colorValue, drawn[6], drawn[7]);
			boolean selected = selectedItems.contains(item);
			Sphere sphere = new Sphere(selected ? radius * 2 : radius, 8);
			sphere.setMaterial(material((selected ? Color.GOLD : itemColor).deriveColor(0, 1, 1, series.getOpacityFactor())));
			sphere.setTranslateX(p.getX());
			sphere.setTranslateY(p.getY());
			sphere.setTranslateZ(p.getZ());
			sphere.setOnMouseClicked(e -> {
				if (e.getButton() == MouseButton.PRIMARY && e.isStillSincePress()) {
					if (!e.isControlDown()) {
						selectedItems.setAll(item);
					} else if (!selectedItems.remove(item)) {
						selectedItems.add(item);
					}
				}
			});
			content.getChildren().add(sphere);
		}
	}

	/** The box edges, the floor grid and the axis titles and tick values. */
	private void drawBox() {
		PhongMaterial edgeMaterial = material(Color.DARKGRAY);
		PhongMaterial gridMaterial = material(Color.gray(0.85));
		for (double a : new double[] { -HALF, HALF }) {
			for (double c : new double[] { -HALF, HALF }) {
				content.getChildren().addAll(bar(2 * HALF, 0.4, 0.4, 0, a, c, edgeMaterial),
						bar(0.4, 2 * HALF, 0.4, a, 0, c, edgeMaterial), bar(0.4, 0.4, 2 * HALF, a, c, 0, edgeMaterial));
			}
		}
		String[] titles = { title(0), title(1), title(drawnSwapped ? 3 : 2) };
		Color[] colors = { axisColor(0), axisColor(1), axisColor(drawnSwapped ? 3 : 2) };
		for (int i = 0; i < 3; i++) {
			double min = drawn[2 * i];
			double max = drawn[2 * i + 1];
			double step = tickStep(min, max, 5);
			for (double v : ticks(min, max, 5)) {
				double s = scale(v, min, max);
				Text label = text(format(v, step), 9, colors[i], false);
				if (i == 0) {
					content.getChildren().add(bar(0.2, 0.2, 2 * HALF, s, HALF, 0, gridMaterial));
					place(label, s, HALF + 8, -HALF);
				} else if (i == 1) {
					double z = invertYAxis.get() ? -s : s;
					content.getChildren().add(bar(2 * HALF, 0.2, 0.2, 0, HALF, z, gridMaterial));
					place(label, -HALF - 14, HALF + 8, z);
				} else {
					place(label, -HALF - 14, -s, HALF);
				}
				content.getChildren().add(label);
			}
			Text title = text(titles[i], 11, colors[i], true);
			if (i == 0) {
				place(title, 0, HALF + 20, -HALF);
			} else if (i == 1) {
				place(title, -HALF - 30, HALF + 20, 0);
				title.setRotationAxis(Rotate.Y_AXIS);
				title.setRotate(90);
			} else {
				place(title, -HALF - 30, -HALF - 12, HALF);
			}
			content.getChildren().add(title);
		}
	}

	/** The scene point of the data point, or null when it lies outside the bounds. */
	private Point3D toScene(double x, double y, double z, double w) {
		double v = drawnSwapped ? w : z;
		if (!inside(x, 0) || !inside(y, 1) || !inside(v, 2)) {
			return null;
		}
		double sy = scale(y, drawn[2], drawn[3]);
		return new Point3D(scale(x, drawn[0], drawn[1]), -scale(v, drawn[4], drawn[5]), invertYAxis.get() ? -sy : sy);
	}

	private boolean inside(double value, int index) {
		return value >= drawn[2 * index] && value <= drawn[2 * index + 1];
	}

	private static double scale(double value, double min, double max) {
		return (value - min) / (max - min) * 2 * HALF - HALF;
	}


	private PhongMaterial material(Color color) {
		return materials.computeIfAbsent(color, c -> {
			PhongMaterial m = new PhongMaterial(c);
			m.setSpecularColor(Color.gray(0.3));
			return m;
		});
	}

	private static Box bar(double w, double h, double d, double x, double y, double z, PhongMaterial material) {
		Box box = new Box(w, h, d);
		box.setTranslateX(x);
		box.setTranslateY(y);
		box.setTranslateZ(z);
		box.setMaterial(material);
		return box;
	}

	private static Text text(String value, double size, Color color, boolean bold) {
		Text text = new Text(value);
		text.setFont(Font.font("SansSerif", bold ? FontWeight.BOLD : FontWeight.NORMAL, size));
		text.setFill(color);
		return text;
	}

	/** Centers the text on the scene point. */
	private static void place(Node text, double x, double y, double z) {
		text.setTranslateX(x - text.getLayoutBounds().getWidth() / 2);
		text.setTranslateY(y + text.getLayoutBounds().getHeight() / 4);
		text.setTranslateZ(z);
	}
}
