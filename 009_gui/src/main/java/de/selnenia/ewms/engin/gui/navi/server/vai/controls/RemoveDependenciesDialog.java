/*
 * Lets the user choose which explicit dependencies of the given instances to remove. The
 * constructor loads every dependency inside one transaction and groups them by key and by
 * dependent-on variable. The two groupings fill a key combo box and a variable combo box. Each
 * change to either combo reruns the filter and rebuilds the tree of pending deletions, which
 * groups them by source instance. After OK, getDeleteDeps gives the dependencies that matched the
 * last filter.
 */
package de.selnenia.ewms.engin.gui.navi.server.vai.controls;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.variable.VariableDAO;
import de.selnenia.ewms.core.client.variable.VariableInstanceDAO;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.calculated.dependencies.VariableInstanceExplicitDependency;
import de.selnenia.ui.fx.cells.uimodel.UIModelListCell;
import de.selnenia.ui.fx.cells.uimodel.UIModelTreeCell;
import de.selnenia.ui.model.UIModelElement;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.VPos;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.stage.Window;

public class RemoveDependenciesDialog extends Dialog<ButtonType> {
	
	/**
	 * Every dependency loaded in the constructor; the filter only reads it and never changes it.
	 */
	private final Collection<VariableInstanceExplicitDependency> allDependencies = new LinkedList<>();
	/**
	 * The current filter result, cleared and refilled by updateDeleteDeps each time a filter
	 * changes.
	 */
	private final Collection<VariableInstanceExplicitDependency> deleteDependencies = new LinkedList<>();
	
	/**
	 * TreeMaps keep the key and variable choices in natural order, so Variable must be comparable
	 * for vars to work.
	 */
	private final Map<String, List<VariableInstanceExplicitDependency>> keys = new TreeMap<>();
	private final Map<Variable, List<VariableInstanceExplicitDependency>> vars = new TreeMap<>();
	
	private final TreeItem<UIModelElement> deleteChangesRoot = new TreeItem<>();

	private final ObservableValue<String> keyProperty;
	private final ObservableValue<Variable> variableProperty;
	
	public RemoveDependenciesDialog(Window win, Collection<VariableInstance> instances) {
		Transaction trx = Transactions.begin();
		try {
			for(VariableInstance instance : instances) {
				for(VariableInstanceExplicitDependency dep : instance.getDependencies()) {

					// A null or empty key is grouped under "", which is also the value the key
					// combo uses for "no key filter".
					String key = dep.getKey() == null || dep.getKey().isEmpty() ? "" : dep.getKey();
					// The dependent-on instance and its variable are reloaded in this transaction
					// so that getVariable returns the loaded variable, which is then used as a map
					// key and in the filter's equals check.
					VariableInstance di = VariableInstanceDAO.get(trx, dep.getDependentOn().getId());
					di.setVariable(VariableDAO.get(trx, di.getVariable().getId()));
					dep.setDependentOn(di);
					Variable var = dep.getDependentOn().getVariable();
					
					List<VariableInstanceExplicitDependency> keyDeps = keys.get(key);
					if(keyDeps == null) {
						keyDeps = new LinkedList<>();
						keys.put(key, keyDeps);
					}
					keyDeps.add(dep);
					
					List<VariableInstanceExplicitDependency> varDeps = vars.get(var);
					if(varDeps == null) {
						varDeps = new LinkedList<>();
						vars.put(var, varDeps);
					}
					varDeps.add(dep);
					
					
					allDependencies.add(dep);
				}
			}
		}finally {
			Transactions.close(trx);
		}
		
		GridPane grid = new GridPane();
		grid.setHgap(10);
		grid.setVgap(5);
		grid.setPadding(new Insets(5));
		grid.setPrefWidth(600);
		
		ObservableList<String> keysList = FXCollections.observableArrayList(keys.keySet());
		// This makes sure a "no key filter" entry always exists; when "" is already a key, the
		// TreeMap has already sorted it first.
		if(!keysList.contains(""))
			keysList.add(0, "");
		ComboBox<String> keysCb = new ComboBox<>(keysList);
		keysCb.setValue("");
		keysCb.setMaxWidth(Double.MAX_VALUE);
		GridPane.setHgrow(keysCb, Priority.ALWAYS);
		this.keyProperty = keysCb.valueProperty();
		keyProperty.addListener((o, ov, nv) -> updateChangesView());
		grid.addRow(0, new Label("Dep. Key"), keysCb);
		
		
		ObservableList<Variable> variablesList = FXCollections.observableArrayList(vars.keySet());
		// The placeholder goes first and is preselected, so the dialog opens with no variable
		// filter.
		variablesList.add(0, NULL_VARIABLE);
		ComboBox<Variable> variablesCb = new ComboBox<>(variablesList);
		variablesCb.setButtonCell(new UIModelListCell());
		variablesCb.setCellFactory(cf -> new UIModelListCell());
		variablesCb.setValue(NULL_VARIABLE);
		variablesCb.setMaxWidth(Double.MAX_VALUE);
		GridPane.setHgrow(variablesCb, Priority.ALWAYS);
		this.variableProperty = variablesCb.valueProperty();
		this.variableProperty.addListener((o, ov, nv) -> updateChangesView());
		grid.addRow(1, new Label("Dep. Variable"), variablesCb);
		
		
		Label deleteChangesLabel = new Label("Changes");
		GridPane.setValignment(deleteChangesLabel, VPos.BASELINE);
	
		TreeView<UIModelElement> deleteChangesView = new TreeView<>(deleteChangesRoot);
		deleteChangesView.setShowRoot(false);
		deleteChangesView.setCellFactory(cf -> new UIModelTreeCell());

		GridPane.setHgrow(deleteChangesView, Priority.ALWAYS);
		GridPane.setVgrow(deleteChangesView, Priority.ALWAYS);
		
		grid.addRow(2, deleteChangesLabel, deleteChangesView);
		// Filled once before the dialog is shown; with both filters at their defaults, every
		// loaded dependency is listed.
		updateChangesView();
		getDialogPane().setContent(grid);
		getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.OK);
		
		initOwner(win);
	}
	
	
	private void updateDeleteDeps() {
		deleteDependencies.clear();
		for(VariableInstanceExplicitDependency dep : this.allDependencies) {
			// A dependency matches when the key filter is "" or equals its key, and the variable
			// filter is null, the placeholder, or equal to its dependent-on variable. For example,
			// key "A" with the placeholder selects every dependency keyed "A", whatever it points
			// at. With key "", any dependency whose stored key is null still matches.
			if(("".equals(this.keyProperty.getValue()) || this.keyProperty.getValue().equals(dep.getKey())) 
					&& (this.variableProperty.getValue() == null || this.variableProperty.getValue() == NULL_VARIABLE || dep.getDependentOn().getVariable().equals(this.variableProperty.getValue()))) {
				deleteDependencies.add(dep);
			}
		}
	}
	
	/**
	 * Groups the current matches under one expanded tree item per source instance, ordered by a
	 * TreeMap, and adds one delete operation per dependency.
	 */
	private void updateChangesView() {
		updateDeleteDeps();
		
		Map<VariableInstance, TreeItem<UIModelElement>> sourceInstances = new TreeMap<>();
			
		for(VariableInstanceExplicitDependency delDep : this.deleteDependencies) {
			TreeItem<UIModelElement> sourceInstanceTI = sourceInstances.get(delDep.getVariableInstance());
			
			if(sourceInstanceTI == null) {
				sourceInstanceTI = new TreeItem<UIModelElement>(delDep.getVariableInstance());
				sourceInstances.put(delDep.getVariableInstance(), sourceInstanceTI);
				sourceInstanceTI.setExpanded(true);
			}
			
			sourceInstanceTI.getChildren().add(new TreeItem<UIModelElement>(new DependencyOperation(delDep, true)));	
		}
		// setAll replaces the old groups, so a view refreshed after a narrower filter drops
		// entries that no longer match.
		this.deleteChangesRoot.getChildren().setAll(sourceInstances.values());
	}
	
	/**
	 * This returns the live collection itself, so its contents change whenever the filters change.
	 */
	public Collection<VariableInstanceExplicitDependency> getDeleteDeps() {
		return this.deleteDependencies;
	}
	
	// Placeholder entry meaning "no variable filter"
	private static final Variable NULL_VARIABLE = new Variable() {
		@Override
		public String getIconUri() {
			return null;
		}
		@Override
		public String toString() {
			return null;
		}
	};
}
