/*
 * Deletes the selected locale definition through the shared delete dialog. The first callback
 * removes the record by id inside the dialog's transaction and reports success. The second
 * callback closes any open edit part for that definition. The command is enabled only when the
 * selection is a tree item holding a LocaleDefinition.
 */
package de.selnenia.ewms.engin.gui.navi.client.locale.handlers;

import de.selnenia.ewms.core.client.locale.LocaleDefinitionDAO;
import de.selnenia.ewms.core.locale.LocaleDefinition;
import de.selnenia.ewms.engin.gui.navi.client.locale.parts.LocaleDefinitionEditPart;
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

public class DeleteLocaleDefinitionHandler {

	@Execute
	public void execute( Scene scene, MApplication app, @Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<? extends UIModelElement> item ) {
		EnginPartUtils.showDeleteDialog(
				scene.getWindow(),
				app,
				item,
				( trx, ld ) -> {
					// The cast relies on canExecute having limited the selection to
					// LocaleDefinition values; returning true signals the dialog that deletion
					// went through.
					LocaleDefinitionDAO.delete( trx, ( (LocaleDefinition) ld ).getId() );
					return true;
				},
				( $, ld ) -> PartUtils.closePart( LocaleDefinitionEditPart.ID, app, ld )
		);
	}

	@CanExecute
	public boolean canExecute( @Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<?> item ) {
		if( item != null && item.getValue() instanceof LocaleDefinition ) {
			return true;
		}
		return false;
	}

}
