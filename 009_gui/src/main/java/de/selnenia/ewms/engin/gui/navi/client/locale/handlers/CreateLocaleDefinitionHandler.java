/*
 * Handles the create command for locale definitions. It builds a fresh LocaleDefinition and passes
 * it, with the current tree selection if there is one, to the shared part helper. The helper opens
 * the locale definition edit part for it as a new root item.
 */
package de.selnenia.ewms.engin.gui.navi.client.locale.handlers;

import de.selnenia.ewms.core.locale.LocaleDefinition;
import de.selnenia.ewms.engin.gui.navi.client.locale.parts.LocaleDefinitionEditPart;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ui.model.UIModelElement;

import javafx.scene.control.TreeItem;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.services.IServiceConstants;

public class CreateLocaleDefinitionHandler {

	@Execute
	public void execute( MApplication app, @Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<? extends UIModelElement> item ) {
		LocaleDefinition ld = new LocaleDefinition();
		EnginPartUtils.showCreateRootItemPart( LocaleDefinitionEditPart.ID, app, ld, item );
	}

}
