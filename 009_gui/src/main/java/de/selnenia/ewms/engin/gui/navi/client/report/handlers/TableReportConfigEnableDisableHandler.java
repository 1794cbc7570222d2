/*
 * Flips the enabled flag of the selected table report config and stores the change. Inside a new
 * transaction it reloads the config by id, reloads its structure object, negates the flag, saves
 * it and commits synchronously, then puts the reloaded config back into the tree item. On any
 * exception the transaction is rolled back and an exception dialog is shown. The transaction is
 * always closed.
 */
package de.selnenia.ewms.engin.gui.navi.client.report.handlers;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.report.TableReportConfigDAO;
import de.selnenia.ewms.core.client.structure.StructureObjectDAO;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.report.TableReportConfig;
import de.selnenia.ui.model.UIModelElement;

import javafx.scene.control.TreeItem;

import javax.inject.Named;

import org.controlsfx.dialog.ExceptionDialog;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.services.IServiceConstants;

public class TableReportConfigEnableDisableHandler {

	@Execute
	public void execute(MApplication app,
            @Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<UIModelElement> item) {
		
		Transaction trx = Transactions.begin();
		
		try {
			TableReportConfig config = (TableReportConfig) item.getValue();
			config = TableReportConfigDAO.get(trx, config.getId());
			// This matches the profile tree's config expansion, so the object put back into the
			// tree item also carries a structure object loaded by its id.
			config.setStructureObject(StructureObjectDAO.get(trx, config.getStructureObject().getId()));
			// For example, a config that is enabled is saved as disabled, and its context menu
			// then offers "Enable".
			config.setEnabled(!config.isEnabled());
			
			TableReportConfigDAO.saveOrUpdate(trx, config);
			Transactions.commitSync(trx);
			
			// reset the value so the tree cell is redrawn
			item.setValue(null);
			// From here on the tree item holds the reloaded object, not the one it held before.
			item.setValue(config);			
		} catch (Exception exc) {
			Transactions.rollback(trx);
			ExceptionDialog dlg = new ExceptionDialog(exc);
			dlg.setContentText("Error enabling/disabling config");
			dlg.show();
		} finally {
			Transactions.close(trx);
		}
	}
	
	@CanExecute
	public boolean canExecute(@Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<?> item) {
		if (item != null && item.getValue() instanceof TableReportConfig) {
			return true;
		}
		return false;
	}	
	
}
