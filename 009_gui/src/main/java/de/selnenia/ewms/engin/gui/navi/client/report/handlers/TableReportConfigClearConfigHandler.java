/*
 * Clears the stored configuration of the selected table report config. Inside a new transaction it
 * reloads the config by id, sets its config to null, saves it and commits synchronously, then
 * reports success in an information alert. Any exception rolls the transaction back and shows an
 * exception dialog. The transaction is closed in every case.
 */
package de.selnenia.ewms.engin.gui.navi.client.report.handlers;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.report.TableReportConfigDAO;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.report.TableReportConfig;
import de.selnenia.ui.model.UIModelElement;

import javafx.scene.control.Alert;
import javafx.scene.control.TreeItem;

import javax.inject.Named;

import org.controlsfx.dialog.ExceptionDialog;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.services.IServiceConstants;

public class TableReportConfigClearConfigHandler {

	@Execute
	public void execute(MApplication app,
            @Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<UIModelElement> item) {
		
		Transaction trx = Transactions.begin();
		
		try {
			TableReportConfig config = (TableReportConfig) item.getValue();
			// The tree item's object is used only for its id; the object that is saved is the one
			// loaded in this transaction.
			config = TableReportConfigDAO.get(trx, config.getId());
			config.setConfig(null);
			
			TableReportConfigDAO.saveOrUpdate(trx, config);
			Transactions.commitSync(trx);
			
			Alert alert = new Alert(Alert.AlertType.INFORMATION);
			alert.setContentText("Config cleared successfully");
			// showAndWait blocks until the user dismisses the alert, so the transaction is closed
			// only after that.
			alert.showAndWait();			
		} catch (Exception exc) {
			Transactions.rollback(trx);
			ExceptionDialog dlg = new ExceptionDialog(exc);
			dlg.setContentText("Error clearing config config");
			dlg.show();
		} finally {
			Transactions.close(trx);
		}
	}
	
	@CanExecute
	public boolean canExecute(@Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<?> item) {
		// ReportProfileDynamicMenuContribution adds this entry only under the same condition.
		if (item != null && item.getValue() instanceof TableReportConfig) {
			return true;
		}
		return false;
	}	
	
}
