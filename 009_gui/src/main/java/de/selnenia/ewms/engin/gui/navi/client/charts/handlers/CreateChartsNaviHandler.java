/*
 * Supplies the charts section of the navigation tree. LIST_CREATOR builds the child items of a
 * tree item from the type of its value, opening one transaction per call and closing it before it
 * returns. A null value or an INavigationTreeElement stands for the section root, which lists all
 * chart groups followed by the ungrouped 2D, 3D and Sankey charts. Groups, charts, y-axes, series
 * groups and Sankey nodes then list the elements that belong to them. A click opens the element's
 * editor through ChartsEditHandler, and a double click pins the selected part in the editors part
 * stack.
 */
package de.selnenia.ewms.engin.gui.navi.client.charts.handlers;

import de.selnenia.ewms.core.charts.Characteristic2DSeries;
import de.selnenia.ewms.core.charts.Characteristic3DSeries;
import de.selnenia.ewms.core.charts.Chart2D;
import de.selnenia.ewms.core.charts.Chart3D;
import de.selnenia.ewms.core.charts.ChartGroup;
import de.selnenia.ewms.core.charts.SankeyChart;
import de.selnenia.ewms.core.charts.SankeyNode;
import de.selnenia.ewms.core.charts.SeriesGroup;
import de.selnenia.ewms.core.charts.VarSeries2D;
import de.selnenia.ewms.core.charts.YAxis;
import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.characteristic.Characteristic2DDAO;
import de.selnenia.ewms.core.client.characteristic.Characteristic3DDAO;
import de.selnenia.ewms.core.client.charts.Characteristic2DSeriesDAO;
import de.selnenia.ewms.core.client.charts.Characteristic3DSeriesDAO;
import de.selnenia.ewms.core.client.charts.Chart3DDAO;
import de.selnenia.ewms.core.client.charts.ChartDAO;
import de.selnenia.ewms.core.client.charts.ChartGroupDAO;
import de.selnenia.ewms.core.client.charts.FunctionSeries3DDAO;
import de.selnenia.ewms.core.client.charts.SankeyChartDAO;
import de.selnenia.ewms.core.client.charts.SankeyNodeDAO;
import de.selnenia.ewms.core.client.charts.SeriesGroupDAO;
import de.selnenia.ewms.core.client.charts.VarSeries3DDAO;
import de.selnenia.ewms.core.client.charts.VarSeriesDAO;
import de.selnenia.ewms.core.client.charts.YAxisDAO;
import de.selnenia.ewms.core.client.variable.VariableDAO;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.engin.gui.navi.model.INavigationTreeElement;
import de.selnenia.ewms.engin.gui.navi.model.LazyNavigationContribution;
import de.selnenia.ewms.gui.utils.e4.EOSPartUtils;
import de.selnenia.ui.model.UIModelElement;

import java.util.LinkedList;
import java.util.List;
import java.util.function.Function;

import javafx.scene.control.TreeItem;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.workbench.modeling.EModelService;

public class CreateChartsNaviHandler extends LazyNavigationContribution<UIModelElement> {

	/**
	 * An anonymous inner class, so it can call the enclosing contribution's
	 * createLazyTreeItemCollection and createTreeItemCollection. Groups, charts, y-axes, series
	 * groups and Sankey nodes get lazy items, while series are added through
	 * createTreeItemCollection or as plain TreeItems.
	 */
	private Function<TreeItem<UIModelElement>, List<TreeItem<UIModelElement>>> LIST_CREATOR = new Function<TreeItem<UIModelElement>, List<TreeItem<UIModelElement>>>() {

		@Override
		public List<TreeItem<UIModelElement>> apply(TreeItem<UIModelElement> item) {

			List<TreeItem<UIModelElement>> elements = new LinkedList<>();

			Transaction trx = Transactions.begin();

			try {

				// Covers both a root item with no value and a navigation element. Children appear
				// in the order they are added: groups, then ungrouped 2D, 3D and Sankey charts.
				if (item.getValue() == null || item.getValue() instanceof INavigationTreeElement) {

					elements.addAll(createLazyTreeItemCollection(ChartGroupDAO.getAll(trx)));
					elements.addAll(createLazyTreeItemCollection(ChartDAO.getUngrouped(trx)));
					elements.addAll(createLazyTreeItemCollection(Chart3DDAO.getUngrouped(trx)));
					elements.addAll(createLazyTreeItemCollection(SankeyChartDAO.getUngrouped(trx)));

				} else {

					if (item.getValue() instanceof ChartGroup) {

						ChartGroup object = (ChartGroup) item.getValue();

						elements.addAll(createLazyTreeItemCollection(ChartDAO.getByGroup(trx, object)));
						elements.addAll(createLazyTreeItemCollection(Chart3DDAO.getByGroup(trx, object)));
						elements.addAll(createLazyTreeItemCollection(SankeyChartDAO.getByGroup(trx, object)));

					} else if (item.getValue() instanceof Chart2D) {

						Chart2D object = (Chart2D) item.getValue();

						elements.addAll(createLazyTreeItemCollection(YAxisDAO.getByChart(trx, object)));

						// The DAO returns a single series or null for a chart; with null, nothing
						// is added.
						Characteristic2DSeries c2ds = Characteristic2DSeriesDAO.getByChart(trx, object);

						if (c2ds != null) {

							// Replaces the characteristic reference on the series with the record
							// loaded by its id, inside the same transaction, before the tree item
							// is built.
							c2ds.setCharacteristic(Characteristic2DDAO.get(trx, c2ds.getCharacteristic().getId()));
							elements.add(new TreeItem<>(c2ds));

						}

					} else if (item.getValue() instanceof Chart3D) {

						Chart3D object = (Chart3D) item.getValue();

						elements.addAll(createTreeItemCollection(VarSeries3DDAO.getByChart(trx, object)));
						elements.addAll(createTreeItemCollection(FunctionSeries3DDAO.getByChart(trx, object)));

						Characteristic3DSeries c3ds = Characteristic3DSeriesDAO.getByChart(trx, object);

						if (c3ds != null) {

							c3ds.setCharacteristic(Characteristic3DDAO.get(trx, c3ds.getCharacteristic().getId()));
							elements.add(new TreeItem<>(c3ds));

						}

					} else if (item.getValue() instanceof YAxis) {

						YAxis object = (YAxis) item.getValue();

						elements.addAll(createLazyTreeItemCollection(SeriesGroupDAO.getByYAxis(trx, object)));

						// Lists only series outside any series group; grouped series are listed
						// under their SeriesGroup by the branch below.
						VarSeries2D[] series2d = VarSeriesDAO.getUngroupedByYAxis(trx, object);

						for (VarSeries2D series : series2d) {

							// A series without a variable keeps null and is still listed; every
							// other series gets its variable reloaded by id.
							if (series.getVariable() != null) {

								series.setVariable(VariableDAO.get(trx, series.getVariable().getId()));

							}

						}

						elements.addAll(createTreeItemCollection(series2d));

					} else if (item.getValue() instanceof SeriesGroup) {

						SeriesGroup object = (SeriesGroup) item.getValue();

						elements.addAll(createTreeItemCollection(VarSeriesDAO.getBySeriesGroup(trx, object)));

					}
				}

				// Checked separately, after the chain above. A SankeyChart lists its root nodes,
				// and each SankeyNode lists its child nodes, so nodes nest to any depth.
				if (item.getValue() instanceof SankeyChart) {
					SankeyChart object = (SankeyChart) item.getValue();

					elements.addAll(createLazyTreeItemCollection(SankeyNodeDAO.getRootNodes(trx, object)));
				} else if (item.getValue() instanceof SankeyNode) {
					SankeyNode object = (SankeyNode) item.getValue();

					elements.addAll(createLazyTreeItemCollection(SankeyNodeDAO.getChildNodes(trx, object)));
				}

			} finally {

				// Runs in finally, so an exception from any DAO still closes the transaction; the
				// returned items hold objects that were loaded within it.
				Transactions.close(trx);

			}

			return elements;
		}

	};

	@Inject
	private MApplication app;

	@Inject
	private EModelService modelService;

	@Override
	public Function<TreeItem<UIModelElement>, List<TreeItem<UIModelElement>>> getChildrenCreator() {
		// Returns the same function instance on every call.
		return LIST_CREATOR;
	}

	@Override
	public String getContextMenuId() {
		return "de.selnenia.ewms.engin.gui.menu.navi.charts";
	}

	@Override
	public void onTreeItemClick(Object sender, TreeItem<UIModelElement> treeItem) {
		// A single click opens the clicked element's editor.
		new ChartsEditHandler().execute(app, treeItem);
	}

	@Override
	public void onTreeItemDoubleClick(Object sender, TreeItem<UIModelElement> treeItem) {

		// Pins the currently selected part in the editors part stack.
		EOSPartUtils.pinSelectedMPart(modelService, app, "de.selnenia.ewms.engin.gui.partstack.editors");
	}

	/**
	 * Does nothing when run; the contribution works through the tree callbacks above.
	 */
	@Execute
	public void execute() {
	}

}
