/*
 * Deletes a selected 2D or 3D characteristic through a confirmation dialog and closes its editor.
 * canExecute enables the command only when the selection holds a Characteristic2D or
 * Characteristic3D, so instances and structure classes cannot be deleted here. execute checks the
 * value type and hands off to one of two static helpers. Each helper passes the dialog two
 * callbacks: one removes the record by id inside the supplied transaction, the other closes the
 * matching edit part.
 */
package de.selnenia.ewms.engin.gui.navi.server.characteristics.handlers;

import de.selnenia.ewms.core.characteristic.Characteristic2D;
import de.selnenia.ewms.core.characteristic.Characteristic3D;
import de.selnenia.ewms.core.client.characteristic.Characteristic2DDAO;
import de.selnenia.ewms.core.client.characteristic.Characteristic3DDAO;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ui.model.UIModelElement;
import de.selnenia.ui.utils.e4.PartUtils;

import javafx.scene.Scene;
import javafx.scene.control.TreeItem;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.fx.core.log.Log;
import org.eclipse.fx.core.log.Logger;

public class CharacteristicsDeleteHandler {

	@Inject
	@Log
	private Logger logger;

	/**
	 * Application model, passed on to the delete dialog and to PartUtils.closePart.
	 */
	@Inject
	private MApplication app;

	@Execute
	public void execute(Scene scene,
			@Named(IServiceConstants.ACTIVE_SELECTION)
			@Optional TreeItem<? extends UIModelElement> item) {
		// The type of the selected value decides which DAO and which editor part descriptor are
		// used.
		if (item.getValue() instanceof Characteristic2D) {
			deleteCharacteristic2D(logger, scene, app, item);
		}
		if (item.getValue() instanceof Characteristic3D) {
			deleteCharacteristic3D(logger, scene, app, item);
		}
	}

	/**
	 * Public and static, so it can be called without a handler instance; the dialog is shown over
	 * the scene's window.
	 */
	public static void deleteCharacteristic2D(Logger logger, Scene scene,
			MApplication app, TreeItem<? extends UIModelElement> item) {
		EnginPartUtils.showDeleteDialog(scene.getWindow(), app, item,
				(trx, c2d) -> {
					// The cast is needed because the callback receives the element under a general
					// type; returning true reports the deletion as done.
					Characteristic2DDAO.delete(trx, ((Characteristic2D) c2d).getId());
					return true;
				},
				(a, c2d) -> PartUtils.closePart("de.selnenia.ewms.engin.gui.partdescriptor.characteristics.c2deditpart", app, c2d));
	}

	/**
	 * Same pattern as the 2D helper, using Characteristic3DDAO and the c3deditpart descriptor.
	 */
	public static void deleteCharacteristic3D(Logger logger, Scene scene,
			MApplication app, TreeItem<? extends UIModelElement> item) {
		EnginPartUtils.showDeleteDialog(scene.getWindow(), app, item,
				(trx, c3d) -> {
					Characteristic3DDAO.delete(trx, ((Characteristic3D) c3d).getId());
					return true;
				},
				(a, c3d) -> PartUtils.closePart("de.selnenia.ewms.engin.gui.partdescriptor.characteristics.c3deditpart", app, c3d));
	}

	@CanExecute
	public boolean canExecute(@Named(IServiceConstants.ACTIVE_SELECTION) @Optional TreeItem<?> item) {
		// No selection means there is nothing to delete.
		if (item == null) {
			return false;
		}
		if (item.getValue() instanceof Characteristic2D || item.getValue() instanceof Characteristic3D) {
			return true;
		}
		return false;
	}
}
