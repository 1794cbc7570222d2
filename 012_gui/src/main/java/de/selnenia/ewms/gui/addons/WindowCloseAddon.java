/*
 * On construction, finds the main window and listens for changes to model contexts. When the
 * window's context is set, it starts a tracked block on that context that installs a close
 * handler. The block puts the handler back whenever another IWindowCloseHandler value is stored.
 * The handler lets the window close at once if no part is dirty. Otherwise it calls saveAll(true),
 * which asks the user, and closes only if that call returns true.
 */
package de.selnenia.ewms.gui.addons;

import javax.annotation.PostConstruct;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.contexts.RunAndTrack;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.workbench.UIEvents;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.e4.ui.workbench.modeling.IWindowCloseHandler;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * Installs a window close handler on the main window that saves dirty parts before closing
 *
 */
public class WindowCloseAddon {
		/**
		 * Implement the window close handler
		 */	
		@PostConstruct
		public void postConstruct(final IEventBroker eventBroker,final EPartService partService,EModelService modelService, MApplication app) {
			
			
			// This is the same id as Ids.MWINDOW_ID. The window must already be in the model here,
			// because a null result would make the equals call in the handler fail.
			final MWindow window=(MWindow) modelService.find("de.selnenia.ewms.gui.trimmedwindow.main", app);

			// Register listener
			eventBroker.subscribe("org/eclipse/e4/ui/model/ui/Context/context/*", new EventHandler() {
				@SuppressWarnings("restriction")
				public void handleEvent(Event event) {
					// Reacts only to a context being set on this window, not to events from other
					// elements or to removals.
					if (UIEvents.isSET(event)
							&& window.equals(event.getProperty(UIEvents.EventTags.ELEMENT))) {
						if (window.getContext() != null) {
							IEclipseContext c = window.getContext();
							// runAndTrack runs changed once now and again whenever a context value
							// it read changes, so the handler is re-applied if something else
							// replaces it.
							c.runAndTrack(new RunAndTrack() {
								
								private final IWindowCloseHandler quitHandler = new IWindowCloseHandler() {
									public boolean close(MWindow window) {
										// If no part is dirty, the window closes without a dialog;
										// if parts are dirty, a cancelled or failed save keeps the
										// window open.
										if (partService.getDirtyParts().size() > 0) {
											return partService.saveAll(true);
										}
										return true;
									}
								};

								@Override
								public boolean changed(IEclipseContext context) {
									Object value = context.get(IWindowCloseHandler.class);
									// The value is set only when it differs, since setting the
									// same value again would trigger this tracked block once more.
									if (!quitHandler.equals(value)) {
										context.set(IWindowCloseHandler.class, quitHandler);
									}
									// Returning true keeps tracking active for as long as the
									// context exists.
									return true;
								}
							});
						}
					}
				}
			});

		}
}
