/*
 * Opens a window that draws what a variable instance depends on, following nested variable
 * instances down to characteristic and property leaves. Wiring and loading match the class
 * hierarchy window: a GEF domain and viewer from a Guice injector, and a background task that
 * builds the graph in one transaction and hands it to the viewer on success. buildDepTree recurses
 * over dependency rows and keys nodes by the model objects themselves, which are of mixed types.
 * It also shares three id-keyed caches through one build, so a variable, an instance's structure
 * object or a characteristic is loaded once per id.
 */
package de.selnenia.ewms.engin.gui.gef.parts;

import com.google.inject.Guice;
import com.google.inject.Injector;

import de.selnenia.ewms.core.characteristic.Characteristic2D;
import de.selnenia.ewms.core.characteristic.Characteristic2DInstance;
import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.characteristic.Characteristic2DDAO;
import de.selnenia.ewms.core.client.structure.PropertyDAO;
import de.selnenia.ewms.core.client.structure.StructureObjectDAO;
import de.selnenia.ewms.core.client.variable.VariableDAO;
import de.selnenia.ewms.core.client.variable.VariableInstanceDAO;
import de.selnenia.ewms.core.client.variable.VariableInstanceDependencyDAO;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.structure.Property;
import de.selnenia.ewms.core.structure.PropertyValue;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.calculated.dependencies.VariableInstanceDependency;
import de.selnenia.ewms.engin.gui.gef.graph.Characteristic2DInstanceNode;
import de.selnenia.ewms.engin.gui.gef.graph.ObjectPropertyNode;
import de.selnenia.ewms.engin.gui.gef.graph.VariableInstanceNode;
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

public class DependenciesView extends Stage {

	private final IDomain domain;
	private final IViewer viewer;
	private final ProgressIndicatorPane progressIndicator;
	private final VariableInstance instance;

	public DependenciesView(VariableInstance instance) {
		this.instance = instance;
		this.setTitle(instance.toString());
		// Only an ImageView graphic gives the window an icon.
		if (instance.getGraphic() instanceof ImageView) {
			getIcons().add(((ImageView) instance.getGraphic()).getImage());
		}
		
		// A new injector per window gives each window its own domain and viewer.
		final Injector injector = Guice.createInjector(new EnginFXModule());
		this.domain = injector.getInstance(IDomain.class);
		this.viewer = domain.getAdapter(AdapterKey.get(IViewer.class, IDomain.CONTENT_VIEWER_ROLE));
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

				Map<Object, Node> nodes = new HashMap<Object, Node>();
				List<Edge> edges = new ArrayList<Edge>();
				Transaction trx = Transactions.begin();
				try {

					// The caches are new for each run, so nothing loaded by an earlier run or
					// window is reused.
					buildDepTree(trx, instance, nodes, edges, new HashMap<Integer, Variable>(), new HashMap<Integer, StructureObject>(), new HashMap<Integer, Characteristic2D>());
					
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
			// A failed or cancelled task leaves the viewer contents unchanged; a successful one
			// replaces them on the JavaFX application thread.
			if (state == Worker.State.SUCCEEDED) {
				Platform.runLater(() -> {
					viewer.getContents().setAll(Collections.singletonList(graph));
				});
			}
		});

	}
	
	protected static void buildDepTree(Transaction trx, VariableInstance instance, Map<Object, Node> nodes, List<Edge> edges, Map<Integer, Variable> variables,
			Map<Integer, StructureObject> objects, Map<Integer, Characteristic2D> characteristics) {
		// An instance reached again through another path or a cycle is not expanded twice; the
		// caller still adds its edge to it.
		Node node = nodes.get(instance);
		if (node != null) {
			return;
		}
		
		// The instance is reloaded by id before its variable and object are resolved.
		instance = VariableInstanceDAO.get(trx, instance.getId());
		
		// If two instances share variable id 12, the first loads it and the second gets the cached
		// object, so both point to the same Variable.
		Variable var = variables.get(instance.getVariable().getId());
		if (var == null) {
			var = VariableDAO.get(trx, instance.getVariable().getId());
			variables.put(var.getId(), var);
		}
		
		StructureObject object = objects.get(instance.getStructureObject().getId());
		if (object == null) {
			object = StructureObjectDAO.get(trx, instance.getStructureObject().getId());
			objects.put(object.getId(), object);
		}

		// The fully loaded variable and object are attached, so the node built next can show them.
		instance.setVariable(var);
		instance.setStructureObject(object);

		node = createInstanceNode(instance);
		// Registering the node before the loop lets a dependency cycle stop at the visited check.
		nodes.put(instance, node);
		
		for (VariableInstanceDependency dependency : VariableInstanceDependencyDAO.getDependencies(trx, instance)) {
			if (dependency.getDependency() instanceof VariableInstance) {
				// The recursive call creates the nested instance's node, so the edge added after
				// this branch finds it.
				buildDepTree(trx, (VariableInstance) dependency.getDependency(), nodes, edges, variables, objects, characteristics);
			} else if (dependency.getDependency() instanceof Characteristic2DInstance) {
				Characteristic2DInstance c2di = (Characteristic2DInstance) dependency.getDependency();

				// Characteristics are cached by id like variables, and the loaded one replaces the
				// reference on the dependency instance.
				Characteristic2D c2d = characteristics.get(c2di.getCharacteristic().getId());
				if (c2d == null) {
					c2d = Characteristic2DDAO.get(trx, c2di.getCharacteristic().getId());
					characteristics.put(c2d.getId(), c2d);
				}
				
				c2di.setCharacteristic(c2d);
				
				// A leaf node keyed by the dependency object; a later equal key reuses the
				// earlier node.
				nodes.putIfAbsent(dependency.getDependency(), new Characteristic2DInstanceNode(c2di));
			} else if (dependency.getDependency() instanceof PropertyValue) {
				PropertyValue propValue = (PropertyValue) dependency.getDependency();
				
				Property property = propValue.getProperty();
				// A property with an id is loaded by it; one without is looked up by its own key
				// within its group's key.
				if (property.getId() != null) {
					property = PropertyDAO.get(trx, property.getId());
				} else {
					property = PropertyDAO.get(trx, property.getKey(), property.getGroup().getKey());	
				}
				
				// This structure object is loaded directly each time and does not go through the
				// objects cache.
				StructureObject structureObject = StructureObjectDAO.get(trx, propValue.getStructureObject().getId());
				
				ObjectPropertyNode opn = new ObjectPropertyNode(structureObject, property);
				// As with characteristics, the first node for an equal key is kept.
				nodes.putIfAbsent(dependency.getDependency(), opn);
			} else {
				// Other dependency kinds skip the edge step, so they add neither a node nor an
				// edge.
				continue;
			}
			
			edges.add(createEdge(dependency, nodes));
		}
	}
	
	protected static Node createInstanceNode(VariableInstance instance) {
		return new VariableInstanceNode(instance);
	}

	protected static Edge createEdge(VariableInstanceDependency dependency, Map<Object, Node> nodes) {
		
		// The edge label is the name of the dependency's key.
		String label = dependency.getKey().getName();
		
		// Both lookups rely on the keys matching the objects stored in buildDepTree by equality.
		Node from = nodes.get(dependency.getVariableInstance());
		Node to = nodes.get(dependency.getDependency());
		Edge.Builder builder = new Edge.Builder(from, to)
			.attr("element-label", label)
			.attr("element-css-id", String.format("dependency_%d-%d", dependency.getVariableInstance().getId(), dependency.getDependency().hashCode()))
			.attr("edge-source-decoration", new Arrow())
			;
		return builder.buildEdge();
	}
	
	// Arrow head drawn at the source end of an edge.
	static class Arrow extends Polygon {

		public Arrow() {
			// The same triangle: tip at (0,0), base at x=10 from y=3 to y=-3.
			super(0d, 0d, 10d, 3d, 10d, -3d);
		}
	}
}
