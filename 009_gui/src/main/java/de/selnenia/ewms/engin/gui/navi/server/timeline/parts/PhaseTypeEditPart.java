/*
 * Edits one phase type in a property sheet inside an Eclipse e4 part and writes it back through
 * PhaseTypeDAO on save. postConstruct runs after injection: in one short transaction it reloads
 * the phase type and its timeline and gathers the keys of all other phase types, then builds items
 * bound to the phase type's properties. The hasChanges and hasErrors flags are derived from those
 * items. The first flag drives the part's dirty marker, both gate save, and close clears the dirty
 * marker when the part is torn down.
 */
package de.selnenia.ewms.engin.gui.navi.server.timeline.parts;

import de.selnenia.ewms.core.charts.ShapeType;
import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.time.PhaseTypeDAO;
import de.selnenia.ewms.core.client.time.TimelineDAO;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.time.PhaseType;
import de.selnenia.ewms.core.time.Timeline;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ui.fx.propertysheet.ChoicePropertyItem;
import de.selnenia.ui.fx.propertysheet.EnumPropertyItem;
import de.selnenia.ui.fx.propertysheet.IntegerPropertyItem;
import de.selnenia.ui.fx.propertysheet.LocaleStringPropertyItem;
import de.selnenia.ui.fx.propertysheet.NumberPropertyItem;
import de.selnenia.ui.fx.propertysheet.PaintPropertyItem;
import de.selnenia.ui.fx.propertysheet.PropertyItemsHelper;
import de.selnenia.ui.fx.propertysheet.StringPropertyItem;
import de.selnenia.ui.fx.validator.Validators;
import de.selnenia.ui.model.UIModelElement;
import de.selnenia.ui.utils.e4.PartUtils;

import java.util.LinkedList;
import java.util.List;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.control.Alert;
import javafx.scene.control.TreeItem;
import javafx.scene.layout.BorderPane;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Named;

import org.controlsfx.control.PropertySheet;
import org.controlsfx.dialog.ExceptionDialog;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.Persist;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

public class PhaseTypeEditPart {

	public static final String ID = "de.selnenia.ewms.engin.gui.partdescriptor.timeline.phasetype";

	@Inject
	private PhaseType phaseType;

	@Inject
	private MPart part;

	@Inject
	private EPartService partService;
	
	private final PropertySheet sheet = new PropertySheet();

	/**
	 * True while any sheet item differs from its baseline value; it is bound in postConstruct, so
	 * afterwards it follows the items and cannot be set directly.
	 */
	private final SimpleBooleanProperty hasChanges = new SimpleBooleanProperty(false);

	private final SimpleBooleanProperty hasErrors = new SimpleBooleanProperty(false);

	private StringPropertyItem keyItem;
	
	private NumberPropertyItem<Integer> idItem;
	
	/**
	 * True when the phase type arrived without a key and has not yet been saved; it decides
	 * whether the key item is editable.
	 */
	private boolean isNew = false;

	@PostConstruct
	public void postConstruct (final BorderPane parent, @Optional @Named (IServiceConstants.ACTIVE_SELECTION) final TreeItem<UIModelElement> item) {

		Transaction trx;
		
		List<String> unavailableKeys = new LinkedList<String>();
		
		isNew = phaseType.getKey() == null;
		
		Timeline timeline = null;
		
		trx = Transactions.begin();

		try {

			// The timeline id is taken from the injected object before that object may be replaced
			// by the reloaded copy below.
			int timelineId = phaseType.getTimeline().getId();
			
			if (phaseType.getId() != null) {
				phaseType = PhaseTypeDAO.get(trx, phaseType.getId());
			}
			
			timeline = TimelineDAO.get(trx, timelineId);
			
			// Every key except the edited one is blocked; for a new phase type the key is null, so
			// no key equals it and all existing keys land in the list, e.g. stored keys A and B
			// make both unavailable.
			for (PhaseType pt : PhaseTypeDAO.getAll(trx)) {
				if (!pt.getKey().equals(phaseType.getKey())) {
					unavailableKeys.add(pt.getKey());
				}
			}
			
		}
		finally {
			// The transaction only covers loading, so it is closed even when a DAO call throws;
			// such a failure propagates out of postConstruct.
			Transactions.close(trx);
		}
		
		idItem = new IntegerPropertyItem("Id", phaseType.idProperty());
		idItem.setReadOnly(true);
		
		// The timeline is shown through a fresh wrapper holding the loaded object, not through a
		// property of the phase type.
		ChoicePropertyItem<Timeline> timelineItem = new ChoicePropertyItem<Timeline>("Timeline", new ReadOnlyObjectWrapper<Timeline>(timeline));
		
		keyItem = new StringPropertyItem("Key", phaseType.keyProperty());
		// Only a new phase type may choose its key; a stored key stays fixed.
		keyItem.setReadOnly(!isNew);
		keyItem.setValidator(Validators.combine(
				Validators.createNotEmptyValidator("Key must be not empty"),
				Validators.createValidator((control, oldValue, newValue) -> !unavailableKeys.contains(newValue), "This key is allready ocupied")
		));
		
		LocaleStringPropertyItem nameItem = new LocaleStringPropertyItem("Name", phaseType.nameProperty());
		nameItem.setValidator(Validators.createNotEmptyValidator("Name must be not empty"));
		
		PaintPropertyItem chartColorItem = new PaintPropertyItem(null, "Def. Color", "Default color for visualisation (Charts)", phaseType.chartColorProperty());
		
		EnumPropertyItem<ShapeType> chartShapeItem = new EnumPropertyItem<ShapeType>(null, "Def. Shape Type", "Default shape type for visualisation (Charts)", ShapeType.class, phaseType.chartShapeTypeProperty());
		
		final StringPropertyItem descriptionItem = new StringPropertyItem("Description", phaseType.descriptionProperty());
		descriptionItem.useAreaEditor(true);
		
		sheet.getItems().addAll(
				idItem,
				timelineItem,
				keyItem,
				nameItem,
				chartColorItem,
				chartShapeItem,
				descriptionItem
			);

		// Both flags are derived from the sheet's item list as filled above.
		hasChanges.bind(PropertyItemsHelper.createHasChangesProperty(sheet.getItems()));

		hasErrors.bind(PropertyItemsHelper.createHasErrorsProperty(sheet.getItems()));

		sheet.setMode(PropertySheet.Mode.CATEGORY);

		parent.setCenter(sheet);

		// Keeps the part's dirty marker in step with hasChanges, so the workbench sees unsaved
		// edits.
		hasChanges.addListener((observable, oldValue, newValue) -> part.setDirty(newValue));

		parent.setCenter(sheet);

	}

	@Persist
	public void save() {

		// An unchanged sheet returns without opening a transaction.
		if (!hasChanges.get()) {
			return;
		}
		
		// Validation errors block saving; the user is warned and the part stays dirty.
		if (hasErrors.get()) {
			
			Alert alert = new Alert(Alert.AlertType.WARNING);
			alert.setContentText(String.format("Cannot save %s. Fix errors first.", phaseType.toString()));
			alert.showAndWait();
			
			return;
			
		}

		Transaction trx = Transactions.begin();

		try {

			// saveOrUpdate returns the stored id, which is written into the read-only id item so a
			// newly inserted phase type shows its assigned id.
			idItem.setValue(PhaseTypeDAO.saveOrUpdate(trx, phaseType));

			Transactions.commitSync(trx);

			// After the first successful insert the key is locked like that of any loaded phase
			// type.
			if (isNew) {
				keyItem.setReadOnly(true);
				isNew = false;
			}
			
			// Makes the saved values the new baseline for hasChanges.
			PropertyItemsHelper.resetHasChangesProperties(sheet.getItems());

			part.setDirty(false);
			
			part.setLabel(phaseType.toString());
			
			EnginPartUtils.refreshItems(phaseType, part);
						
		}
		catch (DAOOperationException exc) {
			
			// On a DAO failure the transaction is undone and the error shown; the return skips the
			// refresh below, and the change flags stay set, so the part remains dirty.
			Transactions.rollback(trx);

			final ExceptionDialog dlg = new ExceptionDialog(exc);
			dlg.setContentText("Error saving Timeline");
			dlg.show();

			return;

		}
		finally {
			
			Transactions.close(trx);

		}
		
		// Reached only after a successful commit.
		PartUtils.refreshParts(partService, Timeline.class);

	}

	@PreDestroy
	protected void close () {
		part.setDirty(false);
	}

}
