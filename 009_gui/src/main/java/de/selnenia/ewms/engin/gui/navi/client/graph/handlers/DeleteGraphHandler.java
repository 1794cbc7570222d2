/*
 * Deletes the selected graph through the shared delete dialog. The first callback removes the
 * definition by id in the transaction the dialog passes in. The second closes any GraphEditPart
 * open on the deleted object. The command is enabled only when the selection exists and holds a
 * value.
 */
package de.selnenia.ewms.engin.gui.navi.client.graph.handlers;

import de.selnenia.ewms.core.client.graphs.GraphDefinitionDAO;
import de.selnenia.ewms.core.graph.GraphChart;
import de.selnenia.ewms.engin.gui.navi.client.graph.parts.GraphEditPart;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ui.model.UIModelElement;
import de.selnenia.ui.utils.e4.PartUtils;

import javafx.scene.Scene;
import javafx.scene.control.TreeItem;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.services.IServiceConstants;

public class DeleteGraphHandler {
	@Execute
	public void execute(Scene scene, 
                        MApplication app, 
                        @Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<? extends UIModelElement> item) {
		
		EnginPartUtils.showDeleteDialog(scene.getWindow(), app, item, 
			(trx, obj) -> {
				// Only the id is used for the delete, and the callback reports true as its result.
				GraphDefinitionDAO.delete(trx, ((GraphChart) obj).getId());
				return true;
			},
			(context, obj) -> {
				// Closes the editor for the deleted object so no part keeps editing a removed
				// record.
				PartUtils.closePart(GraphEditPart.ID, app, obj);
			}		
		);			
	}
	

	@CanExecute
	public boolean canExecute(@Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<?> item) {
		// Unlike GraphEditHandler, any non-null value enables this command, not only a GraphChart.
		if (item != null && item.getValue() != null) {
			return true;
		}
		return false;
	}
}
