/*
 * Modal editor that copies a Note's fields into local JavaFX properties, shows them in a property
 * sheet with validators, and writes them back into the same Note only when the user confirms with
 * OK. Instants are shown as local date-times in the system default zone and converted back with
 * that zone on save. The OK button stays disabled while any item reports a validation error, so
 * the write-back can rely on those rules holding.
 */
package de.selnenia.ewms.core.fx.notes;

import de.selnenia.ewms.core.fx.Messages;
import de.selnenia.ewms.core.notes.Note;
import de.selnenia.ewms.core.notes.NoteType;
import de.selnenia.ui.fx.propertysheet.EnumPropertyItem;
import de.selnenia.ui.fx.propertysheet.LocalDateTimePropertyItem;
import de.selnenia.ui.fx.propertysheet.LocaleStringPropertyItem;
import de.selnenia.ui.fx.propertysheet.PropertyItemsHelper;
import de.selnenia.ui.fx.propertysheet.StringPropertyItem;
import de.selnenia.ui.fx.validator.Validators;

import java.time.LocalDateTime;
import java.time.ZoneId;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.stage.Modality;
import javafx.stage.Window;

import org.controlsfx.control.PropertySheet;

class NoteEditDialog extends Dialog<ButtonType> {
	
	/**
	 * Working copies edited by the sheet; the Note itself is untouched until OK.
	 */
	private SimpleObjectProperty<LocalDateTime> from = new SimpleObjectProperty<>();
	private SimpleObjectProperty<LocalDateTime> to = new SimpleObjectProperty<>();
	private SimpleObjectProperty<NoteType> type = new SimpleObjectProperty<>();
	private SimpleStringProperty name = new SimpleStringProperty();
	private SimpleStringProperty description = new SimpleStringProperty();

	public NoteEditDialog(Window window, Note note) {
		initModality(Modality.WINDOW_MODAL);
		initOwner(window);
		
		getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.OK);
		
		PropertySheet propertySheet = new PropertySheet();
		
		// A missing instant stays null rather than being converted, so the editor starts empty.
		from.set(note.getFrom() != null ? LocalDateTime.ofInstant(note.getFrom(), ZoneId.systemDefault()) : null);
		to.set(note.getTo() != null ? LocalDateTime.ofInstant(note.getTo(), ZoneId.systemDefault()) : null);
		type.set(note.getType());
		name.set(note.getName());
		description.set(note.getDescription());
		
		LocalDateTimePropertyItem fromItem = new LocalDateTimePropertyItem(Messages.notes_NoteEditDialog_from, from);
		// From must be set and, when both ends exist, strictly before to; equal times fail because
		// isAfter is strict, so from 10:00 with to 10:00 is rejected.
		fromItem.setValidator(Validators.combine(
				Validators.createNotEmptyValidator(Messages.notes_NoteEditDialog_from_not_empty),
				Validators.createValidator((o, ov, nv)->{
					if (to.get()==null || from.get()==null) return true;
					return to.get().isAfter(from.get());
				}, Messages.notes_NoteEditDialog_from_not_before)));
		LocalDateTimePropertyItem toItem = new LocalDateTimePropertyItem(Messages.notes_NoteEditDialog_to, to);
		// To may be left empty, so the open-ended case passes.
		toItem.setValidator(Validators.createValidator((o, ov, nv)->{
			if (to.get()==null || from.get()==null) return true;
			return to.get().isAfter(from.get());
		}, Messages.notes_NoteEditDialog_to_not_after));
		EnumPropertyItem<NoteType> typeItem = new EnumPropertyItem<>(Messages.notes_NoteEditDialog_type, NoteType.class, type);
		typeItem.setValidator(Validators.createNotEmptyValidator(Messages.notes_NoteEditDialog_type_not_empty));
		LocaleStringPropertyItem nameItem = new LocaleStringPropertyItem(Messages.notes_NoteEditDialog_name, name);
		typeItem.setNullable(false);
		nameItem.setValidator(Validators.createNotEmptyValidator(Messages.notes_NoteEditDialog_name_not_empty));
		StringPropertyItem descriptionItem = new StringPropertyItem(Messages.notes_NoteEditDialog_description, description);
		descriptionItem.useAreaEditor(true);
		
		// Each range validator reads both properties, so a change to one end must revalidate the
		// other item, or a stale error would keep OK disabled.
		from.addListener((o)->toItem.forceValidate());
		to.addListener((o)->fromItem.forceValidate());
		
		propertySheet.getItems().setAll(
				fromItem,
				toItem,
				typeItem,
				nameItem,
				descriptionItem
		);
		
		getDialogPane().lookupButton(ButtonType.OK).
			disableProperty().bind(PropertyItemsHelper.createHasErrorsProperty(propertySheet.getItems()));
		
		getDialogPane().setContent(propertySheet);
		getDialogPane().setPrefWidth(600);
		setResizable(true);
		
		setResultConverter(btn -> {
			if (btn==ButtonType.OK) {
				// from.get() is non-null here because the not-empty validator keeps OK disabled
				// otherwise; to is optional and converted only when set.
				note.setFrom(from.get().atZone(ZoneId.systemDefault()).toInstant());
				note.setTo(to.get()!=null?to.get().atZone(ZoneId.systemDefault()).toInstant():null);
				note.setType(type.get());
				note.setName(name.get());
				note.setDescription(description.get());
			}
			// Any other button is returned as is and leaves the note as it was.
			return btn;
		});
		
	}

}
