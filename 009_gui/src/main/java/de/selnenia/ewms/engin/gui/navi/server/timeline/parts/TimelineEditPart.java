/*
 * Edits one timeline in a property sheet inside an Eclipse e4 part and stores it through
 * TimelineDAO. postConstruct reloads an existing timeline and collects the keys of all other
 * timelines in one transaction. It then binds sheet items for id, key, name, reference zone,
 * visual order position and description to the timeline's properties. The hasChanges and hasErrors
 * flags are derived from those items; they drive the part's dirty marker and gate save, which
 * writes, commits and resets the baseline.
 */
package de.selnenia.ewms.engin.gui.navi.server.timeline.parts;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.time.TimelineDAO;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.time.Timeline;
import de.selnenia.ewms.core.time.TimelineZone;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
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

public class TimelineEditPart {

	public static final String ID = "de.selnenia.ewms.engin.gui.partdescriptor.timeline";

	@Inject
	private Timeline timeline;

	@Inject
	private MPart part;

	@Inject
	private EPartService partService;
	
	private final PropertySheet sheet = new PropertySheet();

	private final SimpleBooleanProperty hasChanges = new SimpleBooleanProperty(false);

	private final SimpleBooleanProperty hasErrors = new SimpleBooleanProperty(false);

	private NumberPropertyItem<Integer> idItem;
	
	private StringPropertyItem keyItem;
	
	/**
	 * True when the timeline arrived without a key and has not yet been saved; it controls whether
	 * the key item is editable.
	 */
	private boolean isNew = false;
	
	@PostConstruct
	public void postConstruct (final BorderPane parent) {

		Transaction trx;
		
		List<String> unavailableKeys = new LinkedList<String>();
		
		isNew = timeline.getKey() == null;
		
		trx = Transactions.begin();

		try {

			// Only a timeline that already has a key is reloaded by its id; a new one is edited as
			// injected.
			if (timeline.getKey() != null) {
				timeline = TimelineDAO.get(trx, timeline.getId());
			}
			
			// Keys of all other timelines become unavailable; for a new timeline with a null key
			// every stored key is blocked, e.g. stored keys A and B reject both A and B.
			for (Timeline tl : TimelineDAO.getAll(trx)) {
				if (!tl.getKey().equals(timeline.getKey())) {
					unavailableKeys.add(tl.getKey());
				}
			}
			
		}
		finally {
			// Closed whether or not loading throws; a DAO failure propagates out of postConstruct.
			Transactions.close(trx);
		}
		
		idItem = new IntegerPropertyItem("Id", timeline.idProperty());
		idItem.setReadOnly(true);
		
		keyItem = new StringPropertyItem("Key", timeline.keyProperty());
		// A stored timeline keeps its key; only a new one may set it.
		keyItem.setReadOnly(!isNew);
		keyItem.setValidator(Validators.combine(
				Validators.createNotEmptyValidator("Key must be not empty"),
				Validators.createValidator((control, oldValue, newValue) -> !unavailableKeys.contains(newValue), "This key is allready ocupied")
		));
		
		LocaleStringPropertyItem nameItem = new LocaleStringPropertyItem("Name", timeline.nameProperty());
		nameItem.setValidator(Validators.createNotEmptyValidator("Name must be not empty"));
		
		EnumPropertyItem<TimelineZone> zoneItem = new EnumPropertyItem<TimelineZone>("Reference Zone", null, TimelineZone.class, timeline.zoneProperty());
		// The zone item is marked non-nullable, so a reference zone has to be chosen.
		zoneItem.setNullable(false);
		
		final IntegerPropertyItem<Integer> visualOrderPosition = new IntegerPropertyItem("Visual Order Position", timeline.visualOrderPositionProperty());
		
		final StringPropertyItem descriptionItem = new StringPropertyItem("Description", timeline.descriptionProperty());
		descriptionItem.useAreaEditor(true);
		
		sheet.getItems().addAll(
				idItem,
				keyItem,
				nameItem,
				zoneItem,
				visualOrderPosition,
				descriptionItem
		);

		// Both flags are derived from the item list filled just above.
		hasChanges.bind(PropertyItemsHelper.createHasChangesProperty(sheet.getItems()));

		hasErrors.bind(PropertyItemsHelper.createHasErrorsProperty(sheet.getItems()));

		parent.setCenter(sheet);

		// Mirrors hasChanges into the part's dirty marker.
		hasChanges.addListener((observable, oldValue, newValue) -> part.setDirty(newValue));

		parent.setCenter(sheet);

	}

	@Persist
	public void save() {

		// Nothing changed, so no transaction is opened.
		if (!hasChanges.get()) {
			return;
		}
		
		// Errors block saving; the user is warned and the edits stay dirty.
		if (hasErrors.get()) {
			
			Alert alert = new Alert(Alert.AlertType.WARNING);
			alert.setContentText(String.format("Cannot save %s. Fix errors first.", timeline.toString()));
			alert.showAndWait();
			
			return;
			
		}

		Transaction trx = Transactions.begin();

		try {

			// The id returned by saveOrUpdate is shown in the id item, so a first insert displays
			// its new id.
			idItem.setValue(TimelineDAO.saveOrUpdate(trx, timeline));

			Transactions.commitSync(trx);

			// After the first successful save the key becomes read-only.
			if (isNew) {
				keyItem.setReadOnly(true);
				isNew = false;
			}
			
			// The saved values become the new baseline for change tracking.
			PropertyItemsHelper.resetHasChangesProperties(sheet.getItems());

			part.setDirty(false);
			
			part.setLabel(timeline.toString());
			
			EnginPartUtils.refreshItems(timeline, part);
						
		}
		catch (DAOOperationException exc) {
			
			// The transaction is rolled back, the error is shown, and the return skips refreshing
			// other parts; the part stays dirty.
			Transactions.rollback(trx);

			final ExceptionDialog dlg = new ExceptionDialog(exc);
			dlg.setContentText("Error saving Timeline");
			dlg.show();

			return;

		}
		finally {
			
			Transactions.close(trx);

		}
		
		// Runs only after a successful commit.
		PartUtils.refreshParts(partService, Timeline.class);

	}

	@PreDestroy
	protected void close () {
		// Clears the dirty marker when the part is destroyed.
		part.setDirty(false);
	}

}
