/*
 * Table view of a Notes control with a context menu and double-click to add, edit and delete notes
 * through NoteEditDialog. Edits act on the same Note objects held in the control's list and are
 * recorded in its change list, at most one entry per note, so saveChanges can replay them later. A
 * progress indicator covers the table while the control's state is Loading.
 */
package de.selnenia.ewms.core.fx.notes;

import de.selnenia.ewms.core.fx.Messages;
import de.selnenia.ewms.core.fx.model.UIObjectState;
import de.selnenia.ewms.core.notes.Note;
import de.selnenia.ewms.core.notes.NoteType;
import de.selnenia.resources.Icons;
import de.selnenia.ui.formats.TimeFormatType;
import de.selnenia.ui.fx.cells.InstantTableCell;
import de.selnenia.ui.fx.cells.uimodel.UIModelTableCell;
import de.selnenia.ui.fx.collections.ChangeType;
import de.selnenia.ui.fx.layout.ProgressIndicatorPane;
import de.selnenia.ui.fx.utils.FXUtils;
import de.selnenia.ui.text.LocaleText;

import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import javafx.beans.InvalidationListener;
import javafx.beans.property.SimpleStringProperty;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.SkinBase;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.PickResult;
import javafx.scene.layout.BorderPane;
import javafx.util.Pair;

class NotesSkin extends SkinBase<Notes> {
	
	private final TableView<Note> tableView;
	private final TableColumn<Note, Instant> fromColumn = new TableColumn<>(Messages.notes_NotesSkin_from);
	private final TableColumn<Note, Instant> toColumn = new TableColumn<>(Messages.notes_NotesSkin_to);	
	private final TableColumn<Note, NoteType> typeColumn = new TableColumn<>(Messages.notes_NotesSkin_type);
	private final TableColumn<Note, String> nameColumn = new TableColumn<>(Messages.notes_NotesSkin_name);	
	private final MenuItem editNote = new MenuItem(Messages.notes_NotesSkin_edit, new ImageView(Icons.EDIT_ITEM_URL.toString()));
	private final MenuItem addNote = new MenuItem(Messages.notes_NotesSkin_add, new ImageView(Icons.ADD_ITEM_URL.toString()));
	private final MenuItem deleteNote = new MenuItem(Messages.notes_NotesSkin_delete, new ImageView(Icons.DELETE_ITEM_URL.toString()));
	private final ContextMenu menu = new ContextMenu(editNote, new SeparatorMenuItem(), addNote, deleteNote);
	
	private final BorderPane borderPane = new BorderPane();

	public NotesSkin(Notes control) {
		super(control);
		
		// The table shows the control's list directly, so sorting or removing there updates the
		// rows.
		tableView = new TableView<>(control.getNotes());
		tableView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		
		fromColumn.setCellFactory(cf->new InstantTableCell<>(
				TimeFormatType.DateTimeHMs.getFormatter(), 
				(cell, item)->cell.setAlignment(Pos.CENTER_RIGHT)));
		fromColumn.setCellValueFactory(cf->cf.getValue().fromProperty());
		fromColumn.setPrefWidth(150);
		
		toColumn.setCellFactory(cf->new InstantTableCell<>(
				TimeFormatType.DateTimeHMs.getFormatter(), 
				(cell, item)->cell.setAlignment(Pos.CENTER_RIGHT)));
		toColumn.setCellValueFactory(cf->cf.getValue().toProperty());
		toColumn.setPrefWidth(150);
		
		typeColumn.setCellFactory(cf->new UIModelTableCell<>((cell, item)->{
			cell.setAlignment(Pos.CENTER_RIGHT);
			cell.setStyle("-fx-font-weight: bold;");
		}));
		typeColumn.setCellValueFactory(cf->cf.getValue().typeProperty());
		typeColumn.setPrefWidth(150);
		
		// A fresh property per call, seeded from the note's local name and refreshed when the raw
		// name changes by parsing it as LocaleText and falling back to its default text.
		nameColumn.setCellValueFactory(cf->{
			SimpleStringProperty localNameProperty=new SimpleStringProperty(cf.getValue().getLocalName());
			cf.getValue().nameProperty().addListener((o, ov, nv)->{
				localNameProperty.set(LocaleText.tryParse(nv).getTextOrDefault());				
			});			
			return localNameProperty;
		});
		nameColumn.setPrefWidth(500);
		
		// Both start disabled because the table starts with no selection.
		editNote.setDisable(true);
		deleteNote.setDisable(true);
				
		// Keeps edit and delete enabled exactly while at least one row is selected.
		tableView.getSelectionModel().getSelectedItems().addListener((InvalidationListener) o->{
			boolean selectionEmpty = tableView.getSelectionModel().getSelectedItems().isEmpty();
			editNote.setDisable(selectionEmpty);
			deleteNote.setDisable(selectionEmpty);
		});
		tableView.setOnMouseClicked(e->{
			if (e.getButton()==MouseButton.PRIMARY && e.getClickCount()==2) {
				PickResult pr = e.getPickResult();
				// Climbs from the clicked node to its TableCell; clicks that hit no cell find none
				// and are ignored.
				TableCell<?, ?> cell = FXUtils.findParent(pr.getIntersectedNode(), TableCell.class);
				if (cell == null)
					return;
				
				int index = cell.getIndex();
				// Empty filler rows have cells whose index is past the list end, so this check
				// keeps them from opening an editor.
				if (tableView.getItems().size() > index) {
					Note note = tableView.getItems().get(index);
					
					NoteEditDialog dlg = new NoteEditDialog(control.getScene().getWindow(), note);
					dlg.showAndWait().ifPresent(btn->{
						if (btn==ButtonType.OK) {
							// Notes are kept newest first by from; the dialog has already written
							// into the note, so only the order needs updating.
							Collections.sort(control.getNotes(), (n1,n2)->n2.getFrom().compareTo(n1.getFrom()));
							// A note already in changes keeps its first entry, so a note added and
							// then edited stays New.
							if (!control.getChanges().stream().filter(change->change.getValue()==note).findAny().isPresent())
								control.getChanges().add(new Pair<>(ChangeType.Modified, note));
						}
					});
				}
			}
		});
		
		addNote.setOnAction(e->{
			// The note is linked to the control's structure object before editing and joins the
			// list only on OK.
			Note note = new Note();						
			note.setStructureObject(control.getStructureObject());
			
			NoteEditDialog dlg = new NoteEditDialog(control.getScene().getWindow(), note);
			dlg.showAndWait().ifPresent(btn->{
				if (btn==ButtonType.OK) {
					control.getNotes().add(note);
					Collections.sort(control.getNotes(), (n1,n2)->n2.getFrom().compareTo(n1.getFrom()));
					if (!control.getChanges().stream().filter(change->change.getValue()==note).findAny().isPresent())
						control.getChanges().add(new Pair<>(ChangeType.New, note));
				}
			});
		});
		
		editNote.setOnAction(e->{
			// With several rows selected, getSelectedItem yields only one of them.
			Note note = tableView.getSelectionModel().getSelectedItem();
			if (note==null)
				return;
			NoteEditDialog dlg = new NoteEditDialog(control.getScene().getWindow(), note);
			dlg.showAndWait().ifPresent(btn->{
				if (btn==ButtonType.OK) {
					Collections.sort(control.getNotes(), (n1,n2)->n2.getFrom().compareTo(n1.getFrom()));
					if (!control.getChanges().stream().filter(change->change.getValue()==note).findAny().isPresent()) {
						control.getChanges().add(new Pair<>(ChangeType.Modified, note));	
					}						
				}
			});			
		});
		deleteNote.setOnAction(e->{
			Alert alert = new Alert(Alert.AlertType.WARNING, Messages.notes_NotesSkin_warning, ButtonType.OK, ButtonType.CANCEL);
			alert.setContentText(Messages.notes_NotesSkin_delete_question);
			alert.initOwner(control.getScene().getWindow());
			
			alert.showAndWait().ifPresent(btn->{
				if (btn==ButtonType.OK) {					
					// Copied into a set before removal, since removing rows changes the live
					// selection list being read.
					Collection<Note> removedNotes = new HashSet<>(tableView.getSelectionModel().getSelectedItems());
					control.getNotes().removeAll(removedNotes);
					// Any earlier New or Modified entry is dropped; a note without an id was never
					// stored and so leaves no trace, while a stored one gets a single Removed
					// entry.
					control.getChanges().removeIf(change->removedNotes.contains(change.getValue()));
					removedNotes.forEach(note->{
						if (note.getId()!=null)
							control.getChanges().add(new Pair<>(ChangeType.Removed, note));
					});
					tableView.getSelectionModel().clearSelection();
				}
			});
		});
		
		tableView.getColumns().addAll(fromColumn, toColumn, typeColumn, nameColumn);
		tableView.setContextMenu(menu);
		
		borderPane.setCenter(tableView);
		
		ProgressIndicatorPane progressIndicatorPane = new ProgressIndicatorPane(borderPane);
		// The indicator follows state changes, and the call below sets it for the current state,
		// since a load may already be running.
		control.stateProperty().addListener((o,ov,nv)->{
			progressIndicatorPane.showIndicator(control.getState()==UIObjectState.Loading);
		});
		progressIndicatorPane.showIndicator(control.getState()==UIObjectState.Loading);
		
		getChildren().add(progressIndicatorPane);
	}

	
}
