package de.selnenia.ewms.engin.gui.navi.client;

import static de.selnenia.ewms.client.ClientFixture.answer;
import static de.selnenia.ewms.client.ClientFixture.await;
import static de.selnenia.ewms.client.ClientFixture.children;
import static de.selnenia.ewms.client.ClientFixture.commit;
import static de.selnenia.ewms.client.ClientFixture.nodes;
import static de.selnenia.ewms.client.ClientFixture.opened;
import static de.selnenia.ewms.client.ClientFixture.popup;
import static de.selnenia.ewms.client.ClientFixture.save;
import static de.selnenia.ewms.client.ClientFixture.select;
import static de.selnenia.ewms.client.ClientFixture.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.selnenia.ewms.core.client.graphs.GraphDefinitionDAO;
import de.selnenia.ewms.core.client.structure.StructureClassDAO;
import de.selnenia.ewms.core.client.structure.StructureObjectDAO;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.fx.graph.GraphChartView;
import de.selnenia.ewms.core.graph.GraphChart;
import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.engin.gui.navi.client.graph.parts.GraphEditPart;

import java.util.Arrays;

import javafx.scene.Node;
import javafx.scene.control.ButtonType;

import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.junit.jupiter.api.Test;

/**
 * A graph definition made through the graphs navigation, its popup menu and the editor, which
 * shows the graph of an object of its class, changed and deleted, against the server.
 */
class GraphsTest {

	@Test
	void createEditAndDeleteAGraph() throws Exception {
		// a class with one object is saved first, so the editor has an object whose graph it can
		// show
		int stationId = commit(trx -> {
			StructureClass station = new StructureClass();
			station.setName("Station"); //$NON-NLS-1$
			station.setToken("station"); //$NON-NLS-1$
			// the class is rebuilt from what the save returns, so the object refers to the saved
			// class and getId gives its id
			station = new StructureClass(StructureClassDAO.saveOrUpdate(trx, station));
			StructureObject object = new StructureObject();
			object.setName("Station 1"); //$NON-NLS-1$
			object.setKey("station1"); //$NON-NLS-1$
			object.setStructureClass(station);
			StructureObjectDAO.saveOrUpdate(trx, object);
			return station.getId();
		});

		select("Client", "Graphs"); //$NON-NLS-1$ //$NON-NLS-2$
		popup("Create Graph"); //$NON-NLS-1$
		MPart editor = opened(GraphEditPart.ID);
		set(editor, "Structure Class", "Station"); //$NON-NLS-1$ //$NON-NLS-2$
		set(editor, "Name", "Station network"); //$NON-NLS-1$ //$NON-NLS-2$
		// the graph of the class's object shows
		await(() -> nodes((Node) editor.getWidget(), GraphChartView.class).isEmpty() ? null : Boolean.TRUE);
		// the wait above gets null, and so keeps going, while the editor holds no GraphChartView;
		// the save comes only after the chart is there
		save(editor);
		assertTrue(children("Client", "Graphs").contains("Station network")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		select("Client", "Graphs", "Station network"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		popup("Graph Edit"); //$NON-NLS-1$
		// the edit opens a second editor, kept apart from the first
		MPart edit = opened(GraphEditPart.ID);
		set(edit, "Name", "Station pipes"); //$NON-NLS-1$ //$NON-NLS-2$
		save(edit);
		// only the name changed, so the class chosen at creation must still be linked; a null from
		// graph throws here instead of failing the assert
		assertEquals(stationId, commit(trx -> graph(trx, "Station pipes")).getStructureClass().getId()); //$NON-NLS-1$

		select("Client", "Graphs", "Station pipes"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		popup("Delete Graph"); //$NON-NLS-1$
		// the confirmation dialog is found by the graph's name
		answer("Station pipes", ButtonType.OK); //$NON-NLS-1$
		assertFalse(children("Client", "Graphs").contains("Station pipes")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// null means no graph definition has this name any more
		assertNull(commit(trx -> graph(trx, "Station pipes"))); //$NON-NLS-1$
	}

	/** The graph named so, or null. */
	private static GraphChart graph(Transaction trx, String name) {
		// the first definition whose toString equals the name, if several match
		return Arrays.stream(GraphDefinitionDAO.getAll(trx)).filter(g -> name.equals(g.toString())).findFirst().orElse(null);
	}
}
