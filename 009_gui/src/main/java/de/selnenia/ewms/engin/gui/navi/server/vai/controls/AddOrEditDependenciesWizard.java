/*
 * A five-step JavaFX wizard for adding explicit dependencies to the calculated or custom instances
 * of one variable. The first page picks destination instances, filtered by formula or algorithm
 * and by object subtree. The second page picks the key, the dependency variable and either fixed
 * instances or automatic lookup. The third page picks which old dependencies to delete. The fourth
 * page computes add and delete operations in a background task, and the fifth applies them in one
 * transaction. The panes share state through the outer wizard's properties, which are bound to the
 * pane controls in the constructor, and through the operations list. The changes pane fills that
 * list and the info pane reads it.
 */
package de.selnenia.ewms.engin.gui.navi.server.vai.controls;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.structure.StructureClassDAO;
import de.selnenia.ewms.core.client.structure.StructureObjectDAO;
import de.selnenia.ewms.core.client.variable.AlgorithmDescriptorDAO;
import de.selnenia.ewms.core.client.variable.VariableDAO;
import de.selnenia.ewms.core.client.variable.VariableInstanceDAO;
import de.selnenia.ewms.core.client.variable.VariableInstanceDependencyDAO;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.lang.ScriptParser;
import de.selnenia.ewms.core.structure.SearchPolicy;
import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.VariableInstanceType;
import de.selnenia.ewms.core.variable.calculated.FormulaNode;
import de.selnenia.ewms.core.variable.calculated.dependencies.VariableInstanceExplicitDependency;
import de.selnenia.ewms.core.variable.custom.AlgorithmDescriptor;
import de.selnenia.ewms.core.variable.custom.AlgorithmParameter;
import de.selnenia.ui.concurrent.CallableTask;
import de.selnenia.ui.fx.cells.uimodel.UIModelListCell;
import de.selnenia.ui.fx.cells.uimodel.UIModelTreeCell;
import de.selnenia.ui.fx.layout.ProgressIndicatorPane;
import de.selnenia.ui.fx.utils.TaskUtils;
import de.selnenia.ui.fx.validator.Validators;
import de.selnenia.ui.model.UIModelElement;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Worker;
import javafx.geometry.Insets;
import javafx.geometry.VPos;
import javafx.scene.Scene;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

import jidefx.scene.control.decoration.DecorationPane;
import jidefx.scene.control.validation.ValidationEvent;
import jidefx.scene.control.validation.ValidationGroup;
import jidefx.scene.control.validation.ValidationMode;
import jidefx.scene.control.validation.ValidationUtils;

import org.controlsfx.dialog.Wizard;
import org.controlsfx.dialog.WizardPane;

public class AddOrEditDependenciesWizard extends Wizard {
	
	/**
	 * Preferred size shared by every page, so the wizard window keeps one size while paging.
	 */
	private static final double PREF_HEIGHT = 700;
	private static final double PREF_WIDTH = 800;
	
	/**
	 * Static uses the instances the user selected on the second page; Automatic looks up instances
	 * per destination object with the chosen search policy.
	 */
	enum DependencyLocationType {
		Static,
		Automatic;
		
		@Override
		public String toString() {
			switch (this) {
			case Static:
				return "Static";

			default:
				return "Automatic";
			}
		}
	}
	
	/**
	 * Holds the first page's filter value: the no-filter entry "", a normalized formula String, or
	 * an AlgorithmDescriptor. The second page reads it to suggest dependency keys.
	 */
	private final SimpleObjectProperty<Object> formula = new SimpleObjectProperty<Object>();
	/**
	 * Live selection list of the first page, not a snapshot, so the changes page sees the final
	 * selection.
	 */
	final ObservableList<VariableInstance> variableDstInstances;
	final SimpleStringProperty dependencyKey = new SimpleStringProperty();
	final SimpleObjectProperty<DependencyLocationType> locationType = new SimpleObjectProperty<>();
	/**
	 * Bound to the search policy combo only when the second page is entered, so it stays null
	 * until then.
	 */
	final SimpleObjectProperty<SearchPolicy> searchPolicy = new SimpleObjectProperty<>();
	final SimpleObjectProperty<Variable> dependencyVariable  = new SimpleObjectProperty<>();
	/**
	 * Live selected items of the second page's fixed instance list; they are used only when the
	 * location type is Static.
	 */
	final ObservableList<VariableInstance> fixedDependencyInstances;
	final SimpleBooleanProperty deleteOldInstaces = new SimpleBooleanProperty();
	final SimpleBooleanProperty deleteOldKeys = new SimpleBooleanProperty();
	
	/**
	 * Filled on the FX thread by the changes page each time it is entered, and read by the info
	 * page when applying changes.
	 */
	private final List<DependencyOperation> operations = new LinkedList<DependencyOperation>();
	
	public AddOrEditDependenciesWizard(Variable variable, Scene scene) {
		
		super(scene.getWindow());
		
		setTitle(String.format("%s dependencies ", variable));
		
		DstInstancesWizardPane firstPane = new DstInstancesWizardPane(variable);
		// The pane constructor has already set its filter, possibly preselecting the only formula,
		// so the binding picks up that value at once.
		formula.bind(firstPane.formulaFilter.valueProperty());
		variableDstInstances = firstPane.getDstInstances();

		DependenciesWizardPane secondPane = new DependenciesWizardPane(variable.getStructureClass());
		dependencyKey.bind(secondPane.keyName.valueProperty());
		locationType.bind(secondPane.locationType.valueProperty());
		dependencyVariable.bind(secondPane.dependencyVariable.valueProperty());
		// Taken from the selection model, so later selections on the page are visible through this
		// list.
		fixedDependencyInstances = secondPane.fixedInstances.getSelectionModel().getSelectedItems();
		
		DependenciesPreferencePane thirdPane = new DependenciesPreferencePane();
		deleteOldInstaces.bind(thirdPane.deleteSameInstances.selectedProperty());
		deleteOldKeys.bind(thirdPane.deleteSameKeys.selectedProperty());

		// Page order matters: the changes page reads properties bound from the first three pages,
		// and the info page reads the operations the changes page produced.
		setFlow(new LinearFlow(firstPane, secondPane, thirdPane, new ChangesWizardPane(), new InfoWizardPane()));
	}
	
	/**
	 * Returns the internal list itself; it holds the operations computed on the last visit to the
	 * changes page.
	 */
	public Collection<DependencyOperation> getOperations() {
		return operations;
	}
	
	/**
	 * Loads every instance of the variable and keeps the calculated and custom ones. It groups
	 * them by formula or algorithm and builds a tree of their structure objects with all
	 * ancestors. The list shows the instances that match both the filter and the selected subtree.
	 */
	private final static class DstInstancesWizardPane extends WizardPane {
		
		private final ComboBox<Object> formulaFilter = new ComboBox<>();
		private final TreeView<StructureObject> objectTreeView = new TreeView<>();
		private ListView<VariableInstance> dstInstancesView = new ListView<>();
		private ObservableList<VariableInstance> selectedInstances = dstInstancesView.getSelectionModel().getSelectedItems();
		
		/**
		 * Every calculated or custom instance, in load order; it is the pool used when the filter
		 * is "".
		 */
		private final List<VariableInstance> availableInstances = new LinkedList<>();
		/**
		 * Sorted set seeded with "" as the no-filter entry. It holds both strings and descriptors,
		 * so formula strings sort first and algorithm descriptors after them, by name and id.
		 */
		private final Set<Object> filterFormulas = new TreeSet<Object>(DstInstancesWizardPane::compareFilters);
		/**
		 * Maps a normalized formula string or descriptor to the instances that use it. Only keys
		 * also added to filterFormulas are stored here, so every non-empty filter entry has a
		 * list.
		 */
		private final Map<Object, List<VariableInstance>> formulaInstances = new HashMap<>();
		
		public DstInstancesWizardPane(Variable variable) {
			
			// Seeding "" gives the combo a no-filter entry, and compareFilters sorts it before any
			// other string.
			filterFormulas.add("");
			
			final GridPane grid;
			Label label;
			Map<StructureObject, TreeItem<StructureObject>> objectTree= new HashMap<>();
			{
				Transaction trx = Transactions.begin();
				try {
					LinkedList<StructureObject> objects = new LinkedList<>();
					for (VariableInstance instance : VariableInstanceDAO.getAll(trx, variable)) {
						// Instances of other types are skipped completely: they neither appear in
						// the list nor add objects to the tree.
						if (instance.getType() != VariableInstanceType.Calculated && instance.getType() != VariableInstanceType.Custom)
							continue;
						availableInstances.add(instance);
						instance.setVariable(variable);
						Object formulaObj;
						if (instance.getType() == VariableInstanceType.Calculated)
							formulaObj = instance.getResultCalculationFormula();
						else
							formulaObj = instance.getResultCustomAlgorithmId() != null ? AlgorithmDescriptorDAO.get(instance.getResultCustomAlgorithmId()) : null;
						if (formulaObj != null && !formulaObj.toString().trim().isEmpty()) {
							if (formulaObj instanceof String)
								formulaObj = formulaObj.toString().replaceAll("\r", " ").replaceAll("\n", " ").replaceAll("\t", " ");
							List<VariableInstance> fi = formulaInstances.get(formulaObj);
							if (fi == null) {
								fi = new LinkedList<>();
								formulaInstances.put(formulaObj, fi);
							}
							fi.add(instance);
							filterFormulas.add(formulaObj);
						}
						// The object is reloaded in this transaction so its parents are available
						// for building the tree.
						objects.add(StructureObjectDAO.get(trx, instance.getStructureObject().getId()));
					}
					
					// Build the object tree upwards, loading missing parents on demand
					while (!objects.isEmpty()) {
						StructureObject object = objects.removeFirst();
						TreeItem<StructureObject> treeItem = objectTree.get(object);
						if (treeItem == null) {
							treeItem = new TreeItem<>(object);
							objectTree.put(object, treeItem);
						}
						for (StructureObject parent : object.getParents()) {
							TreeItem<StructureObject> parentTreeItem = objectTree.get(parent);
							if (parentTreeItem == null) {
								parent = StructureObjectDAO.get(trx, parent.getId());
								parentTreeItem = new TreeItem<>(parent);
								objects.add(parent);
								objectTree.put(parent, parentTreeItem);
							}
							parentTreeItem.getChildren().add(treeItem);
						}
					}
					
				} finally {
					// The transaction is closed even if a load fails, before any control is built.
					Transactions.close(trx);
				}

				grid = new GridPane();
				grid.setHgap(10);
				grid.setVgap(5);
				grid.setPadding(new Insets(5));
								
				label = new Label(String.format("Select instances of %s to insert depencencies (i.e. formula parameters)", variable));
				label.setPadding(new Insets(15));
				label.setStyle("-fx-font-weight: bold;");
				GridPane.setColumnSpan(label, 2);
				
				grid.addRow(0, label);
				
			}
			{
				
				// Items come from the sorted set, so "" is first, formula strings follow, and
				// descriptors come last.
				formulaFilter.getItems().setAll(filterFormulas);
				formulaFilter.getSelectionModel().select("");
				formulaFilter.setMaxWidth(Double.MAX_VALUE);
				GridPane.setHgrow(formulaFilter, Priority.ALWAYS);
				// Changing the filter rebuilds the instance list; so does changing the tree
				// selection below.
				formulaFilter.valueProperty().addListener((o1, ov, nv) -> updateInstances());
				GridPane.setHgrow(formulaFilter, Priority.ALWAYS);
				
				label = new Label("Formula");
				GridPane.setValignment(label, VPos.BASELINE);
				grid.addRow(1, label, formulaFilter);
				
				objectTreeView.setCellFactory(tv -> new UIModelTreeCell());
				objectTreeView.setShowRoot(false);
				TreeItem<StructureObject> root = new TreeItem<>();
				
				// Items that never got a parent are the top-level ancestors; they hang under a
				// hidden root so several trees can show together.
				for (TreeItem<StructureObject> treeItem : objectTree.values()) {
					if (treeItem.getParent() == null)
						root.getChildren().add(treeItem);
				}
				objectTreeView.setRoot(root);
				objectTreeView.setPrefHeight(150);
				objectTreeView.getSelectionModel().selectedItemProperty().addListener((o,ov,nv) -> updateInstances());
				
				label = new Label("Objects");
				GridPane.setValignment(label, VPos.BASELINE);
				grid.addRow(2, label, objectTreeView);
								
				dstInstancesView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
				dstInstancesView.setCellFactory(lv -> new UIModelListCell());
				// The check accepts only a VariableInstance as new value, so with nothing selected
				// the message is shown.
				ValidationUtils.install(dstInstancesView, Validators.createValidator(
						(o1, ov, nv) -> nv instanceof VariableInstance,
						"Select at least one variable instance as destination for dependencies"));
				
				label = new Label("Instances");
				GridPane.setValignment(label, VPos.BASELINE);
				GridPane.setVgrow(dstInstancesView, Priority.ALWAYS);
				grid.addRow(3, label, dstInstancesView);
			}
			setContent(new DecorationPane(grid));
			
			setPrefWidth(PREF_WIDTH);
			setPrefHeight(PREF_HEIGHT);
			
			// Fills the list before any filter or object is chosen, so at first it shows all
			// available instances.
			updateInstances();
			
			// A size of 2 means "" plus exactly one real formula. For example, if all instances
			// use "x*2", that formula is preselected and the value listener refreshes the list.
			if (filterFormulas.size() == 2)
				formulaFilter.setValue(formulaFilter.getItems().get(1));
		
			// Forces validation right away so the empty-selection message appears when the page
			// opens.
			ValidationUtils.forceValidate(dstInstancesView, ValidationMode.ON_FLY);
		}

		private ObservableList<VariableInstance> getDstInstances() {
			return selectedInstances;
		}
		
		/**
		 * Orders strings before descriptors. Strings use natural order and descriptors compare by
		 * name, then by id, both through String.valueOf, so a null name compares as "null". Two
		 * descriptors with equal name and id give 0, and the TreeSet keeps only the first.
		 */
		private static int compareFilters(Object a, Object b) {
			if (a instanceof String && b instanceof String)
				return ((String) a).compareTo((String) b);
			if (a instanceof String)
				return -1;
			if (b instanceof String)
				return 1;
			AlgorithmDescriptor da = (AlgorithmDescriptor) a;
			AlgorithmDescriptor db = (AlgorithmDescriptor) b;
			int result = String.valueOf(da.getName()).compareTo(String.valueOf(db.getName()));
			return result != 0 ? result : String.valueOf(da.getId()).compareTo(String.valueOf(db.getId()));
		}
		
		/**
		 * Picks the pool for the current filter and keys it by structure object, so only the last
		 * instance for each object is kept. With an object selected, a breadth-first walk over its
		 * subtree collects the instance of each object found. With no object selected, the whole
		 * filtered list is shown.
		 */
		private void updateInstances() {
			List<VariableInstance> instances = new LinkedList<>();
			// "" selects all available instances; any other entry comes from filterFormulas and so
			// has a list in formulaInstances.
			List<VariableInstance> filteredFormulaInstances = formulaFilter.getSelectionModel().getSelectedItem().equals("") ? availableInstances : formulaInstances.get(formulaFilter.getValue());
			Map<StructureObject, VariableInstance> instancesPool = new HashMap<>();
			for (VariableInstance instance : filteredFormulaInstances)
				instancesPool.put(instance.getStructureObject(), instance);
			if (objectTreeView.getSelectionModel().getSelectedItem() != null) {
				LinkedList<TreeItem<StructureObject>> objectPool = new LinkedList<>();
				objectPool.add(objectTreeView.getSelectionModel().getSelectedItem());
				
				while (!objectPool.isEmpty()) {
					TreeItem<StructureObject> ti = objectPool.removeFirst();
					VariableInstance instance = instancesPool.get(ti.getValue());
					if (instance != null)
						instances.add(instance);
					objectPool.addAll(ti.getChildren());
				}
			} else
				instances.addAll(filteredFormulaInstances);
			
			dstInstancesView.getItems().setAll(instances);
		}
		
		/**
		 * Drops any earlier page's binding, then keeps Next disabled while no destination instance
		 * is selected.
		 */
		public void onEnteringPage(Wizard wizard) {
			wizard.invalidProperty().unbind();
			wizard.invalidProperty().bind(Bindings.isEmpty(selectedInstances));
		}
	}
	
	/**
	 * Collects the dependency settings. The key is editable, with suggestions from the formula.
	 * The object class narrows the variable list, and the variable feeds the fixed instance list.
	 * The location type switches between the fixed list and the search policy.
	 */
	private final static class DependenciesWizardPane extends WizardPane {
		
		private final ComboBox<String> keyName = new ComboBox<>();
		private final ComboBox<DependencyLocationType> locationType = new ComboBox<>(FXCollections.observableArrayList(DependencyLocationType.values()));
		private final ComboBox<StructureClass> dependencyClass = new ComboBox<StructureClass>();
		private final ComboBox<Variable> dependencyVariable = new ComboBox<Variable>();
		private final ComboBox<SearchPolicy> searchPolicyCb = new ComboBox<SearchPolicy>();
		private final Label fixedInstancesLabel = new Label("Fixed instances");
		private final ListView<VariableInstance> fixedInstances = new ListView<>();
		
		public DependenciesWizardPane(StructureClass sourceClass) {
			
			final GridPane grid;
			
			Label label;
			{
				grid = new GridPane();
				grid.setHgap(10);
				grid.setVgap(5);
				grid.setPadding(new Insets(5));
								
				label = new Label(String.format("Select dependencies references"));
				label.setPadding(new Insets(15));
				label.setStyle("-fx-font-weight: bold;");
				GridPane.setColumnSpan(label, 2);
												
				grid.addRow(0, label);
			}
			{
				label = new Label("Key");
				
				keyName.setEditable(true);;
				GridPane.setHgrow(keyName, Priority.ALWAYS);
				keyName.setMaxWidth(Double.MAX_VALUE);
				// Trims the key, then rejects keys containing a space or a comma, and keys that
				// parse as a number. If parsing throws, the catch returns OK. Example: "x1" throws
				// and passes, "3.5" is an error, " x " passes after trimming, and an empty key is
				// only a warning.
				ValidationUtils.install(keyName, (validationObject) -> {
					Object nv = validationObject.getNewValue();
					if (nv == null || ((String)nv).isEmpty())
						return new ValidationEvent(ValidationEvent.VALIDATION_WARNING, 1, "Dependency key schold be not empty");
					try {
						String text = ((String)nv).trim();
						if (text.contains(" ") || text.contains(","))
							return new ValidationEvent(ValidationEvent.VALIDATION_ERROR, 0, "Key schould not contain empty chars or ','");
						Double.parseDouble(text);
						return new ValidationEvent(ValidationEvent.VALIDATION_ERROR, 0, "Dependency key must be not a number");
					} catch (Exception exc) {
						return ValidationEvent.OK;
					}
				});
				GridPane.setHgrow(keyName, Priority.ALWAYS);
				
				grid.addRow(1, label, keyName);
			}
			{
				label = new Label("Object class");
				
				final Transaction trx = Transactions.begin();
				try {
					// Classes are loaded once, when the page is built.
					dependencyClass.getItems().addAll(StructureClassDAO.getAll(trx));
				} finally {
					Transactions.close(trx);
				}
				// A new class replaces the variable list with that class's variables. The selected
				// variable is cleared if it is no longer in the list, and both dependent controls
				// are revalidated.
				dependencyClass.valueProperty().addListener((o,ov,nv) -> {
					final Transaction td = Transactions.begin();
					try {
						if (nv != null) {
							dependencyVariable.getItems().setAll(StructureClassDAO.getAllVariables(td, dependencyClass.getValue().getId()));
							if (dependencyVariable.getValue() != null && !dependencyVariable.getItems().contains(dependencyVariable.getValue()))
								dependencyVariable.setValue(null);
						} else
							dependencyVariable.getItems().clear();
						
						ValidationUtils.forceValidate(dependencyVariable, ValidationMode.ON_FLY);
						ValidationUtils.forceValidate(fixedInstances, ValidationMode.ON_FLY);
						
					} finally {
						Transactions.close(td);
					}
				});
				
				dependencyClass.setMaxWidth(Double.MAX_VALUE);
				GridPane.setHgrow(dependencyClass, Priority.ALWAYS);

				ValidationUtils.install(dependencyClass, Validators.createNotEmptyValidator("Select class to update variables filter"));
				
				grid.addRow(2, label, dependencyClass);
			}
			{

				label = new Label("Variable");
				
				// A new variable reloads the fixed instance list and revalidates it.
				dependencyVariable.valueProperty().addListener((o,ov,nv) -> {
					updateFixedInstacesList();
					ValidationUtils.forceValidate(fixedInstances, ValidationMode.ON_FLY);
				});
				dependencyVariable.setMaxWidth(Double.MAX_VALUE);
				
				GridPane.setHgrow(dependencyVariable, Priority.ALWAYS);
				
				ValidationUtils.install(dependencyVariable, Validators.createNotEmptyValidator("Select dependency variable"));

				grid.addRow(3, label, dependencyVariable);
			}
			{
				label = new Label("Instance location");
				
				// Static is the default, which is why the search policy starts disabled below.
				locationType.setValue(DependencyLocationType.Static);
				GridPane.setHgrow(locationType, Priority.ALWAYS);
				locationType.setMaxWidth(Double.MAX_VALUE);
								
				grid.addRow(4, label, locationType);
			}
			{
				label = new Label("Search Policy");
				
				searchPolicyCb.getItems().setAll(SearchPolicy.values());
				searchPolicyCb.setValue(SearchPolicy.Auto);
				// Auto is preselected and only used with Automatic location; the location listener
				// enables the combo for Automatic and disables it for Static.
				searchPolicyCb.setDisable(true);
				
				GridPane.setHgrow(searchPolicyCb, Priority.ALWAYS);
				grid.addRow(5, label, searchPolicyCb);
			}
			{
				
				// A location change reloads or clears the fixed list, revalidates it, and toggles
				// the search policy combo.
				locationType.valueProperty().addListener((o,ov,nv) -> {
					updateFixedInstacesList();
					ValidationUtils.forceValidate(fixedInstances, ValidationMode.ON_FLY);
					
					searchPolicyCb.setDisable(nv == DependencyLocationType.Static);
				});
				
				
				GridPane.setValignment(fixedInstancesLabel, VPos.BASELINE);
				
				fixedInstances.setCellFactory(lv -> new UIModelListCell());
				fixedInstances.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
				// Automatic location always passes; Static location passes only when a fixed
				// instance is selected.
				ValidationUtils.install(fixedInstances, Validators.createValidator(
						(o, ov, nv) -> {
							if (DependencyLocationType.Automatic == locationType.getValue())
								return true;
							else if (nv instanceof VariableInstance)
								return true;
							
							return false;
						}, "Select static instances to add as dependency"));
				GridPane.setVgrow(fixedInstances, Priority.ALWAYS);

				grid.addRow(6, fixedInstancesLabel, fixedInstances);
			}
			
			setContent(new DecorationPane(grid));
			
			setPrefWidth(PREF_WIDTH);
			setPrefHeight(PREF_HEIGHT);

		}
				
		/**
		 * Automatic clears and disables the fixed list. Static enables it and loads every instance
		 * of the chosen variable, or clears it if no variable is chosen.
		 */
		private void updateFixedInstacesList() {
			if (DependencyLocationType.Automatic == locationType.getValue()) {
				fixedInstances.getItems().clear();
				fixedInstancesLabel.setDisable(true);
				fixedInstances.setDisable(true);
			} else {
				
				fixedInstancesLabel.setDisable(false);
				fixedInstances.setDisable(false);

				Variable var = dependencyVariable.getValue();
				if (var != null) {
					Transaction trx = Transactions.begin();
					try {
						fixedInstances.getItems().setAll(Arrays.asList(VariableInstanceDAO.getAll(trx, var)));
					} finally {						
						Transactions.close(trx);
					}
				}
				else 
					fixedInstances.getItems().clear();
			}
		}
		
		/**
		 * Next is tied to the validation of the four inputs. Key suggestions are refreshed from
		 * the first page's filter: argument names parsed from a formula string, or an algorithm's
		 * parameter keys sorted alphabetically. With "" selected, the suggestions stay as they
		 * were. A parse failure is printed and also leaves them unchanged.
		 */
		public void onEnteringPage(Wizard wizard) {
			wizard.invalidProperty().unbind();
			
			ValidationGroup validationGroup = new ValidationGroup(keyName, dependencyClass, dependencyVariable, fixedInstances);
			wizard.invalidProperty().bind(validationGroup.invalidProperty());
			
			AddOrEditDependenciesWizard depWizard = (AddOrEditDependenciesWizard) wizard;
			
			try {
				Object formulaObj = depWizard.formula.get();
				if (formulaObj instanceof String) {
					FormulaNode formulaNode = ScriptParser.parseFormula(formulaObj.toString());
					keyName.getItems().setAll(formulaNode.getAllArgs());
				} else if (formulaObj instanceof AlgorithmDescriptor) {
					AlgorithmDescriptor descr = (AlgorithmDescriptor)formulaObj;
					Set<String> keys = new TreeSet<>();
					for (AlgorithmParameter param : descr.getParameters()) {
						keys.add(param.getKey());
					}
					keyName.getItems().setAll(keys);
				}
			} catch (Exception exc) {
				exc.printStackTrace();
			}
			
			// The search policy is bound here, not in the wizard constructor, so it is only set
			// once this page has been shown.
			depWizard.searchPolicy.bind(searchPolicyCb.valueProperty());

			ValidationUtils.forceValidate(keyName, ValidationMode.ON_FLY);
			ValidationUtils.forceValidate(dependencyClass, ValidationMode.ON_FLY);
			ValidationUtils.forceValidate(dependencyVariable, ValidationMode.ON_FLY);
			ValidationUtils.forceValidate(fixedInstances, ValidationMode.ON_FLY);
			
		}
	}
	/**
	 * Both options start checked; the changes page reads them through the wizard's
	 * deleteOldInstaces and deleteOldKeys properties.
	 */
	private final static class DependenciesPreferencePane extends WizardPane {
		
		private final CheckBox deleteSameInstances =  new CheckBox("Delete old dependencies with same dependency instance");
		private final CheckBox deleteSameKeys =  new CheckBox("Delete old dependencies with same dependency key");
		
		public DependenciesPreferencePane() {
			
			VBox box = new VBox(5);
			box.setPadding(new Insets(5));
						
			Label label = new Label(String.format("Dependency insertment preferences"));
			label.setPadding(new Insets(15));
			label.setStyle("-fx-font-weight: bold;");
			box.getChildren().add(label);
			
			deleteSameInstances.setSelected(true);
			box.getChildren().add(deleteSameInstances);
			
			deleteSameKeys.setSelected(true);
			box.getChildren().add(deleteSameKeys);
			
			setContent(box);
			
			setPrefWidth(PREF_WIDTH);
			setPrefHeight(PREF_HEIGHT);
		}
		
		/**
		 * This page never blocks Next.
		 */
		public void onEnteringPage(Wizard wizard) {
			wizard.invalidProperty().unbind();
			wizard.setInvalid(false);
		}
	}
	
	/**
	 * Shows the add and delete operations grouped by destination instance. The operations are
	 * recomputed in a background task each time the page is entered.
	 */
	final static class ChangesWizardPane extends WizardPane {
		
		private final GridPane grid = new GridPane();
		private final TreeItem<UIModelElement> addRootItem = new TreeItem<>();
		private final TreeItem<UIModelElement> deleteRootItem = new TreeItem<>();
		private final TreeView<UIModelElement> addChangesView = new TreeView<>(addRootItem);
		private final TreeView<UIModelElement> deleteChangesView = new TreeView<>(deleteRootItem);
		/**
		 * The indicator wraps the grid, so the trees are covered while the operations are
		 * computed.
		 */
		private final ProgressIndicatorPane progressIndicator = new ProgressIndicatorPane(grid);
		
		public ChangesWizardPane() {
			
			Label label;
			VBox box = new VBox(5);
			box.setPadding(new Insets(5));
						
			label = new Label(String.format("Execute following changes?"));
			label.setPadding(new Insets(15));
			label.setStyle("-fx-font-weight: bold;");
			
			grid.setHgap(10);
			grid.setVgap(5);
			
			Label addChangesLabel = new Label("Insert dependencies");
			GridPane.setValignment(addChangesLabel, VPos.BASELINE);
			
			addChangesView.setShowRoot(false);
			addChangesView.setCellFactory(tv -> new UIModelTreeCell());
			GridPane.setVgrow(addChangesView, Priority.ALWAYS);
			GridPane.setHgrow(addChangesView, Priority.ALWAYS);
			grid.addRow(0, addChangesLabel, addChangesView);

			Label deleteChangesLabel = new Label("Delete dependencies");
			GridPane.setValignment(deleteChangesLabel, VPos.BASELINE);
			
			deleteChangesView.setShowRoot(false);
			deleteChangesView.setCellFactory(tv -> new UIModelTreeCell());
			deleteChangesView.setPrefHeight(200);
			GridPane.setHgrow(deleteChangesView, Priority.ALWAYS);
			grid.addRow(1, deleteChangesLabel, deleteChangesView);
			
			VBox.setVgrow(progressIndicator, Priority.ALWAYS);
			box.getChildren().addAll(label, progressIndicator);
			
			setContent(box);
			
			setPrefWidth(PREF_WIDTH);
			setPrefHeight(PREF_HEIGHT);
		}
		
		/**
		 * Clears the trees and the shared operations list, so a revisit never adds to results from
		 * an earlier visit.
		 */
		public void onEnteringPage(Wizard wizard) {
			addRootItem.getChildren().clear();
			deleteRootItem.getChildren().clear();
			
			final AddOrEditDependenciesWizard depWizard = (AddOrEditDependenciesWizard) wizard;
			
			depWizard.operations.clear();
			
			// Next stays disabled until the computed operations have been delivered.
			wizard.invalidProperty().unbind();
			wizard.setInvalid(true);
			
			final CallableTask<Map<VariableInstance, List<DependencyOperation>>> computeOperationsTask = new CallableTask<Map<VariableInstance,List<DependencyOperation>>>() {

				@Override
				public Map<VariableInstance, List<DependencyOperation>> call() throws Exception {
					Map<VariableInstance, List<DependencyOperation>> result = new LinkedHashMap<>();

					boolean deleteDepsWithSameKey = depWizard.deleteOldKeys.get();
					boolean deleteSameInstancesDeps = depWizard.deleteOldInstaces.get();
					DependencyLocationType locationType = depWizard.locationType.get();
					final Variable depVariable = depWizard.dependencyVariable.get();
									
					final Transaction trx = Transactions.begin();
					try {
						for (VariableInstance dstInstance : ((AddOrEditDependenciesWizard)wizard).variableDstInstances) {

							List<DependencyOperation> operations = new LinkedList<>();	

							// The key is trimmed and a blank key becomes null, so "  " counts as
							// no key and matches old dependencies whose key is null.
							String newKey = depWizard.dependencyKey.get();
							if (newKey != null) {
								newKey = newKey.trim();
								if (newKey.isEmpty())
									newKey = null;
							}
							// Static: each destination gets one add operation per selected fixed
							// instance, and those instance objects are reused across destinations.
							if (locationType == DependencyLocationType.Static) {
								for (VariableInstance depInstance : depWizard.fixedDependencyInstances) {
									depInstance.setVariable(depVariable);
									VariableInstanceExplicitDependency newDep = new VariableInstanceExplicitDependency(dstInstance, depInstance, newKey);
									
									operations.add(new DependencyOperation(newDep, false));
								}
							} else {
								
								// Automatic: instances are searched from the destination's own
								// structure object, and the set skips any instance the search
								// returns twice.
								Set<VariableInstance> newDependencies = new HashSet<>();
								for (VariableInstance depInstance : VariableDAO.findInstances(trx, depVariable, dstInstance.getStructureObject(), depWizard.searchPolicy.get())) {
									if (newDependencies.contains(depInstance))
										continue;
									newDependencies.add(depInstance);
									
									depInstance.setVariable(depVariable);
									VariableInstanceExplicitDependency newDep = new VariableInstanceExplicitDependency(dstInstance, depInstance, newKey);
									operations.add(new DependencyOperation(newDep, false));
								}
							}
							// Each existing dependency's target is reloaded together with its
							// variable before the target is compared with the new operations
							// below.
							for (VariableInstanceExplicitDependency oldDependency : dstInstance.getDependencies()) {
								VariableInstance dependentOn = VariableInstanceDAO.get(trx, oldDependency.getDependentOn().getId());
								dependentOn.setVariable(VariableDAO.get(trx, dependentOn.getVariable().getId()));
								oldDependency.setDependentOn(dependentOn);

								// A key match is both keys null or both equal. Example with new
								// key "x": an old key "x" is deleted, while an old key "y" falls
								// through to the instance check.
								if (deleteDepsWithSameKey && (newKey == null && oldDependency.getKey() == null || newKey != null && newKey.equals(oldDependency.getKey()))) {
									DependencyOperation deleteOperation = new DependencyOperation(oldDependency, true);
									operations.add(deleteOperation);
								} else if (deleteSameInstancesDeps) {
									// Remove old dependencies pointing to an instance that gets a new dependency
									Collection<DependencyOperation> delOperations = new LinkedList<>();
									// Queues one delete for each pending add that targets the same
									// instance. The deletes go into a separate list because adding
									// to operations while iterating over it would throw
									// ConcurrentModificationException.
									for (DependencyOperation operation : operations) {
										if (!operation.isDelete() && operation.getDependency().getDependentOn().equals(oldDependency.getDependentOn())) {
											DependencyOperation deleteOperation = new DependencyOperation(oldDependency, true);
											delOperations.add(deleteOperation);
										}
									}

									operations.addAll(delOperations);
								}
							}
							
							// LinkedHashMap keeps the destinations in selection order for the
							// trees.
							result.put(dstInstance, operations);
						}
						return result;
					} finally {
						Transactions.close(trx);
					}
				}
			};
						
			// Only a successful run is used; after a failure Next stays disabled.
			TaskUtils.<Map<VariableInstance, List<DependencyOperation>>>executeUITask(progressIndicator, computeOperationsTask).consumeResult((state, value) -> {
				if (state != Worker.State.SUCCEEDED)
					return;
				
				Map<VariableInstance, List<DependencyOperation>> result = (Map<VariableInstance, List<DependencyOperation>>)value;
				
				// Tree and list updates run on the FX thread, and this is also where the wizard's
				// operations list is filled.
				Platform.runLater(() -> {
					for (Map.Entry<VariableInstance, List<DependencyOperation>> entry : result.entrySet()) {
						VariableInstance dstInstance = entry.getKey();
						TreeItem<UIModelElement> dstInstanceAddItem = new TreeItem<>(dstInstance);
						TreeItem<UIModelElement> dstInstanceDeleteItem = new TreeItem<>(dstInstance);
						
						for (DependencyOperation depOperation : entry.getValue()) {

							TreeItem<UIModelElement> depOperationItem = new TreeItem<>(depOperation);

							if (depOperation.isDelete())
								dstInstanceDeleteItem.getChildren().add(depOperationItem);
							else
								dstInstanceAddItem.getChildren().add(depOperationItem);
							
							depWizard.operations.add(depOperation);
						}
						
						dstInstanceAddItem.setExpanded(true);
						dstInstanceDeleteItem.setExpanded(true);
						addRootItem.getChildren().add(dstInstanceAddItem);	
						// Every destination gets an add node, even with no children, but a delete
						// node only if something is deleted.
						if (!dstInstanceDeleteItem.getChildren().isEmpty())
							deleteRootItem.getChildren().add(dstInstanceDeleteItem);
					}
					// If the user has already moved to another page, that page has bound the
					// invalid property, and it must not be overwritten here.
					if (!depWizard.invalidProperty().isBound())
						depWizard.setInvalid(false);
				});
			});
		}
	}
	
	/**
	 * Applies the computed operations once, on entering the page, and then shows a success label
	 * or the error message.
	 */
	final static class InfoWizardPane extends WizardPane {

		private TextFlow errorInfo = new TextFlow();
		private Label successLabel = new Label("Success!");
		private BorderPane container = new BorderPane();
		
		ProgressIndicatorPane progressIndicatorPane = new ProgressIndicatorPane(container);
		
		public InfoWizardPane() {
			successLabel.setStyle("-fx-font-weight: bold; -fx-font-size:16px;");
			errorInfo.setPadding(new Insets(10));

			setContent(progressIndicatorPane);
			
			setPrefWidth(PREF_WIDTH);
			setPrefHeight(PREF_HEIGHT);
		}

		public void onEnteringPage(Wizard wizard) {
			final AddOrEditDependenciesWizard depWizard = (AddOrEditDependenciesWizard) wizard;
			
			progressIndicatorPane.setProgress(0);
			container.setCenter(null);
			progressIndicatorPane.showIndicator();
			
			final List<VariableInstanceExplicitDependency> depsToDelete = new LinkedList<>();
			final List<VariableInstanceExplicitDependency> depsToInsert = new LinkedList<>();

			// Splits the operations so that all deletes run before all inserts within the same
			// transaction.
			for (DependencyOperation operation : depWizard.operations) {
				if (operation.isDelete())
					depsToDelete.add(operation.getDependency());
				else
					depsToInsert.add(operation.getDependency());
			}
			
			final CallableTask<OperationResult> updateDependencies = new CallableTask<OperationResult>() {

				@Override
				public OperationResult call() throws Exception {
					Transaction trx = Transactions.begin();
					try {
						// Progress is updated through runLater because this code runs on the
						// task's worker thread; the steps are 0.2, 0.4 and then 1.0 after the
						// commit.
						VariableInstanceDependencyDAO.deleteAll(trx, depsToDelete.toArray(new VariableInstanceExplicitDependency[0]));
						Platform.runLater(() -> progressIndicatorPane.setProgress(0.2));
						VariableInstanceDependencyDAO.saveAll(trx, depsToInsert.toArray(new VariableInstanceExplicitDependency[0]));
						Platform.runLater(() -> progressIndicatorPane.setProgress(0.4));
				
						Transactions.commitAsync(trx);
						Platform.runLater(() -> progressIndicatorPane.setProgress(1.0));
						
						return OperationResult.SUCCESS;

					} catch(DAOOperationException exc) {
						Transactions.rollback(trx);
						return exc.getOperationResult();
					} finally {
						Transactions.close(trx);
					}
				}
			};
			
			// No progress pane is passed here; this page drives its own indicator by hand.
			TaskUtils.<OperationResult>executeUITask(null, updateDependencies).consumeResult((state, value) -> {
				if (state != Worker.State.SUCCEEDED)
					return;
				
				OperationResult result = (OperationResult)value;
				
				Platform.runLater(() -> {
					if (result.getType() == ResultType.Success) 
						container.setCenter(successLabel);
					else {
						Text messageText = new Text(result.getMessage());
						messageText.setFill(Color.DARKRED);
						messageText.setFont(Font.font("Helvetica", FontWeight.BOLD, 12));
						if (result.getInternalMessage() == null)
							errorInfo.getChildren().setAll(messageText);
						else {
							// The internal message goes on its own line, indented with a tab,
							// below the main message.
							Text pathText = new Text(new StringBuilder("\r\n\t").append(result.getInternalMessage()).toString());
							errorInfo.getChildren().setAll(messageText, pathText);
						}
						container.setCenter(errorInfo);
					}
					progressIndicatorPane.hideIndicator();
				});
			});
				
			// Runs right after the task is submitted, on the FX thread, resetting the shown
			// progress before the worker's updates arrive.
			progressIndicatorPane.setProgress(0);
		}
	}
}
