/*
 * Shows uncaught exceptions to the user as modal dialogs on the JavaFX thread. At most one dialog
 * is open at a time: the static popupDialog field is set while a dialog is shown and cleared when
 * it closes, and any exception that arrives meanwhile is dropped. The handler unwraps nested
 * causes to find expired sessions (NotAuthorizedException) and refused connections
 * (ConnectException) and offers a workbench restart for them; any other exception opens a
 * ControlsFX ExceptionDialog. The application model comes from GUIExceptionHandlerAddon and is
 * null until that add-on has been constructed.
 */
package de.selnenia.ewms.gui.components;

import de.selnenia.ewms.gui.Messages;
import de.selnenia.ewms.gui.bundle.Activator;

import java.net.ConnectException;
import java.util.concurrent.ExecutionException;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.stage.Stage;

import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.ProcessingException;

import org.controlsfx.dialog.ExceptionDialog;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.workbench.IWorkbench;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.fx.core.ExceptionHandler;
import org.eclipse.fx.core.log.Logger;
import org.osgi.service.component.annotations.Component;

@Component(immediate=true)
public class GUIExceptionHandler implements ExceptionHandler {

    /**
     * Non-null while a dialog is open; every read and write happens inside the runLater block, so
     * on the FX thread.
     */
    static volatile Dialog<?> popupDialog= null;

	/**
	 * Resolved during class initialization, so Activator.start must already have set the logger
	 * factory, or loading this class fails.
	 */
	private static Logger logger = Activator.getLoggerFactory().createLogger(GUIExceptionHandler.class.getName());

	@Override
	public void handleException(ExceptionData data) {
		guiHandler(data.throwable());
	}
	
	/**
	 * Handles all occured exceptions.
	 * Either create a popup of type ExceptionDialog, 
	 * either inform about an expired session or a lost connection and ask to restart the application  
	 * 
	 * @param t the exception to handle
	 */
	public static void guiHandler(Throwable t ) {
			// Read on the calling thread; if the add-on has not run yet, the else branch below
			// shows an ownerless dialog.
			MApplication app = GUIExceptionHandlerAddon.getAppication();
			// Dialogs have to be shown on the FX application thread.
			Platform.runLater(() -> {
				// Drops this exception while another dialog is open.
				if (popupDialog != null) {
					return;
				}
				try {
					Throwable throwable = t;
					if (app != null) {
						IWorkbench workbench = app.getContext().get(IWorkbench.class);
						EModelService modelService = app.getContext().get(EModelService.class);
						MWindow window = (MWindow) modelService.find("de.selnenia.ewms.gui.trimmedwindow.main", app);
						Stage stage = window.getContext().get(Stage.class);
						
						// Unwraps only these two wrapper types, e.g. ProcessingException ->
						// ExecutionException -> ConnectException ends at the ConnectException; a
						// wrapper without a cause is kept as is.
						while((throwable instanceof ProcessingException || throwable instanceof java.util.concurrent.ExecutionException) && throwable.getCause() != null ) {
							throwable = throwable.getCause();
						}
						
						
						if (throwable instanceof javax.ws.rs.NotAuthorizedException
								|| throwable instanceof java.net.ConnectException) {
							String msg;
							
							if (throwable instanceof javax.ws.rs.NotAuthorizedException) {
								msg = Messages.component_GUIExceptionHandler_session_expired;
							} else {
								msg = Messages.component_GUIExceptionHandler_connction_lost;
							}
							Alert dlg = new Alert(Alert.AlertType.ERROR, msg, new ButtonType[] {ButtonType.YES,ButtonType.NO});								
							popupDialog = dlg; 
							dlg.initOwner(stage);
							// Only YES restarts; NO or closing the alert just dismisses it.
							dlg.showAndWait().ifPresent(type -> {
									if (type.equals(ButtonType.YES)) {					
										workbench.restart();
									}
								});

							return;
						}
						
						ExceptionDialog dlg = new ExceptionDialog(throwable);
						popupDialog = dlg;
						dlg.initOwner(stage);
						dlg.setHeaderText("Unhandler Error occured");
						dlg.showAndWait();
						
					} else {
						// Without an application model there is no stage to own the dialog and no
						// unwrapping.
						ExceptionDialog dlg = new ExceptionDialog(throwable);
						popupDialog = dlg;
						dlg.setHeaderText(Messages.component_GUIExceptionHandler_unhandled_exception);
						dlg.showAndWait();
					}
				} catch (Exception exc) {
					logger.error("Error at handling uncaught exception", exc); //$NON-NLS-1$
				}finally {
					// Runs after showAndWait returns or after a failure, so the next exception can
					// open a dialog again.
					popupDialog = null;
				}
			});
		}
}
