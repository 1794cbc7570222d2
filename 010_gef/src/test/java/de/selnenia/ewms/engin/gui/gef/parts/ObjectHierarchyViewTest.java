/*
 * Shows a small structure tree in a Zest viewer configured by EnginFXModule. It checks the tree
 * layout's rows, the root part's stylesheet and the hiding on clicks. The graph is built from the
 * objects with the view's createNode and createEdge. All viewer work runs on the JavaFX thread,
 * which hands the outcome, assertion failures included, to a future the test thread waits on.
 */
package de.selnenia.ewms.engin.gui.gef.parts;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;

import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.engin.gui.gef.layout.algorithms.TreeLayoutAlgorithm;
import de.selnenia.ewms.engin.gui.gef.zest.fx.parts.EnginFXModule;
import de.selnenia.ewms.engin.gui.gef.zest.fx.parts.EnginFXRootPart;
import de.selnenia.ewms.engin.gui.gef.zest.fx.parts.EwmsNodePart;
import de.selnenia.ewms.engin.gui.gef.zest.fx.parts.StructureObjectNodePart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.geometry.Bounds;
import javafx.scene.Scene;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

import org.eclipse.gef.common.adapt.AdapterKey;
import org.eclipse.gef.graph.Edge;
import org.eclipse.gef.graph.Graph;
import org.eclipse.gef.graph.Node;
import org.eclipse.gef.mvc.fx.domain.IDomain;
import org.eclipse.gef.mvc.fx.viewer.IViewer;
import org.eclipse.gef.zest.fx.models.HidingModel;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The view reloads each object from the server while it walks the tree (buildDepTree), so here the
 * graph is made from the objects with the view's createNode and createEdge and shown as the view
 * shows it.
 */
class ObjectHierarchyViewTest {

	@BeforeAll
	static void startFx() {
		// Platform.startup throws IllegalStateException once the toolkit already runs in this JVM,
		// for example when another test class started it. Either way the toolkit is running
		// afterwards.
		try {
			Platform.startup(() -> {
			});
		} catch (IllegalStateException alreadyStarted) {
		}
	}

	private static StructureObject object(int id, String name, StructureObject... children) {
		StructureObject object = new StructureObject(id);
		object.setName(name);
		object.getChildren().addAll(List.of(children));
		return object;
	}

	/**
	 * Fires a synthetic primary-button click with the given click count at the visual, with no
	 * modifier keys, so it is dispatched as a real click on that visual would be.
	 */
	private static void click(javafx.scene.Node target, int clickCount) {
		Event.fireEvent(target, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, clickCount, false, false, false, false,
				true, false, false, false, false, true, null));
	}

	@Test
	void showsTheChildTreeInLevelsAndHidesBelowOnClicks() throws Exception {
		// Plant has the children hall and line, and hall has the child pump.
		StructureObject pump = object(4, "Pump"), hall = object(2, "Hall", pump), line = object(3, "Line");
		StructureObject plant = object(1, "Plant", hall, line);
		Map<StructureObject, Node> nodes = new HashMap<>();
		List<Edge> edges = new ArrayList<>();
		for (StructureObject object : List.of(plant, hall, line, pump))
			nodes.put(object, ObjectHierarchyView.createNode(object));
		// Only plant and hall have children. Edges are added in child order, so edges.get(0) is
		// the edge from plant to hall, which the edge click below relies on.
		for (StructureObject object : List.of(plant, hall))
			for (StructureObject child : object.getChildren())
				edges.add(ObjectHierarchyView.createEdge(object, child, nodes));
		Graph graph = new Graph(Map.of("graph-layout-algorithm", new TreeLayoutAlgorithm()), nodes.values(), edges);

		CompletableFuture<Void> done = new CompletableFuture<>();
		// The viewer, stage and scene must be made on the JavaFX thread.
		Platform.runLater(() -> {
			try {
				// The domain comes from EnginFXModule, so the viewer uses the root part, part
				// factory and click policies bound there.
				IDomain domain = Guice.createInjector(new EnginFXModule()).getInstance(IDomain.class);
				IViewer viewer = domain.getAdapter(AdapterKey.get(IViewer.class, IDomain.CONTENT_VIEWER_ROLE));
				Stage stage = new Stage();
				stage.setScene(new Scene(viewer.getCanvas(), 800, 600));
				stage.show();
				domain.activate();
				viewer.getContents().setAll(List.of(graph));
				assertTrue(stage.getScene().getStylesheets().contains(EnginFXRootPart.STYLES_CSS_FILE));

				// The content part map is keyed by the graph's nodes, the ones the view's
				// createNode made.
				EwmsNodePart plantPart = (EwmsNodePart) viewer.getContentPartMap().get(nodes.get(plant));
				assertInstanceOf(StructureObjectNodePart.class, plantPart);
				Bounds plantBounds = plantPart.getVisual().getBoundsInParent();
				Bounds hallBounds = viewer.getContentPartMap().get(nodes.get(hall)).getVisual().getBoundsInParent();
				Bounds lineBounds = viewer.getContentPartMap().get(nodes.get(line)).getVisual().getBoundsInParent();
				assertTrue(plantBounds.getMaxY() < hallBounds.getMinY());
				assertTrue(hallBounds.getCenterY() == lineBounds.getCenterY() && hallBounds.getMaxX() < lineBounds.getMinX());

				// a double click on a node hides all below it, the next one shows it again
				HidingModel hiding = viewer.getAdapter(HidingModel.class);
				// A double click on plant's shape; the module binds DoubleClickPolicy to node
				// parts.
				click(plantPart.getShape(), 2);
				assertTrue(hiding.isHidden(nodes.get(hall)) && hiding.isHidden(nodes.get(pump)));
				assertFalse(viewer.getContentPartMap().get(nodes.get(pump)).getVisual().isVisible());
				click(plantPart.getShape(), 2);
				assertFalse(hiding.isHidden(nodes.get(hall)) || hiding.isHidden(nodes.get(pump)));

				// a click on the edge plant - hall hides what lies below plant's children
				click(viewer.getContentPartMap().get(edges.get(0)).getVisual(), 1);
				// Pump lies below hall, one of plant's children, so only it is hidden. The
				// children themselves stay shown.
				assertTrue(hiding.isHidden(nodes.get(pump)));
				assertFalse(hiding.isHidden(nodes.get(hall)) || hiding.isHidden(nodes.get(line)));
				stage.hide();
				done.complete(null);
			} catch (Throwable t) {
				done.completeExceptionally(t);
			}
		});
		// Waits at most 30 s. A failure on the FX thread is rethrown here wrapped in an
		// ExecutionException, and a hang ends in a TimeoutException.
		done.get(30, TimeUnit.SECONDS);
	}
}
