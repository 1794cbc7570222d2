/*
 * Pastes the object held in the context under "copy-clipboard" at the selected navigation tree
 * item. A Chart3D becomes a new 3D chart without series, and a VarSeries3D becomes a new series of
 * the selected Chart3D. Each case reloads the source by id inside a transaction, clears the id on
 * the loaded instance, closes the transaction and then opens a create part for the result.
 * canExecute enables the command only for the clipboard and selection combinations that execute
 * acts on.
 */
package de.selnenia.ewms.engin.gui.navi.client.charts.handlers;

import de.selnenia.ewms.core.charts.Chart3D;
import de.selnenia.ewms.core.charts.ChartGroup;
import de.selnenia.ewms.core.charts.VarSeries3D;
import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.charts.Chart3DDAO;
import de.selnenia.ewms.core.client.charts.VarSeries3DDAO;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ui.model.UIModelElement;

import javafx.scene.control.TreeItem;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.services.IServiceConstants;

public class ChartsPasteHandler {

	@Execute
	public void execute(MApplication app, @Named("copy-clipboard") Object object,
			@Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<? extends UIModelElement> selectedItem) {

		if (object instanceof Chart3D) {

			Chart3D oldChart3D = (Chart3D) object;

			Chart3D newChart3D;

			Transaction trx = Transactions.begin();

			try {

				// The clipboard object only supplies the id; the instance returned by the DAO is
				// the one edited. Clearing its id leaves the copy without the source record's id,
				// and emptying the series lists and the characteristic series makes the copy start
				// with no series.
				newChart3D = Chart3DDAO.get(trx, oldChart3D.getId());
				newChart3D.idProperty().set(null);
				newChart3D.getVarSeries().clear();
				newChart3D.getFunctionSeries().clear();
				newChart3D.setCharacteristic3DSeries(null);

			} finally {

				// Runs in finally, so the transaction is closed even if loading throws, and always
				// before any part is opened.
				Transactions.close(trx);

			}

			// A selected ChartGroup becomes the copy's group and the part opens under it. Any
			// other selection opens the copy as a root item, with the group left as it was loaded
			// from the source.
			if (selectedItem.getValue() instanceof ChartGroup) {

				newChart3D.setChartGroup((ChartGroup) selectedItem.getValue());
				EnginPartUtils.showCreatePart("de.selnenia.ewms.engin.gui.partdescriptor.chart3d", app, newChart3D,
						selectedItem);

			} else {

				EnginPartUtils.showCreateRootItemPart("de.selnenia.ewms.engin.gui.partdescriptor.chart3d", app,
						newChart3D, selectedItem);

			}

		} else if (object instanceof VarSeries3D && selectedItem.getValue() instanceof Chart3D) {

			// Only reached when the selection holds a Chart3D; any other combination of clipboard
			// object and selection falls through and nothing happens.
			VarSeries3D oldSeries3D = (VarSeries3D) object;

			VarSeries3D newSeries3D;

			Transaction trx = Transactions.begin();

			try {

				newSeries3D = VarSeries3DDAO.get(trx, oldSeries3D.getId());
				newSeries3D.idProperty().set(null);

				Chart3D targetChart = (Chart3D) selectedItem.getValue();
				// Attaches the copy to the selected chart, replacing the chart it was loaded with.
				newSeries3D.setChart(targetChart);

			} finally {

				Transactions.close(trx);

			}

			EnginPartUtils.showCreatePart("de.selnenia.ewms.engin.gui.partdescriptor.varseries3d", app, newSeries3D,
					selectedItem);

		}

	}

	@CanExecute
	public boolean canExecute(@Optional @Named("copy-clipboard") Object object,
			@Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<? extends UIModelElement> selectedItem) {

		// A 3D chart can be pasted with any selection, but not with none, as execute reads
		// selectedItem.getValue() for it.
		if (object instanceof Chart3D && selectedItem != null) {

			return true;

		}

		// Mirrors the second branch of execute, which casts the selected value to Chart3D.
		if (object instanceof VarSeries3D && selectedItem != null && selectedItem.getValue() instanceof Chart3D) {

			return true;

		}

		return false;

	}

}
