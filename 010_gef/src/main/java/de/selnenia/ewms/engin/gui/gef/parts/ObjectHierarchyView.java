/*
 * Opens a JavaFX window that shows a structure object and everything reachable through its
 * children as a tree graph. The constructor builds a GEF domain from a Guice injector with
 * EnginFXModule, takes the domain's content viewer and wraps the viewer canvas in a progress pane.
 * After construction, showAndActivate shows the window and activates the domain. It then builds
 * the graph in a task inside a transaction and hands the finished graph to the viewer on the FX
 * thread. buildDepTree walks the children depth-first, adding a node for each object not yet in
 * its map and an edge for each parent-child link.
 */
package de.selnenia.ewms.engin.gui.gef.parts;

import com.google.inject.Guice;
import com.google.inject.Injector;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.structure.StructureObjectDAO;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.engin.gui.gef.graph.StructureObjectNode;
import de.selnenia.ewms.engin.gui.gef.layout.algorithms.TreeLayoutAlgorithm;
import de.selnenia.ewms.engin.gui.gef.zest.fx.parts.EnginFXModule;
import de.selnenia.ui.concurrent.CallableTask;
import de.selnenia.ui.fx.layout.ProgressIndicatorPane;
import de.selnenia.ui.fx.utils.TaskUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.scene.Scene;
import javafx.scene.image.ImageView;
import javafx.scene.shape.Polygon;
import javafx.stage.Stage;

import org.eclipse.gef.common.adapt.AdapterKey;
import org.eclipse.gef.graph.Edge;
import org.eclipse.gef.graph.Graph;
import org.eclipse.gef.graph.Node;
import org.eclipse.gef.mvc.fx.domain.IDomain;
import org.eclipse.gef.mvc.fx.viewer.IViewer;

public class ObjectHierarchyView extends Stage {
	
	private final IDomain domain;
	private final IViewer viewer;
	private final ProgressIndicatorPane progressIndicator;
	private final StructureObject rootObject;
	
	public ObjectHierarchyView(final StructureObject rootObject) {
		
		this.rootObject = rootObject;
		
		setTitle(rootObject.toString());
		// The window icon comes from the root object's graphic, which must be an ImageView here;
		// any other graphic type fails this cast with a ClassCastException.
		getIcons().add(((ImageView) rootObject.getGraphic()).getImage());
				
		// Each window creates its own injector, and the viewer is the domain adapter registered
		// under the role contentViewer.
		final Injector injector = Guice.createInjector(new EnginFXModule());
		this.domain = injector.getInstance(IDomain.class);
		this.viewer = domain.getAdapter(AdapterKey.get(IViewer.class, "contentViewer"));
		
		// The progress pane wraps the viewer canvas so that the task started in showAndActivate
		// can show progress over it while the graph loads.
		this.progressIndicator = new ProgressIndicatorPane(viewer.getCanvas());
		
		setScene(new Scene(progressIndicator));
		setHeight(800);
		setWidth(1200);
	}
	
	public void showAndActivate() {
		
		show();
		
		domain.activate();
		
		// All database reads happen inside call(), so the transaction is opened and closed within
		// the task that TaskUtils runs against the progress pane.
		CallableTask<Graph> task = new CallableTask<Graph>() {
			@Override
			public Graph call() throws Exception {
				
				// Build the nodes and edges
				Map<StructureObject, Node> nodes = new HashMap<>();
				List<Edge> edges = new ArrayList<>();
				{
					Transaction trx = Transactions.begin();
					try {
						buildDepTree(trx, rootObject, nodes, edges);
					} finally {
						// Closing in finally releases the transaction even when loading an object
						// or its children throws.
						Transactions.close(trx);
					}
				}
		    	
		    	// Return the graph with the tree layout
		    	HashMap<String, Object> attrs = new HashMap<>();
		    	// The graph attribute graph-layout-algorithm makes the viewer lay the graph out
		    	// with TreeLayoutAlgorithm.
		    	attrs.put("graph-layout-algorithm", new TreeLayoutAlgorithm());
		    	return new Graph(attrs, nodes.values(), edges);
			}
		};
		
		TaskUtils.executeUITask(progressIndicator, task)
			.consumeResult((status, result) -> {
				// Only a SUCCEEDED result replaces the viewer contents; on failure or cancellation
				// the viewer keeps what it had. Platform.runLater moves the update onto the FX
				// thread.
				if(status == Worker.State.SUCCEEDED)
					Platform.runLater(() -> viewer.getContents().setAll(Collections.singletonList(result)));
				});
	}
	
	/**
	 * Returns at once for an object already in the map, so shared children are expanded only once.
	 * Otherwise it reloads the object by id in the transaction before reading its children, and
	 * visits them in the TreeSet's natural order. Each edge is added after the recursive call, so
	 * the child's node already exists. Example: A has children B and C, and B has child C. The
	 * walk creates A, then B, then C, and adds edge B-C and then A-B. C is then found in the map,
	 * and edge A-C is added. The result is 3 nodes and 3 edges.
	 */
	protected static void buildDepTree(Transaction trx, StructureObject object, Map<StructureObject, Node> nodes, List<Edge> edges) {
		
		Node node = nodes.get(object);
		if(node != null)
			return;
		
		object = StructureObjectDAO.get(trx, object.getId());
		
		node = createNode(object);
		nodes.put(object, node);
		
		for(StructureObject child : new TreeSet<>(object.getChildren())) {
			buildDepTree(trx, child, nodes, edges);
			edges.add(createEdge(object, child, nodes));
		}
	}
	
	protected static Node createNode(final StructureObject object) {
		return new StructureObjectNode(object);
	}

	/**
	 * Gives the edge a CSS id built from both ids, so ids 4 and 7 give "dependency_4-7". It also
	 * puts an Arrow at the source end, which is the parent object.
	 */
	protected static Edge createEdge(StructureObject dependentObject, StructureObject dependencyObject, Map<StructureObject, Node> nodes) {
		Node from = nodes.get(dependentObject);
		Node to = nodes.get(dependencyObject);
		Edge.Builder builder = new Edge.Builder(from, to).attr("element-css-id", String.format("dependency_%d-%d", dependentObject.getId(), dependencyObject.getId())).attr("edge-source-decoration", new Arrow());
		return builder.buildEdge();
	}
	
	/**
	 * A triangle with its tip at the origin and its base 10 units back, running from y=3 to y=-3,
	 * so it is 6 units wide.
	 */
	static class Arrow extends Polygon {
		public Arrow() {
			super(new double[] { 0, 0, 10, 3, 10, -3 });
		}
	}
}
