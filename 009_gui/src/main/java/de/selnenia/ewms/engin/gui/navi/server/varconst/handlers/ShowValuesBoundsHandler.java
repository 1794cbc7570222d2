/*
 * Command handler that opens the part with the values-bounds descriptor id in the editors part
 * stack. Unlike its sibling handlers, it declares no @CanExecute method.
 */
package de.selnenia.ewms.engin.gui.navi.server.varconst.handlers;

import de.selnenia.ui.utils.e4.PartUtils;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.MApplication;

public class ShowValuesBoundsHandler {
	@Execute
	public void execute(MApplication app) {
		PartUtils.showOrReplacePart("de.selnenia.ewms.engin.gui.partstack.editors", "de.selnenia.ewms.engin.gui.partdescriptor.valuesbounds", app, true, new Object[0]);
	}
}
