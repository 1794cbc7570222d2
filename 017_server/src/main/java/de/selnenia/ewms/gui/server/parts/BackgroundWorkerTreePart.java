/*
 * Shows background workers in a tree table grouped by worker group, with columns for the last run,
 * the next run and overall statistics. postConstruct builds the columns, links the selection to a
 * shared worker context value and a context menu, then calls refresh() to load groups and workers
 * in a background task and swap them in on the FX thread. A polling thread calls updateData()
 * every 500 ms while the part's perspective is visible. That poll reloads only the workers indexed
 * in workerTreeItems and drops rows whose worker comes back null. Perspective selection events
 * keep the visibility flag current, and preDestroy() stops the thread.
 */
package de.selnenia.ewms.gui.server.parts;

import de.selnenia.ewms.core.client.worker.BackgroundWorkerDAO;
import de.selnenia.ewms.core.worker.BackgroundWorkerDescriptor;
import de.selnenia.ewms.core.worker.BackgroundWorkerGroup;
import de.selnenia.ewms.core.worker.ExecutionResult;
import de.selnenia.resources.Icons;
import de.selnenia.ui.concurrent.CallableTask;
import de.selnenia.ui.di.Refresh;
import de.selnenia.ui.formats.TimeFormatType;
import de.selnenia.ui.fx.cells.DurationTreeTableCell;
import de.selnenia.ui.fx.cells.InstantTreeTableCell;
import de.selnenia.ui.fx.cells.uimodel.UIModelTreeTableCell;
import de.selnenia.ui.fx.layout.ProgressIndicatorPane;
import de.selnenia.ui.fx.utils.TaskUtils;
import de.selnenia.ui.model.UIModelElement;

import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

import javafx.application.Platform;
import javafx.beans.property.Property;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.BorderPane;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspective;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspectiveStack;
import org.eclipse.e4.ui.services.EMenuService;
import org.eclipse.fx.core.di.ContextValue;

public class BackgroundWorkerTreePart {
	public static final String MENU_ID = "de.selnenia.ewms.gui.server.popupmenu.workers";
	
	/**
	 * Hidden root (setShowRoot(false)); refresh() replaces its children with group items, so the
	 * groups appear as top-level rows.
	 */
	private final TreeItem<UIModelElement> rootItem = new TreeItem<>();
	private final TreeTableView<UIModelElement> view = new TreeTableView<>(rootItem);
	private final ProgressIndicatorPane progressIndicator = new ProgressIndicatorPane(view);
	/**
	 * Maps worker id to its tree item. refresh() rebuilds it on the FX thread, and updateData()
	 * reads it to know which ids to reload and which item gets each result.
	 */
	private final Map<String, TreeItem<UIModelElement>> workerTreeItems = new HashMap<>();
	
	/**
	 * Written by the event-broker handler and read by the polling thread, hence volatile; polls
	 * are skipped while it is false.
	 */
	private volatile boolean isVisible = false;
	
	private Thread updateThread;

	@Inject private EMenuService menuService;
	/**
	 * Shared context value set to the selected worker, or to null when a group or nothing is
	 * selected.
	 */
	@Inject @ContextValue("background-worker-selection") private Property<BackgroundWorkerDescriptor> workerSelection;
	@Inject private IEventBroker eventBroker;
	
	@PostConstruct
	public void postConstruct(BorderPane parent, MPerspective perspective) {
		// Starting value only; after this the perspective-stack subscription at the end of this
		// method keeps it current.
		this.isVisible = perspective.isVisible();
		
		final TreeTableColumn<UIModelElement, UIModelElement> workerColumn = new TreeTableColumn<>();
		workerColumn.setCellFactory(column -> new UIModelTreeTableCell());
		// The row's own element is the cell value, so groups and workers both get a label in this
		// column.
		workerColumn.setCellValueFactory(features -> new ReadOnlyObjectWrapper<>(features.getValue().getValue()));
		workerColumn.setPrefWidth(350);
		
		final TreeTableColumn<UIModelElement, ?> lastExecutionHeaderCol = new TreeTableColumn<>("Last Execition");
		final TreeTableColumn<UIModelElement, Instant> lastExecutionCol = new TreeTableColumn<>("Timestamp");
		// Group rows get an empty wrapper so their cells stay blank; the worker columns below use
		// the same pattern.
		lastExecutionCol.setCellValueFactory(features -> {
			if (features.getValue().getValue() instanceof BackgroundWorkerDescriptor) {
				BackgroundWorkerDescriptor worker = (BackgroundWorkerDescriptor) features.getValue().getValue();
				return worker.lastExecutionProperty();
			} else {
				return new ReadOnlyObjectWrapper<>();
			}
		});
		lastExecutionCol.setCellFactory(column -> new InstantTreeTableCell<>(TimeFormatType.TimeHMsMs.getFormatter()));
		lastExecutionCol.setPrefWidth(120);
		final TreeTableColumn<UIModelElement, ExecutionResult> exectutionResultCol = new TreeTableColumn<>("Result");
		exectutionResultCol.setCellValueFactory(features -> {
			if (features.getValue().getValue() instanceof BackgroundWorkerDescriptor) {
				BackgroundWorkerDescriptor worker = (BackgroundWorkerDescriptor) features.getValue().getValue();
				return worker.lastExecutionResultProperty();
			} else {
				return new ReadOnlyObjectWrapper<>();
			}
		});
		exectutionResultCol.setCellFactory(column -> new ObjectTreeTableCell<>());
		final TreeTableColumn<UIModelElement, Long> lastDurationCol = new TreeTableColumn<>("Duration");
		lastDurationCol.setCellValueFactory(features -> {
			if (features.getValue().getValue() instanceof BackgroundWorkerDescriptor) {
				BackgroundWorkerDescriptor worker = (BackgroundWorkerDescriptor) features.getValue().getValue();
				return worker.lastExecutionDurationProperty();
			} else {
				return new ReadOnlyObjectWrapper<>();
			}
		});
		// The duration property holds nanoseconds as a Long, so a dedicated cell converts them to
		// milliseconds for display.
		lastDurationCol.setCellFactory(column -> new NanoDurationTreeTableCell<>());
		lastDurationCol.setGraphic(new ImageView(Icons.CLOCK_ITEM_URL.toString()));
		lastExecutionHeaderCol.getColumns().addAll(lastExecutionCol, exectutionResultCol, lastDurationCol);
		
		final TreeTableColumn<UIModelElement, Instant> nextExecutionCol = new TreeTableColumn<>("Next Execution");
		nextExecutionCol.setCellValueFactory(features -> {
			if (features.getValue().getValue() instanceof BackgroundWorkerDescriptor) {
				BackgroundWorkerDescriptor worker = (BackgroundWorkerDescriptor) features.getValue().getValue();
				return worker.nextExecutionProperty();
			} else {
				return new ReadOnlyObjectWrapper<>();
			}
		});
		nextExecutionCol.setCellFactory(column -> new InstantTreeTableCell<>(TimeFormatType.TimeHMsMs.getFormatter()));
		nextExecutionCol.setPrefWidth(120);
		
		final TreeTableColumn<UIModelElement, ?> statsHeaderCol = new TreeTableColumn<>("Overall Statistic");
		final TreeTableColumn<UIModelElement, Duration> totalUtilizationDurationCol = new TreeTableColumn<>("Total Utilization");
		totalUtilizationDurationCol.setCellValueFactory(features -> {
			if (features.getValue().getValue() instanceof BackgroundWorkerDescriptor) {
				BackgroundWorkerDescriptor worker = (BackgroundWorkerDescriptor) features.getValue().getValue();
				return worker.totalUtilizationProperty();
			} else {
				return new ReadOnlyObjectWrapper<>();
			}
		});
		totalUtilizationDurationCol.setCellFactory(column -> new DurationTreeTableCell<>());
		final TreeTableColumn<UIModelElement, Duration> totalAgeCol = new TreeTableColumn<>("Total Age");
		totalAgeCol.setCellValueFactory(features -> {
			if (features.getValue().getValue() instanceof BackgroundWorkerDescriptor) {
				BackgroundWorkerDescriptor worker = (BackgroundWorkerDescriptor) features.getValue().getValue();
				return worker.totalAgeProperty();
			} else {
				return new ReadOnlyObjectWrapper<>();
			}
		});
		totalAgeCol.setCellFactory(column -> new DurationTreeTableCell<>());
		final TreeTableColumn<UIModelElement, String> utilizationCol = new TreeTableColumn<>("Utilizations");
		utilizationCol.setCellValueFactory(features -> {
			if (features.getValue().getValue() instanceof BackgroundWorkerDescriptor) {
				BackgroundWorkerDescriptor worker = (BackgroundWorkerDescriptor) features.getValue().getValue();
				// Both durations are cut to whole milliseconds before dividing. For example, 30 s
				// of utilization over 600 s of age gives 100.0 * 30000 / 600000 = 5.0, shown as
				// "5.0 %".
				long milliUtilization = worker.getTotalUtilization().getSeconds() * 1000 + worker.getTotalUtilization().getNano() / 1000000,
					 milliTotal = worker.getTotalAge().getSeconds() * 1000 + worker.getTotalAge().getNano() / 1000000;
				double percent = 100.0 * milliUtilization / milliTotal;
				
				return new ReadOnlyStringWrapper(String.format("%.1f %%", percent));
				
				
			} else {
				return new ReadOnlyObjectWrapper<>();
			}
		});
		utilizationCol.setCellFactory(column -> new ObjectTreeTableCell<>());
		statsHeaderCol.getColumns().addAll(totalUtilizationDurationCol, totalAgeCol, utilizationCol);
		
		view.getColumns().addAll(workerColumn, lastExecutionHeaderCol, nextExecutionCol, statsHeaderCol);
		view.setShowRoot(false);
		// Shared by the selection listener and the right-click handler, so the context value
		// follows both selection changes and right clicks.
		final Runnable updateWorkerSelection = () -> {
			if (view.getSelectionModel().getSelectedItem() != null
					&& view.getSelectionModel().getSelectedItem().getValue() instanceof BackgroundWorkerDescriptor) {
				
				workerSelection.setValue((BackgroundWorkerDescriptor) view.getSelectionModel().getSelectedItem().getValue());
			} else {
				workerSelection.setValue(null);
			}
		};
		view.getSelectionModel().selectedItemProperty().addListener((observable, oldItem, newItem) -> updateWorkerSelection.run());
		view.setOnMouseClicked(event -> {
			if (event.getButton() == MouseButton.SECONDARY) {
				updateWorkerSelection.run();
			}
		});
		
		parent.setCenter(view);
		
		// The context menu acts on the current selection, which updateWorkerSelection has already
		// written into workerSelection.
		menuService.registerContextMenu(view, MENU_ID);

		// Initial load. The polling thread started below only reloads ids already in
		// workerTreeItems, so it has nothing to update until this load has filled the map.
		refresh();
	
		// The loop blocks on each update with get(), so polls never overlap. It waits 500 ms before
		// each poll, even when hidden or after a failed one. Exceptions are printed and the loop
		// keeps going. The thread ends when it is interrupted, which preDestroy() does.
		updateThread = new Thread(() -> {
			while(!Thread.interrupted()) {
				try {
					// The sleep comes before each poll, so the first update starts 500 ms after
					// the thread starts.
					Thread.sleep(500);
					if (isVisible) {
						updateData().get();
					}
						
				} catch (final InterruptedException e) {
					return;
				} catch (final Exception e) { 
					e.printStackTrace();
				}
			}
		}, "Update Server Statistics Thread");
		updateThread.start();
		// Tracks whether this part's perspective is the one selected in a rendered perspective
		// stack; events for other containers and unrendered stacks are ignored.
		eventBroker.subscribe("org/eclipse/e4/ui/model/ui/ElementContainer/selectedElement/*", 
				event -> {
					final MUIElement changedElement = (MUIElement) event.getProperty("ChangedElement");
					if (!(changedElement instanceof MPerspectiveStack)) return;
						
					final MPerspectiveStack perspectiveStack = (MPerspectiveStack) changedElement;
					if (!perspectiveStack.isToBeRendered()) return;
						
					final MPerspective selectedElement = perspectiveStack.getSelectedElement();
					this.isVisible = perspective == selectedElement;
		});
	}
	
	@PreDestroy
	public void preDestroy() {
		if (updateThread != null) {
			// The interrupt ends the loop through the InterruptedException thrown by sleep or get,
			// or through the interrupted() check.
			updateThread.interrupt();
		}
	}
	
	/**
	 * Takes a snapshot of the current ids, loads their descriptors in one call and applies the
	 * results on the FX thread by position: result[i] belongs to ids[i]. The returned Future lets
	 * the polling thread wait for the task before it sleeps again.
	 */
	private synchronized Future<?> updateData() {
		final String[] ids = workerTreeItems.keySet().toArray(l -> new String[l]);
		final CallableTask<BackgroundWorkerDescriptor[]> loadTask = CallableTask.create(() -> BackgroundWorkerDAO.getBackgroundWorkers(ids));
		return TaskUtils.executeUITask(progressIndicator, loadTask)
				.consumeResult(result -> Platform.runLater(() -> {
					for (int i = 0; i < ids.length; i++) {
						final String id = ids[i];
						final BackgroundWorkerDescriptor worker = result[i];
						final TreeItem<UIModelElement> treeItem = workerTreeItems.get(id);
						// A null result removes the row from its group and from the map, so later
						// polls stop asking for that id. Otherwise the item gets the fresh
						// descriptor, and its cells read that descriptor's properties.
						if (worker == null) {
							treeItem.getParent().getChildren().remove(treeItem);
							workerTreeItems.remove(id);
						} else {
							treeItem.setValue(worker);
						}
					}
				}));
	}
	
	@Refresh
	public synchronized void refresh() {
		// The whole tree is built inside the background task, and groups are expanded before they
		// are attached. Only the finished children are handed to the FX thread.
		final CallableTask<TreeItem<UIModelElement>> task = CallableTask.create(() -> {
			final TreeItem<UIModelElement> rootItem = new TreeItem<>();
			
			for (final BackgroundWorkerGroup group : BackgroundWorkerDAO.getBackgroundWorkerGroups()) {
				final TreeItem<UIModelElement> groupItem = new TreeItem<>(group);
				
				for (final BackgroundWorkerDescriptor worker : BackgroundWorkerDAO.getBackgroundWorkers(group)) {
					final TreeItem<UIModelElement> workerItem = new TreeItem<>(worker);
					groupItem.getChildren().add(workerItem);
				}
				
				rootItem.getChildren().add(groupItem);
				groupItem.setExpanded(true);
			}
			
			return rootItem;
		});
		
		TaskUtils.executeUITask(progressIndicator, task)
			.consumeResult(rootItem -> {
				Platform.runLater(() -> {
					
					// Cleared and refilled from the new tree, so ids from an earlier load that are
					// no longer present stop being polled.
					workerTreeItems.clear();
					
					this.rootItem.getChildren().setAll(rootItem.getChildren());
					for (final TreeItem<UIModelElement> topChild : rootItem.getChildren()) {
						for (final TreeItem<UIModelElement> workerTreeItem : topChild.getChildren()) {
							// Second-level items always hold descriptors here, because the task
							// only puts worker items under groups.
							final BackgroundWorkerDescriptor worker = (BackgroundWorkerDescriptor)workerTreeItem.getValue();
							workerTreeItems.put(worker.getId(), workerTreeItem);
						}
					}
				});
				
			});
		
	}
	
	/**
	 * Right-aligned cell that shows the value's toString(). An empty or null item clears the text
	 * and graphic and unbinds the text, so a reused cell shows nothing.
	 */
	private static class ObjectTreeTableCell<S, T> extends TreeTableCell<S, T> {
		public ObjectTreeTableCell() {
			this.setStyle("-fx-alignment: center-right");
		}

		@Override
		protected void updateItem(final T item, final boolean empty) {
			super.updateItem(item, empty);
			if (!empty && item != null) {
				this.setText(item.toString());
			} else {
				this.setGraphic(null);
				this.textProperty().unbind();
				this.setText(null);
			}
		}

	}
	
	/**
	 * Right-aligned cell for nanosecond values, shown with two decimals. For example, 2,500,000 ns
	 * becomes 2500000 / 1E06 = "2.50 ms".
	 */
	private static class NanoDurationTreeTableCell<S> extends TreeTableCell<S, Long> {
		public NanoDurationTreeTableCell() {
			this.setStyle("-fx-alignment: center-right");
		}
	
		
		@Override
		protected void updateItem(final Long item, final boolean empty) {
			super.updateItem(item, empty);
			if (!empty && item != null) {
				// Value is duration in nanos --> to millis
				this.setText(String.format("%.2f ms", item / 1E06));
			} else {
				this.setGraphic(null);
				this.textProperty().unbind();
				this.setText(null);
			}
		}
	}
}
