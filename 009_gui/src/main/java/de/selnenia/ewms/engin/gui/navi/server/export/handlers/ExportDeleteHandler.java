/*
 * Deletes the selected export data profile. execute delegates to the static
 * deleteExportDataProfile, which other code can call with its own logger, scene and application.
 * showDeleteDialog receives two callbacks. The first deletes the profile by id in the transaction
 * it is given. The second then closes the profile's edit part.
 */
package de.selnenia.ewms.engin.gui.navi.server.export.handlers;

import de.selnenia.ewms.core.client.export.ExportDataProfileDAO;
import de.selnenia.ewms.core.export.ExportDataProfile;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ui.model.UIModelElement;
import de.selnenia.ui.utils.e4.PartUtils;

import javafx.scene.Scene;
import javafx.scene.control.TreeItem;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.fx.core.log.Log;
import org.eclipse.fx.core.log.Logger;

public class ExportDeleteHandler {
	@Inject
	@Log
	private Logger logger;
	@Inject
	private MApplication app;

	@Execute
	public void execute(
			Scene scene,
			@Optional @Named("org.eclipse.ui.selection") TreeItem<? extends UIModelElement> item
	) {
		// Values that are not profiles are ignored, so the cast in the delete callback only sees
		// profiles.
		if (item.getValue() instanceof ExportDataProfile) {
			deleteExportDataProfile(logger, scene, app, item);
		}
	}

	public static void deleteExportDataProfile(Logger logger, Scene scene, MApplication app, TreeItem<? extends UIModelElement> item) {
		EnginPartUtils.showDeleteDialog(scene.getWindow(), app, item, (trx, uiModelElement)
				-> {
			// Deletion is by id in the transaction supplied by showDeleteDialog. true is returned
			// once the DAO call completes without throwing.
			ExportDataProfileDAO.delete(trx, ((ExportDataProfile) uiModelElement).getId());
			return true;
		}, (t, exportDataProfile) -> {
			// Closes the edit part bound to the deleted profile, so no editor remains open on a
			// removed record.
			PartUtils.closePart("de.selnenia.ewms.engin.gui.partdescriptor.export.exportdataprofile.editpart", app, exportDataProfile);
		});
	}

	@CanExecute
	public boolean canExecute(
			@Optional @Named("org.eclipse.ui.selection") TreeItem<?> item
	) {

		// A null selection disables the command, and only a tree item whose value is a profile
		// enables it.
		if (item == null) {
			return false;
		}

		if (item.getValue() instanceof ExportDataProfile) {
			return true;
		} else {
			return false;
		}
	}
}
