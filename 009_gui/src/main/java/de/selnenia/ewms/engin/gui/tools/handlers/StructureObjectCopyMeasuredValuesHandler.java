/*
 * Shows a blocking dialog that collects a source object, a destination object and a from/to range.
 * Only when it closes with APPLY are those four values passed to the measured-value copy.
 */
package de.selnenia.ewms.engin.gui.tools.handlers;

import de.selnenia.ewms.core.client.measurements.MeasurementsDAO;
import de.selnenia.ewms.engin.gui.tools.controls.StructureObjectCopyMeasuredValuesDialog;

import javafx.scene.Scene;
import javafx.scene.control.ButtonType;

import org.controlsfx.dialog.ExceptionDialog;
import org.eclipse.e4.core.di.annotations.Execute;

public class StructureObjectCopyMeasuredValuesHandler {

	@Execute
	public void execute(Scene scene) {
		StructureObjectCopyMeasuredValuesDialog dlg = new StructureObjectCopyMeasuredValuesDialog(scene.getWindow());
		// The getters are read after showAndWait returns, so they hold the user's final choices.
		dlg.showAndWait().ifPresent(btn -> {
			if (btn == ButtonType.APPLY) {
				try {
					MeasurementsDAO.copyMeasuredValues(//
					        dlg.getSrcObject(), //
					        dlg.getDstObject(), //
					        dlg.getFrom(), //
					        dlg.getTo());
				} catch (Exception exc) {
					ExceptionDialog excDlg = new ExceptionDialog(exc);
					excDlg.initOwner(scene.getWindow());
					excDlg.show();
				}
			}
		});
	}

}
