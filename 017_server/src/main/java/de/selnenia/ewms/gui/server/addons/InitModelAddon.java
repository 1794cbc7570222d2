/*
 * Removes the server perspectives from the application's main perspective stack once the addon is
 * constructed at startup, unless a user is present and is an admin. The perspectives are looked up
 * by id across the whole application model and then detached from the stack.
 */
package de.selnenia.ewms.gui.server.addons;

import de.selnenia.ewms.core.auth.User;
import de.selnenia.ewms.core.client.auth.UserDAO;

import java.util.List;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspective;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspectiveStack;
import org.eclipse.e4.ui.workbench.modeling.EModelService;

public class InitModelAddon {

	@Inject private EModelService modelService;

	@PostConstruct
	public void applicationStarted(MApplication app) {
		// Check if user is logged in or is admin
		User user = UserDAO.get();
		// A missing user is treated like a non-admin, so both cases hide the server perspectives.
		if (user == null || !user.isAdmin()) {
			MPerspectiveStack stack = (MPerspectiveStack) this.modelService
					.find("com.eos.client.perspectivestack.main", app);
			List<MPerspective> serverPerspectives = this.modelService
					.findElements(app, "de.selnenia.ewms.gui.server.perspective", MPerspective.class);
			// removeAll only drops those found perspectives that are direct children of this
			// stack; any matched elsewhere stay where they are.
			stack.getChildren().removeAll(serverPerspectives);
		}
	}
}
