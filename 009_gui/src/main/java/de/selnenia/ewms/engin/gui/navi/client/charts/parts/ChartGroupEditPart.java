/*
 * Editor part for a chart group that follows the same load, edit and save cycle as the chart
 * editor: a group that has an id is reloaded, its id, name, order position and icon key are bound
 * to a property sheet, and save writes it back in one transaction. The sheet's combined change and
 * error flags drive the part's dirty marker and block saving while any item reports an error. Icon
 * choices are the resource keys under the structure class icon path.
 */
package de.selnenia.ewms.engin.gui.navi.client.charts.parts;

import de.selnenia.ewms.core.charts.ChartGroup;
import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.charts.ChartGroupDAO;
import de.selnenia.ewms.core.client.resources.ResourcesDAO;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ui.fx.propertysheet.ChoicePropertyItem;
import de.selnenia.ui.fx.propertysheet.IntegerPropertyItem;
import de.selnenia.ui.fx.propertysheet.LocaleStringPropertyItem;
import de.selnenia.ui.fx.propertysheet.NumberPropertyItem;
import de.selnenia.ui.fx.propertysheet.PropertyItemsHelper;
import de.selnenia.ui.fx.validator.Validators;
import de.selnenia.ui.utils.e4.PartUtils;

import java.util.Arrays;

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

public class ChartGroupEditPart {
	public static final String ID = "de.selnenia.ewms.engin.gui.partdescriptor.chartgroup";

	@Inject
	private ChartGroup chartGroup;

	@Inject
	private MPart part;

	@Inject
	private EPartService partService;

	private final PropertySheet sheet = new PropertySheet();
	private final SimpleBooleanProperty hasChanges = new SimpleBooleanProperty(false);
	/**
	 * Bound to the combined validation state of the items; save refuses to write while it is true.
	 */
	private final SimpleBooleanProperty hasErrors = new SimpleBooleanProperty(false);

	/**
	 * Kept so save can show the id assigned to a chart group saved for the first time.
	 */
	private NumberPropertyItem<Integer> idItem;

	@PostConstruct
	public void postConstruct(BorderPane parent) {
		// The transaction only reads, and it is closed without a commit.
		Transaction trx = Transactions.begin();
		try {
			// A group without an id is new and is used as injected; otherwise the stored version
			// replaces it before the sheet binds to it.
			if (chartGroup.getId() != null) {
				chartGroup = ChartGroupDAO.get(trx, chartGroup.getId());
			}
		} finally {
			Transactions.close(trx);
		}

		idItem = new IntegerPropertyItem("Id", chartGroup.idProperty());
		idItem.setReadOnly(true);
		LocaleStringPropertyItem nameItem = new LocaleStringPropertyItem("Name", chartGroup.nameProperty());
		nameItem.setValidator(Validators.createNotEmptyValidator("Name cannot be empty"));
		IntegerPropertyItem<Integer> visualOrderPositionItem = new IntegerPropertyItem("Visual Order Position", chartGroup.visualOrderPositionProperty());
		// The resource keys found under this path become the only choices in the icon list.
		String[] iconKeys = ResourcesDAO.getResources("ewms/icons/structure/class");
		ChoicePropertyItem<String> iconKeyItem = new ChoicePropertyItem<String>("Icon", chartGroup.iconKeyProperty(), Arrays.asList(iconKeys));

		// The order of the items here is the order shown in the sheet.
		sheet.getItems().addAll(idItem, nameItem, visualOrderPositionItem, iconKeyItem);

		hasChanges.bind(PropertyItemsHelper.createHasChangesProperty(sheet.getItems()));
		hasErrors.bind(PropertyItemsHelper.createHasErrorsProperty(sheet.getItems()));
		parent.setCenter(sheet);

		// Mirrors unsaved edits into the workbench dirty marker.
		hasChanges.addListener((observable, oldValue, newValue) -> part.setDirty(newValue));
	}

	@Persist
	public void save() {
		if (!hasChanges.get())
			return;
		if (hasErrors.get()) {
			Alert alert = new Alert(Alert.AlertType.WARNING);
			alert.setContentText(String.format("Cannot save %s. Fix errors first.", chartGroup.toString()));
			alert.showAndWait();
			return;
		}
		Transaction trx = Transactions.begin();
		try {
			// The returned id is written into the read-only id item, which fills it in for a new
			// group.
			idItem.setValue(ChartGroupDAO.saveOrUpdate(trx, chartGroup));
			Transactions.commitSync(trx);
			// Resets the change baseline, so hasChanges becomes false again.
			PropertyItemsHelper.resetHasChangesProperties(sheet.getItems());
			part.setDirty(false);
			part.setLabel(chartGroup.toString());
			EnginPartUtils.refreshItems(chartGroup, part);
		} catch (DAOOperationException exc) {
			Transactions.rollback(trx);
			ExceptionDialog dlg = new ExceptionDialog(exc);
			dlg.setContentText("Error saving chart group");
			dlg.show();
			return;
		} finally {
			Transactions.close(trx);
		}
		// Refreshes other parts that show ChartGroup objects, but only after a successful commit.
		PartUtils.refreshParts(partService, ChartGroup.class);
	}

	@PreDestroy
	protected void close() {
		// Clears the dirty marker when the part is destroyed, even if edits were not saved.
		part.setDirty(false);
	}
}
