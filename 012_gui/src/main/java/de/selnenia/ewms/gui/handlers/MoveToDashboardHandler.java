/*
 * An Eclipse e4 command handler that moves a part into the dashboard through DashboardAddon. The
 * command is enabled only when a perspective is present, that perspective is not the dashboard
 * one, and the active part's parent has the editors part-stack id.
 */
package de.selnenia.ewms.gui.handlers;

import de.selnenia.ewms.gui.addons.DashboardAddon;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspective;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.e4.ui.workbench.modeling.EModelService;

public class MoveToDashboardHandler {
	@Inject
	private EModelService modelService;

	@Execute
	public void execute(MApplication app, MPart part) {
		DashboardAddon.movePartToDashboard(app, modelService, part);
	}

	@CanExecute
	public boolean canExecute(@Optional @Named(IServiceConstants.ACTIVE_PART) MPart part, @Optional MPerspective perspective) {
		// A null perspective is checked first, so getElementId is never called on null.
		if (perspective == null || perspective.getElementId().equals("de.selnenia.ewms.gui.prespecticestack.dashboard")) {
			return false;
		} else if (part != null && part.getParent() != null && "de.selnenia.ewms.gui.partstack.editors".equals(part.getParent().getElementId())) {
			return true;
		}
		return false;
	}
}
