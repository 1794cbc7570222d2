/*
 * Acts as an e4 command handler. canExecute enables the command only for a tree item whose value
 * has one of three model types, and execute builds a new view for that value and shows it.
 */
package de.selnenia.ewms.engin.gui.gef.handlers;

import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.engin.gui.gef.parts.ClassHierarchyView;
import de.selnenia.ewms.engin.gui.gef.parts.DependenciesView;
import de.selnenia.ewms.engin.gui.gef.parts.ObjectHierarchyView;

import javafx.scene.control.TreeItem;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.services.IServiceConstants;

/**
 * Opens the graph window of the selected tree element: the dependencies of a variable instance,
 * the extends-hierarchy of a structure class or the child tree of a structure object.
 */
public class ShowGraphViewHandler {

	@Execute
	public void execute(@Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<?> item) {
		// This relies on the framework calling execute only after canExecute returned true, and
		// canExecute rejects a null item.
		Object selection = item.getValue();
		// Only the first matching branch runs. A value of any other type opens nothing.
		if (selection instanceof VariableInstance) {
			new DependenciesView((VariableInstance) selection).showAndActivate();
		} else if (selection instanceof StructureClass) {
			new ClassHierarchyView((StructureClass) selection).showAndActivate();
		} else if (selection instanceof StructureObject) {
			new ObjectHierarchyView((StructureObject) selection).showAndActivate();
		}
	}

	@CanExecute
	public boolean canExecute(@Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<?> item) {
		// This must accept the same three types that execute handles; otherwise the command would
		// be enabled for selections that execute ignores.
		return item != null && (item.getValue() instanceof VariableInstance || item.getValue() instanceof StructureClass
				|| item.getValue() instanceof StructureObject);
	}
}
