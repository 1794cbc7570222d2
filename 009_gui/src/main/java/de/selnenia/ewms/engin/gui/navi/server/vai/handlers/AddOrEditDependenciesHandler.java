/*
 * Opens the dependency wizard for the selected variable, but only when that variable has at least
 * one instance of type Calculated or Custom. The variable and its instances are reloaded in a
 * short transaction before the check. When no such instance exists, a warning alert is shown
 * instead. canExecute enables the handler only when the active selection is a tree item holding a
 * Variable.
 */
package de.selnenia.ewms.engin.gui.navi.server.vai.handlers;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.variable.VariableDAO;
import de.selnenia.ewms.core.client.variable.VariableInstanceDAO;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.VariableInstanceType;
import de.selnenia.ewms.engin.gui.navi.server.vai.controls.AddOrEditDependenciesWizard;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.TreeItem;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.services.IServiceConstants;

public class AddOrEditDependenciesHandler {
	@Execute
	public void execute(@Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<?> treeItem, Scene scene){
		// canExecute guarantees a non-null tree item holding a Variable, so this cast relies on
		// execute being called only when canExecute returned true.
		Variable variable = (Variable) treeItem.getValue();
		
		VariableInstance[] instances = null;
		boolean hasDependentInstances = false;
		Transaction trx = Transactions.begin();
		try {
			// The reloaded variable replaces the selected one and is the one passed to the wizard.
			variable = VariableDAO.get(trx, variable.getId());
			instances = VariableInstanceDAO.getAll(trx, variable);
			for(VariableInstance instance : instances) {
				// One matching instance is enough, so the loop stops at the first Calculated or
				// Custom instance.
				if(instance.getType() == VariableInstanceType.Calculated || instance.getType() == VariableInstanceType.Custom) {
					hasDependentInstances = true;
					break;
				}
			}
		}finally {
			Transactions.close(trx);
		}

		if(hasDependentInstances) {
			AddOrEditDependenciesWizard wizard = new AddOrEditDependenciesWizard(variable, scene);
			// The wizard is built right away, but showAndWait is deferred to a later FX pulse, so
			// execute returns without blocking.
			Platform.runLater(() -> wizard.showAndWait());
		}else {
			Alert alert = new Alert(AlertType.WARNING);
			alert.setHeaderText("Illegal variable config");
			alert.setContentText(String.format("Variable %s contains no Instances of 'Calculated' or 'Custom' type", variable));
			alert.show();
		}
	}
	
	@CanExecute
	public boolean canExecute(@Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<?> treeItem) {
		if(treeItem != null && treeItem.getValue() instanceof Variable) {
			return true;
		}else {
			return false;
		}
	}
}
