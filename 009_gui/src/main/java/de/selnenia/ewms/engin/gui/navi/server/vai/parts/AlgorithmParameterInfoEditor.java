/*
 * Shows algorithm parameters in an editable table where each row pairs one parameter with a
 * dependency reference. The property item's value listener feeds setValue, which builds one row
 * per parameter and prefills each row's dependency by key from the current dependencies object.
 * Each row then listens to its own dependency, so any change rebuilds dependenciesProperty through
 * updateDependencies. A reference can be typed as text and parsed by the converter, or dragged in
 * as a variable, variable instance or property resolved inside a transaction. getValue returns
 * only the parameters, and setDependencies must be called before setValue for the prefill to take
 * effect.
 */
package de.selnenia.ewms.engin.gui.navi.server.vai.parts;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.structure.PropertyDAO;
import de.selnenia.ewms.core.client.structure.StructureObjectDAO;
import de.selnenia.ewms.core.client.variable.VariableDAO;
import de.selnenia.ewms.core.client.variable.VariableInstanceDAO;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.lang.Script;
import de.selnenia.ewms.core.lang.ScriptParser;
import de.selnenia.ewms.core.lang.script.CalculationExpressionRootNode;
import de.selnenia.ewms.core.lang.script.Node;
import de.selnenia.ewms.core.lang.script.PropertyInstanceReferenceNode;
import de.selnenia.ewms.core.lang.script.PropertyReferenceNode;
import de.selnenia.ewms.core.lang.script.ScriptTree;
import de.selnenia.ewms.core.lang.script.VariableInstanceReferenceNode;
import de.selnenia.ewms.core.lang.script.VariableReferenceNode;
import de.selnenia.ewms.core.structure.Property;
import de.selnenia.ewms.core.structure.SearchPolicy;
import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.calculated.PropertyInstanceReference;
import de.selnenia.ewms.core.variable.calculated.PropertyReference;
import de.selnenia.ewms.core.variable.calculated.VariableInstanceReference;
import de.selnenia.ewms.core.variable.calculated.VariableReference;
import de.selnenia.ewms.core.variable.calculated.dependencies.CustomAlgorithmDependencies;
import de.selnenia.ewms.core.variable.custom.AlgorithmParameter;
import de.selnenia.ui.controlsfx.propertysheet.PropertyItem;
import de.selnenia.ui.fx.utils.FXUtils;
import de.selnenia.ui.model.IdObject;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.InvalidationListener;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.TransferMode;
import javafx.util.StringConverter;

import org.controlsfx.control.PropertySheet;
import org.controlsfx.property.editor.PropertyEditor;

public class AlgorithmParameterInfoEditor implements PropertyEditor<AlgorithmParameter[]> {

	/**
	 * toString gives the reference's own text for the four reference kinds and null for anything
	 * else, including null; fromString reverses this for typed text.
	 */
	private static final StringConverter<Object> DEPENDENCY_CONVERTER = new StringConverter<Object>() {

		@Override
		public String toString(Object object) {
			if (object instanceof VariableReference) {
				return object.toString();
			}
			if (object instanceof VariableInstanceReference) {
				return object.toString();
			}
			if (object instanceof PropertyReference) {
				return object.toString();
			}
			if (object instanceof PropertyInstanceReference) {
				return object.toString();
			}
			return null;
		}

		// Accepts only an error-free expression consisting of exactly one reference
		@Override
		public Object fromString(String string) {
			// A null result from the parser means nothing usable, so the cell commits null.
			Script script = ScriptParser.parse(string);
			if (script == null) {
				return null;
			}

			if (!script.getErrors().isEmpty()) {
				return null;
			}

			ScriptTree tree = script.getTree();
			// Only a calculation expression whose root has exactly one subtree qualifies, so the
			// reference must stand alone in the text.
			if (!(tree.getNode() instanceof CalculationExpressionRootNode)) {
				return null;
			}

			if (tree.getSubTrees().size() != 1) {
				return null;
			}

			Node node = tree.getSubTrees().get(0).getNode();

			if (node instanceof VariableReferenceNode refNode) {
				return refNode.getContent();
			}

			if (node instanceof VariableInstanceReferenceNode refNode) {
				return refNode.getContent();
			}

			if (node instanceof PropertyReferenceNode refNode) {
				return refNode.getContent();
			}

			if (node instanceof PropertyInstanceReferenceNode refNode) {
				return refNode.getContent();
			}

			// Any other single node yields null, and TextFieldTableCell commits that null into the
			// row's dependency, clearing it.
			return null;
		}

	};

	/**
	 * Backing list for the table, replaced as a whole by setValue.
	 */
	private ObservableList<CustomAlgorithmDependencyRow> rows = FXCollections.observableArrayList();

	/**
	 * Stays null while no row has a dependency; it is rebuilt whole by updateDependencies after
	 * any row change.
	 */
	private ObjectProperty<CustomAlgorithmDependencies> dependenciesProperty = new SimpleObjectProperty<>();

	/**
	 * Only later value changes reach setValue; the item's value at construction time is not loaded
	 * here.
	 */
	public AlgorithmParameterInfoEditor(PropertySheet.Item item) {
		((PropertyItem) item).valueProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
			setValue((AlgorithmParameter[]) newValue);
		});
	}

	@Override
	public javafx.scene.Node getEditor() {
		// Each call builds a new table, but every table shares the same rows list.
		TableView<CustomAlgorithmDependencyRow> tableView = new TableView<>(rows);

		tableView.setEditable(true);

		TableColumn<CustomAlgorithmDependencyRow, String> keyColumn = new TableColumn<>("Key");

		// Key, Name and Description are read-only wrappers taken from the parameter when the cell
		// is filled.
		keyColumn.setCellValueFactory(cellData -> new ReadOnlyStringWrapper(cellData.getValue().getParameter().getKey()));

		keyColumn.setPrefWidth(150);

		TableColumn<CustomAlgorithmDependencyRow, Object> dependencyTextColumn = new TableColumn<>("Dependency");

		// Binding straight to the row's property lets committed edits land in the row and fire the
		// listener added in setValue.
		dependencyTextColumn.setCellValueFactory(cellData -> cellData.getValue().dependencyProperty());
		dependencyTextColumn.setCellFactory(column -> new TextFieldTableCell<>(DEPENDENCY_CONVERTER));

		dependencyTextColumn.setPrefWidth(300);
		dependencyTextColumn.setEditable(true);

		TableColumn<CustomAlgorithmDependencyRow, String> nameColumn = new TableColumn<>("Name");

		nameColumn.setCellValueFactory(cellData -> new ReadOnlyStringWrapper(cellData.getValue().getParameter().getName()));

		nameColumn.setPrefWidth(150);

		TableColumn<CustomAlgorithmDependencyRow, String> descriptionColumn = new TableColumn<>("Description");

		descriptionColumn.setCellValueFactory(cellData -> new ReadOnlyStringWrapper(cellData.getValue().getParameter().getDescription()));

		descriptionColumn.setPrefWidth(400);

		tableView.getColumns().addAll(keyColumn, dependencyTextColumn, nameColumn, descriptionColumn);

		tableView.setPrefHeight(150);

		// LINK is accepted only for drags from outside this table whose string resolves by full id
		// to a VariableInstance, Variable or Property; the event is consumed in every case.
		tableView.setOnDragOver(event -> {
			if (event.getGestureSource() != tableView) {
				String clipboardContent = event.getDragboard().getString();
				if (clipboardContent != null) {
					Object o = IdObject.getObjectByFullId(getClass().getClassLoader(), clipboardContent);
					if (o instanceof VariableInstance) {
						event.acceptTransferModes(TransferMode.LINK);
					} else if (o instanceof Variable) {
						event.acceptTransferModes(TransferMode.LINK);
					} else if (o instanceof Property) {
						event.acceptTransferModes(TransferMode.LINK);
					}
				}
			}
			event.consume();
		});

		tableView.setOnDragDropped(event -> {
			if (!(event.getTarget() instanceof javafx.scene.Node)) {
				return;
			}

			// The drop target may be a node inside a cell, so the nearest TableCell ancestor is
			// looked up to find the row; drops outside a cell or on an empty row return
			// unconsumed.
			TableCell<CustomAlgorithmDependencyRow, ?> cell = FXUtils.findParent((javafx.scene.Node) event.getTarget(), TableCell.class);
			if (cell == null) {
				return;
			}

			TableRow<CustomAlgorithmDependencyRow> tableRow = cell.getTableRow();

			CustomAlgorithmDependencyRow row = tableRow.getItem();
			if (row == null) {
				return;
			}

			String clipboardContent = event.getDragboard().getString();
			if (clipboardContent != null) {
				// Transactions.close in the finally block runs even if a lookup throws.
				Transaction trx = Transactions.begin();
				try {
					Object o = IdObject.getObjectByFullId(getClass().getClassLoader(), clipboardContent);
					if (o instanceof VariableInstance instance) {
						// The instance is re-fetched by id, and its variable and structure object
						// are re-fetched through the same transaction before their text and key
						// are read.
						instance = VariableInstanceDAO.get(trx, instance.getId());
						instance.setVariable(VariableDAO.get(trx, instance.getVariable().getId()));
						instance.setStructureObject(StructureObjectDAO.get(trx, instance.getStructureObject().getId()));
						// A null or blank object key falls back to the literal
						// "unknown_object_key".
						if (instance.getStructureObject().getKey() != null && !instance.getStructureObject().getKey().trim().isEmpty()) {
							row.setDependency(new VariableInstanceReference(instance.getVariable().toString(), instance.getStructureObject().getKey()));
						} else {
							row.setDependency(new VariableInstanceReference(instance.getVariable().toString(), "unknown_object_key"));
						}
					} else if (o instanceof Variable) {
						Variable variable = (Variable) o;
						variable = VariableDAO.get(trx, variable.getId());
						// Dropped variables and properties both get SearchPolicy.Auto.
						row.setDependency(new VariableReference(variable.toString(), SearchPolicy.Auto));
					} else if (o instanceof Property) {
						Property property = (Property) o;
						property = PropertyDAO.get(trx, property.getId());
						PropertyReference ref = new PropertyReference(property, SearchPolicy.Auto);
						row.setDependency(ref);
					}
				} finally {
					Transactions.close(trx);
				}

			}

			event.consume();
		});

		return tableView;
	}

	public ObjectProperty<CustomAlgorithmDependencies> dependenciesProperty() {
		return dependenciesProperty;
	}

	public CustomAlgorithmDependencies getDependencies() {
		return dependenciesProperty().get();
	}

	public void setDependencies(CustomAlgorithmDependencies deps) {
		dependenciesProperty.set(deps);
	}

	@Override
	public AlgorithmParameter[] getValue() {
		// The parameters come back as given; chosen references live only in dependenciesProperty.
		return rows.stream().map(r -> r.getParameter()).toArray(l -> new AlgorithmParameter[l]);
	}

	@Override
	public void setValue(AlgorithmParameter[] params) {
		// A null array empties the table.
		if (params != null) {
			List<CustomAlgorithmDependencyRow> rows = new ArrayList<>();
			final CustomAlgorithmDependencies deps = getDependencies();
			for (AlgorithmParameter param : params) {
				CustomAlgorithmDependencyRow row = new CustomAlgorithmDependencyRow(param);
				if (deps != null) {
					row.setDependency(deps.getDependency(param.getKey()));
				}
				// The listener is attached after the prefill, so prefilling does not trigger
				// updateDependencies.
				row.dependencyProperty().addListener((InvalidationListener) observable -> {
					updateDependencies();
				});
				rows.add(row);
			}
			// setAll swaps in the new rows in one step.
			this.rows.setAll(rows);
		} else {
			this.rows.clear();
		}
	}

	/**
	 * Collects every row with a non-null dependency under its parameter key. For example, with
	 * rows a and b where only b is set, the result holds just b; with neither set, it is null.
	 */
	private void updateDependencies() {
		CustomAlgorithmDependencies deps = null;

		for (CustomAlgorithmDependencyRow row : rows) {
			Object dep = row.getDependency();
			if (dep != null) {
				if (deps == null) {
					deps = new CustomAlgorithmDependencies();
				}

				deps.setDependency(row.getParameter().getKey(), dep);
			}
		}

		setDependencies(deps);
	}

	private static final class CustomAlgorithmDependencyRow {

		private final AlgorithmParameter parameter;

		/**
		 * Holds whatever reference the converter or a drop produced, or null.
		 */
		private final ObjectProperty<Object> dependency = new SimpleObjectProperty<>();

		public CustomAlgorithmDependencyRow(AlgorithmParameter parameter) {
			this.parameter = parameter;
		}

		public AlgorithmParameter getParameter() {
			return parameter;
		}

		public ObjectProperty<Object> dependencyProperty() {
			return dependency;
		}

		public Object getDependency() {
			return dependencyProperty().get();
		}

		public void setDependency(Object object) {
			dependency.set(object);
		}

	}

}
