/*
 * Shows how measured time is spread over variables and their instances as a two-level tree table
 * with name, ratio bar and duration columns. postConstruct builds the columns and context menu,
 * puts the view into the parent pane and calls refresh. refresh runs a background task that loads
 * variables, structure objects and instances in one transaction, adds each instance duration from
 * the rasterized-values statistics into its variable and into a shared total, and sorts both
 * levels by descending duration. Back on the FX thread, percentages are derived from that total
 * and the root's children are replaced.
 */
package de.selnenia.ewms.gui.server.parts;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.statistics.StatisticsDAO;
import de.selnenia.ewms.core.client.structure.StructureObjectDAO;
import de.selnenia.ewms.core.client.variable.VariableDAO;
import de.selnenia.ewms.core.client.variable.VariableInstanceDAO;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.statistics.RasterizedValuesStatistics;
import de.selnenia.ewms.core.statistics.VariableInstancesStatistics;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.resources.Icons;
import de.selnenia.ui.concurrent.CallableTask;
import de.selnenia.ui.di.Refresh;
import de.selnenia.ui.fx.cells.DurationTreeTableCell;
import de.selnenia.ui.fx.cells.uimodel.UIModelTreeTableCell;
import de.selnenia.ui.fx.layout.ProgressIndicatorPane;
import de.selnenia.ui.fx.utils.TaskUtils;
import de.selnenia.ui.model.UIModelElement;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;

import javax.annotation.PostConstruct;

public class VariableStatisticsPart {

	/**
	 * Hidden root whose children are replaced as a whole on every refresh; variables form the
	 * first level and their instances the second.
	 */
	private TreeItem<StatsEntry> rootItem = new TreeItem<>();	
	private TreeTableView<StatsEntry> view = new TreeTableView<>(rootItem);
	/**
	 * Wraps the view and is passed to TaskUtils.executeUITask, so the background load runs against
	 * the pane that actually sits in the parent.
	 */
	private ProgressIndicatorPane progressPane = new ProgressIndicatorPane(view);
	
	@PostConstruct
	public void postConstruct(BorderPane parent) {
		view.setShowRoot(false);
		
		TreeTableColumn<StatsEntry, StatsEntry> nameColumn = new TreeTableColumn<>();
		// The cell value is the row entry itself, so the cell can render it as a UIModelElement
		// instead of a plain string.
		nameColumn.setCellValueFactory(cf -> cf.getValue().valueProperty());
		nameColumn.setCellFactory(column -> new UIModelTreeTableCell<StatsEntry>());
		nameColumn.setPrefWidth(300);		
		
		TreeTableColumn<StatsEntry, Double> percentColumn = new TreeTableColumn<>("Ratio");
		percentColumn.setCellValueFactory(cf -> new ReadOnlyObjectWrapper<>(cf.getValue().getValue().getPercentage()));
		percentColumn.setCellFactory(column -> new PercentageTreeTableCell());
		percentColumn.setPrefWidth(360);
		
		TreeTableColumn<StatsEntry, Duration> durationColumn = new TreeTableColumn<>("Duration");
		durationColumn.setCellValueFactory(cf -> new ReadOnlyObjectWrapper<>(cf.getValue().getValue().getDuration()));
		durationColumn.setCellFactory(column -> new DurationTreeTableCell<>());		
		durationColumn.setPrefWidth(100);
		
		MenuItem refreshItem = new MenuItem("Refresh", new ImageView(Icons.REFRESH_ITEM_URL.toExternalForm()));
		refreshItem.setOnAction(e -> refresh());
		
		MenuItem clearStatsItem = new MenuItem("Clear Stats", new ImageView(Icons.DELETE_ITEM_URL.toExternalForm()));
		// Clearing is followed by refresh so the table is rebuilt from the now-cleared statistics.
		clearStatsItem.setOnAction(e -> { StatisticsDAO.clearRasterizedValuesStatistics(); refresh(); } );		
		
		ContextMenu menu = new ContextMenu(refreshItem, clearStatsItem);		
		view.setContextMenu(menu);
		
		view.getColumns().addAll(nameColumn, percentColumn, durationColumn);
		parent.setCenter(progressPane);
		refresh();
	}
	
	@Refresh
	public void refresh() {
		// Filled by the worker task and read later in the FX callback, which only runs once the
		// task's result is available.
		ObjectProperty<Duration> totalDuration = new SimpleObjectProperty<>(Duration.ZERO);		
		CallableTask<List<VariableStatistics>> task = CallableTask.create(() -> {
			Transaction trx = Transactions.begin();
			try {
				Map<Variable, VariableStatistics> varStats = new HashMap<Variable, VariableStatistics>();
				Map<VariableInstance, VariableInstanceStatistics> varInstStats = new HashMap<VariableInstance, VariableInstanceStatistics>();
				Map<Integer, StructureObject> objects = new HashMap<Integer, StructureObject>();

				// Create data structure
				for (Variable variable : VariableDAO.getAll(trx)) {
					varStats.put(variable, new VariableStatistics(variable, Duration.ZERO));					
				}
				for (StructureObject obj : StructureObjectDAO.getAll(trx)) {
					objects.put(obj.getId(), obj);
				}
				for (VariableInstance instance : VariableInstanceDAO.getAll(trx)) {
					varInstStats.put(instance, new VariableInstanceStatistics(instance, Duration.ZERO));
					// Replaces the instance's structure object with the fully loaded one that has
					// the same id; an id missing from the map leaves null.
					instance.setStructureObject(objects.get(instance.getStructureObject().getId()));
				}				

				// Calculate durations
				RasterizedValuesStatistics rvs = StatisticsDAO.getRasterizedValuesStatistics();
				for (VariableInstancesStatistics vis : rvs.getInstanceStatistics()) {					
					// Instances without a measured duration add nothing to any total and get no
					// row.
					if (vis.getDuration() == null) continue;					
					VariableInstanceStatistics is = varInstStats.get(vis.getInstance());
					// An instance's duration is overwritten, while its variable's duration and the
					// total are summed.
					is.duration = vis.getDuration();
					VariableStatistics vs = varStats.get(is.variableInstance.getVariable());
					vs.duration = vs.duration.plus(vis.getDuration());
					totalDuration.set(totalDuration.get().plus(vis.getDuration()));
					// Only instances with a duration are attached, so a variable's child list can
					// stay empty.
					vs.instanceStatistics.add(is);
				}
				
				// Sorting
				ArrayList<VariableStatistics> stats = new ArrayList<>(varStats.values());
				// Comparing s2 to s1 gives descending order, longest duration first.
				stats.sort((s1, s2) -> s2.duration.compareTo(s1.duration));
				for (VariableStatistics vs : stats) {
					vs.instanceStatistics.sort((s1, s2) -> s2.duration.compareTo(s1.duration));
				}

				return stats;						
			} finally {
				// The transaction is closed in finally, so it is released even if a DAO call
				// throws.
				Transactions.close(trx);
			}	
		});
		
		TaskUtils.executeUITask(progressPane, task).consumeResult(varStats -> Platform.runLater(() -> {
			List<TreeItem<StatsEntry>> varTIs = new ArrayList<>();
			long totalDurationMilis = totalDuration.getValue().toMillis();	
			for (VariableStatistics vs : varStats) {			
				// Percentages are taken from milliseconds; with instance durations of 3000 ms and
				// 1000 ms, the total is 4000 ms and the rows get 75.0 and 25.0.
				vs.percent = 100.0 * vs.duration.toMillis() / totalDurationMilis;
				TreeItem<StatsEntry> vsTI = new TreeItem<>(vs);				
				for (VariableInstanceStatistics vis : vs.instanceStatistics) {
					vis.percent = 100.0 * vis.duration.toMillis() / totalDurationMilis;
					TreeItem<StatsEntry> visTI = new TreeItem<>(vis);
					vsTI.getChildren().add(visTI);
				}
				// Variables with no instance rows are left out of the tree.
				if (!vsTI.getChildren().isEmpty()) {
					varTIs.add(vsTI);
				}
			}
			rootItem.getChildren().setAll(varTIs);	
		}));				
	}
	
	/**
	 * Common row type of the tree, shared by variable and instance entries so all columns can read
	 * duration and percentage the same way.
	 */
	private interface StatsEntry extends UIModelElement {
		UIModelElement getNode();
		Duration getDuration();
		double getPercentage();
	}		
	
	/**
	 * Variable-level row whose duration starts at zero and accumulates the durations of its
	 * instances; percent is only set on the FX thread after loading.
	 */
	private static class VariableStatistics implements StatsEntry {
		private final Variable variable;
		private Duration duration;
		private double percent;
		private final List<VariableInstanceStatistics> instanceStatistics = new ArrayList<>();
		public VariableStatistics(Variable variable, Duration duration) {
			super();
			this.variable = variable;
			this.duration = duration;
		}
		public String getIconUri() {
			return variable.getIconUri();
		}
		@Override
		public String toString() {
			return variable.toString();
		}
		@Override
		public UIModelElement getNode() {
			return variable;
		}
		@Override
		public Duration getDuration() {
			return duration;
		}
		@Override
		public double getPercentage() {
			return percent;
		}			
	}
	
	/**
	 * Instance-level row whose duration is taken directly from the statistics entry rather than
	 * summed.
	 */
	private static class VariableInstanceStatistics implements StatsEntry {
		private final VariableInstance variableInstance;
		private Duration duration;
		private double percent;
		public VariableInstanceStatistics(VariableInstance variableInstance, Duration duration) {
			super();
			this.variableInstance = variableInstance;
			this.duration = duration;
		}
		public Node getGraphic() {
			return variableInstance.getGraphic();
		}
		@Override
		public String toString() {
			return variableInstance.toString();
		}
		@Override
		public UIModelElement getNode() {
			return variableInstance;
		}
		@Override
		public Duration getDuration() {
			return duration;
		}		
		@Override
		public double getPercentage() {
			return percent;
		}		
	}	
	
	/**
	 * Draws a percentage in the range 0 to 100 as a stretched progress bar with a right-aligned
	 * numeric label.
	 */
	private static class PercentageTreeTableCell<S> extends TreeTableCell<S, Double> {
		BorderPane pane = new BorderPane();
		ProgressBar pb = new ProgressBar();
		Label label = new Label();		
		public PercentageTreeTableCell() {
			pb.setMaxWidth(Double.MAX_VALUE);
			label.setMinWidth(50);
			label.setAlignment(Pos.CENTER_RIGHT);
			pane.setCenter(pb);
			pane.setRight(label);
		}		
		@Override
		protected void updateItem(Double item, boolean empty) {
			super.updateItem(item, empty);
			// Empty or null cells drop graphic and text so recycled cells show no stale bar.
			if (empty || item == null) {
				setGraphic(null);
				textProperty().unbind();
				setText(null);
			} else {
				// ProgressBar expects 0 to 1, so 75.0 becomes 0.75 while the label reads "75.0 %".
				pb.setProgress(item / 100);
				label.setText(String.format("%.1f %%", item));
				setGraphic(pane);
				setText(null);
			}
		}		
	}		
}
