/*
 * Provides an editor part for a chart series group, modelled on the Sankey node editor: load, bind
 * property items, track changes, save and preview. postConstruct reloads the group by id when it
 * has one and always reloads its y-axis in a single transaction closed in finally. Property items
 * are bound to the group's properties, and the aggregated hasChanges flag drives the part's dirty
 * marker. Save persists through SeriesGroupDAO, and focus feeds the chart owning the group's
 * y-axis to the shared preview part.
 */
package de.selnenia.ewms.engin.gui.navi.client.charts.parts;

import de.selnenia.ewms.core.charts.RendererType;
import de.selnenia.ewms.core.charts.SeriesGroup;
import de.selnenia.ewms.core.charts.YAxis;
import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.charts.SeriesGroupDAO;
import de.selnenia.ewms.core.client.charts.YAxisDAO;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ui.fx.propertysheet.ChoicePropertyItem;
import de.selnenia.ui.fx.propertysheet.EnumPropertyItem;
import de.selnenia.ui.fx.propertysheet.IntegerPropertyItem;
import de.selnenia.ui.fx.propertysheet.LocaleStringPropertyItem;
import de.selnenia.ui.fx.propertysheet.NumberPropertyItem;
import de.selnenia.ui.fx.propertysheet.PropertyItemsHelper;
import de.selnenia.ui.utils.e4.PartUtils;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.scene.control.Alert;
import javafx.scene.layout.BorderPane;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.controlsfx.control.PropertySheet;
import org.controlsfx.dialog.ExceptionDialog;
import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.di.Persist;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

public class SeriesGroupEditPart {
	public static final String ID = "de.selnenia.ewms.engin.gui.partdescriptor.seriesgroup";

	/**
	 * May arrive unsaved; it is replaced by a database copy only when it already has an id.
	 */
	@Inject
	private SeriesGroup seriesGroup;
	@Inject
	private MPart part;
	@Inject
	private EPartService partService;

	private final PropertySheet sheet = new PropertySheet();

	private final SimpleBooleanProperty hasChanges = new SimpleBooleanProperty(false);
	private final SimpleBooleanProperty hasErrors = new SimpleBooleanProperty(false);

	/**
	 * Held so save can show the id returned by saveOrUpdate, including one newly assigned to a new
	 * group.
	 */
	private NumberPropertyItem<Integer> idItem;

	@PostConstruct
	public void postConstruct(BorderPane parent) {
		Transaction trx = Transactions.begin();
		try {
			if (seriesGroup.getId() != null) {
				seriesGroup = SeriesGroupDAO.get(trx, seriesGroup.getId());
			}
			// The y-axis is reloaded unconditionally, so a group must already reference an axis
			// with an id; focus later dereferences the axis and its chart as well.
			seriesGroup.setYAxis(YAxisDAO.get(trx, seriesGroup.getYAxis().getId()));
		} finally {
			Transactions.close(trx);
		}

		idItem = new IntegerPropertyItem("Id", seriesGroup.idProperty());
		idItem.setReadOnly(true);
		// Created without a choice list, unlike the structure-class item in the Sankey editor that
		// gets its choices passed in.
		ChoicePropertyItem<YAxis> yAxisItem = new ChoicePropertyItem<>("Y-Axis", seriesGroup.yAxisProperty());
		LocaleStringPropertyItem nameItem = new LocaleStringPropertyItem("Name", seriesGroup.nameProperty());
		EnumPropertyItem<RendererType> typeItem = new EnumPropertyItem<>("Type", RendererType.class,
				seriesGroup.typeProperty());
		IntegerPropertyItem<Integer> visualOrderPositionItem = new IntegerPropertyItem("Visual Order Position",
				seriesGroup.visualOrderPositionProperty());

		sheet.getItems().addAll(idItem, yAxisItem, nameItem, typeItem, visualOrderPositionItem);
		// Bound to aggregates over every sheet item, so change and error state reflect all five
		// items together.
		hasChanges.bind(PropertyItemsHelper.createHasChangesProperty(sheet.getItems()));
		hasErrors.bind(PropertyItemsHelper.createHasErrorsProperty(sheet.getItems()));

		parent.setCenter(sheet);
		hasChanges.addListener(
				(ChangeListener<Boolean>) (observable, oldValue, newValue) -> part.setDirty(newValue.booleanValue()));

		focus();
	}

	@Persist
	public void save() {
		// Skips all database work when nothing was edited.
		if (!hasChanges.get()) {
			return;
		}
		// Blocks saving while any item reports an error, showing a modal warning instead.
		if (hasErrors.get()) {
			Alert alert = new Alert(Alert.AlertType.WARNING);
			alert.setContentText(String.format("Cannot save %s. Fix errors first.", seriesGroup.toString()));
			alert.showAndWait();
			return;
		}
		Transaction trx = Transactions.begin();
		try {
			// saveOrUpdate returns the id, which is shown in the read-only id item, then the
			// transaction commits before change tracking is reset.
			idItem.setValue(SeriesGroupDAO.saveOrUpdate(trx, seriesGroup));
			Transactions.commitSync(trx);
			PropertyItemsHelper.resetHasChangesProperties(sheet.getItems());
			part.setDirty(false);
			part.setLabel(seriesGroup.toString());
			EnginPartUtils.refreshItems(seriesGroup, part);
		} catch (DAOOperationException exc) {
			Transactions.rollback(trx);
			ExceptionDialog dlg = new ExceptionDialog(exc);
			dlg.setContentText("Error saving series group");
			dlg.show();
			return;
		} finally {
			Transactions.close(trx);
		}

		// Runs only after a successful commit so open parts showing series groups reload the
		// stored state.
		PartUtils.refreshParts(partService, SeriesGroup.class);
	}

	@PreDestroy
	protected void close() {
		part.setDirty(false);
	}

	@Focus
	public void focus() {
		// The preview gets the whole chart rather than the group, reached through the group's
		// y-axis; it is shown only when it lives in a different container than this part.
		MPart part = this.partService.findPart("de.selnenia.ewms.engin.gui.bottom.preview");
		if (!part.getParent().equals(this.part.getParent())) {
			this.partService.showPart(part, EPartService.PartState.VISIBLE);
		}
		part.getContext().set("preview-object", seriesGroup.getYAxis().getChart());
	}
}
