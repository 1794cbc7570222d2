/*
 * Handles the command that copies the selected structure object. The dialog collects copy options,
 * and on Apply the DAO creates the copy from the source object and those options, then the
 * transaction is committed synchronously. Any error during the copy or the commit is shown in an
 * exception dialog owned by the scene's window, and the transaction is closed in every case. The
 * command is enabled only when the selection holds a structure object.
 */
package de.selnenia.ewms.engin.gui.navi.server.objects.handlers;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.structure.StructureObjectDAO;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.engin.gui.navi.server.objects.controls.StructureObjectCreateCopyDialog;
import de.selnenia.ui.model.UIModelElement;

import javafx.scene.Scene;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TreeItem;

import javax.inject.Named;

import org.controlsfx.dialog.ExceptionDialog;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;

public class StructureObjectCreateCopyHandler {
    @Execute
    public void execute(Scene scene, @Optional @Named("org.eclipse.ui.selection") TreeItem<? extends UIModelElement> item) {
        // Repeats the canExecute check so that a call without a structure-object selection does
        // nothing.
        if (item == null || !(item.getValue() instanceof StructureObject)) {
            return;
        }

        StructureObject srcObject = (StructureObject) item.getValue();
        // The dialog reloads the object by id in its own transaction, but the tree's srcObject is
        // what is later passed to createCopy.
        StructureObjectCreateCopyDialog dlg = new StructureObjectCreateCopyDialog(scene.getWindow(), srcObject.getId());

        dlg.showAndWait().ifPresent(btn -> {
            // Cancel, or closing the dialog, ends without any database work.
            if (btn == ButtonType.APPLY) {
                Transaction trx = Transactions.begin();
                try {
                    StructureObjectDAO.createCopy(trx, srcObject, dlg.getCopyOptions());
                    // The commit runs only if createCopy returned without throwing.
                    Transactions.commitSync(trx);
                }
                catch (Exception exc) {
                    ExceptionDialog excDlg = new ExceptionDialog(exc);
                    excDlg.initOwner(scene.getWindow());
                    excDlg.show();
                }
                finally {
                    Transactions.close(trx);
                }
            }
        });

    }

    @CanExecute
    public boolean canExecute(@Optional @Named("org.eclipse.ui.selection") TreeItem<?> item) {
        if (item == null) {
            return false;
        }

        if (item.getValue() instanceof StructureObject) {
            return true;
        }

        return false;
    }
}
