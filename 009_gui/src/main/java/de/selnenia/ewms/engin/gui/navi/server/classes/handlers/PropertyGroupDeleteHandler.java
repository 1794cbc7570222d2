/*
 * Deletes the property group selected in the classes tree after a confirmation that says how many
 * properties go with it. deletePropertyGroup gives EnginPartUtils.showDeleteDialog a custom
 * message and two callbacks. One deletes the group by key in the supplied transaction, and the
 * other closes the group's editor part.
 */
package de.selnenia.ewms.engin.gui.navi.server.classes.handlers;

import de.selnenia.ewms.core.client.structure.PropertyGroupDAO;
import de.selnenia.ewms.core.structure.PropertyGroup;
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
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.fx.core.log.Log;
import org.eclipse.fx.core.log.Logger;

public class PropertyGroupDeleteHandler {

	@Inject
	@Log
	private Logger logger;

	@Inject
	private MApplication app;

	@Execute
	public void execute(Scene scene, @Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<? extends UIModelElement> item) {
		if (item.getValue() instanceof PropertyGroup) {
			deletePropertyGroup(logger, scene, app, item);
		}
	}

	public static void deletePropertyGroup(final Logger logger, Scene scene, MApplication app, TreeItem<? extends UIModelElement> item) {
		// The count is the size of the group's property list, so a group holding 3 properties
		// gives a message that starts with "3 properties".
		String dialogContentText = String.format(
				"%d properties und their values will be deleted.\r\n" +
						"Do you shure you want delete \"%s\"?",
						((PropertyGroup)item.getValue()).getProperties().size(), item.getValue());
		EnginPartUtils.showDeleteDialog(dialogContentText, scene.getWindow(), app, item,
				(trx, pg) -> { PropertyGroupDAO.delete(trx, ((PropertyGroup) pg).getKey()); return true; },
				(ignored, pg) -> {
					// After the deletion, an open property-group editor for this group is closed,
					// looked up by its part descriptor id.
					PartUtils.closePart("de.selnenia.ewms.engin.gui.partdescriptor.propertygroup", app, pg);
				});
	}

	@CanExecute
	public boolean canExecute(@Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<?> item) {
		// The command is enabled only when the selected item's value is a PropertyGroup; with no
		// selection it is disabled.
		if (item == null)
			return false;

		if (item.getValue() instanceof PropertyGroup) {
			return true;
		}

		return false;
	}
}
