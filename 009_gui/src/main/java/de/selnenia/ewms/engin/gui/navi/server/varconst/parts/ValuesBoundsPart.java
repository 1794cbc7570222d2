/*
 * Edits the stored values-bounds records in an editable table. All records are loaded in one
 * transaction when the part is constructed. Edited or added rows are tracked in one set and
 * removed rows in another, and a save writes both sets in a single transaction. Property listeners
 * on each loaded or added row and the Add and Delete menu actions mark the part dirty. The sets
 * and the dirty flag are cleared only after a successful commit, so a failed save keeps the
 * pending changes for another attempt. Column layout is restored at creation and stored on
 * disposal under the same key.
 */
package de.selnenia.ewms.engin.gui.navi.server.varconst.parts;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.variable.ValuesBoundsDAO;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.units.PhysicalUnit;
import de.selnenia.ewms.core.units.PhysicalUnitRegistry;
import de.selnenia.ewms.core.variable.ValuesBounds;
import de.selnenia.resources.Icons;
import de.selnenia.ui.formats.NumberFormats;
import de.selnenia.ui.fx.cells.editable.DoubleFieldTableCell;
import de.selnenia.ui.fx.cells.editable.DynamicComboBoxTableCell;
import de.selnenia.ui.fx.cells.editable.StringTextFieldTableCell;
import de.selnenia.ui.fx.utils.FXUtilsColumnPersister;
import de.selnenia.ui.utils.e4.PartUtils;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javafx.beans.InvalidationListener;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.Scene;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.controlsfx.dialog.ExceptionDialog;
import org.eclipse.e4.ui.di.Persist;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.osgi.service.prefs.BackingStoreException;

/**
 * Part for ValuesBounds editing.
 *
 */
public class ValuesBoundsPart {

	public static final String ID = "de.selnenia.ewms.engin.gui.partdescriptor.valuesbounds";

	private final ObservableList<ValuesBounds> items = FXCollections.observableArrayList();

	private final TableView<ValuesBounds> view = new TableView<>(items);

	@Inject
	private MPart part;

	@Inject
	private EPartService partService;

	/**
	 * Rows to pass to saveOrUpdate on the next save. A row added and then deleted sits in both
	 * sets, so save first stores it and gets an id, then deletes it by that id in the same
	 * transaction.
	 */
	private final Set<ValuesBounds> changedItems = new HashSet<>();
	private final Set<ValuesBounds> deletedItems = new HashSet<>();

	/**
	 * Intialization.
	 * 
	 * @param parent
	 *            root node of user interface.
	 * @param scene
	 *            scene where creates part.
	 */
	@PostConstruct
	public void postConstruct(BorderPane parent, Scene scene) {
		// load values-bounds-data
		{
			// The transaction is closed in the finally block, so it ends even if loading throws.
			Transaction trx = Transactions.begin();
			try {
				for (ValuesBounds valuesBounds : ValuesBoundsDAO.getAll(trx)) {
					items.add(valuesBounds);
					// The listener is attached to an already-populated object, so loading itself
					// marks nothing dirty; only later edits do.
					addInvalidationListener(valuesBounds);
				}
			} finally {
				Transactions.close(trx);
			}
		}

		TableColumn<ValuesBounds, String> nameColumn = new TableColumn<>("Name");
		nameColumn.setId("values-bounds-part-column-name");
		nameColumn.setCellValueFactory(cf -> cf.getValue().nameProperty());
		nameColumn.setCellFactory(column -> new StringTextFieldTableCell<>());
		nameColumn.setPrefWidth(150d);

		TableColumn<ValuesBounds, PhysicalUnit> physicalUnitColumn = new TableColumn<>("Physical Unit");
		physicalUnitColumn.setId("values-bounds-part-column-physical-unit");
		// Wraps a new property built from the row's measuring unit on each call and has no editing
		// cell, so this column only displays.
		physicalUnitColumn.setCellValueFactory(cf -> new SimpleObjectProperty<>(cf.getValue().getMeasuringUnit().getPhysicalUnit()));

		TableColumn<ValuesBounds, MeasuringUnit> measuringUnitColumn = new TableColumn<>("Measuring Unit");
		measuringUnitColumn.setId("values-bounds-part-column-measuring-unit");
		// The combo box offers the measuring units of the physical unit that the given unit
		// belongs to, so a row can change its measuring unit but not its physical unit.
		measuringUnitColumn.setCellFactory(column -> new DynamicComboBoxTableCell<ValuesBounds, MeasuringUnit>(mu -> mu.getPhysicalUnit().getMeasuringUnits()));
		measuringUnitColumn.setCellValueFactory(cf -> cf.getValue().measuringUnitProperty());

		TableColumn<ValuesBounds, Double> highLimitColumn = new TableColumn<>("High lim.");
		highLimitColumn.setId("values-bounds-part-column-high-limit");
		highLimitColumn.setCellFactory(column -> new DoubleFieldTableCell<ValuesBounds>(NumberFormats.DEFAULT_DOUBLE));
		highLimitColumn.setCellValueFactory(cf -> cf.getValue().highLimitProperty());

		TableColumn<ValuesBounds, Double> lowLimitColumn = new TableColumn<>("Low lim.");
		lowLimitColumn.setId("values-bounds-part-column-low-limit");
		lowLimitColumn.setCellFactory(column -> new DoubleFieldTableCell<ValuesBounds>(NumberFormats.DEFAULT_DOUBLE));
		lowLimitColumn.setCellValueFactory(cf -> cf.getValue().lowLimitProperty());

		TableColumn<ValuesBounds, String> descriptionColumn = new TableColumn<>("Description");
		descriptionColumn.setId("values-bounds-part-column-low-description");
		descriptionColumn.setCellValueFactory(cf -> cf.getValue().descriptionProperty());
		descriptionColumn.setCellFactory(column -> new StringTextFieldTableCell<>());
		descriptionColumn.setPrefWidth(300d);

		view.setEditable(true);
		view.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		// Low limit is placed before high limit here, unlike the order in which the columns are
		// declared.
		view.getColumns().addAll(nameColumn, physicalUnitColumn, measuringUnitColumn, lowLimitColumn, highLimitColumn, descriptionColumn);

		MenuItem addItem = new MenuItem("Add", new ImageView(Icons.ADD_ITEM_URL.toString()));
		addItem.setOnAction(event -> {
			// No choice is preselected; cancelling yields an empty Optional, so no row is added.
			ChoiceDialog<PhysicalUnit> typeDlg = new ChoiceDialog<>(null, PhysicalUnitRegistry.getPhysicalUnits());
			typeDlg.initOwner(scene.getWindow());
			typeDlg.setHeaderText("Select Physical Unit");

			typeDlg.showAndWait().ifPresent(t -> {
				ValuesBounds valuesBounds = new ValuesBounds();
				// The listener is attached before setMeasuringUnit, so that call already adds the
				// row to changedItems and sets the part dirty.
				addInvalidationListener(valuesBounds);

				// Takes the first unit the iterator returns; a physical unit with no measuring
				// units would throw NoSuchElementException here.
				MeasuringUnit mu = t.getMeasuringUnits().iterator().next();
				valuesBounds.setMeasuringUnit(mu);
				items.add(valuesBounds);
				part.setDirty(true);

				changedItems.add(valuesBounds);
			});
		});

		MenuItem deleteItem = new MenuItem("Delete", new ImageView(Icons.DELETE_ITEM_URL.toString()));
		deleteItem.setOnAction(event -> {
			// The selection is copied first because the selected-items list is live, and
			// clearSelection would empty it before removal.
			List<ValuesBounds> toRemove = new LinkedList<>(view.getSelectionModel().getSelectedItems());
			view.getSelectionModel().clearSelection();
			items.removeAll(toRemove);
			part.setDirty(true);

			deletedItems.addAll(toRemove);
		});

		view.setContextMenu(new ContextMenu(addItem, deleteItem));

		view.getSelectionModel().getSelectedItems().addListener(new ListChangeListener<ValuesBounds>() {

			@Override
			public void onChanged(ListChangeListener.Change<? extends ValuesBounds> c) {
				// The Delete item is enabled only while rows are selected. It stays enabled until
				// the selection first changes.
				deleteItem.setDisable(view.getSelectionModel().getSelectedItems().isEmpty());
			}

		});

		// Runs after the columns are added so that the stored state can match them. It uses the
		// same key as close().
		FXUtilsColumnPersister.loadColumnsState("values-bounds-part", view.getColumns());

		parent.setCenter(view);
	}

	/**
	 * Add listener no items of table to put those item in changed set.
	 * 
	 * @param valuesBounds
	 *            ValuesBounds instance that changed.
	 */
	public void addInvalidationListener(ValuesBounds valuesBounds) {
		// One listener is shared by all five properties. Because changedItems is a Set, repeated
		// edits to one row keep a single entry.
		InvalidationListener il = observable -> {
			changedItems.add(valuesBounds);
			part.setDirty(true);
		};

		valuesBounds.nameProperty().addListener(il);
		valuesBounds.measuringUnitProperty().addListener(il);
		valuesBounds.highLimitProperty().addListener(il);
		valuesBounds.lowLimitProperty().addListener(il);
		valuesBounds.descriptionProperty().addListener(il);
	}

	/**
	 * Save changes.
	 */
	@Persist
	public void save() {
		// A part that is not dirty has nothing pending, so no transaction is opened.
		if (!part.isDirty()) {
			return;
		}

		Transaction trx = Transactions.begin();
		try {
			for (ValuesBounds changedItem : changedItems) {
				// The id returned is written back, so a later save updates the same record and a
				// deletion can find it by id.
				changedItem.setId(ValuesBoundsDAO.saveOrUpdate(trx, changedItem));
			}

			for (ValuesBounds deletedItem : deletedItems) {
				// A row without an id was never stored, so there is nothing to delete.
				if (deletedItem.getId() != null) {
					ValuesBoundsDAO.delete(trx, deletedItem.getId());
				}
			}

			Transactions.commitSync(trx);
			// Other parts showing ValuesBounds are refreshed only after the commit, so they read
			// committed data.
			PartUtils.refreshParts(partService, ValuesBounds.class);
			// Reached only when the commit succeeds. On a DAOOperationException the sets and the
			// dirty flag are kept.
			changedItems.clear();
			deletedItems.clear();
			part.setDirty(false);
		} catch (DAOOperationException exc) {
			ExceptionDialog excDlg = new ExceptionDialog(exc);
			excDlg.setContentText("Error during delete/change entry. Check if modified entry is referenced by some variable");
			excDlg.show();
			// The rollback runs after the dialog is shown, and the finally block still closes the
			// transaction.
			Transactions.rollback(trx);
		} finally {
			Transactions.close(trx);
		}
	}

	/**
	 * Finalizes part, store the columns state.
	 * 
	 * @throws BackingStoreException
	 *             if the columns state could not be stored.
	 */
	@PreDestroy
	protected void close() throws BackingStoreException {
		// Pending changes in the two sets are not saved here; they are dropped with the part.
		part.setDirty(false);
		FXUtilsColumnPersister.persistColumnsState("values-bounds-part", view.getColumns());
	}
}
