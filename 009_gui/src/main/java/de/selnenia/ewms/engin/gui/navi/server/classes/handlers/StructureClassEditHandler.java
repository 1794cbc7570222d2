/*
 * Opens the edit part that matches the value of the selected navigation tree item. Each of the
 * five supported value types maps to one part descriptor id, either as a literal or as the ID
 * constant of the part class. canExecute enables the command for exactly these five types, so
 * execute and canExecute must be kept in step when a type is added.
 */
package de.selnenia.ewms.engin.gui.navi.server.classes.handlers;

import de.selnenia.ewms.core.structure.Property;
import de.selnenia.ewms.core.structure.PropertyGroup;
import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.ewms.engin.gui.navi.server.classes.parts.ClassPropertyEditPart;
import de.selnenia.ewms.engin.gui.navi.server.classes.parts.PropertyGroupEditPart;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ui.model.UIModelElement;

import javafx.scene.control.TreeItem;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.services.IServiceConstants;

public class StructureClassEditHandler {

	@Execute
	public void execute(MApplication app, @Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<? extends UIModelElement> item) {
		// The selection is optional, so a missing selection is ignored instead of failing.
		if (item == null) {
			return;
		}
		// The same selection object and tree item are passed on, so the part can edit this element
		// and the tree can be refreshed later.
		UIModelElement selection = item.getValue();
		if (selection instanceof StructureClass) {
			// This descriptor id is also the one StructureClassDeleteHandler closes after a
			// delete, so the two must stay equal.
			EnginPartUtils.showEditPart("de.selnenia.ewms.engin.gui.partdescriptor.classeditpart", app, selection, item);
		}
		else if (selection instanceof StructureObject) {
			EnginPartUtils.showEditPart("de.selnenia.ewms.engin.gui.partdescriptor.objecteditpart", app, selection, item);
		}
		else if (selection instanceof Variable) {
			EnginPartUtils.showEditPart("de.selnenia.ewms.engin.gui.partdescriptor.vai.variableedit", app, selection, item);
		}
		else if (selection instanceof PropertyGroup) {
			// Property group and property parts expose their descriptor ids as constants. The
			// other three ids are written out here.
			EnginPartUtils.showEditPart(PropertyGroupEditPart.ID, app, selection, item);
		}
		else if (selection instanceof Property) {
			EnginPartUtils.showEditPart(ClassPropertyEditPart.ID, app, selection, item);
		}
	}

	@CanExecute
	public boolean canExecute(@Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<?> item) {
		// A null item, or a value of any other type, disables the command.
		if (item != null && (item.getValue() instanceof StructureClass || item.getValue() instanceof StructureObject
				|| item.getValue() instanceof Variable || item.getValue() instanceof PropertyGroup || item.getValue() instanceof Property)) {
			return true;
		}
		return false;
	}
}
