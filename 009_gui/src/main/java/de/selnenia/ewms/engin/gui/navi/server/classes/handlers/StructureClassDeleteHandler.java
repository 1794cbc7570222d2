/*
 * Deletes whatever is selected in the navigation tree, after the user confirms. The type of the
 * selected item's value chooses the delete routine: structure classes are handled here, while
 * objects, variables, property groups and properties go to the static helpers of their own
 * handlers. canExecute enables the command only for those five value types, and only when a class
 * has no extending classes or an object has no children.
 */
package de.selnenia.ewms.engin.gui.navi.server.classes.handlers;

import de.selnenia.ewms.core.client.structure.StructureClassDAO;
import de.selnenia.ewms.core.structure.Property;
import de.selnenia.ewms.core.structure.PropertyGroup;
import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.ewms.engin.gui.navi.server.objects.handlers.StructureObjectDeleteHandler;
import de.selnenia.ewms.engin.gui.navi.server.vai.handlers.VariablesAndInstancesDeleteHandler;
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

public class StructureClassDeleteHandler {

	@Inject
	@Log
	private Logger logger;

	@Inject
	private MApplication app;

	@Execute
	public void execute(Scene scene, @Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<? extends UIModelElement> item) {
		// Only the first matching branch runs. A value of any other type makes the command do
		// nothing.
		if (item.getValue() instanceof StructureClass) {
			deleteClass(logger, scene, app, item);
		}
		else if (item.getValue() instanceof StructureObject) {
			StructureObjectDeleteHandler.deleteObject(logger, scene, app, item);
		}
		else if (item.getValue() instanceof Variable) {
			VariablesAndInstancesDeleteHandler.deleteVariable(logger, scene, app, item);
		}
		else if (item.getValue() instanceof PropertyGroup) {
			PropertyGroupDeleteHandler.deletePropertyGroup(logger, scene, app, item);
		}
		else if (item.getValue() instanceof Property) {
			PropertyDeleteHandler.deleteProperty(logger, scene, app, item);
		}
	}

	/**
	 * Shared entry point for deleting a class, so callers other than execute can reuse it.
	 * Everything past the confirmation text is passed to EnginPartUtils.showDeleteDialog as two
	 * lambdas.
	 */
	public static void deleteClass(Logger logger, Scene scene, MApplication app, TreeItem<? extends UIModelElement> item) {
		StructureClass clazz = (StructureClass) item.getValue();
		// The counts are read when the dialog is built. For example, a class with 3 objects and 2
		// variables gives "3 Objects and 2 variables of ... will be deleted", followed by a CRLF
		// line break.
		String dialogContentText = String.format("%d Objects and %d variables of \"%s\" class will be deleted.\r\nDo you shure you want delete \"%s\"?",
				clazz.getObjects().size(), clazz.getVariables().size(), clazz, clazz);
		EnginPartUtils.showDeleteDialog(dialogContentText, scene.getWindow(), app, item, (trx, ctx) -> {
			// Deletes by id inside the transaction the dialog supplies, and returns true for that
			// callback.
			StructureClassDAO.delete(trx, clazz.getId());
			return true;
		}, (result, ctx) -> PartUtils.closePart("de.selnenia.ewms.engin.gui.partdescriptor.classeditpart", app, clazz));
	}

	@CanExecute
	public boolean canExecute(@Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<?> item) {
		// Nothing selected means nothing to delete.
		if(item == null) {
			return false;
		}
		// classes that are extended and objects with children cannot be deleted
		if (item.getValue() instanceof StructureClass) {
			return ((StructureClass) item.getValue()).getExtendClasses().isEmpty();
		}
		else if (item.getValue() instanceof StructureObject) {
			return ((StructureObject) item.getValue()).getChildren().isEmpty();
		}
		else if (item.getValue() instanceof Variable) {
			// Variables, property groups and properties have no extra precondition here.
			return true;
		}
		else if (item.getValue() instanceof PropertyGroup) {
			return true;
		}
		else if (item.getValue() instanceof Property) {
			return true;
		}
		// Any other value type, including a null value, disables the command.
		return false;
	}
}
