/*
 * Editable JavaFX table for one kind of variable key part: location, medium, source or
 * specialisation, chosen by the class passed to the constructor. The constructor loads all rows
 * through the matching DAO and snapshots each row's value and name by id, plus a source's default
 * type and strategy. postConstruct builds the columns, the context menu and the restored column
 * layout, and edits, adds and deletes mark the part dirty. save runs on persist: it rejects
 * duplicate values, deletes rows missing from the table, writes new or changed rows, commits, then
 * rebuilds the snapshot that the next save compares against.
 */
package de.selnenia.ewms.engin.gui.navi.server.varconst.parts;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.variable.LocationDAO;
import de.selnenia.ewms.core.client.variable.MediumDAO;
import de.selnenia.ewms.core.client.variable.SourceDAO;
import de.selnenia.ewms.core.client.variable.SpecializationDAO;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.variable.IVariableKeyPart;
import de.selnenia.ewms.core.variable.Location;
import de.selnenia.ewms.core.variable.Medium;
import de.selnenia.ewms.core.variable.Source;
import de.selnenia.ewms.core.variable.Specialization;
import de.selnenia.ewms.core.variable.SupplementValueStrategy;
import de.selnenia.ewms.core.variable.VariableInstanceType;
import de.selnenia.ewms.engin.gui.tools.validators.ValidatorUtils;
import de.selnenia.resources.Icons;
import de.selnenia.ui.fx.cells.editable.TextFieldTableCell;
import de.selnenia.ui.fx.utils.FXUtilsColumnPersister;
import de.selnenia.ui.utils.e4.PartUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javafx.beans.InvalidationListener;
import javafx.beans.property.ObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.util.Pair;
import javafx.util.StringConverter;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.controlsfx.dialog.ExceptionDialog;
import org.eclipse.e4.ui.di.Persist;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.osgi.service.prefs.BackingStoreException;

public class AbstractListPart {

	@Inject
	protected MPart part;
	
	@Inject
	protected EPartService partService;
	
	/**
	 * Decides which DAO, entity type and extra columns every branch uses; only the four classes
	 * tested below are handled.
	 */
	private final Class<?> valClass;
	/**
	 * Rows shown in the table; the table uses this list directly, so adds and removals here show
	 * up in the view.
	 */
	private final ObservableList<IVariableKeyPart> values = FXCollections.observableArrayList();
	/**
	 * Snapshot from load or last save, mapping id to (value, name). save deletes ids that no
	 * longer appear in values and skips rows whose value and name still match.
	 */
	private final Map<Integer, Pair<String, String>> source = new HashMap<>();
	/**
	 * Default type per source id at snapshot time, compared in save to detect changes; only Source
	 * rows are entered.
	 */
	private final Map<Integer, VariableInstanceType> sourceType = new HashMap<>();
	/**
	 * Default supplement value strategy per source id at snapshot time, compared in save like
	 * sourceType.
	 */
	private final Map<Integer, SupplementValueStrategy> sourceStrategy = new HashMap<>();
	private final TableView<IVariableKeyPart> tableView = new TableView<>();
	
	public AbstractListPart(Class<?> valClass) {
		this.valClass = valClass;
		// Reads all rows in one transaction, which is closed in finally even if a DAO call throws.
		Transaction trx = Transactions.begin();
		try {
			if (valClass == Location.class) {
				for (IVariableKeyPart obj : LocationDAO.getAll(trx)) {
					values.add(obj);
				}
			} else if (valClass == Medium.class) {
				for (IVariableKeyPart obj : MediumDAO.getAll(trx)) {
					values.add(obj);
				}
			} else if (valClass == Source.class) {
				for (IVariableKeyPart obj : SourceDAO.getAll(trx)) {
					values.add(obj);
				}
			} else if (valClass == Specialization.class) {
				for (IVariableKeyPart obj : SpecializationDAO.getAll(trx)) {
					values.add(obj);
				}
			}
		} finally {
			Transactions.close(trx);
		}
		// Builds the snapshot after the transaction is closed, so the first save can tell
		// unchanged rows from edited ones.
		for (IVariableKeyPart val : values) {
			source.put(val.getId(), new Pair<>(val.getValue(), val.getName()));
			if (val instanceof Source) {
				sourceType.put(val.getId(), ((Source) val).getDefaultType());
				sourceStrategy.put(val.getId(), ((Source) val).getDefaultSupplementValueStrategy());
			}
		}
	}
	
	@PostConstruct
    public void postConstruct(BorderPane parent) {
		// Editable cells plus multiple selection, so Delete can remove several rows at once.
		tableView.setEditable(true);
		tableView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		// Identity converter whose only effect is to mark the part dirty when a text cell commits
		// an edit; the string passes through unchanged.
		StringConverter<String> fictiveConverter = new StringConverter<String>() {
			@Override
			public String toString(String object) {
				return object;
			}

			@Override
			public String fromString(String string) {
				part.setDirty(true);
				return string;
			}
		};
		TableColumn<IVariableKeyPart, String> valueColumn = new TableColumn<>("Value");
		valueColumn.setId("variable-key-part-column-value");
		// Binds to the row's own value property, so a committed edit writes straight into the row
		// object that save compares with the snapshot.
		valueColumn.setCellValueFactory(cellData -> cellData.getValue().valueProperty());
		// Value edits are checked by VAR_NAME_TOKEN_VALIDATOR; the name column below has no
		// validator.
		valueColumn.setCellFactory(column -> new TextFieldTableCell<>(fictiveConverter, ValidatorUtils.VAR_NAME_TOKEN_VALIDATOR));
		
		TableColumn<IVariableKeyPart, String> nameColumn = new TableColumn<>("Name");
		nameColumn.setId("variable-key-part-column-name");
		nameColumn.setCellValueFactory(cellData -> cellData.getValue().nameProperty());
		nameColumn.setCellFactory(column -> new TextFieldTableCell<>(fictiveConverter));
		
		tableView.getColumns().addAll(valueColumn, nameColumn);
		
		// Only sources carry a default type and supplement strategy, so these columns exist only
		// for Source, which is also what makes the casts to Source valid.
		if (valClass == Source.class) {
			TableColumn<IVariableKeyPart, VariableInstanceType> defaultTypeColumn = new TableColumn<>("Default Type");
			defaultTypeColumn.setId("variable-key-part-column-default-type");
			defaultTypeColumn.setCellValueFactory(cellData -> {
				// Combo box edits do not pass through the string converter, so an invalidation
				// listener on the property marks the part dirty instead.
				ObjectProperty<VariableInstanceType> prop = ((Source) cellData.getValue()).defaultTypeProperty();
				prop.addListener((InvalidationListener) i -> part.setDirty(true));
				return prop;
			});
			// The choices offered are every constant of the enum.
			defaultTypeColumn.setCellFactory(column -> new ComboBoxTableCell<>(VariableInstanceType.values()));
			
			tableView.getColumns().add(defaultTypeColumn);
			
			TableColumn<IVariableKeyPart, SupplementValueStrategy> defaultSupplValStratColumn = new TableColumn<>("Default Supplement Value Strategy");
			defaultSupplValStratColumn.setId("variable-key-part-column-default-supplement-value-strategy");
			defaultSupplValStratColumn.setCellValueFactory(cellData -> {
				ObjectProperty<SupplementValueStrategy> prop = ((Source) cellData.getValue()).defaultSupplementValueStrategyProperty();
				prop.addListener((InvalidationListener) i -> part.setDirty(true));
				return prop;
			});
			defaultSupplValStratColumn.setCellFactory(column -> new ComboBoxTableCell<>(SupplementValueStrategy.values()));
			
			tableView.getColumns().add(defaultSupplValStratColumn);
		}
		
		parent.setCenter(tableView);
		tableView.setItems(values);
		
		MenuItem addItem = new MenuItem("Add", new ImageView(Icons.ADD_ITEM_URL.toString()));
		// save inserts any row whose id is null or absent from the snapshot, so added rows need no
		// id here.
		addItem.setOnAction(e -> {
			values.add(createNewElement());
			part.setDirty(true);
		});
		MenuItem deleteItem = new MenuItem("Delete", new ImageView(Icons.DELETE_ITEM_URL.toString()));
		deleteItem.setOnAction(e -> {
			// Copies the selection first: clearing the selection empties the live selected-items
			// list that removeAll would otherwise read.
			List<IVariableKeyPart> toRemove = new LinkedList<>(tableView.getSelectionModel().getSelectedItems());
			tableView.getSelectionModel().clearSelection();
			values.removeAll(toRemove);
			part.setDirty(true);
		});
		
		// Keeps Delete disabled whenever the selection becomes empty.
		tableView.getSelectionModel().getSelectedItems().addListener(new ListChangeListener<IVariableKeyPart>() {
			@Override
			public void onChanged(ListChangeListener.Change<? extends IVariableKeyPart> c) {
				deleteItem.setDisable(tableView.getSelectionModel().getSelectedItems().isEmpty());
			}
		});
		
		tableView.setContextMenu(new ContextMenu(addItem, deleteItem));
		
		// Restores saved column state under a key per entity class, for example
		// variable-key-part-Location; close writes it back under the same key.
		FXUtilsColumnPersister.loadColumnsState("variable-key-part-" + valClass.getSimpleName(), tableView.getColumns());
	}
	
	/**
	 * Builds a blank row of valClass with placeholder value and name. It is protected, so
	 * subclasses may override it.
	 */
	protected IVariableKeyPart createNewElement() {
		IVariableKeyPart o = null;
		if (valClass == Location.class)
			o = new Location();
		else if (valClass == Medium.class)
			o = new Medium();
		else if (valClass == Source.class)
			o = new Source();
		else if (valClass == Specialization.class)
			o = new Specialization();
		o.setValue("Value");
		o.setName("Display name");
		return o;
	}

	@Persist
	public void save() {
		// First pass: a repeated value aborts the whole save with an error alert before any
		// transaction opens, and the part stays dirty. Example: values A, B, A stop at the third
		// row.
		Set<String> newEntryVals = new HashSet<>();
		for (IVariableKeyPart keyPart : values) {
			if (newEntryVals.contains(keyPart.getValue())) {
				Alert alert = new Alert(AlertType.ERROR);
				alert.setContentText(String.format("Duplicate entry with '%s' value", keyPart.getValue()));
				alert.showAndWait();
				return;
			} else {
				newEntryVals.add(keyPart.getValue());
			}
		}
		// Deletes and writes share one transaction, so a DAO failure rolls back both.
		Transaction trx = Transactions.begin();
		try {
			for (Entry<Integer, Pair<String, String>> oldValue : source.entrySet()) {
				// An old id with no matching row left in values means the user deleted that row.
				if (values.filtered((p) -> oldValue.getKey().equals(p.getId())).isEmpty()) {
					if (valClass == Location.class) {
						LocationDAO.delete(trx, oldValue.getKey());
					} else if (valClass == Medium.class) {
						MediumDAO.delete(trx, oldValue.getKey());
					} else if (valClass == Source.class) {
						SourceDAO.delete(trx, oldValue.getKey());
					} else if (valClass == Specialization.class) {
						SpecializationDAO.delete(trx, oldValue.getKey());
					}
				}
			}
			for (IVariableKeyPart entry : values) {
				// A row is written only if it is new (null id or not in the snapshot), or if its
				// value, name or, for sources, default type or strategy differs from the snapshot.
				// Unchanged rows cause no DAO call, and the enum values compare by identity.
				if (entry.getId() == null
						|| !source.containsKey(entry.getId())
						|| !source.get(entry.getId()).getKey().equals(entry.getValue())
						|| !source.get(entry.getId()).getValue().equals(entry.getName())
						|| valClass == Source.class && (sourceType.get(entry.getId()) != ((Source) entry).getDefaultType() || sourceStrategy.get(entry.getId()) != ((Source) entry).getDefaultSupplementValueStrategy())) {
					if (valClass == Location.class) {
						// saveOrUpdate returns the row's id; storing it gives an inserted row its
						// database id for the snapshot rebuilt after commit.
						entry.setId(LocationDAO.saveOrUpdate(trx, (Location) entry));
					} else if (valClass == Medium.class) {
						entry.setId(MediumDAO.saveOrUpdate(trx, (Medium) entry));
					} else if (valClass == Source.class) {
						entry.setId(SourceDAO.saveOrUpdate(trx, (Source) entry));
					} else if (valClass == Specialization.class) {
						entry.setId(SpecializationDAO.saveOrUpdate(trx, (Specialization) entry));
					}
				}
			}
			// The snapshot is rebuilt only after a successful commit, so a failed save keeps
			// comparing against the last saved state.
			Transactions.commitSync(trx);
			source.clear();
			sourceType.clear();
			// The new snapshot holds the committed rows, including the ids just assigned to
			// inserted ones.
			for (IVariableKeyPart keyPart : values) {
				source.put(keyPart.getId(), new Pair<>(keyPart.getValue(), keyPart.getName()));
				if (keyPart instanceof Source) {
					sourceType.put(keyPart.getId(), ((Source) keyPart).getDefaultType());
					sourceStrategy.put(keyPart.getId(), ((Source) keyPart).getDefaultSupplementValueStrategy());
				}
			}
			// Asks parts tied to this entity class to refresh; dirty is cleared last, only once
			// commit and refresh have run.
			PartUtils.refreshParts(partService, valClass);
			part.setDirty(false);
		} catch (DAOOperationException exc) {
			ExceptionDialog excDlg = new ExceptionDialog(exc);
			excDlg.setContentText("Error during delete/change entry. Check if modified entry is referenced by some variable");
			excDlg.show();
			Transactions.rollback(trx);
		} finally {
			// Runs after commit or rollback alike, so the transaction is always closed.
			Transactions.close(trx);
		}
	}
	
	@PreDestroy
	protected void close() throws BackingStoreException {
		// On disposal, dirty is cleared and the column state is written under the key
		// postConstruct loaded it from; a BackingStoreException is passed to the caller.
		part.setDirty(false);
		FXUtilsColumnPersister.persistColumnsState("variable-key-part-" + valClass.getSimpleName(), tableView.getColumns());
	}
}
