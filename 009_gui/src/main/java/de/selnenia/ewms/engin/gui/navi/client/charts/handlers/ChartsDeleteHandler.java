/*
 * Deletes the selected chart tree element from the database and closes any editor part open on it.
 * The work is handed to EnginPartUtils.showDeleteDialog together with two callbacks. The first
 * receives a transaction and the object, runs the type-specific DAO delete and returns whether
 * deletion went ahead. The second closes the part whose descriptor id matches the object's type. A
 * chart group is reloaded within the transaction, and deletion is refused with an error alert
 * while the group still holds charts.
 */
package de.selnenia.ewms.engin.gui.navi.client.charts.handlers;

import de.selnenia.ewms.core.charts.Characteristic2DSeries;
import de.selnenia.ewms.core.charts.Characteristic3DSeries;
import de.selnenia.ewms.core.charts.Chart2D;
import de.selnenia.ewms.core.charts.Chart3D;
import de.selnenia.ewms.core.charts.ChartGroup;
import de.selnenia.ewms.core.charts.FunctionSeries3D;
import de.selnenia.ewms.core.charts.SeriesGroup;
import de.selnenia.ewms.core.charts.VarSeries2D;
import de.selnenia.ewms.core.charts.VarSeries3D;
import de.selnenia.ewms.core.charts.YAxis;
import de.selnenia.ewms.core.client.charts.Characteristic2DSeriesDAO;
import de.selnenia.ewms.core.client.charts.Characteristic3DSeriesDAO;
import de.selnenia.ewms.core.client.charts.Chart3DDAO;
import de.selnenia.ewms.core.client.charts.ChartDAO;
import de.selnenia.ewms.core.client.charts.ChartGroupDAO;
import de.selnenia.ewms.core.client.charts.FunctionSeries3DDAO;
import de.selnenia.ewms.core.client.charts.SeriesGroupDAO;
import de.selnenia.ewms.core.client.charts.VarSeries3DDAO;
import de.selnenia.ewms.core.client.charts.VarSeriesDAO;
import de.selnenia.ewms.core.client.charts.YAxisDAO;
import de.selnenia.ewms.engin.gui.navi.model.INavigationTreeElement;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ui.model.UIModelElement;
import de.selnenia.ui.utils.e4.PartUtils;

import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.TreeItem;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.services.IServiceConstants;

public class ChartsDeleteHandler {

	@Execute
	public void execute(final Scene scene, final MApplication app,
			@Optional @Named(IServiceConstants.ACTIVE_SELECTION) final TreeItem<? extends UIModelElement> item) {
		EnginPartUtils.showDeleteDialog(scene.getWindow(), app, item, (trx, obj) -> {
			// Chart groups are handled separately because they need an emptiness check before
			// deletion.
			if (obj instanceof ChartGroup) {
				// The group is reloaded by id within the transaction, so the check uses the chart
				// list the DAO returns.
				final ChartGroup group = ChartGroupDAO.get(trx, ((ChartGroup) obj).getId());
				if (!group.getCharts().isEmpty()) {
					final Alert errorDlg = new Alert(AlertType.ERROR);
					errorDlg.setContentText(
							String.format("'%s' group is not empty an cannot be deleted. Remove charts firts!", //$NON-NLS-1$
									group));
					errorDlg.show();
					// Returning false reports that nothing was deleted.
					return false;

				} else {
					ChartGroupDAO.delete(trx, group.getId());
				}
			} else {
				// The first matching instanceof wins, so if one of these types extends another,
				// the order of these checks decides which DAO is called.
				if (obj instanceof Chart2D) {
					ChartDAO.delete(trx, ((Chart2D) obj).getId());
				} else if (obj instanceof Chart3D) {
					Chart3DDAO.delete(trx, ((Chart3D) obj).getId());
				} else if (obj instanceof YAxis) {
					YAxisDAO.delete(trx, ((YAxis) obj).getId());
				} else if (obj instanceof Characteristic2DSeries) {
					// Characteristic series are deleted by the id of the chart they belong to, not
					// by their own id.
					Characteristic2DSeriesDAO.delete(trx, ((Characteristic2DSeries) obj).getChart().getId());
				} else if (obj instanceof Characteristic3DSeries) {
					Characteristic3DSeriesDAO.delete(trx, ((Characteristic3DSeries) obj).getChart().getId());
				} else if (obj instanceof SeriesGroup) {
					SeriesGroupDAO.delete(trx, ((SeriesGroup) obj).getId());
				} else if (obj instanceof VarSeries2D) {
					VarSeriesDAO.delete(trx, ((VarSeries2D) obj).getId());
				} else if (obj instanceof VarSeries3D) {
					VarSeries3DDAO.delete(trx, ((VarSeries3D) obj).getId());
				} else if (obj instanceof FunctionSeries3D) {
					FunctionSeries3DDAO.delete(trx, ((FunctionSeries3D) obj).getId());
				} else {
					// A type with no case here is left untouched and reported as not deleted.
					return false;
				}
			}
			return true;
		}, (trx, obj) -> {
			// Descriptor ids match those ChartsEditHandler opens, so the edit part of a deleted
			// element is found and closed.
			if (obj instanceof ChartGroup) {
				PartUtils.closePart("de.selnenia.ewms.engin.gui.partdescriptor.chartgroup", app, obj); //$NON-NLS-1$
			} else if (obj instanceof Chart2D) {
				PartUtils.closePart("de.selnenia.ewms.engin.gui.partdescriptor.chart", app, obj); //$NON-NLS-1$
			} else if (obj instanceof Chart3D) {
				PartUtils.closePart("de.selnenia.ewms.engin.gui.partdescriptor.chart3d", app, obj); //$NON-NLS-1$
			} else if (obj instanceof YAxis) {
				PartUtils.closePart("de.selnenia.ewms.engin.gui.partdescriptor.yaxis", app, obj); //$NON-NLS-1$
			} else if (obj instanceof Characteristic2DSeries) {
				PartUtils.closePart("de.selnenia.ewms.engin.gui.partdescriptor.chart.characteristic2dserieseditpart", //$NON-NLS-1$
						app, obj);
			} else if (obj instanceof Characteristic3DSeries) {
				PartUtils.closePart("de.selnenia.ewms.engin.gui.partdescriptor.chart.characteristic3dserieseditpart", //$NON-NLS-1$
						app, obj);
			} else if (obj instanceof SeriesGroup) {
				PartUtils.closePart("de.selnenia.ewms.engin.gui.partdescriptor.seriesgroup", app, obj); //$NON-NLS-1$
			} else if (obj instanceof VarSeries2D) {
				PartUtils.closePart("de.selnenia.ewms.engin.gui.partdescriptor.varseries2d", app, obj); //$NON-NLS-1$
			} else if (obj instanceof VarSeries3D) {
				PartUtils.closePart("de.selnenia.ewms.engin.gui.partdescriptor.varseries3d", app, obj); //$NON-NLS-1$
			} else if (obj instanceof FunctionSeries3D) {
				PartUtils.closePart("de.selnenia.ewms.engin.gui.partdescriptor.functionseries3d", app, obj); //$NON-NLS-1$
			}
		});
	}

	/**
	 * Enabled for any non-null selection whose value is not an INavigationTreeElement, so types
	 * without a case in the delete callback still enable the command and then end in return false.
	 */
	@CanExecute
	public boolean canExecute(
			@Optional @Named(IServiceConstants.ACTIVE_SELECTION) final TreeItem<?> item) {
		if(item != null && !(item.getValue() instanceof INavigationTreeElement)) {
			return true;
		} else {
			return false;
		}
	}

}
