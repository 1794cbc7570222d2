/*
 * Builds a small model on the shared server in one committed transaction, then checks the three
 * graph windows that "Show Graph" opens from the navigation. The model is a class with two
 * subclasses, an object with two child objects, and two variable instances on that object: a
 * measured one and a calculated one whose formula reads the measured one. All names carry a random
 * suffix, so repeated runs against the same server never meet earlier data. The test waits until
 * the server reports the dependency, then compares each window's sorted node texts; graph() finds
 * the window by title, waits for its nodes, then closes it.
 */
package de.selnenia.ewms.engin.gui.gef;

import static de.selnenia.ewms.client.ClientFixture.await;
import static de.selnenia.ewms.client.ClientFixture.children;
import static de.selnenia.ewms.client.ClientFixture.fx;
import static de.selnenia.ewms.client.ClientFixture.nodes;
import static de.selnenia.ewms.client.ClientFixture.popup;
import static de.selnenia.ewms.client.ClientFixture.select;
import static org.junit.jupiter.api.Assertions.assertEquals;

import de.selnenia.ewms.client.ClientFixture;
import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.structure.StructureClassDAO;
import de.selnenia.ewms.core.client.structure.StructureObjectDAO;
import de.selnenia.ewms.core.client.variable.MediumDAO;
import de.selnenia.ewms.core.client.variable.SourceDAO;
import de.selnenia.ewms.core.client.variable.VariableDAO;
import de.selnenia.ewms.core.client.variable.VariableInstanceDAO;
import de.selnenia.ewms.core.client.variable.VariableInstanceDependencyDAO;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.units.Aggregation;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.variable.Medium;
import de.selnenia.ewms.core.variable.Source;
import de.selnenia.ewms.core.variable.SupplementValueStrategy;
import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.VariableInstanceType;
import de.selnenia.ewms.engin.gui.gef.zest.fx.parts.EwmsNodePart;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/**
 * "Show Graph" in the navigation popups of classes, objects and variables opens the graph window
 * of the server's class hierarchy, object hierarchy and instance dependencies.
 */
class GraphViewsTest {

	@Test
	void classObjectAndDependencyGraphs() throws Exception {
		// Eight hex characters of a random UUID with the dashes removed; the same suffix goes into
		// every name, token and source string below.
		String id = UUID.randomUUID().toString().replace("-", "").substring(0, 8); //$NON-NLS-1$ //$NON-NLS-2$
		String building = "Building " + id, hall = "Hall " + id, annex = "Annex " + id, site = "Site " + id; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// These are the variable names as the navigation and the graph show them, built from the
		// class token, the medium token and the source. For id "1a2b3c4d", measured is
		// "b1a2b3c4d.m1a2b3c4d.T.meas1a2b3c4d".
		String measured = "b" + id + ".m" + id + ".T.meas" + id, calculated = "b" + id + ".m" + id + ".T.calc" + id; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		// The returned value is what VariableInstanceDAO.saveOrUpdate gives for the calculated
		// instance; it is used below to look that instance up again.
		int calculatedId = ClientFixture.commit(trx -> {
			StructureClass buildingClass = structureClass(trx, building, "b" + id, null); //$NON-NLS-1$
			StructureClass hallClass = structureClass(trx, hall, "h" + id, buildingClass); //$NON-NLS-1$
			structureClass(trx, annex, "a" + id, buildingClass); //$NON-NLS-1$
			StructureObject siteObject = object(trx, site, buildingClass, null);
			object(trx, "Hall A", hallClass, siteObject); //$NON-NLS-1$
			object(trx, "Hall B", hallClass, siteObject); //$NON-NLS-1$
			Medium medium = new Medium(MediumDAO.saveOrUpdate(trx, new Medium("m" + id, "Medium " + id))); //$NON-NLS-1$ //$NON-NLS-2$
			instance(trx, VariableInstanceType.PLC, variable(trx, buildingClass, medium, "meas" + id), siteObject); //$NON-NLS-1$
			VariableInstance instance = new VariableInstance(VariableInstanceType.Calculated, SupplementValueStrategy.Rasterized,
					variable(trx, buildingClass, medium, "calc" + id), siteObject); //$NON-NLS-1$
			// The formula names the measured variable through "$" + measured, which gives the
			// single dependency awaited below.
			instance.setCalculationFormula("$" + measured + "->This * 2"); //$NON-NLS-1$ //$NON-NLS-2$
			return VariableInstanceDAO.saveOrUpdate(trx, instance);
		});
		// the server knows the dependency once it has parsed the formula
		await(() -> {
			Transaction trx = Transactions.begin();
			try {
				return VariableInstanceDependencyDAO.getDependencies(trx, new VariableInstance(calculatedId)).length == 1 ? Boolean.TRUE : null;
			} finally {
				Transactions.close(trx);
			}
		});
		ClientFixture.switchPerspective("de.selnenia.ewms.engin.gui.perspective"); //$NON-NLS-1$

		// the classes that extend the class
		select("Server", "Classes", building); //$NON-NLS-1$ //$NON-NLS-2$
		popup("Show Graph"); //$NON-NLS-1$
		// The class graph holds the class and both subclasses, sorted by name: Annex, Building,
		// Hall.
		assertEquals(List.of(annex, building, hall), graph(building));

		select("Server", "Objects", site); //$NON-NLS-1$ //$NON-NLS-2$
		popup("Show Graph"); //$NON-NLS-1$
		// The object graph holds the site and its two child objects.
		assertEquals(List.of("Hall A", "Hall B", site), graph(site)); //$NON-NLS-1$ //$NON-NLS-2$

		// The instance's label is not known ahead, so the first child of the calculated variable
		// is taken; its label is also the graph window's title.
		String instance = children("Server", "Variables and Instances", building, calculated).get(0); //$NON-NLS-1$ //$NON-NLS-2$
		select("Server", "Variables and Instances", building, calculated, instance); //$NON-NLS-1$ //$NON-NLS-2$
		popup("Show Graph"); //$NON-NLS-1$
		// The dependency graph shows the calculated variable and the measured one its formula
		// reads.
		assertEquals(List.of(calculated, measured), graph(instance));
	}

	/**
	 * The first texts of the nodes shown by the graph window of the title, sorted, once it shows
	 * them; the window is closed.
	 */
	private static List<String> graph(String title) throws Exception {
		// The window is found among all open windows by a title equal to the selected node's
		// label; await retries until it appears.
		Stage window = await(() -> ClientFixture.windows().stream()
				.filter(w -> w instanceof Stage && title.equals(((Stage) w).getTitle())).map(Stage.class::cast).findFirst().orElse(null));
		List<String> nodes = await(() -> {
			// Each graph node is a container with the EwmsNodePart style class, and its first Text
			// is the label. An empty list counts as not ready yet, since nodes may be drawn after
			// the window opens.
			List<String> texts = nodes(window.getScene().getRoot(), Node.class).stream()
					.filter(n -> n.getStyleClass().contains(EwmsNodePart.CSS_CLASS_CONTAINER))
					.map(c -> nodes(c, Text.class).get(0).getText()).sorted().collect(Collectors.toList());
			return texts.isEmpty() ? null : texts;
		});
		// The window is closed on the FX thread so that it does not stay open for the following
		// graph checks.
		fx(() -> {
			window.close();
			return null;
		});
		return nodes;
	}

	private static StructureClass structureClass(Transaction trx, String name, String token, StructureClass superClass) throws Exception {
		StructureClass structureClass = new StructureClass();
		structureClass.setName(name);
		structureClass.setToken(token);
		// A null superClass leaves the class without parents, as for the root class.
		if (superClass != null) {
			structureClass.getParentClasses().add(superClass);
		}
		return new StructureClass(StructureClassDAO.saveOrUpdate(trx, structureClass));
	}

	private static StructureObject object(Transaction trx, String name, StructureClass structureClass, StructureObject parent)
			throws Exception {
		StructureObject object = new StructureObject();
		object.setName(name);
		// Each object gets its own random key, because names such as "Hall A" repeat from run to
		// run.
		object.setKey(UUID.randomUUID().toString());
		object.setStructureClass(structureClass);
		if (parent != null) {
			object.getParents().add(parent);
		}
		return new StructureObject(StructureObjectDAO.saveOrUpdate(trx, object));
	}

	private static Variable variable(Transaction trx, StructureClass structureClass, Medium medium, String source) throws Exception {
		// The same string serves as both arguments of the new Source.
		Variable variable = new Variable(structureClass, null, medium, MeasuringUnit.getMeasuringUnit("temperature / kelvin"), null, //$NON-NLS-1$
				new Source(SourceDAO.saveOrUpdate(trx, new Source(source, source))));
		variable.setAggregation(Aggregation.Avg);
		variable.setPlcRawValueAggregation(Aggregation.Avg);
		return new Variable(VariableDAO.saveOrUpdate(trx, variable));
	}

	/**
	 * The measured instance is saved but not returned; the calculated one refers to it only by
	 * name through its formula.
	 */
	private static void instance(Transaction trx, VariableInstanceType type, Variable variable, StructureObject object) throws Exception {
		VariableInstanceDAO.saveOrUpdate(trx, new VariableInstance(type, SupplementValueStrategy.Rasterized, variable, object));
	}
}
