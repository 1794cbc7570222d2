/*
 * Creates a new element that fits the selected tree node and opens an edit part for it. A class is
 * opened with showCreateRootItemPart. Objects, property groups and properties are opened with
 * showCreatePart, which gets the selected folder or group as the tree item. The cases here match
 * the labels shown by AddHandlerMenuContribution.
 */
package de.selnenia.ewms.engin.gui.navi.server.classes.handlers;

import de.selnenia.ewms.core.structure.Property;
import de.selnenia.ewms.core.structure.PropertyGroup;
import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.engin.gui.navi.model.INavigationTreeElement;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ui.model.UIModelElement;

import javafx.scene.control.TreeItem;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.services.IServiceConstants;

public class StructureClassCreateHandler {

	@Execute
	public void execute(MApplication app, @Named(IServiceConstants.ACTIVE_SELECTION) @Optional TreeItem<? extends UIModelElement> item) {

		// Create a new class tree item
		if (item == null
				|| item.getValue() instanceof INavigationTreeElement
				|| item.getValue() instanceof StructureClass) {

			// If a StructureClass tree item was selected, put the
			// new StructureClass as a child in the tree otherwise
			// just create a new StructureClass item as root item.
			StructureClass parentClass = null;
			if (item != null && item.getValue() instanceof StructureClass) {
				parentClass = (StructureClass) item.getValue();
			}

			StructureClass newClass = new StructureClass();
			if (parentClass != null) {
				// The selected class is added to the new class's parent list.
				newClass.getParentClasses().add(parentClass);
			}

			// Show create edit part
			EnginPartUtils.showCreateRootItemPart("de.selnenia.ewms.engin.gui.partdescriptor.classeditpart", app, newClass, item);

			// Returning here keeps a null selection from reaching the checks below.
			return;
		}

		// For any other node type none of the branches below match, and nothing is opened.
		if (item.getValue() instanceof CreateClassesTreeHandler.ObjectsFolder) {
			CreateClassesTreeHandler.ObjectsFolder of = (CreateClassesTreeHandler.ObjectsFolder) item.getValue();
			StructureObject newObject = new StructureObject();
			// The new object is tied to the class of the selected objects folder.
			newObject.setStructureClass(of.getStructureClass());

			// Show create edit part
			EnginPartUtils.showCreatePart("de.selnenia.ewms.engin.gui.partdescriptor.objecteditpart", app, newObject, item);

		} else if (item.getValue() instanceof CreateClassesTreeHandler.PropertyGroupFolder) {
			CreateClassesTreeHandler.PropertyGroupFolder pgf = (CreateClassesTreeHandler.PropertyGroupFolder) item.getValue();

			// The new group belongs to the folder's class, and its second constructor argument is
			// null.
			PropertyGroup newPG = new PropertyGroup(pgf.getStructureClass(), null);

			// Show create edit part
			EnginPartUtils.showCreatePart("de.selnenia.ewms.engin.gui.partdescriptor.propertygroup", app, newPG, item);

		} else if (item.getValue() instanceof PropertyGroup) {
			PropertyGroup pg = (PropertyGroup) item.getValue();

			// The new property belongs to the selected group, and both remaining constructor
			// arguments are null.
			Property property = new Property(pg, null, null);

			// Show create edit part
			EnginPartUtils.showCreatePart("de.selnenia.ewms.engin.gui.partdescriptor.classpropertyedit", app, property, item);
		}
	}
}
