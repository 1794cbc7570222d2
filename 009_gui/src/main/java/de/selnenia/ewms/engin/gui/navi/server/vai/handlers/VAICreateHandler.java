/*
 * Opens the variable edit part in create mode for a new, unsaved Variable placed at the selected
 * tree node. For a structure class the variable receives only that class; for a folder element it
 * receives the folder's structure class and its location. Any other or missing selection does
 * nothing, and no canExecute restricts the command.
 */
package de.selnenia.ewms.engin.gui.navi.server.vai.handlers;

import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ui.model.UIModelElement;

import javafx.scene.control.TreeItem;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.services.IServiceConstants;

public class VAICreateHandler {

	@Execute
	public void execute(MApplication app,
		@Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<? extends UIModelElement> item) {

		if(item != null && item.getValue() instanceof StructureClass) {

			Variable newVar = new Variable();
			newVar.setStructureClass((StructureClass) item.getValue());

			EnginPartUtils.showCreatePart("de.selnenia.ewms.engin.gui.partdescriptor.vai.variableedit", app, newVar, item);
		} else if(item != null && item.getValue() instanceof CreateNaviTreeHandler.FolderElement) {
			CreateNaviTreeHandler.FolderElement folderElement = (CreateNaviTreeHandler.FolderElement) item.getValue();

			Variable newVar = new Variable();
			newVar.setStructureClass(folderElement.getStructureClass());
			// The location is set only in the folder case; the structure-class branch leaves it
			// unset.
			newVar.setLocation(folderElement.getLocation());

			EnginPartUtils.showCreatePart("de.selnenia.ewms.engin.gui.partdescriptor.vai.variableedit", app, newVar, item);
		}
	}
}
