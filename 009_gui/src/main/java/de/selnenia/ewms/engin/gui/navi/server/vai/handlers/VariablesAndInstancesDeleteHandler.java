/*
 * Deletes a selected variable through EnginPartUtils.showDeleteDialog, which is given two
 * callbacks. The first deletes the variable by id in the supplied transaction. The second closes
 * the open edit part of the variable and the edit part of each of its instances. deleteVariable is
 * public and static, so it can be called with an explicitly supplied logger, scene and
 * application. canExecute enables the command only for a Variable selection.
 */
package de.selnenia.ewms.engin.gui.navi.server.vai.handlers;

import de.selnenia.ewms.core.client.variable.VariableDAO;
import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.ewms.core.variable.VariableInstance;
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

public class VariablesAndInstancesDeleteHandler {

	@Inject
	@Log
	private Logger logger;

	@Inject
	private MApplication app;

	@Execute
	public void execute(Scene scene,
		@Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<? extends UIModelElement> item) {

		// Only Variable selections are handled here; a selected instance is ignored.
		if(item.getValue() instanceof Variable) {
			VariablesAndInstancesDeleteHandler.deleteVariable(logger, scene, app, item);
		}
	}

	public static void deleteVariable(Logger logger, Scene scene, MApplication app, TreeItem<? extends UIModelElement> item) {
		EnginPartUtils.showDeleteDialog(scene.getWindow(), app, item,
			(trx, var) -> {
				VariableDAO.delete(trx, ((Variable) var).getId());
				// This callback has no false path; it always returns true after the delete call.
				return true;
			},
			(ctx, var) -> {
				PartUtils.closePart("de.selnenia.ewms.engin.gui.partdescriptor.vai.variableedit", app, var);
				// Instances are read from the variable object passed to the callback, so parts are
				// closed only for instances held on that object.
				for(VariableInstance instance : ((Variable) var).getInstances()) {
					PartUtils.closePart("de.selnenia.ewms.engin.gui.partdescriptor.vai.instanceedit", app, instance);
				}
			});
	}

	@CanExecute
	public boolean canExecute(@Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<?> item) {

		if(item == null) {
			return false;
		} else if(item.getValue() instanceof Variable) {
			return true;
		} else {
			return false;
		}
	}
}
