/*
 * Lets the user choose explicit dependencies of variable instances in a dialog and deletes the
 * chosen ones in one transaction. The active selection, either a single tree item or a list of
 * them, is reduced by getInstances to instances that all belong to one variable. canExecute
 * applies the same reduction, so the command is enabled only when it yields at least one instance.
 * After OK, an alert reports either the number of dependencies deleted or the failure.
 */
package de.selnenia.ewms.engin.gui.navi.server.vai.handlers;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.variable.VariableDAO;
import de.selnenia.ewms.core.client.variable.VariableInstanceDAO;
import de.selnenia.ewms.core.client.variable.VariableInstanceDependencyDAO;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.calculated.dependencies.VariableInstanceExplicitDependency;
import de.selnenia.ewms.engin.gui.navi.server.vai.controls.RemoveDependenciesDialog;
import de.selnenia.ui.model.UIModelElement;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TreeItem;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.services.IServiceConstants;

public class RemoveDependenciesHandler {

	@Execute
	public void execute(Scene scene,
		@Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<UIModelElement> selectedElement,
		@Optional @Named(IServiceConstants.ACTIVE_SELECTION) LinkedList<TreeItem<UIModelElement>> selectedElements) {

		RemoveDependenciesDialog dlg = new RemoveDependenciesDialog(scene.getWindow(), getInstances(selectedElement, selectedElements));

		// showAndWait blocks until the dialog closes; an empty result or any button other than OK
		// does nothing.
		dlg.showAndWait().ifPresent(btn -> {
			if(btn == ButtonType.OK) {
				Collection<VariableInstanceExplicitDependency> deleteDeps = dlg.getDeleteDeps();
				// This return exits only the lambda, so no transaction is opened when nothing was
				// chosen.
				if(deleteDeps.isEmpty()) {
					return;
				}
				Transaction trx = Transactions.begin();
				try {
					VariableInstanceDependencyDAO.deleteAll(trx, deleteDeps.toArray(new VariableInstanceExplicitDependency[0]));
					Transactions.commitAsync(trx);
					Alert alert = new Alert(Alert.AlertType.INFORMATION);
					alert.initOwner(scene.getWindow());
					// The count is deleteDeps.size(), the number of dependencies handed to
					// deleteAll.
					alert.setContentText(String.format("%d dependencies removed!", deleteDeps.size()));
					alert.show();
				} catch(Exception e) {
					// An exception from deleteAll or commitAsync rolls the transaction back, and
					// the finally block closes it on both paths.
					Transactions.rollback(trx);
					Alert alert = new Alert(Alert.AlertType.WARNING);
					alert.initOwner(scene.getWindow());
					alert.setHeaderText("Delete erorr");
					alert.setContentText(String.format("Cannot delete instance dependencies"));
					alert.show();
				} finally {
					Transactions.close(trx);
				}
			}
		});
	}

	@CanExecute
	public boolean canExecute(@Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<UIModelElement> selectedElement,
		@Optional @Named(IServiceConstants.ACTIVE_SELECTION) LinkedList<TreeItem<UIModelElement>> selectedElements) {

		// Each enablement check runs the same database lookups as execute, opening and closing a
		// transaction.
		return !getInstances(selectedElement, selectedElements).isEmpty();
	}

	// Collects the instances of the selection; empty if the selection spans more than one variable.
	private static Collection<VariableInstance> getInstances(TreeItem<UIModelElement> selectedElement,
		LinkedList<TreeItem<UIModelElement>> selectedElements) {

		Set<VariableInstance> instances = new HashSet<>();
		Collection<UIModelElement> candidates = new LinkedList<>();

		// The single item takes precedence, and the list is consulted only when it is null or of
		// another type.
		if(selectedElement != null && (selectedElement.getValue() instanceof Variable || selectedElement.getValue() instanceof VariableInstance)) {
			candidates.add(selectedElement.getValue());
		} else if(selectedElements != null) {
			for(TreeItem<UIModelElement> ti : selectedElements) {
				// One element of any other type empties the whole result, e.g. two instances plus
				// a folder yield nothing.
				if(!(ti.getValue() instanceof Variable) && !(ti.getValue() instanceof VariableInstance)) {
					return instances;
				}
				candidates.add(ti.getValue());
			}
		}
		if(candidates.isEmpty()) {
			return instances;
		}
		Variable variable = null;
		Transaction trx = Transactions.begin();
		try {
			for(UIModelElement candidate : candidates) {
				if(candidate instanceof Variable) {
					// The first candidate, Variable or instance, fixes the reference variable; a
					// later candidate belonging to a different variable clears the set.
					if(variable == null) {
						variable = VariableDAO.get(trx, ((Variable) candidate).getId());
						for(VariableInstance instance : VariableInstanceDAO.getAll(trx, variable)) {
							instances.add(instance);
						}
					} else if(!variable.equals(candidate)) {
						instances.clear();
						return instances;
					}
				} else if(candidate instanceof VariableInstance) {
					VariableInstance instance = (VariableInstance) candidate;

					if(variable == null) {
						variable = VariableDAO.get(trx, ((VariableInstance) candidate).getVariable().getId());
					} else if(!variable.equals(instance.getVariable())) {
						instances.clear();
						return instances;
					}

					// Instances are reloaded by id in this transaction rather than taken from the
					// tree.
					instances.add(VariableInstanceDAO.get(trx, instance.getId()));
				}
			}
			return instances;
		} finally {
			// The transaction is closed on every return, including the early empty returns inside
			// the loop.
			Transactions.close(trx);
		}
	}
}
