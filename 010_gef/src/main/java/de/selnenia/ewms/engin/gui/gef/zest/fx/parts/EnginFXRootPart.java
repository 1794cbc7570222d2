/*
 * Root part that, while active, adds this package's styles.css to the scene and turns the viewer's
 * grid on; deactivation removes the stylesheet but leaves the grid setting.
 */
package de.selnenia.ewms.engin.gui.gef.zest.fx.parts;

import javafx.scene.Group;

import org.eclipse.gef.mvc.fx.models.GridModel;
import org.eclipse.gef.zest.fx.parts.ZestFxRootPart;

public class EnginFXRootPart extends ZestFxRootPart {
	
	/**
	 * Resolved once, when the class is initialised, relative to this class's package; a missing
	 * file makes getResource return null and initialisation fail.
	 */
	public static final String STYLES_CSS_FILE = EnginFXRootPart.class.getResource("styles.css").toExternalForm();
	
	@Override
	protected void doActivate() {
		super.doActivate();
		((Group)getVisual()).getScene().getStylesheets().add(STYLES_CSS_FILE);
		((GridModel)getViewer().getAdapter(GridModel.class)).setShowGrid(true);
	}
	
	@Override
	protected void doDeactivate() {
		super.doDeactivate();
		((Group)getVisual()).getScene().getStylesheets().remove(STYLES_CSS_FILE);
	}
}
