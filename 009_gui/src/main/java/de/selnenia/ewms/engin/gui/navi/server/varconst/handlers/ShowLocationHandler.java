/*
 * Command handler that opens the location list part in the editors part stack through
 * PartUtils.showOrReplacePart. It is always enabled, because canExecute returns true
 * unconditionally.
 */
package de.selnenia.ewms.engin.gui.navi.server.varconst.handlers;

import de.selnenia.ewms.engin.gui.navi.server.varconst.parts.LocationListPart;
import de.selnenia.ui.utils.e4.PartUtils;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.MApplication;

public class ShowLocationHandler {
	@Execute
	public void execute(MApplication app) {
		PartUtils.showOrReplacePart("de.selnenia.ewms.engin.gui.partstack.editors", LocationListPart.ID, app, true, new Object[0]);
	}
	
	@CanExecute
	public boolean canExecute() {
		return true;
	}
}
