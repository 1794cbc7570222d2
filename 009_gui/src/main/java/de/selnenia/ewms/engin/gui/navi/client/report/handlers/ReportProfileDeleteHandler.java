/*
 * Deletes the selected table report or report profile. It hands EnginPartUtils.showDeleteDialog
 * two callbacks. The first receives a transaction and deletes the object by id through the
 * matching DAO. The second closes the editor part opened for the deleted object. canExecute
 * enables the command for any selected item with a non-null value, whatever its type.
 */
package de.selnenia.ewms.engin.gui.navi.client.report.handlers;

import de.selnenia.ewms.core.client.report.ReportProfileDAO;
import de.selnenia.ewms.core.client.report.TableReportDAO;
import de.selnenia.ewms.core.report.ReportProfile;
import de.selnenia.ewms.core.report.TableReport;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ui.model.UIModelElement;
import de.selnenia.ui.utils.e4.PartUtils;

import javafx.scene.Scene;
import javafx.scene.control.TreeItem;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.services.IServiceConstants;

public class ReportProfileDeleteHandler {
		
	public ReportProfileDeleteHandler() {
	}	
			
	@Execute
	public void execute(Scene scene, MApplication app, @Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<? extends UIModelElement> item) {
		// The dialog is given the injected scene's window as its owner.
		EnginPartUtils.showDeleteDialog(scene.getWindow(), app, item, (trx, obj) -> {
			// Values of any other type are ignored, and the callback returns false for them.
			if (obj instanceof TableReport) {
				TableReportDAO.delete(trx, ((TableReport) obj).getId());
			} else if (obj instanceof ReportProfile) {
				ReportProfileDAO.delete(trx, ((ReportProfile) obj).getId());
			} else {
				return false;
			}
			return true;
		}, (sender, obj) -> {
			// Objects that are neither a TableReport nor a ReportProfile close no part.
			if (obj instanceof TableReport) {
				PartUtils.closePart("de.selnenia.ewms.engin.gui.partdescriptor.report.tablereport", app, obj);
			} else if (obj instanceof ReportProfile) {
				PartUtils.closePart("de.selnenia.ewms.engin.gui.partdescriptor.report.reportprofile", app, obj);
			}
		}
		);
	}
	
	@CanExecute
	public boolean canExecute(@Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<?> item) {
		// An absent selection and an item without a value both disable the command.
		if (item != null && item.getValue() != null) {
			return true;
		}
		return false;
	}	
	
}
