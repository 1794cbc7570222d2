/*
 * Opens the edit part for a selected locale definition, and is also called directly from the
 * navigation tree's click handler. The command is enabled only for tree items holding a
 * LocaleDefinition. execute repeats that check because direct callers bypass canExecute.
 */
package de.selnenia.ewms.engin.gui.navi.client.locale.handlers;

import de.selnenia.ewms.core.locale.LocaleDefinition;
import de.selnenia.ewms.engin.gui.navi.client.locale.parts.LocaleDefinitionEditPart;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ui.model.UIModelElement;

import javafx.scene.control.TreeItem;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.services.IServiceConstants;

public class LocalesEditHandler {

	@Execute
	public void execute( MApplication app, @Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<? extends UIModelElement> item ) {

		// The selection is optional and may be absent, so a null item is ignored.
		if( item == null ) {
			return;
		}

		if( item.getValue() instanceof LocaleDefinition ) {
			EnginPartUtils.showEditPart( LocaleDefinitionEditPart.ID, app, (UIModelElement) item.getValue(), item );
		}
	}

	@CanExecute
	public boolean canExecute( @Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<?> item ) {
		if( item != null && item.getValue() instanceof LocaleDefinition ) {
			return true;
		}
		return false;
	}

}
