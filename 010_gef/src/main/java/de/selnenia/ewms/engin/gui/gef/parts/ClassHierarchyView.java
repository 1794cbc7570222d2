/*
 * Opens a window that draws a class and every class it extends, directly or through other classes,
 * as a tree graph. The constructor gets a GEF domain and content viewer from a Guice injector and
 * wraps the viewer canvas in a progress pane. showAndActivate then loads the hierarchy in a
 * background task inside one transaction and hands the finished graph to the viewer. buildDepTree
 * walks the extend relation depth first and fills a node map and edge list that createEdge reads,
 * so a class's node must be in the map before any edge to it is built.
 */
package de.selnenia.ewms.engin.gui.gef.parts;

import com.google.inject.Guice;
import com.google.inject.Injector;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.structure.StructureClassDAO;
import de.selnenia.ewms.core.client.variable.VariableDAO;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.ewms.engin.gui.gef.graph.StructureClassNode;
import de.selnenia.ewms.engin.gui.gef.layout.algorithms.TreeLayoutAlgorithm;
import de.selnenia.ewms.engin.gui.gef.zest.fx.parts.EnginFXModule;
import de.selnenia.ui.concurrent.CallableTask;
import de.selnenia.ui.fx.layout.ProgressIndicatorPane;
import de.selnenia.ui.fx.utils.TaskUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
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

public class ClassHierarchyView extends Stage {

	private final IDomain domain;
	private final IViewer viewer;
	private final ProgressIndicatorPane progressIndicator;
	private final StructureClass rootClass;

	public ClassHierarchyView(StructureClass rootClass) {
		this.rootClass = rootClass;
		this.setTitle(rootClass.toString());
		// Only an ImageView graphic gives the window an icon; any other graphic leaves the icon
		// list empty.
		if (rootClass.getGraphic() instanceof ImageView) {
			getIcons().add(((ImageView) rootClass.getGraphic()).getImage());
		}
		
		// A new injector per window gives each window its own domain and viewer.
		final Injector injector = Guice.createInjector(new EnginFXModule());
		this.domain = injector.getInstance(IDomain.class);
		this.viewer = domain.getAdapter(AdapterKey.get(IViewer.class, IDomain.CONTENT_VIEWER_ROLE));
		// The progress pane holds the canvas, so its indicator can cover the graph area while the
		// load task runs.
		this.progressIndicator = new ProgressIndicatorPane(viewer.getCanvas());
		Scene jfxScene = new Scene(progressIndicator);
		this.setScene(jfxScene);
		this.setHeight(800);
		this.setWidth(1200);
		
	}
	
	public void showAndActivate() {
		this.show();
		domain.activate();
		
		CallableTask<Graph> task = new CallableTask<Graph>() {
			@Override
			public Graph call() throws Exception {

				Map<StructureClass, Node> nodes = new HashMap<StructureClass, Node>();
				List<Edge> edges = new ArrayList<Edge>();
				// The whole walk shares one transaction, and the finally block closes it even when
				// the walk throws; in that case no graph is returned.
				Transaction trx = Transactions.begin();
				try {

					buildDepTree(trx, rootClass, nodes, edges, new HashMap<Integer, Variable>());
					
				} finally {
					Transactions.close(trx);
				}

				HashMap<String, Object> attrs = new HashMap<String, Object>();
				attrs.put("graph-layout-algorithm", new TreeLayoutAlgorithm(1));
				
				return new Graph(attrs, nodes.values(), edges);
				
			}
		};
		
		TaskUtils.executeUITask(progressIndicator, task).consumeResult((state, result) -> {
			Graph graph = (Graph) result;
			// Only a task that succeeded replaces the viewer contents; otherwise the canvas keeps
			// what it showed before.
			if (state == Worker.State.SUCCEEDED) {
				// The content change is posted to the JavaFX application thread.
				Platform.runLater(() -> {
					viewer.getContents().setAll(Collections.singletonList(graph));
				});
			}
		});

	}
	
	protected static void buildDepTree(Transaction trx, StructureClass clazz, final Map<StructureClass, Node> nodes, final List<Edge> edges, final Map<Integer, Variable> variables) {
		// A class already in the map, reached again through another path or a cycle, gets no
		// second node, but the caller still adds its own edge to it.
		Node node = nodes.get(clazz);
		if (node != null) {
			return;
		}
		
		// The class is reloaded by id, so the node shows the stored class rather than the object
		// passed in.
		clazz = StructureClassDAO.get(trx, clazz.getId());
		
		// The list is copied first because the live list is cleared and then refilled, in the same
		// order, with each variable loaded by id.
		final List<Variable> vars = new LinkedList<Variable>(clazz.getVariables());
		clazz.getVariables().clear();
		for (Variable var : vars) {
			clazz.getVariables().add(VariableDAO.get(trx, var.getId()));
		}
		
		node = createInstanceNode(clazz);
		// The node is registered before recursing, so a cycle back to this class stops at the
		// visited check instead of looping.
		nodes.put(clazz, node);

		// The TreeSet visits extended classes in their natural order; entries that compare as
		// equal are visited only once.
		for (StructureClass extendClass : new TreeSet<StructureClass>(clazz.getExtendClasses())) {
			buildDepTree(trx, extendClass, nodes, edges, variables);
			// The edge is built after the recursion, so both of its end nodes are already in the
			// map.
			edges.add(createEdge(clazz, extendClass, nodes));
		}
	}
	
	protected static Node createInstanceNode(StructureClass clazz) {
		
		return new StructureClassNode(clazz);
	}
	
	protected static Edge createEdge(StructureClass parentClass, StructureClass extendClass, Map<StructureClass, Node> nodes) {
		
		Node from = nodes.get(parentClass);
		Node to = nodes.get(extendClass);
		// The CSS id joins both class ids, e.g. class 3 extending class 7 gives "dependency_3-7".
		Edge.Builder builder = new Edge.Builder(from, to)
			.attr("element-css-id", String.format("dependency_%d-%d", parentClass.getId(), extendClass.getId()))
			.attr("edge-source-decoration", new Arrow())
			;
		return builder.buildEdge();
	}
	
	// Arrow head drawn at the source end of an edge.
	static class Arrow extends Polygon {

		public Arrow() {
			// A triangle with its tip at (0,0) and its base at x=10 from y=3 to y=-3, so 10 long
			// and 6 wide.
			super(0d, 0d, 10d, 3d, 10d, -3d);
		}
	}
}
