/*
 * An e4 handler that switches to the locale given through setLocale, then offers to restart the
 * workbench so the change can take effect.
 */
package de.selnenia.ewms.gui.handlers;

import de.selnenia.ewms.gui.Messages;
import de.selnenia.ui.utils.e4.AppUtils;

import java.util.Locale;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.stage.Stage;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.nls.ILocaleChangeService;
import org.eclipse.e4.ui.workbench.IWorkbench;

public class SwitchLanguageHandler {
	
	@Inject
	private ILocaleChangeService lcs;
	
	/**
	 * This must be set before execute runs. A null locale makes locale.toString() throw.
	 */
	private Locale locale;
	
	public void setLocale(Locale locale){
		this.locale=locale;
	}
	
	@Execute
	public void execute(Stage stage, IWorkbench workbench){
		AppUtils.switchLocale(locale.toString(), lcs);
		
		final Alert dlg = new Alert(Alert.AlertType.CONFIRMATION, Messages.handlers_SwitchLanguageHandler_Application_need_resatart);
		dlg.initOwner(stage);
		// The workbench restarts only on OK. Any other button, or closing the dialog, leaves the
		// new locale set and the application running.
		dlg.showAndWait().ifPresent(type -> { 
			if(type.equals(ButtonType.OK)){ 
				workbench.restart(); 
			} 
		});
	}

}
