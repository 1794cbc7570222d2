/*
 * Opens the about dialog, which is built by dependency injection from a child of the handler's
 * context.
 */
package de.selnenia.ewms.gui.menu.handler;

import de.selnenia.ewms.gui.dialogs.AboutEOSDialog;

import javafx.scene.Scene;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Execute;

public class AboutEOSHandler {
	@Execute
	public void execute(final Scene scene, final IEclipseContext context) {
		/*
		 * Variable \u00fcbergeben und Dialog erzeugen
		 */
		final IEclipseContext dialogContext = context.createChild();
		dialogContext.set(Scene.class, scene);
		/*
		 * Dialog anzeigen
		 */
		final AboutEOSDialog dialog = ContextInjectionFactory.make(AboutEOSDialog.class, dialogContext);
		dialog.show();
	}
}
