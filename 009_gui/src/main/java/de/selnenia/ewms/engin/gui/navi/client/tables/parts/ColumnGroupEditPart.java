/*
 * Edits one ColumnGroup in a property sheet. On construction it reloads the group, its table, its
 * parent group and all structure classes in one transaction, then builds property items bound to
 * the group's properties. Has-changes and has-errors flags derived from those items drive the
 * part's dirty marker and decide whether save may write. Saving stores the group through
 * ColumnGroupDAO, commits, resets change tracking and refreshes related items and parts. Focus
 * shows the shared preview part and points it at the group's table.
 */
package de.selnenia.ewms.engin.gui.navi.client.tables.parts;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.structure.StructureClassDAO;
import de.selnenia.ewms.core.client.tables.ColumnGroupDAO;
import de.selnenia.ewms.core.client.tables.TableDAO;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.structure.SearchPolicy;
import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.core.tables.ColumnGroup;
import de.selnenia.ewms.core.tables.ColumnStyleScope;
import de.selnenia.ewms.core.tables.Table;
import de.selnenia.ewms.core.tables.TableStyle;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ui.controlsfx.propertysheet.SeparatorItem;
import de.selnenia.ui.fx.propertysheet.ChoicePropertyItem;
import de.selnenia.ui.fx.propertysheet.EnumPropertyItem;
import de.selnenia.ui.fx.propertysheet.IntegerPropertyItem;
import de.selnenia.ui.fx.propertysheet.LocaleStringPropertyItem;
import de.selnenia.ui.fx.propertysheet.NumberPropertyItem;
import de.selnenia.ui.fx.propertysheet.PropertyItemsHelper;
import de.selnenia.ui.fx.propertysheet.StringOptionPropertyItem;
import de.selnenia.ui.utils.e4.PartUtils;

import java.util.Arrays;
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
import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.di.Persist;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

public class ColumnGroupEditPart {

	/**
	 * Part descriptor id; the handlers in this module use the same literal to open and close this
	 * editor.
	 */
	public final static String ID = "de.selnenia.ewms.engin.gui.partdescriptor.tables.columngroup";

	@Inject
	private ColumnGroup columnGroup;

	@Inject
	private MPart part;

	@Inject
	private EPartService partService;

	private final PropertySheet sheet = new PropertySheet();
	private final SimpleBooleanProperty hasChanges = new SimpleBooleanProperty(false);
	private final SimpleBooleanProperty hasErrors = new SimpleBooleanProperty(false);

	/**
	 * Kept as a field so save can write the returned id back into the sheet.
	 */
	private NumberPropertyItem<Integer> idItem;

	@PostConstruct
	public void postConstruct(BorderPane parent) {
		Transaction trx = Transactions.begin();
		List<StructureClass> classes = new LinkedList<>();
		try {
			// A group without an id is new and is edited as injected; a stored group is reloaded
			// by its id.
			if (columnGroup.getId() != null)
				columnGroup = ColumnGroupDAO.get(trx, columnGroup.getId());
			classes.addAll(Arrays.asList(StructureClassDAO.getAll(trx)));
			// The table is reloaded by id even for a new group, so a table must already be set
			// when the part opens; the parent group is optional.
			columnGroup.setTable(TableDAO.get(trx, columnGroup.getTable().getId()));
			if(columnGroup.getParentGroup() != null) {
				columnGroup.setParentGroup(ColumnGroupDAO.get(trx, columnGroup.getParentGroup().getId()));
			}
		} finally {
			Transactions.close(trx);
		}

		idItem = new IntegerPropertyItem("Id", columnGroup.idProperty());
		idItem.setReadOnly(true);

		ChoicePropertyItem<Table> tableItem = new ChoicePropertyItem<Table>("Table", columnGroup.tableProperty());
		tableItem.setReadOnly(true);
		ChoicePropertyItem<ColumnGroup> parentGroupItem = new ChoicePropertyItem<ColumnGroup>("Parent Group", columnGroup.parentGroupProperty());
		parentGroupItem.setReadOnly(true);
		
		ChoicePropertyItem<StructureClass> objectClassItem = new ChoicePropertyItem<StructureClass>("Object Class",
				columnGroup.objectClassProperty(), classes);
		EnumPropertyItem<SearchPolicy> objectSearchPolicy = new EnumPropertyItem<>("Object Search Policy",
				SearchPolicy.class, columnGroup.objectSearchPolicyProperty());
		LocaleStringPropertyItem nameItem = new LocaleStringPropertyItem("Name",
				columnGroup.nameProperty());
		
		
		// When the table has no style, null is passed as the option list for the header style
		// class.
		TableStyle tableStyle = columnGroup.getTable().getTableStyle();
		StringOptionPropertyItem columnHeaderStyleClassItem  = new StringOptionPropertyItem("Header cell style", columnGroup.columnStyleClassProperty(), 
				tableStyle != null ? tableStyle.getStyleClassNames(ColumnStyleScope.ColumnHeader) : null);
		columnHeaderStyleClassItem.setPromptText("Example: column-header-cell-style1");

		IntegerPropertyItem<Integer> prefWidthItem = new IntegerPropertyItem("Prefered Width",
				columnGroup.prefWidthProperty());
		IntegerPropertyItem<Integer> visualOrderPositionItem = new IntegerPropertyItem("Visual Order Position",
				columnGroup.visualOrderPositionProperty());

		// The search policy is shown only while an object class is chosen; it is set once here and
		// updated on each class change.
		objectSearchPolicy.setHidden(columnGroup.getObjectClass()==null);
		objectClassItem.valueProperty().addListener(o -> objectSearchPolicy.setHidden(columnGroup.getObjectClass()==null));
		
		sheet.getItems().addAll(idItem, tableItem, parentGroupItem, objectClassItem, objectSearchPolicy, nameItem, new SeparatorItem(),
				columnHeaderStyleClassItem, new SeparatorItem(), prefWidthItem, visualOrderPositionItem);

		hasChanges.bind(PropertyItemsHelper.createHasChangesProperty(sheet.getItems()));
		hasErrors.bind(PropertyItemsHelper.createHasErrorsProperty(sheet.getItems()));

		parent.setCenter(sheet);
		// The listener is added after binding, so it reacts only to later changes in the edited
		// values.
		hasChanges.addListener((observable, oldValue, newValue) -> part.setDirty(newValue));
		focus();
	}

	@Persist
	public void save() {
		if (!hasChanges.get()) {
			return;
		}

		if (hasErrors.get()) {
			Alert alert = new Alert(Alert.AlertType.WARNING);
			alert.setContentText(String.format("Cannot save %s. Fix errors first.", columnGroup.toString()));
			alert.showAndWait();
			return;
		}

		Transaction trx = Transactions.begin();
		try {
			// saveOrUpdate returns the id, which goes into the read-only id item, so a new group
			// shows its id after the first save.
			idItem.setValue(ColumnGroupDAO.saveOrUpdate(trx, columnGroup));
			Transactions.commitSync(trx);
			// Change tracking is reset only after a successful commit; on failure the sheet keeps
			// its changes and the part stays dirty.
			PropertyItemsHelper.resetHasChangesProperties(sheet.getItems());
			part.setDirty(false);
			part.setLabel(columnGroup.toString());
			EnginPartUtils.refreshItems(columnGroup, part);
		} catch (DAOOperationException exc) {
			// The early return skips the part refresh, while finally still closes the transaction.
			Transactions.rollback(trx);
			ExceptionDialog dlg = new ExceptionDialog(exc);
			dlg.setContentText("Error saving column group");
			dlg.show();
			return;
		} finally {
			Transactions.close(trx);
		}
		PartUtils.refreshParts(partService, ColumnGroup.class);
	}

	@PreDestroy
	protected void close() {
		part.setDirty(false);
	}

	@Focus
	public void focus() {
		// The local variable holds the preview part and shadows the field; this.part is the editor
		// itself.
		MPart part = partService.findPart("de.selnenia.ewms.engin.gui.bottom.preview");
		if(!part.getParent().equals(this.part.getParent())) {
			partService.showPart(part, EPartService.PartState.VISIBLE);
		}
		// The preview gets the table, not the group, through the preview part's context.
		part.getContext().set("preview-object", columnGroup.getTable());
	}
}
