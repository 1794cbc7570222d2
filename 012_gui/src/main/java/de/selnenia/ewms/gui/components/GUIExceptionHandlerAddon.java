/*
 * Stores the injected application model in a static field so the static exception handler can
 * reach it; it stays null until postConstruct runs.
 */
package de.selnenia.ewms.gui.components;

import javax.annotation.PostConstruct;

import org.eclipse.e4.ui.model.application.MApplication;

public class GUIExceptionHandlerAddon {

	private static MApplication app;
	
	@PostConstruct
    public void postConstruct(MApplication app) {
        GUIExceptionHandlerAddon.app = app;
    }
	
	static MApplication getAppication() {
		return app;
	}
}
