/*
 * Runs a data export for the selected profile. canExecute enables the command only for a tree item
 * holding an ExportDataProfile. execute opens an ExportDataDialog prefilled with the current time
 * range filter and, on OK, hands the dialog's request to the DAO. An export failure is shown in an
 * exception dialog owned by the same window.
 */
package de.selnenia.ewms.engin.gui.navi.server.export.handlers;

import de.selnenia.ewms.core.client.export.ExportDataProfileDAO;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.export.ExportDataProfile;
import de.selnenia.ewms.core.time.ITimeRangeFilter;
import de.selnenia.ewms.engin.gui.navi.server.export.parts.ExportDataDialog;
import de.selnenia.ui.model.UIModelElement;

import javafx.scene.Scene;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TreeItem;

import javax.inject.Named;

import org.controlsfx.dialog.ExceptionDialog;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;

public class ExportDataHandler {

    @Execute
    public void execute(
                Scene scene,
			  @Optional @Named("org.eclipse.ui.selection") TreeItem<? extends UIModelElement> item,
                ITimeRangeFilter timeRangeFilter
    ) {
        ExportDataDialog dlg;
        // Any value that is not a profile leaves the handler without showing anything.
        if (item.getValue() instanceof ExportDataProfile) {
            dlg = new ExportDataDialog(scene.getWindow(), (ExportDataProfile) item.getValue(), timeRangeFilter.getFrom(), timeRangeFilter.getTo());
            // showAndWait blocks until the dialog closes, and only OK triggers the export, so
            // Cancel or closing the window does nothing.
            dlg.showAndWait().ifPresent(btn -> {
               if(btn == ButtonType.OK){
                   try {
                       // The request is read after the dialog closes, so it carries the bounds as
                       // the user last edited them.
                       ExportDataProfileDAO.exportData(dlg.getRequest());
                   } catch (DAOOperationException exc) {
                       // Only DAOOperationException is caught and shown; any other exception
                       // propagates to the caller.
                       ExceptionDialog excDlg = new ExceptionDialog(exc);
                       excDlg.initOwner(scene.getWindow());
                       excDlg.show();
                   }
               }
            });
        }
    }

    @CanExecute
    public boolean canExecute(
			  @Optional @Named("org.eclipse.ui.selection") TreeItem<?> item
    ) {

        // The selection is @Optional, so it is null when nothing is selected, and the command is
        // then disabled.
        if (item == null) {
            return false;
        }

        if (item.getValue() instanceof ExportDataProfile) {
            return true;
        }
        return false;
    }
}
