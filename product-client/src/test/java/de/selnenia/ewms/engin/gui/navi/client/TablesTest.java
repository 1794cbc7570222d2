package de.selnenia.ewms.engin.gui.navi.client;

import static de.selnenia.ewms.client.ClientFixture.answer;
import static de.selnenia.ewms.client.ClientFixture.children;
import static de.selnenia.ewms.client.ClientFixture.commit;
import static de.selnenia.ewms.client.ClientFixture.opened;
import static de.selnenia.ewms.client.ClientFixture.popup;
import static de.selnenia.ewms.client.ClientFixture.save;
import static de.selnenia.ewms.client.ClientFixture.select;
import static de.selnenia.ewms.client.ClientFixture.set;
import static org.junit.jupiter.api.Assertions.assertEquals;

import de.selnenia.ewms.core.client.structure.StructureClassDAO;
import de.selnenia.ewms.core.client.tables.TableDAO;
import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.core.tables.ColumnType;
import de.selnenia.ewms.core.tables.Table;
import de.selnenia.ewms.engin.gui.navi.client.tables.parts.ColumnEditPart;
import de.selnenia.ewms.engin.gui.navi.client.tables.parts.ColumnGroupEditPart;
import de.selnenia.ewms.engin.gui.navi.client.tables.parts.TableEditPart;

import java.util.List;

import javafx.scene.control.ButtonType;

import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.junit.jupiter.api.Test;

/**
 * A table with a column group and a column made through the tables navigation, its popup menus
 * and the editors, changed and deleted, against the server.
 */
class TablesTest {

	@Test
	void createEditAndDeleteATableWithAGroupAndAColumn() throws Exception {
		// the saved class is kept, so getByClass can look up its tables at the end
		StructureClass dryer = commit(trx -> {
			StructureClass structureClass = new StructureClass();
			structureClass.setName("Dryer"); //$NON-NLS-1$
			structureClass.setToken("dryer"); //$NON-NLS-1$
			return new StructureClass(StructureClassDAO.saveOrUpdate(trx, structureClass));
		});

		select("Client", "Tables"); //$NON-NLS-1$ //$NON-NLS-2$
		popup("New", "Table"); //$NON-NLS-1$ //$NON-NLS-2$
		MPart editor = opened(TableEditPart.ID);
		set(editor, "At Class", "Dryer"); //$NON-NLS-1$ //$NON-NLS-2$
		set(editor, "Name", "Dryer shifts"); //$NON-NLS-1$ //$NON-NLS-2$
		save(editor);
		// tables are grouped under their class in the tree, so the new table is the only child of
		// "Dryer"
		assertEquals(List.of("Dryer shifts"), children("Client", "Tables", "Dryer")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

		select("Client", "Tables", "Dryer", "Dryer shifts"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// the column group is made under the selected table
		popup("New", "Column Group"); //$NON-NLS-1$ //$NON-NLS-2$
		MPart group = opened(ColumnGroupEditPart.ID);
		set(group, "Name", "Zone 1"); //$NON-NLS-1$ //$NON-NLS-2$
		save(group);
		assertEquals(List.of("Zone 1"), children("Client", "Tables", "Dryer", "Dryer shifts")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$

		select("Client", "Tables", "Dryer", "Dryer shifts", "Zone 1"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		popup("New", "Column"); //$NON-NLS-1$ //$NON-NLS-2$
		MPart column = opened(ColumnEditPart.ID);
		set(column, "Name", "Dryer"); //$NON-NLS-1$ //$NON-NLS-2$
		set(column, "Column Type", ColumnType.ObjectName); //$NON-NLS-1$
		save(column);
		assertEquals(List.of("Dryer"), children("Client", "Tables", "Dryer", "Dryer shifts", "Zone 1")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$

		select("Client", "Tables", "Dryer", "Dryer shifts"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// selecting the table opens its editor without a popup
		editor = opened(TableEditPart.ID);
		set(editor, "Name", "Dryer zones"); //$NON-NLS-1$ //$NON-NLS-2$
		save(editor);
		// the class has only this table, and loading it by id brings its columns, so index 0 is
		// the column added under the group
		Table table = commit(trx -> TableDAO.loadNormalized(trx, TableDAO.getByClass(trx, dryer)[0].getId()));
		assertEquals("Dryer zones", table.toString()); //$NON-NLS-1$
		assertEquals(ColumnType.ObjectName, table.getColumns().get(0).getType());

		// the path has to use the table's new name
		select("Client", "Tables", "Dryer", "Dryer zones", "Zone 1", "Dryer"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		// deletion runs from the bottom up: column, then group, then table, each time selecting
		// the parent of what was just removed
		popup("Tables Delete"); //$NON-NLS-1$
		answer("Dryer", ButtonType.OK); //$NON-NLS-1$
		// the group stays, now empty, after its column is gone
		assertEquals(List.of(), children("Client", "Tables", "Dryer", "Dryer zones", "Zone 1")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		select("Client", "Tables", "Dryer", "Dryer zones", "Zone 1"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		popup("Tables Delete"); //$NON-NLS-1$
		answer("Zone 1", ButtonType.OK); //$NON-NLS-1$
		select("Client", "Tables", "Dryer", "Dryer zones"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		popup("Tables Delete"); //$NON-NLS-1$
		answer("Dryer zones", ButtonType.OK); //$NON-NLS-1$
		assertEquals(List.of(), children("Client", "Tables", "Dryer")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// no table is left for the class on the server
		assertEquals(0, commit(trx -> TableDAO.getByClass(trx, dryer)).length);
	}
}
