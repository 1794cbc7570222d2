/*
 * Fills the languages menu with one item per known locale descriptor, each showing the locale's
 * flag and name and running its own SwitchLanguageHandler.
 */
package de.selnenia.ewms.gui.menu.handler;

import de.selnenia.ewms.gui.handlers.SwitchLanguageHandler;
import de.selnenia.ui.text.LocaleDescriptor;
import de.selnenia.ui.text.LocaleDescriptors;

import java.util.List;

import javax.inject.Inject;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.di.AboutToShow;
import org.eclipse.e4.ui.model.application.ui.menu.MDirectMenuItem;
import org.eclipse.e4.ui.model.application.ui.menu.MMenuElement;
import org.eclipse.e4.ui.workbench.modeling.EModelService;

public class LanguagesMenuContribution {

	@Inject
	private EModelService modelService;

	/**
	 * Runs each time the menu is about to show and adds fresh items to the supplied list.
	 */
	@AboutToShow
	public void aboutToShow(List<MMenuElement> items, IEclipseContext context) {
		for (LocaleDescriptor ld : LocaleDescriptors.getDescriptors()) {
			MDirectMenuItem dynamicItem = modelService.createModelElement(MDirectMenuItem.class);
			// A new handler is injected from the menu's context for every item, so each one keeps
			// its own locale.
			SwitchLanguageHandler handler = ContextInjectionFactory.make(SwitchLanguageHandler.class, context);
			handler.setLocale(ld.getLocale());
			dynamicItem.setObject(handler);
			dynamicItem.setIconURI(ld.getFlagURL());
			dynamicItem.setLabel(ld.getName());
			items.add(dynamicItem);
		}
	}
}
