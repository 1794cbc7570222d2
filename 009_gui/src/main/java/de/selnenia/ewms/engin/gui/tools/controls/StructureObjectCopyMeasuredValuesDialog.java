/*
 * Collects the inputs for copying measured values: a structure class, a source and a destination
 * object of that class, and a time range. The constructor loads all classes inside a transaction.
 * Choosing a class reloads the object choices for both source and destination. Validators mark the
 * fields as required, require the source and destination to differ, and require From to be
 * strictly before To. Apply stays disabled while any item reports an error. Callers read the
 * chosen values through the public getters.
 */
package de.selnenia.ewms.engin.gui.tools.controls;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.structure.StructureClassDAO;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ui.fx.binding.Bindings;
import de.selnenia.ui.fx.propertysheet.ChoicePropertyItem;
import de.selnenia.ui.fx.propertysheet.LocalDateTimePropertyItem;
import de.selnenia.ui.fx.propertysheet.PropertyItemsHelper;
import de.selnenia.ui.fx.validator.Validators;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.stage.Window;

import org.controlsfx.control.PropertySheet;

public class StructureObjectCopyMeasuredValuesDialog extends Dialog<ButtonType>{

	/**
	 * Selecting a class here drives the source and destination choice lists.
	 */
	private ObjectProperty<StructureClass> structureClass = new SimpleObjectProperty<StructureClass>();
	private ObjectProperty<StructureObject> srcObject = new SimpleObjectProperty<StructureObject>();
	private ObjectProperty<StructureObject> dstObject = new SimpleObjectProperty<StructureObject>();
	/**
	 * The time range is stored as Instants and edited as local date-times through a bidirectional
	 * mapping.
	 */
	private ObjectProperty<Instant> from = new SimpleObjectProperty<Instant>();
	private ObjectProperty<Instant> to = new SimpleObjectProperty<Instant>();

	private final ChoicePropertyItem<StructureObject> srcObjectItem;
	private final ChoicePropertyItem<StructureObject> dstObjectItem;

	public StructureObjectCopyMeasuredValuesDialog(Window window) {
		initOwner(window);
		setResizable(true);

		this.getDialogPane().setPrefSize(600, 400);

		List<StructureClass> classes = new ArrayList<StructureClass>();
		// The transaction is closed in finally, so it is released even if loading the classes
		// throws.
		Transaction trx = Transactions.begin();
		try {
			classes.addAll(Arrays.asList(StructureClassDAO.getAll(trx)));
		} finally {
			Transactions.close(trx);
		}
		ChoicePropertyItem<StructureClass> classItem = new ChoicePropertyItem<StructureClass>(
				"Structure Class", structureClass, classes);
		// Any change of class replaces both object lists with that class's objects, fetched from
		// the database.
		classItem.valueProperty().addListener(il -> {
			updateObjectChoices(structureClass.get());
		});
		srcObjectItem = new ChoicePropertyItem<StructureObject>(
				"Src Object", srcObject, new ArrayList<StructureObject>());
		// The source must be chosen, but it has no check of its own against the destination; that
		// comparison lives on the destination item.
		srcObjectItem.setValidator(Validators.createNotEmptyValidator());
		dstObjectItem = new ChoicePropertyItem<StructureObject>(
				"Dst Object", dstObject, new ArrayList<StructureObject>());
		// Destination must be set and must not equal the source; the check reads the source at
		// validation time and runs again when the source changes.
		dstObjectItem.setValidator(Validators.combine(Validators.createNotEmptyValidator(), Validators.createValidator((o, ov, nv) -> {
		    if (srcObject.get() != null && nv != null && srcObject.get().equals(nv)) {
		        return false;
		    }
		    return true;
		}, "Source Object must differ from Destination Object")));
		srcObject.addListener(il -> dstObjectItem.forceValidate());
	    // Both items edit LocalDateTime views that write through to the Instant properties from
	    // and to.
	    LocalDateTimePropertyItem fromItem = new LocalDateTimePropertyItem("From", Bindings.mapBidirectionalToLocalDateTime(from));
        LocalDateTimePropertyItem toItem = new LocalDateTimePropertyItem("To", Bindings.mapBidirectionalToLocalDateTime(to));
        // From is required and must be strictly before To. Equal values fail, for example 10:00 to
        // 10:00, because isBefore is false for equal instants. The check passes while To is still
        // empty.
        fromItem.setValidator(Validators.combine(Validators.createNotEmptyValidator(), Validators.createValidator((o, ov, nv) -> {
            if (from.get() != null && to.get() != null && !from.get().isBefore(to.get())) {
                return false;
            }
            return true;
        }, "From must be before To")));
        // To is not marked required; it only repeats the ordering check, which passes while either
        // end is null.
        toItem.setValidator(Validators.createValidator((o, ov, nv) -> {
            if (from.get() != null && to.get() != null && !from.get().isBefore(to.get())) {
                return false;
            }
            return true;
        }, "From must be before To"));

		PropertySheet sheet = new PropertySheet();
		sheet.getItems().addAll(classItem, srcObjectItem, dstObjectItem, fromItem, toItem);

		BooleanProperty hasChanges = new SimpleBooleanProperty();
		BooleanProperty hasErrors = new SimpleBooleanProperty();
		hasChanges.bind(PropertyItemsHelper.createHasChangesProperty(sheet.getItems()));
        hasErrors.bind(PropertyItemsHelper.createHasErrorsProperty(sheet.getItems()));

		this.getDialogPane().setContent(sheet);
		this.getDialogPane().getButtonTypes().setAll(ButtonType.APPLY, ButtonType.CANCEL);

		Button applyButton = (Button) this.getDialogPane().lookupButton(ButtonType.APPLY);
		// Apply is enabled only while no item reports an error; Cancel is left enabled.
		applyButton.disableProperty().bind(hasErrors);

	}

	/**
	 * Both lists receive the same array. It is fetched in its own transaction, which is closed in
	 * finally.
	 */
	private void updateObjectChoices(StructureClass structureClass) {
		Transaction trx = Transactions.begin();
		try {
			StructureObject[] objects = StructureClassDAO.getAllObjects(trx, structureClass);
			srcObjectItem.setChoicesArray(objects);
			dstObjectItem.setChoicesArray(objects);
		} finally {
			Transactions.close(trx);
		}
	}

	private final ObjectProperty<StructureObject> srcObjectProperty() {
		return this.srcObject;
	}
	/**
	 * The getters return whatever was last entered, regardless of which button closed the dialog.
	 */
	public final StructureObject getSrcObject() {
		return this.srcObjectProperty().get();
	}

	private final ObjectProperty<StructureObject> dstObjectProperty() {
		return this.dstObject;
	}
	public final StructureObject getDstObject() {
		return this.dstObjectProperty().get();
	}

	private final ObjectProperty<Instant> fromProperty() {
		return this.from;
	}
	public final Instant getFrom() {
		return this.fromProperty().get();
	}

	private final ObjectProperty<Instant> toProperty() {
		return this.to;
	}
	public final Instant getTo() {
		return this.toProperty().get();
	}

}
