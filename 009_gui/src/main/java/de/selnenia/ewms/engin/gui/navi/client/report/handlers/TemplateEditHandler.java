/*
 * Opens the report template edit part for the selected navigator tree item, passing both the
 * template and its tree item to the part utility. The command is enabled only when the selection
 * holds a ReportTemplate, and execute repeats that type check before opening.
 */
package de.selnenia.ewms.engin.gui.navi.client.report.handlers;

import de.selnenia.ewms.core.report.ReportTemplate;
import de.selnenia.ewms.engin.gui.navi.client.report.parts.ReportTemplateEditPart;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ui.model.UIModelElement;

import javafx.scene.control.TreeItem;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.services.IServiceConstants;

public class TemplateEditHandler {
	@Execute
	public void execute(MApplication app, @Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<? extends UIModelElement> item) {
		// The selection is injected as optional, so it arrives as null when nothing is selected.
		if (item == null)
			return;

		if (item.getValue() instanceof ReportTemplate) {
			EnginPartUtils.showEditPart(ReportTemplateEditPart.ID, app, item.getValue(), item);
		}
	}

	@CanExecute
	public boolean canExecute(@Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<?> item) {
		if ((item != null) && (item.getValue() instanceof ReportTemplate))
			return true;
		return false;
	}

}
