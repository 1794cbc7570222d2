/*
 * Deletes the property selected in the classes tree. execute and the static deleteProperty pass
 * the item to EnginPartUtils.showDeleteDialog with two callbacks. One deletes the property by id
 * in the supplied transaction, and the other then closes the property's editor part.
 */
package de.selnenia.ewms.engin.gui.navi.server.classes.handlers;

import de.selnenia.ewms.core.client.structure.PropertyDAO;
import de.selnenia.ewms.core.structure.Property;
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

public class PropertyDeleteHandler {

	@Inject
	@Log
	private Logger logger;

	@Inject
	private MApplication app;

	@Execute
	public void execute(Scene scene, @Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<? extends UIModelElement> item) {
		if (item.getValue() instanceof Property) {
			deleteProperty(logger, scene, app, item);
		}
	}

	public static void deleteProperty(final Logger logger, Scene scene, MApplication app, TreeItem<? extends UIModelElement> item) {
		EnginPartUtils.showDeleteDialog(scene.getWindow(), app, item,
				(trx, prop) -> {
					// Returning true reports the deletion as done to the dialog helper.
					PropertyDAO.delete(trx, ((Property) prop).getId()); return true;
				},
				(ignored, prop) -> {
					// Closes an open property editor for the deleted element, looked up by its
					// part descriptor id.
					PartUtils.closePart("de.selnenia.ewms.engin.gui.partdescriptor.classpropertyedit", app, prop);
				});
	}

	@CanExecute
	public boolean canExecute(@Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<?> item) {
		// The command is enabled only when the selected item's value is a Property; with no
		// selection it is disabled.
		if (item == null)
			return false;

		if (item.getValue() instanceof Property) {
			return true;
		}

		return false;
	}
}
