/*
 * After startup completes, creates the tasks part without bringing it to the front.
 */
package de.selnenia.ewms.gui.addons;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.di.extensions.EventTopic;
import org.eclipse.e4.ui.workbench.UIEvents;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.fx.ui.services.sync.UISynchronize;
import org.osgi.service.event.Event;

/**
 * Creates the tasks part once the application has started.
 *
 */
public class CreatePartsAddon {

	@Inject
	@Optional
	public void applicationStarted(@EventTopic(UIEvents.UILifeCycle.APP_STARTUP_COMPLETE)	Event event,
			final EPartService partService,UISynchronize sync) {
		// Posted with asyncExec so it runs later on the UI thread, outside event delivery;
		// PartState.CREATE instantiates the part without activating it.
		sync.asyncExec(()->partService.showPart("de.selnenia.ewms.gui.part.tasks", EPartService.PartState.CREATE));
		
	}
}
