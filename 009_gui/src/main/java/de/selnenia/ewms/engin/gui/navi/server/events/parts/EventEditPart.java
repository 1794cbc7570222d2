/*
 * Provides an e4 workbench part that edits one event in a property sheet and saves it through
 * EventDAO. postConstruct reloads the event and fresh copies of its check variables and check
 * variable instances. It then builds the sheet, including a custom item whose value merges both
 * lists. The sheet's editor factory sends that custom item to CheckItemPropertyEditor, which
 * writes user changes straight back into the event. As in the other edit parts, hasChanges drives
 * the dirty flag, and save stores the event unless validation errors exist.
 */
package de.selnenia.ewms.engin.gui.navi.server.events.parts;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.events.EventDAO;
import de.selnenia.ewms.core.client.variable.VariableDAO;
import de.selnenia.ewms.core.client.variable.VariableInstanceDAO;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.events.Event;
import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ui.fx.propertysheet.CustomEditorPropertyItem;
import de.selnenia.ui.fx.propertysheet.IntegerPropertyItem;
import de.selnenia.ui.fx.propertysheet.LocaleStringPropertyItem;
import de.selnenia.ui.fx.propertysheet.NumberPropertyItem;
import de.selnenia.ui.fx.propertysheet.PropertyItemsHelper;
import de.selnenia.ui.fx.propertysheet.StringPropertyItem;
import de.selnenia.ui.fx.validator.Validators;
import de.selnenia.ui.model.UIModelElement;
import de.selnenia.ui.utils.e4.PartUtils;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.Alert;
import javafx.scene.layout.BorderPane;
import javafx.util.Callback;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.controlsfx.control.PropertySheet;
import org.controlsfx.dialog.ExceptionDialog;
import org.controlsfx.property.editor.PropertyEditor;
import org.eclipse.e4.ui.di.Persist;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.fx.core.log.Log;
import org.eclipse.fx.core.log.Logger;

public class EventEditPart {

	public static final String ID = "de.selnenia.ewms.engin.gui.partdescriptor.events.event";

	@Inject
	@Log
	private Logger logger;

	@Inject
	private Event event;

	@Inject
	private MPart part;

	@Inject
	private EPartService partService;

	@Inject
	private MApplication app;

	private final PropertySheet sheet = new PropertySheet();
	private final SimpleBooleanProperty hasChanges = new SimpleBooleanProperty(false);
	private final SimpleBooleanProperty hasErrors = new SimpleBooleanProperty(false);
	private NumberPropertyItem<Integer> idItem;

	@PostConstruct
	public void postConstruct(final BorderPane parent) {
		// load data in transaction
		final List<Variable> variables = new ArrayList<Variable>();
		final List<VariableInstance> variableInstances = new ArrayList<>();
		Transaction trx = Transactions.begin();
		try {
			// Without an id the event is new, and its injected check lists are reloaded as they
			// are.
			if (event.getId() != null) {
				event = EventDAO.get(trx, event.getId());
			}

			// reload empty fields
			for (final Variable var : event.getCheckVariables()) {
				// Each check variable is replaced by a copy loaded in this transaction; the loop
				// below does the same for each instance and its variable.
				variables.add(VariableDAO.get(trx, var.getId().intValue()));
			}

			for (VariableInstance variableInstance : event.getCheckVariableInstances()) {
				variableInstance = VariableInstanceDAO.get(trx, variableInstance.getId());
				variableInstance.setVariable(VariableDAO.get(trx, variableInstance.getVariable().getId()));
				variableInstances.add(variableInstance);
			}

			// The event's lists are cleared and refilled in place rather than replaced, so the
			// event keeps its own list objects.
			event.getCheckVariables().clear();
			event.getCheckVariables().addAll(variables);
			event.getCheckVariableInstances().clear();
			event.getCheckVariableInstances().addAll(variableInstances);

		} finally {
			Transactions.close(trx);
		}

		idItem = new IntegerPropertyItem("Id", event.idProperty());
		idItem.setReadOnly(true);

		final LocaleStringPropertyItem nameItem = new LocaleStringPropertyItem("Name", event.nameProperty());
		nameItem.setValidator(Validators.createNotEmptyValidator("Name must be not empty"));

		final StringPropertyItem fireWhenExpressionItem = new StringPropertyItem("Fire When Expr.",
				event.fireWhenExpressionProperty());
		fireWhenExpressionItem.useAreaEditor(true);
		fireWhenExpressionItem.setPromptText("Use 'x' as formula parameter for Variable Instance value");

		final SimpleObjectProperty<List<UIModelElement>> allItems = new SimpleObjectProperty<List<UIModelElement>>(
				new ArrayList<UIModelElement>());
		allItems.getValue().addAll(event.getCheckVariables());
		// Same merge rule as in CheckItemPropertyEditor: an instance is listed only when its
		// variable is not already a check item. For example, variables [V1] and instances [I1 of
		// V1, I2 of V2] give [V1, I2].
		event.getCheckVariableInstances().forEach(i -> {
			if (!allItems.getValue().contains(i.getVariable())) {
				allItems.getValue().add(i);
			}
		});

		// The event is passed as the edit item, which CheckItemPropertyEditor casts to Event and
		// updates directly.
		final CustomEditorPropertyItem<List<UIModelElement>> checkItem = new CustomEditorPropertyItem<List<UIModelElement>>(
				null, "Check Items", null, CheckItemPropertyEditor.class, event, allItems);

		// custom property editor factory
		final Callback<PropertySheet.Item, PropertyEditor<?>> defaultFactory = sheet.getPropertyEditorFactory();
		// Any CustomEditorPropertyItem gets a CheckItemPropertyEditor, while every other item type
		// goes through the sheet's original factory.
		sheet.setPropertyEditorFactory((item) -> {
			if (!(item instanceof CustomEditorPropertyItem)) {
				return defaultFactory.call(item);
			} else {
				return new CheckItemPropertyEditor(item, app);
			}
		});

		sheet.getItems().addAll(new PropertySheet.Item[] { idItem, nameItem, fireWhenExpressionItem, checkItem });

		hasChanges.bind(PropertyItemsHelper.createHasChangesProperty(sheet.getItems()));
		hasErrors.bind(PropertyItemsHelper.createHasErrorsProperty(sheet.getItems()));

		parent.setCenter(sheet);

		hasChanges.addListener((o, ov, nv) -> part.setDirty(nv));
		part.setLabel(String.format("Event: %s", event.toString()));
	}

	@Persist
	public void save() {
		// Runs when there are edits or when the event has no id yet, so a new event is saved even
		// if nothing was changed.
		if (hasChanges.get() || idItem.getValue() == null) {
			if (hasErrors.get()) {
				final Alert alert = new Alert(Alert.AlertType.WARNING);
				alert.setContentText(String.format("Cannot save %s. Fix errors first.", event.toString()));
				alert.showAndWait();
				return;
			}
			Transaction trx = Transactions.begin();
			try {
				// The id returned by saveOrUpdate is written into the id item, which makes later
				// saves depend on hasChanges alone.
				idItem.setValue(EventDAO.saveOrUpdate(trx, event));
				Transactions.commitSync(trx);
				PropertyItemsHelper.resetHasChangesProperties(sheet.getItems());
				part.setDirty(false);
				part.setLabel(String.format("Event: %s", event.toString()));
				EnginPartUtils.refreshItems(event, part);
			} catch (final DAOOperationException exc) {
				// After a rollback the method returns before refreshParts, and the part stays
				// dirty because the change flags were not reset.
				Transactions.rollback(trx);
				final ExceptionDialog dlg = new ExceptionDialog(exc);
				dlg.setContentText("Error saving event");
				dlg.show();
				return;
			} finally {
				Transactions.close(trx);
			}

			// Refresh parts
			PartUtils.refreshParts(partService, Event.class);
		}
	}

	@PreDestroy
	protected void close() {
		// Clears the dirty flag when the part is destroyed, whether or not its edits were saved.
		part.setDirty(false);
	}

}
