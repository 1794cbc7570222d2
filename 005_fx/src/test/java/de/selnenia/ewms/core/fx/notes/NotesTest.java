/*
 * Builds a notes view holding one stored note (id 5) and one unsaved note already recorded as a
 * New change, shows it, selects both rows and fires the fourth context-menu item while a queued
 * task confirms the question. It expects an empty list and only a Removed change for the stored
 * note.
 */
package de.selnenia.ewms.core.fx.notes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.selnenia.ewms.core.fx.FxThread;
import de.selnenia.ewms.core.notes.Note;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ui.fx.collections.ChangeType;

import java.time.Instant;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TableView;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Pair;

import org.junit.jupiter.api.Test;

/**
 * The change list of the notes view, which saving writes.
 */
class NotesTest {

	private static Note note(Integer id, long from) {
		// A note built without an id is the unsaved one in this test.
		Note note = id != null ? new Note(id) : new Note();
		note.setFrom(Instant.ofEpochSecond(from));
		note.setName("note " + from);
		return note;
	}

	@Test
	@SuppressWarnings("unchecked")
	void deletingRecordsRemovalsOnlyForStoredNotes() throws Exception {
		FxThread.run(() -> {
			// without a time range nothing is loaded
			Notes notes = new Notes(new StructureObject(), null);
			Note stored = note(5, 100);
			Note unsaved = note(null, 200);
			notes.getNotes().setAll(unsaved, stored);
			// The New entry must disappear on delete rather than gain a Removed partner, as the
			// single-change assertion checks.
			notes.getChanges().add(new Pair<>(ChangeType.New, unsaved));

			Stage stage = new Stage();
			stage.setScene(new Scene(notes, 600, 400));
			// The stage is shown so that the controls have skins and the lookup below can find the
			// table.
			stage.show();
			try {
				TableView<Note> table = (TableView<Note>) notes.lookup(".table-view");
				table.getSelectionModel().selectAll();
				// confirms the delete question once it shows
				Platform.runLater(() -> Window.getWindows().stream()
						.filter(w -> w.getScene() != null && w.getScene().getRoot() instanceof DialogPane).findFirst()
						.ifPresent(w -> ((Button) ((DialogPane) w.getScene().getRoot()).lookupButton(ButtonType.OK)).fire()));
				table.getContextMenu().getItems().get(3).fire();

				assertTrue(notes.getNotes().isEmpty());
				assertEquals(1, notes.getChanges().size());
				assertEquals(ChangeType.Removed, notes.getChanges().get(0).getKey());
				assertSame(stored, notes.getChanges().get(0).getValue());
			} finally {
				// Hidden in finally so a failed assertion does not leave the stage open for later
				// tests on the same toolkit.
				stage.hide();
			}
		});
	}
}
