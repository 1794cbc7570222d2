/*
 * Provides an e4 workbench part that edits one event action in a property sheet and saves it
 * through EventActionDAO. postConstruct reloads the action and its event when an id is present,
 * collects every job descriptor, and binds editable items to the action's properties. hasChanges
 * and hasErrors are derived from those items. hasChanges drives the part's dirty flag. save,
 * called on persist, then decides whether writing is needed or allowed.
 */
package de.selnenia.ewms.engin.gui.navi.server.events.parts;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.events.EventActionDAO;
import de.selnenia.ewms.core.client.events.EventDAO;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.events.Event;
import de.selnenia.ewms.core.events.EventAction;
import de.selnenia.ewms.core.events.EventActionJobDescriptor;
import de.selnenia.ewms.core.log.LogLevel;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ui.fx.propertysheet.BooleanPropertyItem;
import de.selnenia.ui.fx.propertysheet.ChoicePropertyItem;
import de.selnenia.ui.fx.propertysheet.EnumPropertyItem;
import de.selnenia.ui.fx.propertysheet.IntegerPropertyItem;
import de.selnenia.ui.fx.propertysheet.LocaleStringPropertyItem;
import de.selnenia.ui.fx.propertysheet.NumberPropertyItem;
import de.selnenia.ui.fx.propertysheet.PropertyItemsHelper;
import de.selnenia.ui.fx.propertysheet.StringPropertyItem;
import de.selnenia.ui.fx.validator.Validators;
import de.selnenia.ui.utils.e4.PartUtils;

import java.util.LinkedList;
import java.util.List;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.Alert;
import javafx.scene.layout.BorderPane;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.controlsfx.control.PropertySheet;
import org.controlsfx.dialog.ExceptionDialog;
import org.eclipse.e4.ui.di.Persist;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.fx.core.log.Log;
import org.eclipse.fx.core.log.Logger;

public class EventActionEditPart {

	public static final String ID = "de.selnenia.ewms.engin.gui.partdescriptor.events.eventaction";

	@Inject
	@Log
	private Logger logger;

	@Inject
	private EventAction eventAction;

	@Inject
	private MPart part;

	@Inject
	private EPartService partService;

	private final PropertySheet sheet = new PropertySheet();
	/**
	 * Bound to the sheet items in postConstruct; true while any item differs from its last reset
	 * state.
	 */
	private final SimpleBooleanProperty hasChanges = new SimpleBooleanProperty(false);
	private final SimpleBooleanProperty hasErrors = new SimpleBooleanProperty(false);
	/**
	 * Kept as a field because save reads it to detect a new action and writes the generated id
	 * back into it.
	 */
	private NumberPropertyItem<Integer> idItem;

	@PostConstruct
	public void postConstruct(final BorderPane parent) {
		// load data in transaction
		final SimpleObjectProperty<EventActionJobDescriptor> descriptorProperty = new SimpleObjectProperty<>();
		final List<EventActionJobDescriptor> descriptors = new LinkedList<>();
		Transaction trx = Transactions.begin();
		try {
			// A null id means the action has not been stored yet, so the injected object is edited
			// as it is.
			if (eventAction.getId() != null) {
				eventAction = EventActionDAO.get(trx, eventAction.getId());
			}

			for (final EventActionJobDescriptor descriptor : EventActionDAO.getJobDescriptors()) {
				// Preselects the descriptor whose job id equals the action's; if several match,
				// the last one in the list wins. Every descriptor is still offered as a choice.
				if (descriptor.getJobId().equals(eventAction.getJobId())) {
					descriptorProperty.set(descriptor);
				}
				descriptors.add(descriptor);
			}

			// Requires the action to already reference an event; a null event fails here with a
			// NullPointerException.
			eventAction.setEvent(EventDAO.get(trx, eventAction.getEvent().getId()));

		} finally {
			Transactions.close(trx);
		}

		idItem = new IntegerPropertyItem("Id", eventAction.idProperty());
		idItem.setReadOnly(true);
		final ChoicePropertyItem<Event> eventItem = new ChoicePropertyItem<>("Event",
				eventAction.eventProperty());

		final LocaleStringPropertyItem nameItem = new LocaleStringPropertyItem("Name",
				eventAction.nameProperty());
		nameItem.setValidator(Validators.createNotEmptyValidator("Name must be not empty"));

		final ChoicePropertyItem<EventActionJobDescriptor> descriptorItem = new ChoicePropertyItem<>(
				"Job", descriptorProperty, descriptors);
		// The job choice cannot be cleared, and the validator reports an error while none is
		// selected.
		descriptorItem.setNullable(false);
		descriptorItem.setValidator(Validators.createNotEmptyValidator("Job must be selected"));

		// The descriptor is a separate property rather than a field of the action, so only its job
		// id is copied back into the action on each change.
		descriptorProperty
				.addListener((o, ov, nv) -> eventAction.setJobId(nv != null ? nv.getJobId() : null));

		final StringPropertyItem executionParametersItem = new StringPropertyItem("Execution Parameters",
				eventAction.executionParametersProperty());

		final EnumPropertyItem<LogLevel> priorityItem = new EnumPropertyItem<>("Message Level",
				LogLevel.class, eventAction.levelProperty());
		priorityItem.setNullable(false);

		// The numbered entries are positional format arguments, used in the pattern as %1$s
		// through %4$s.
		String messagePatterDescr = "Use Java String Pattern. You can use following parameters:\r\n";
		messagePatterDescr += "\t1: Short list of variable instances\r\n";
		messagePatterDescr += "\t2: Short list of variable instances and values\r\n";
		messagePatterDescr += "\t3: Full list of variable instances\r\n";
		messagePatterDescr += "\t4: Full list of variable instances and values";
		final StringPropertyItem messagePatternItem = new StringPropertyItem(null, "Message Pattern",
				messagePatterDescr, eventAction.messagePatternProperty());
		messagePatternItem.useAreaEditor(true);
		messagePatternItem.setPromptText("Exp: Event XYZ fired on %1$s variable instances");

		final BooleanPropertyItem activeItem = new BooleanPropertyItem("Active",
				eventAction.activeProperty());

		sheet.getItems().addAll(new PropertySheet.Item[] { idItem, eventItem, nameItem, descriptorItem,
				executionParametersItem, priorityItem, messagePatternItem, activeItem });

		hasChanges.bind(PropertyItemsHelper.createHasChangesProperty(sheet.getItems()));
		hasErrors.bind(PropertyItemsHelper.createHasErrorsProperty(sheet.getItems()));

		parent.setCenter(sheet);

		// Follows hasChanges so the workbench shows the part as dirty whenever an item has unsaved
		// edits.
		hasChanges.addListener((o, ov, nv) -> part.setDirty(nv));
		part.setLabel(String.format("EventAction: %s", eventAction.toString()));
	}

	@Persist
	public void save() {
		// Saving runs when there are edits, or when no id exists yet, so a new action is stored
		// even if nothing was touched.
		if (hasChanges.get() || idItem.getValue() == null) {
			if (hasErrors.get()) {
				final Alert alert = new Alert(Alert.AlertType.WARNING);
				alert.setContentText(String.format("Cannot save %s. Fix errors first.",
						eventAction.toString()));
				alert.showAndWait();
				return;
			}
			Transaction trx = Transactions.begin();
			try {
				// saveOrUpdate returns the stored id, which is written into the read-only id item
				// so the next save sees the action as existing.
				idItem.setValue(EventActionDAO.saveOrUpdate(trx, eventAction));
				Transactions.commitSync(trx);
				// Change flags are reset only after a successful commit, so a failed save leaves
				// the part dirty.
				PropertyItemsHelper.resetHasChangesProperties(sheet.getItems());
				part.setDirty(false);
				part.setLabel(String.format("EventAction: %s", eventAction.toString()));
				EnginPartUtils.refreshItems(eventAction, part);
			} catch (final DAOOperationException exc) {
				// On a DAO failure the work is rolled back and the method returns early, so other
				// event action parts are not refreshed.
				Transactions.rollback(trx);
				final ExceptionDialog dlg = new ExceptionDialog(exc);
				dlg.setContentText("Error saving event action");
				dlg.show();
				return;
			} finally {
				Transactions.close(trx);
			}

			// Refresh parts
			PartUtils.refreshParts(partService, EventAction.class);
		}
	}

	@PreDestroy
	protected void close() {
		// Clears the dirty flag as the part is destroyed, so closing does not leave a dirty marker
		// behind.
		part.setDirty(false);
	}
}
