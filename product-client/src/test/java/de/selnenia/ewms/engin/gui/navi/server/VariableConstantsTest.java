/*
 * Opens the lists of mediums, sources, specialisations and values bounds from the Server tree,
 * then edits the locations list through its table. A location "hall" is seeded on the server
 * first. A row is added with the table's context menu and filled cell by cell with edit, and the
 * hall row is renamed; the result is saved and read back with locations. Then hall is removed with
 * the context menu and the part is saved again. The row indexes that are worked out while adding
 * are used again when deleting, so the order of the steps matters.
 */
package de.selnenia.ewms.engin.gui.navi.server;

import static de.selnenia.ewms.client.ClientFixture.commit;
import static de.selnenia.ewms.client.ClientFixture.fx;
import static de.selnenia.ewms.client.ClientFixture.menu;
import static de.selnenia.ewms.client.ClientFixture.opened;
import static de.selnenia.ewms.client.ClientFixture.save;
import static de.selnenia.ewms.client.ClientFixture.select;
import static org.junit.jupiter.api.Assertions.assertEquals;

import de.selnenia.ewms.client.ClientFixture;
import de.selnenia.ewms.core.client.variable.LocationDAO;
import de.selnenia.ewms.core.variable.Location;
import de.selnenia.ewms.engin.gui.navi.server.varconst.parts.LocationListPart;
import de.selnenia.ewms.engin.gui.navi.server.varconst.parts.MediumListPart;
import de.selnenia.ewms.engin.gui.navi.server.varconst.parts.SourceListPart;
import de.selnenia.ewms.engin.gui.navi.server.varconst.parts.SpecialisationListPart;
import de.selnenia.ewms.engin.gui.navi.server.varconst.parts.ValuesBoundsPart;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.junit.jupiter.api.Test;

/**
 * The variable constants' lists opened from the navigation; locations added, renamed and removed
 * in their list, against the server.
 */
class VariableConstantsTest {

	@Test
	void addChangeAndRemoveLocations() throws Exception {
		// The seeded row gives the test an index to rename and later delete; "hall" is the value,
		// the key that locations maps by.
		commit(trx -> LocationDAO.saveOrUpdate(trx, new Location("hall", "Hall"))); //$NON-NLS-1$ //$NON-NLS-2$
		// Each pair is a tree label and the ID of the part that selecting it must open; opened
		// fails the test for a list that does not open.
		for (String[] list : new String[][] { { "Mediums", MediumListPart.ID }, { "Sources", SourceListPart.ID }, //$NON-NLS-1$ //$NON-NLS-2$
				{ "Specialisations", SpecialisationListPart.ID }, { "Values Bounds", ValuesBoundsPart.ID } }) { //$NON-NLS-1$ //$NON-NLS-2$
			select("Server", list[0]); //$NON-NLS-1$
			opened(list[1]);
		}

		select("Server", "Locations"); //$NON-NLS-1$ //$NON-NLS-2$
		MPart part = opened(LocationListPart.ID);
		// The table is looked up inside the part's widget on the FX thread, by its style class.
		TableView<?> table = fx(() -> (TableView<?>) ((Node) part.getWidget()).lookup(".table-view")); //$NON-NLS-1$
		// The row index of the seeded location, from the table's items taken as Locations; indexOf
		// gives -1 if no item has the value "hall".
		int hall = fx(() -> table.getItems().stream().map(Location.class::cast).map(Location::getValue).collect(Collectors.toList())
				.indexOf("hall")); //$NON-NLS-1$
		menu(fx(table::getContextMenu), "Add"); //$NON-NLS-1$
		// The supplier answers null until the list has more than hall + 1 rows, then gives the
		// last index. With hall at 0 and one row, the added row makes the size 2, so added is 1.
		int added = ClientFixture.await(() -> table.getItems().size() > hall + 1 ? table.getItems().size() - 1 : null);
		// Column 0 holds the value and column 1 the name, as the map from locations shows: "roof"
		// maps to "Roof".
		edit(table, added, 0, "roof"); //$NON-NLS-1$
		edit(table, added, 1, "Roof"); //$NON-NLS-1$
		edit(table, hall, 1, "Main hall"); //$NON-NLS-1$
		save(part);
		// Each call reads the server again, so this checks what the save stored.
		assertEquals("Main hall", locations().get("hall")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("Roof", locations().get("roof")); //$NON-NLS-1$ //$NON-NLS-2$

		fx(() -> {
			// clearAndSelect leaves the hall row as the only selection, so Delete removes just
			// that row.
			table.getSelectionModel().clearAndSelect(hall);
			return null;
		});
		menu(fx(table::getContextMenu), "Delete"); //$NON-NLS-1$
		// The wait lasts until the part reports unsaved changes, so the save that follows includes
		// the deletion.
		ClientFixture.await(() -> part.isDirty() ? Boolean.TRUE : null);
		save(part);
		// get gives null once no location has the value "hall".
		assertEquals(null, locations().get("hall")); //$NON-NLS-1$
		assertEquals("Roof", locations().get("roof")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** Types the text into the cell and presses Enter, as a user edits it. */
	@SuppressWarnings("unchecked")
	private static void edit(TableView<?> view, int row, int column, String text) throws Exception {
		// The raw cast lets edit take a column of the table's own type; the caller passes any
		// table.
		TableView<Object> table = (TableView<Object>) view;
		fx(() -> {
			// The layout creates the cells, so the edit has a cell to start on and the text field
			// exists for the lookup.
			table.layout();
			table.edit(row, table.getColumns().get(column));
			// The first TextField in the table is taken as the one of the cell being edited;
			// orElseThrow fails if the edit did not start.
			TextField field = (TextField) table.lookupAll(".text-field").stream().filter(TextField.class::isInstance).findFirst()
					.orElseThrow();
			field.setText(text);
			// An ActionEvent is what Enter fires on a TextField, and the cell uses it to commit
			// the typed text.
			field.fireEvent(new ActionEvent());
			return null;
		});
	}

	/** The locations on the server, name by value. */
	private static Map<String, String> locations() throws Exception {
		// Collectors.toMap throws an IllegalStateException if two locations share a value.
		return commit(trx -> Arrays.stream(LocationDAO.getAll(trx)).collect(Collectors.toMap(Location::getValue, Location::getName)));
	}
}
