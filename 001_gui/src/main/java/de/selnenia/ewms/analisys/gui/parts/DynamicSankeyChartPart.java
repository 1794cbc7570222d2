/*
 * JavaFX editor part that shows a Sankey chart for one variable under one structure object.
 * postConstruct defers building to the FX application thread. The build reloads both objects,
 * creates a chart with one recursive root node for the variable's structure class, and installs a
 * SankeyChartView. The injected time range filter is handed to the view at creation, and later
 * filter changes load data into it.
 */
package de.selnenia.ewms.analisys.gui.parts;

import de.selnenia.ewms.core.charts.SankeyChart;
import de.selnenia.ewms.core.charts.SankeyNode;
import de.selnenia.ewms.core.charts.SankeyNodeType;
import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.structure.StructureObjectDAO;
import de.selnenia.ewms.core.client.variable.VariableDAO;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.exceptions.IllegalConfigException;
import de.selnenia.ewms.core.fx.charts.SankeyChartView;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.time.ITimeRangeFilter;
import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.ewms.gui.di.PersistedIdObject;
import de.selnenia.resources.Resources;
import de.selnenia.ui.di.Refresh;

import java.net.URL;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.layout.BorderPane;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.eclipse.e4.ui.di.PersistState;
import org.eclipse.fx.core.Memento;
import org.eclipse.fx.core.log.Log;
import org.eclipse.fx.core.log.Logger;

public class DynamicSankeyChartPart {

	public static final String ID = "de.selnenia.ewms.analisys.gui.partdescriptor.charts.dynamicsankeychart";

	public static final URL VALUES_ICON_URL = Resources.getResourceUrl("/icons/16x16/","eclipse/arraypartition_obj.gif");

	@Inject
	@PersistedIdObject
	private StructureObject structureObject;

	@Inject
	@PersistedIdObject
	private Variable variable;

	private ITimeRangeFilter timeRangeFilter;

	@Inject
	@Log
	private Logger logger;

	private SankeyChartView sankeyChartView;

	@PostConstruct
	public void postConstruct(BorderPane parent,Scene scene) throws IllegalConfigException{
		// The new thread only posts to the FX thread, so the whole build runs after postConstruct
		// returns; until then sankeyChartView is null.
		new Thread(()->{
			Platform.runLater(() ->{

				Transaction trx = Transactions.begin();
				try {
					// Both injected objects are replaced by freshly loaded copies, which
					// persistUIState later saves.
					structureObject = StructureObjectDAO.get(trx, structureObject.getId());
					variable = VariableDAO.get(trx, variable.getId());
					
					SankeyChart chart = new SankeyChart();
					chart.setPhysicalUnit(variable.getPhysicalUnit());
					SankeyNode node = new SankeyNode();
					node.setStructureClass(variable.getStructureClass());
					node.setVariable(variable);
					node.setType(SankeyNodeType.Recursive);
					chart.getRootNodes().add(node);
					
					// The view gets whatever filter reloadData stored before this runnable ran.
					sankeyChartView = new SankeyChartView(chart, structureObject, timeRangeFilter);
					parent.setCenter(sankeyChartView);
					refresh();

				}finally {
					Transactions.close(trx);
				}
			});
		}).start();
	}

	@Refresh
	public void refresh() {
		sankeyChartView.reloadData();
	}

	@Inject
	private void reloadData(ITimeRangeFilter timeRangeFilter) {
		this.timeRangeFilter = timeRangeFilter;
		// A filter arriving before the deferred build is only stored; the view picks it up at
		// creation.
		if(sankeyChartView != null)
			sankeyChartView.loadData(timeRangeFilter);
	}

	@PersistState
	public void persistUIState(Memento state) {
		state.put(StructureObject.class.getName(), structureObject, "fx.idobject_serializer");
		state.put(Variable.class.getName(), variable, "fx.idobject_serializer");
	}

	@PreDestroy
	public void preDestroy() {

	}

}
