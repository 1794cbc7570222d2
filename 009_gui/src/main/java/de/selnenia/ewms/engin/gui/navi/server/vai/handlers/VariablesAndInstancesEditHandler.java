/*
 * Opens the matching edit part for the selected tree item: the variable edit part for a Variable,
 * and the instance edit part for a VariableInstance. Each part receives the selection together
 * with its tree item. canExecute accepts exactly these two types, and execute silently ignores a
 * null selection or any other type.
 */
package de.selnenia.ewms.engin.gui.navi.server.vai.handlers;

import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ui.model.UIModelElement;

import javafx.scene.control.TreeItem;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.services.IServiceConstants;

public class VariablesAndInstancesEditHandler {

	@Execute
	public void execute(MApplication app,
		@Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<? extends UIModelElement> item) {

		if(item == null) {
			return;
		}
		// Unlike the create and duplicate handlers, this passes the existing object to
		// showEditPart rather than building a new one.
		UIModelElement selection = item.getValue();
		if(selection instanceof Variable) {
			EnginPartUtils.showEditPart("de.selnenia.ewms.engin.gui.partdescriptor.vai.variableedit", app, selection, item);
		} else if(selection instanceof VariableInstance) {
			EnginPartUtils.showEditPart("de.selnenia.ewms.engin.gui.partdescriptor.vai.instanceedit", app, selection, item);
		}
	}

	@CanExecute
	public boolean canExecute(@Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<?> item) {

		if(item == null) {
			return false;
		} else if(item.getValue() instanceof Variable || item.getValue() instanceof VariableInstance) {
			return true;
		} else {
			return false;
		}
	}
}
