/*
 * Sets the supplement value strategy of the selected variable instances, or of every instance of a
 * selected variable, to a value the user picks. getInstances reloads the instances and maps each
 * one to the tree item it came from. execute asks for a strategy, writes it through the DAO for
 * the instances whose strategy differs, commits asynchronously, and then refreshes the tree items
 * in place. On a DAO error it rolls back and shows the exception.
 */
package de.selnenia.ewms.engin.gui.navi.server.vai.handlers;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.variable.VariableInstanceDAO;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.variable.SupplementValueStrategy;
import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ui.fx.controls.tree.LazyTreeItem;
import de.selnenia.ui.model.UIModelElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.scene.Scene;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.TreeItem;

import javax.inject.Named;

import org.controlsfx.dialog.ExceptionDialog;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.services.IServiceConstants;

public class ChangeVAISupplStrategyHandler {

	@Execute
	public void execute(@Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<UIModelElement> singleSelection, @Optional @Named(IServiceConstants.ACTIVE_SELECTION) List<TreeItem<UIModelElement>> multiSelection, Scene scene) {
		// Both selection parameters are injected from the same active selection, and the map
		// merges whichever of them is present.
		final Map<VariableInstance, TreeItem<UIModelElement>> instances = getInstances(singleSelection, multiSelection);
		
		if(!instances.isEmpty()) {
			List<String> keys = new LinkedList<>();
			// The leading empty entry stands for "no strategy" and becomes a null strategy below.
			keys.add("");
			for(SupplementValueStrategy s : SupplementValueStrategy.values()) {
				keys.add(s.name());
			}
			// Nothing is preselected; if the dialog is cancelled, the Optional is empty and
			// nothing happens.
			ChoiceDialog<String> typeDlg = new ChoiceDialog<>(null, keys);
			typeDlg.initOwner(scene.getWindow());
			typeDlg.setHeaderText("Select supplement strategy");
			
			typeDlg.showAndWait().ifPresent(key -> {
				final Set<VariableInstance> instancesToConvert = new HashSet<>();
				SupplementValueStrategy strategy = null;

				if(!key.equals(""))
					strategy = SupplementValueStrategy.valueOf(key);
				
				// Only differing instances are written; for example, if three instances are
				// selected and one already uses the chosen strategy, two are passed to the DAO.
				for(VariableInstance instance : instances.keySet()) {
					if(strategy != instance.getSupplementValueStrategy()) {
						instancesToConvert.add(instance);
					}
				}
				
				if(!instancesToConvert.isEmpty()) {
					Transaction trx = Transactions.begin();
					try {
						VariableInstanceDAO.changeInstanceSupplementValuesStrategy(trx, strategy, instancesToConvert);
						// The tree is updated right after the commit is started, without waiting
						// for it to finish.
						Transactions.commitAsync(trx);
						for(TreeItem<UIModelElement> treeItem : instances.values()) {
							if(treeItem.getValue() instanceof VariableInstance) {
								VariableInstance instance = (VariableInstance) treeItem.getValue();
								// Setting null first forces a value change, so the cell redraws
								// even though the same instance object is put back.
								treeItem.setValue(null);
								instance.setSupplementValueStrategy(strategy);
								treeItem.setValue(instance);
							}else if(treeItem.getValue() instanceof Variable) {
								// A collapsed LazyTreeItem is skipped, so only children that are
								// shown are updated; every child is assumed to hold a
								// VariableInstance.
								if(!(treeItem instanceof LazyTreeItem) || treeItem.isExpanded()) {
									for(TreeItem<UIModelElement> c : treeItem.getChildren()) {
										VariableInstance instance = (VariableInstance) c.getValue();
										c.setValue(null);
										instance.setSupplementValueStrategy(strategy);
										c.setValue(instance);
									}
								}
							}
						}
					}catch(DAOOperationException exc) {
						// The rollback runs before the finally block closes the transaction.
						Transactions.rollback(trx);
						ExceptionDialog excDlg = new ExceptionDialog(exc);
						excDlg.setContentText("Error ocured during changing of instance type");
						excDlg.show();
					}finally {
						Transactions.close(trx);
					}
				}
			});
		}
	}

	@CanExecute
	public boolean canExecute(@Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<UIModelElement> singleSelection, @Optional @Named(IServiceConstants.ACTIVE_SELECTION) List<TreeItem<UIModelElement>> multiSelection) {
		ArrayList<TreeItem<UIModelElement>> selections = new ArrayList<>();
		if(singleSelection != null) selections.add(singleSelection);
		if(multiSelection != null) selections.addAll(multiSelection);
		// Enables the handler when any selected tree item holds a Variable or a VariableInstance.
		return selections.stream().map(ti -> ti.getValue()).anyMatch(ui -> ui instanceof VariableInstance || ui instanceof Variable);
	}

	private Map<VariableInstance, TreeItem<UIModelElement>> getInstances(TreeItem<UIModelElement> singleSelection, List<TreeItem<UIModelElement>> multiSelection) {
		ArrayList<TreeItem<UIModelElement>> selections = new ArrayList<>();
		if(singleSelection != null) selections.add(singleSelection);
		if(multiSelection != null) selections.addAll(multiSelection);
		Map<VariableInstance, TreeItem<UIModelElement>> instances = new HashMap<>();
		
		// Returns before a transaction is opened when nothing is selected.
		if(selections.isEmpty()) return instances;
		
		Transaction trx = Transactions.begin();
		try {
			VariableInstance instance;
			for(TreeItem<UIModelElement> selection : selections) {
				if(selection == null)
					continue;

				if(selection.getValue() instanceof VariableInstance) {
					instance = VariableInstanceDAO.get(trx, ((VariableInstance) selection.getValue()).getId());
					instances.put(instance, selection);
				}else if(selection.getValue() instanceof Variable) {
					// Each instance of a selected variable is mapped to that variable's tree item;
					// if the same instance is also selected directly, the later selection in the
					// list wins the mapping.
					for(VariableInstance instanceToConvert : VariableInstanceDAO.getAll(trx, (Variable) selection.getValue())) {
						instances.put(instanceToConvert, selection);
					}
				}
			}

			return instances;
		}finally {
			Transactions.close(trx);
		}
	}
}
