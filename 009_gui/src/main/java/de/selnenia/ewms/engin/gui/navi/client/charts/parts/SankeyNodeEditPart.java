/*
 * Builds and backs an editor part for a single Sankey chart node, showing its fields in a property
 * sheet and saving them through the DAO layer. postConstruct reloads the node, its chart, its
 * parent node and every structure class in one short transaction, then wires property items to the
 * node's JavaFX properties. The bound hasChanges and hasErrors flags decide the part's dirty
 * marker and whether save writes anything. Save commits, resets change tracking and refreshes
 * other parts showing Sankey nodes, while focus points the shared preview part at this node.
 */
package de.selnenia.ewms.engin.gui.navi.client.charts.parts;

import de.selnenia.ewms.core.charts.SankeyChart;
import de.selnenia.ewms.core.charts.SankeyNode;
import de.selnenia.ewms.core.charts.SankeyNodeType;
import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.charts.SankeyChartDAO;
import de.selnenia.ewms.core.client.charts.SankeyNodeDAO;
import de.selnenia.ewms.core.client.structure.StructureClassDAO;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ui.fx.propertysheet.ChoicePropertyItem;
import de.selnenia.ui.fx.propertysheet.EnumPropertyItem;
import de.selnenia.ui.fx.propertysheet.IntegerPropertyItem;
import de.selnenia.ui.fx.propertysheet.LocaleStringPropertyItem;
import de.selnenia.ui.fx.propertysheet.NumberPropertyItem;
import de.selnenia.ui.fx.propertysheet.PropertyItemsHelper;
import de.selnenia.ui.fx.validator.Validators;
import de.selnenia.ui.utils.e4.PartUtils;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import javafx.beans.InvalidationListener;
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

public class SankeyNodeEditPart {
	public static final String ID = "de.selnenia.ewms.engin.gui.partdescriptor.sankeynode";

	/**
	 * The injected node may be a new, unsaved instance; only when it carries an id is it replaced
	 * by a fresh copy from the database.
	 */
	@Inject
	private SankeyNode node;
	@Inject
	private MPart part;
	@Inject
	private EPartService partService;

	private final PropertySheet sheet = new PropertySheet();

	private final SimpleBooleanProperty hasChanges = new SimpleBooleanProperty(false);
	private final SimpleBooleanProperty hasErrors = new SimpleBooleanProperty(false);

	/**
	 * Kept as a field so save can write the id returned by saveOrUpdate back into the sheet, which
	 * shows a newly assigned id after the first save.
	 */
	private NumberPropertyItem<Integer> idItem;

	@PostConstruct
	public void postConstruct(BorderPane parent) {
		// The transaction is always closed in finally, even if a lookup throws, so no connection
		// is left open when part creation fails.
		Transaction trx = Transactions.begin();
		List<StructureClass> classes = new LinkedList<>();
		try {
			if (node.getId() != null) {
				node = SankeyNodeDAO.get(trx, node.getId());
			}
			for (StructureClass structureClass : StructureClassDAO.getAll(trx)) {
				classes.add(structureClass);
			}
			// The chart is reloaded unconditionally, so a node without a chart throws here;
			// getAvailableVariables also relies on the chart's physical unit.
			node.setChart(SankeyChartDAO.get(trx, node.getChart().getId()));
			if (node.getParentNode() != null) {
				node.setParentNode(SankeyNodeDAO.get(trx, node.getParentNode().getId()));
			}
		} finally {
			Transactions.close(trx);
		}

		idItem = new IntegerPropertyItem("Id", node.idProperty());
		idItem.setReadOnly(true);
		ChoicePropertyItem<SankeyChart> chartItem = new ChoicePropertyItem<>("Sankey Chart", node.chartProperty());
		ChoicePropertyItem<SankeyNode> parentItem = new ChoicePropertyItem<>("Parent Node", node.parentNodeProperty());
		EnumPropertyItem<SankeyNodeType> typeItem = new EnumPropertyItem<>("Type", SankeyNodeType.class, node.typeProperty());
		typeItem.setNullable(false);
		ChoicePropertyItem<StructureClass> classItem = new ChoicePropertyItem<>("Structure Class", node.structureClassProperty(), classes);
		classItem.setNullable(false);
		classItem.setValidator(Validators.createNotEmptyValidator("Structure Class must be set"));
		// Initial choices are computed from the structure class the node already has, so a new
		// node with no class starts with an empty variable list.
		ChoicePropertyItem<Variable> variableItem = new ChoicePropertyItem<>("Variable", node.variableProperty(),
				getAvailableVariables());
		variableItem.setNullable(false);
		variableItem.setValidator(Validators.createNotEmptyValidator("Variable must be set"));
		// Whenever the class selection changes, the variable choices are recomputed so that only
		// variables of the chosen class stay selectable.
		classItem.valueProperty()
				.addListener((InvalidationListener) il -> variableItem.setChoices(getAvailableVariables()));
		LocaleStringPropertyItem nameItem = new LocaleStringPropertyItem("Name", node.nameProperty());
		nameItem.setValidator(Validators.createNotEmptyValidator("Name must be not empty"));
		LocaleStringPropertyItem titleItem = new LocaleStringPropertyItem("Title", node.titleProperty());

		sheet.getItems().addAll(idItem, chartItem, parentItem, typeItem, classItem, variableItem, nameItem, titleItem);
		// Both flags are bound to aggregates over every sheet item, so adding an item later
		// without rebinding leaves it out of change and error tracking.
		hasChanges.bind(PropertyItemsHelper.createHasChangesProperty(sheet.getItems()));
		hasErrors.bind(PropertyItemsHelper.createHasErrorsProperty(sheet.getItems()));

		parent.setCenter(sheet);
		// Mirrors the change flag onto the workbench part, so the editor shows as dirty exactly
		// while any item differs from its saved value.
		hasChanges.addListener(
				(ChangeListener<Boolean>) (observable, oldValue, newValue) -> part.setDirty(newValue.booleanValue()));
		part.setLabel(String.format("Sankey Node: %s", node.toString()));

		focus();
	}

	/**
	 * Lists the variables of the node's structure class whose physical unit equals the chart's
	 * unit; for example, with a chart in one unit, a class variable in another unit is left out.
	 * With no class set, no transaction is opened and an empty list is returned.
	 */
	private Collection<Variable> getAvailableVariables() {
		List<Variable> vars = new LinkedList<>();
		if (node.getStructureClass() != null) {
			Transaction trx = Transactions.begin();
			try {
				for (Variable var : StructureClassDAO.getAllVariables(trx, node.getStructureClass().getId())) {
					if (var.getPhysicalUnit().equals(node.getChart().getPhysicalUnit())) {
						vars.add(var);
					}
				}
			} finally {
				Transactions.close(trx);
			}
		}
		return vars;
	}

	@Persist
	public void save() {
		// Nothing to persist: returns without touching the database, which keeps repeated save
		// requests cheap.
		if (!hasChanges.get()) {
			return;
		}
		// The user is warned and nothing is written while any item reports a validation error.
		if (hasErrors.get()) {
			Alert alert = new Alert(Alert.AlertType.WARNING);
			alert.setContentText(String.format("Cannot save %s. Fix errors first.", node.toString()));
			alert.showAndWait();
			return;
		}
		Transaction trx = Transactions.begin();
		try {
			idItem.setValue(SankeyNodeDAO.saveOrUpdate(trx, node));
			Transactions.commitSync(trx);
			// Change tracking is reset only after a successful commit, so a failed save keeps the
			// editor dirty.
			PropertyItemsHelper.resetHasChangesProperties(sheet.getItems());
			part.setDirty(false);
			part.setLabel(node.toString());
			EnginPartUtils.refreshItems(node, part);
		} catch (DAOOperationException exc) {
			Transactions.rollback(trx);
			ExceptionDialog dlg = new ExceptionDialog(exc);
			dlg.setContentText("Error saving sankey node");
			dlg.show();
			return;
		} finally {
			Transactions.close(trx);
		}

		PartUtils.refreshParts(partService, SankeyNode.class);
		// Overwrites the plain label set inside the try block with the prefixed form used when the
		// part was created.
		part.setLabel(String.format("Sankey Node: %s", node.toString()));
	}

	@PreDestroy
	protected void close() {
		// Clears the dirty flag on disposal so closing the part does not leave it flagged.
		part.setDirty(false);
	}

	@Focus
	public void focus() {
		// Shows the preview part only when it sits in a different container than this editor, then
		// hands it the node through the "preview-object" context key.
		MPart part = this.partService.findPart("de.selnenia.ewms.engin.gui.bottom.preview");
		if (!part.getParent().equals(this.part.getParent())) {
			this.partService.showPart(part, EPartService.PartState.VISIBLE);
		}
		part.getContext().set("preview-object", node);
	}
}
