package de.selnenia.ewms.gui.menu.handler;

import static de.selnenia.ewms.client.ClientFixture.await;
import static de.selnenia.ewms.client.ClientFixture.dialog;
import static de.selnenia.ewms.client.ClientFixture.fx;
import static de.selnenia.ewms.client.ClientFixture.mainMenu;
import static de.selnenia.ewms.client.ClientFixture.nodes;
import static de.selnenia.ewms.client.ClientFixture.opened;
import static org.junit.jupiter.api.Assertions.assertEquals;

import de.selnenia.ewms.client.ClientFixture;
import de.selnenia.ewms.core.html.HTMLPage;
import de.selnenia.ewms.gui.addons.DashboardAddon;
import de.selnenia.ewms.gui.partdescriptors.HTMLViewerPart;
import de.selnenia.ewms.gui.utils.e4.EOSPartUtils;

import java.util.Optional;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.ToggleButton;
import javafx.stage.Stage;

import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspective;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.junit.jupiter.api.Test;

/**
 * Help > About, its link to the server's core changelog: the HTML viewer opens with it in the
 * perspective shown. View > Move to Dashboard moves the active editor into the Dashboard perspective.
 */
class AboutTest {

	@Test
	void theServersChangelogOpensFromAbout() throws Exception {
		mainMenu("Help", "About"); //$NON-NLS-1$ //$NON-NLS-2$
		// The About dialog is found by its Installed Components text.
		DialogPane about = await(() -> dialog("Installed Components")); //$NON-NLS-1$
		// the server's core version, beside the client's
		Hyperlink server = fx(() -> nodes(about, Hyperlink.class).get(1));
		// runLater returns at once, so this thread goes on to wait for the viewer while the FX
		// thread handles the link.
		Platform.runLater(server::fire);
		MPart viewer = opened("de.selnenia.ewms.gui.partdescriptor.htmlviewer"); //$NON-NLS-1$
		// The viewer's label names the file and that it comes from the server.
		assertEquals("eos-core-changelog.md (Server)", viewer.getLabel()); //$NON-NLS-1$
	}

	/**
	 * The editor moved through the View menu is shown in the Dashboard perspective, chosen in the
	 * switcher; closing it, the Dashboard's last part, removes the Dashboard again.
	 */
	@Test
	void anEditorMovesToTheDashboard() throws Exception {
		MApplication app = ClientFixture.application();
		// The perspective shown now, restored at the end.
		String shown = fx(() -> app.getContext().get(EModelService.class).getActivePerspective(app.getChildren().get(0)).getElementId());
		// The part is shown in the monitoring perspective before it is moved.
		ClientFixture.switchPerspective("de.selnenia.ewms.monitoring.gui.perspective"); //$NON-NLS-1$
		fx(() -> {
			EOSPartUtils.showPart(HTMLViewerPart.ID, app, new HTMLPage("Moved", null, "<p>moved</p>")); //$NON-NLS-1$ //$NON-NLS-2$
			return null;
		});
		MPart viewer = opened(HTMLViewerPart.ID);
		EPartService partService = ClientFixture.partService();
		Stage stage = ClientFixture.stage();
		Node switcher = fx(() -> stage.getScene().getRoot().lookup(".perspective-switcher")); //$NON-NLS-1$
		try {
			mainMenu("View", "Move to Dashboard"); //$NON-NLS-1$ //$NON-NLS-2$
			// The Dashboard's button appears only after the move; pressing it chooses the
			// Dashboard.
			ClientFixture.press(await(() -> dashboard(switcher).orElse(null)));
			// The move counts once the Dashboard is chosen, the viewer's node is in a scene and
			// the viewer's own context names the Dashboard perspective.
			await(() -> dashboard(switcher).filter(ToggleButton::isSelected).isPresent() && ((Node) viewer.getWidget()).getScene() != null
					&& DashboardAddon.DASHBOARD_PERSPECTIVE_ID.equals(viewer.getContext().get(MPerspective.class).getElementId()) ? Boolean.TRUE : null);
		} finally {
			fx(() -> {
				// This is in finally, so the viewer is closed even when the wait fails; true
				// removes the part.
				partService.hidePart(viewer, true);
				return null;
			});
		}
		// With its last part gone, the Dashboard leaves the switcher.
		await(() -> dashboard(switcher).isEmpty() ? Boolean.TRUE : null);
		ClientFixture.switchPerspective(shown);
	}

	/** The perspective switcher's button of the Dashboard, if it shows one. */
	private static Optional<ToggleButton> dashboard(Node switcher) {
		// The button is matched by its text alone.
		return nodes(switcher, ToggleButton.class).stream().filter(b -> "Dashboard".equals(b.getText())).findFirst(); //$NON-NLS-1$
	}
}
