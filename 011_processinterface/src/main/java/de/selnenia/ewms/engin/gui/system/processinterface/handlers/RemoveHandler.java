/*
 * Deletes the selected data source, alternative server or data group after the user confirms, then
 * updates the navigation tree. The workbench enables the command through canExecute only for those
 * three value types, and execute hands the selection and the scene's window to the static
 * deleteDataItem. The database delete is committed before the tree item is removed and any open
 * editor part for the object is closed, so a failed delete leaves the tree and editors untouched.
 */
package de.selnenia.ewms.engin.gui.system.processinterface.handlers;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.datasource.DataGroupDAO;
import de.selnenia.ewms.core.client.datasource.DataSourceAltDAO;
import de.selnenia.ewms.core.client.datasource.DataSourceDAO;
import de.selnenia.ewms.core.datasource.DataGroup;
import de.selnenia.ewms.core.datasource.DataSource;
import de.selnenia.ewms.core.datasource.DataSourceAlt;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ui.utils.e4.PartUtils;

import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TreeItem;
import javafx.stage.Window;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.fx.core.log.Log;
import org.eclipse.fx.core.log.Logger;

public class RemoveHandler
{
	@Inject
	@Log
	private Logger logger;
	
	@Execute
	public void execute(@Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<?> item, MApplication app, Scene scene)
	{
		// The active scene's window becomes the owner of the confirmation dialog, so the dialog
		// stays in front of it.
		deleteDataItem(logger, item, app, scene.getWindow());
	}

	@CanExecute
	public boolean canExecute(@Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<?> item)
	{
		// Nur DataSource-, DataSourceAlt- und DataGroup-Elemente können gelöscht werden.
		return item != null && (item.getValue() instanceof DataSource || item.getValue() instanceof DataSourceAlt || item.getValue() instanceof DataGroup) ? true : false;
	}
	
	/**
	 * Static so that other callers can reuse the same delete flow by passing their own logger and
	 * window. item must be non-null with a parent; canExecute guarantees the first part for the
	 * command path.
	 */
	public static void deleteDataItem(Logger logger, TreeItem<?> item, MApplication app, Window window)
	{
		Alert alert = new Alert(AlertType.CONFIRMATION);
		alert.initOwner(window);
		alert.setTitle("Confirmation Dialog");
		alert.setContentText(String.format("Do you shure you want to delete %s?", item.getValue()));

		// showAndWait blocks until the dialog closes; no transaction is opened unless OK was
		// chosen, so cancelling touches nothing.
		if (alert.showAndWait().get() == ButtonType.OK)
		{
			Transaction trx = Transactions.begin();
			try
			{
				if(item.getValue() instanceof DataSource)
				{
					DataSourceDAO.delete(trx, ((DataSource)item.getValue()).getId());
					// Committing before changing the UI means the tree only loses the item once
					// the delete is stored; if delete or commit throws, the catch rolls back and
					// the item stays visible.
					Transactions.commitSync(trx);

					// Das TreeItem aus dem TreeView entfernen
					item.getParent().getChildren().remove(item);				
					// Den Part wenn es geöffnet ist schließen
					PartUtils.closePart("de.selnenia.ewms.engin.gui.system.processinterface.partdescriptor.datasource", app, (DataSource)item.getValue());
				}
				else if (item.getValue() instanceof DataSourceAlt)
				{
					DataSourceAltDAO.delete(trx, ((DataSourceAlt)item.getValue()).getId());
					Transactions.commitSync(trx);

					// Das TreeItem aus dem TreeView entfernen
					item.getParent().getChildren().remove(item);
					// Den Part wenn es geöffnet ist schließen
					PartUtils.closePart("de.selnenia.ewms.engin.gui.system.processinterface.partdescriptor.datasourcealt", app, (DataSourceAlt)item.getValue());
				}
				else if (item.getValue() instanceof DataGroup)
				{
					DataGroupDAO.delete(trx, ((DataGroup)item.getValue()).getId());
					Transactions.commitSync(trx);

					// Das TreeItem aus dem TreeView entfernen
					item.getParent().getChildren().remove(item);
					// Den Part wenn es geöffnet ist schließen
					PartUtils.closePart("de.selnenia.ewms.engin.gui.system.processinterface.partdescriptor.datagroupedit", app, (DataGroup)item.getValue());
				}
			}
			catch (DAOOperationException exc)
			{
				// Only DAOOperationException is caught here; other runtime exceptions propagate,
				// but the finally block still closes the transaction.
				logger.error("Error deleting DataSource alternative Server", exc);
				Transactions.rollback(trx);
			}
			finally
			{
				// Runs on every path (success, rollback, other exception), so the transaction is
				// always closed once begun.
				Transactions.close(trx);
			}
		}
	}
}
