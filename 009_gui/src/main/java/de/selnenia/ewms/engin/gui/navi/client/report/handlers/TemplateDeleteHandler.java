package de.selnenia.ewms.engin.gui.navi.client.report.handlers;

import de.selnenia.ewms.core.client.report.ReportTemplateDAO;
import de.selnenia.ewms.core.report.ReportTemplate;
import de.selnenia.ewms.engin.gui.navi.client.report.parts.ReportTemplateEditPart;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ui.model.UIModelElement;
import de.selnenia.ui.utils.e4.PartUtils;

import javafx.scene.Scene;
import javafx.scene.control.TreeItem;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.services.IServiceConstants;

public class TemplateDeleteHandler {

	@SuppressWarnings("unchecked")
	@Execute
	public void execute(Scene scene, MApplication app, @Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<? extends UIModelElement> item) {
		// The first callback deletes the template by id inside the dialog's transaction and reports
		// whether a template was deleted; the second closes any open edit part showing the deleted item.
		EnginPartUtils.showDeleteDialog(scene.getWindow(), app, item, (trx, obj) -> {
			// canExecute only checks for a non-null value, so other types are skipped here.
			if (!(obj instanceof ReportTemplate))
				return false;
			ReportTemplate template = (ReportTemplate) obj;
			ReportTemplateDAO.delete(trx, template.getId());
			return true;
		}, (trx, obj) -> PartUtils.closePart(ReportTemplateEditPart.ID, app, item.getValue()));
	}
	
	@CanExecute
	public boolean canExecute(@Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<?> item) {
		// Enabled for any selected tree item with a value, whatever its type.
		if (item == null || item.getValue() == null)
			return false;
		return true;
	}
}
