/*
 * An e4 handler that toggles maximization for the active part's container, or for the part itself
 * when it has no parent, through the maximization service.
 */
package de.selnenia.ewms.gui.handlers;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.fx.ui.workbench.renderers.base.services.MaximizationService;

public class ToggleMaximizationHandler {
	
	@Inject
	private MaximizationService service;
	
	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_PART) MPart element){
		// With no active part, nothing happens.
		if(element!=null){
			MUIElement parent = element.getParent();
			if(parent == null){
				if(service.isMaximized(element))
					service.restore();
				else service.maximize(element);
				return;
			}
			
			// Maximizing the parent rather than the part enlarges the whole stack the part sits
			// in.
			if(service.isMaximized(parent))
				service.restore();
			else
				service.maximize(parent);
		}
	}
}
