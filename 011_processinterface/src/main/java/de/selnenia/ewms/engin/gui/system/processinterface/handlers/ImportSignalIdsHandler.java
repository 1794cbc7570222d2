/*
 * Shows the signal id import dialog owned by the current scene's window. After the user confirms
 * with OK, it passes the dialog's request to DataSourceDAO.importSignalIds.
 */
package de.selnenia.ewms.engin.gui.system.processinterface.handlers;

import de.selnenia.ewms.core.client.datasource.DataSourceDAO;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.engin.gui.system.processinterface.parts.ImportSignalIdsDialog;

import java.util.Optional;

import javafx.scene.Scene;
import javafx.scene.control.ButtonType;

import org.controlsfx.dialog.ExceptionDialog;
import org.eclipse.e4.core.di.annotations.Execute;

public class ImportSignalIdsHandler {

	@Execute
	public void execute(Scene scene) {
		
		ImportSignalIdsDialog dlg = new ImportSignalIdsDialog(scene.getWindow());
		Optional<ButtonType> btn = dlg.showAndWait();
		// Any button other than OK ends the handler without importing.
		if(btn.get() == ButtonType.OK)
		{
			try {
				DataSourceDAO.importSignalIds(dlg.getRequest());
			} catch (DAOOperationException exc) {
				ExceptionDialog excDlg = new ExceptionDialog(exc);
				excDlg.initOwner(scene.getWindow());
				excDlg.show();
			}
		}
		
	}
	
}
