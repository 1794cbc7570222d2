/*
 * Begins a copy of the selected variable: it loads the variable by id, clears its instances and
 * id, and opens the variable edit part in create mode under the selected item's parent.
 */
package de.selnenia.ewms.engin.gui.navi.server.vai.handlers;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.variable.VariableDAO;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ui.model.UIModelElement;

import javafx.scene.control.TreeItem;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.services.IServiceConstants;

public class VAIDuplicateHandler {

	@Execute
	public void execute(MApplication app,
		@Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<UIModelElement> selection) {

		if(selection != null && selection.getValue() instanceof Variable) {
			Transaction trx = Transactions.begin();
			Variable var;
			try {
				var = VariableDAO.get(trx, ((Variable) selection.getValue()).getId());
				// The loaded variable is changed here, but the transaction is only closed and
				// never committed.
				var.getInstances().clear();
				// With its id and instances cleared, the variable's other settings become the
				// starting values of the new one.
				var.idProperty().set(null);

			} finally {
				Transactions.close(trx);
			}
			// The part opens only after the transaction is closed; if loading throws, the
			// exception propagates and no part opens.
			EnginPartUtils.showCreatePart("de.selnenia.ewms.engin.gui.partdescriptor.vai.variableedit", app, var, selection.getParent());
		}

	}

	@CanExecute
	public boolean canExecute(@Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<?> selection) {

		if(selection != null && selection.getValue() instanceof Variable) {
			return true;
		} else {
			return false;
		}
	}

}
