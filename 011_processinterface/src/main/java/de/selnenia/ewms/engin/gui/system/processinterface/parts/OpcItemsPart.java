/*
 * Shows a lazily loaded tree of the injected data source's signals, but only once that source's
 * data client is connected. On creation it shows a spinner and starts a background thread that
 * polls the client state and, if the state is neither connecting nor connected, asks the user
 * whether to reconnect. Meanwhile postConstruct waits in sync.block until that thread releases a
 * state, and builds the tree only for Connected. Tree items get their children through the shared
 * LIST_CREATOR function. Selections go to the selection service, double clicks open an attributes
 * part, and variable signals can be dragged as their full id.
 */
package de.selnenia.ewms.engin.gui.system.processinterface.parts;

import de.selnenia.ewms.core.client.datasource.DataSourceDAO;
import de.selnenia.ewms.core.datasource.DataClientState;
import de.selnenia.ewms.core.datasource.DataSource;
import de.selnenia.ewms.core.datasource.SignalId;
import de.selnenia.ewms.core.datasource.SignalType;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ui.fx.cells.uimodel.UIModelTreeCell;
import de.selnenia.ui.fx.controls.tree.LazyTreeItem;
import de.selnenia.ui.fx.layout.ProgressIndicatorPane;
import de.selnenia.ui.fx.utils.FXUtils;
import de.selnenia.ui.utils.e4.PartUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.BorderPane;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.controlsfx.dialog.ExceptionDialog;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.services.EMenuService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.fx.core.ThreadSynchronize;
import org.eclipse.fx.core.ThreadSynchronize.BlockCondition;
import org.eclipse.fx.core.log.Log;
import org.eclipse.fx.core.log.Logger;

public class OpcItemsPart {
	public static final String ID = "de.selnenia.ewms.engin.gui.system.processinterface.partdescriptor.opcitemspart";
	
	private static final String MENU_ID = "de.selnenia.ewms.engin.gui.system.processinterface.popupmenu.opcelementscontextmenu";
	
	@Inject
	private DataSource dataSource;
	@Inject @Log
	private Logger logger;
	@Inject
	private EMenuService menuService;
	@Inject
	private EPartService partService;
	@Inject
	private ESelectionService selectionService;
	@Inject
	private MApplication app;
	@Inject
	private MPart part;
	@Inject
	private Scene scene;
	
	private final TreeView<SignalId> treeView = new TreeView<>();
	
	/**
	 * Wraps treeView and replaces the plain spinner in the parent once the client is connected.
	 */
	private final ProgressIndicatorPane progressIndicatorPane = new ProgressIndicatorPane(treeView);
	
	@Inject
	private ThreadSynchronize sync;

	/**
	 * Turns a tree item into its child items, each a new LazyTreeItem handed this same function so
	 * it can load its own children in turn. A null item value stands for the hidden root, so the
	 * data source's root signals are fetched instead of child signals. Children are sorted before
	 * being returned.
	 */
	private Function<TreeItem<SignalId>, List<TreeItem<SignalId>>> LIST_CREATOR = new Function<TreeItem<SignalId>, List<TreeItem<SignalId>>>() {
		@Override
		public List<TreeItem<SignalId>> apply(TreeItem<SignalId> item) {
			final List<TreeItem<SignalId>> childrenSids = new LinkedList<>();		
			try {
				final SignalId[] subSignals;
				if (item.getValue() != null) {
					subSignals = DataSourceDAO.getChildSignals(dataSource.getId(), item.getValue());
				}
				else {
					subSignals = DataSourceDAO.getRootSignals(dataSource.getId());	
				}
				for (final SignalId sid : subSignals) {
					childrenSids.add(new LazyTreeItem<>(sid, LIST_CREATOR));
				}
				FXUtils.sortTreeItems(childrenSids);
				return childrenSids;
			}
			catch (final Exception exc) {
				logger.error("Error browsing nodes", exc);
				// runLater puts the dialog on the FX application thread, whichever thread apply
				// runs on.
				Platform.runLater(() -> {
					// DAO errors get a plain alert with their message; anything else gets a full
					// exception dialog.
					if (exc instanceof DAOOperationException) {
						DAOOperationException daoExc = (DAOOperationException)exc;
						Alert alert = new Alert(AlertType.ERROR);
						alert.initOwner(scene.getWindow());
						alert.setHeaderText("Error during browsing nodes");
						alert.setContentText(daoExc.getMessage());
						alert.show();
					}
					else {
						ExceptionDialog dialog = new ExceptionDialog(exc);
						dialog.initOwner(scene.getWindow());
						dialog.setHeaderText("Unexpected error during browsing nodes");
						dialog.show();							
					}
				});
			}
			return childrenSids;
		}
	};

	@PostConstruct
	public void postConstruct(BorderPane parent) throws InterruptedException, ExecutionException {		
		// Carries the final client state from the connect thread back to postConstruct; null means
		// the check failed.
		BlockCondition<DataClientState> stateBlock = new BlockCondition<>();
		
		parent.setCenter(new ProgressIndicator());
		Runnable connectTask = () -> { 
			try {
				DataClientState state = DataSourceDAO.getClientState(dataSource.getId());
				// poll the client state while it is still connecting
				while (true) {
					// While Connecting, the thread sleeps one second and re-reads the state at the
					// bottom of the loop.
					if (state == DataClientState.Connecting) {
						Thread.sleep(1000);
					}
					else {
						if (state == DataClientState.Connected) {
							sync.syncExec(() -> stateBlock.release(DataClientState.Connected));
							return;
						}
						// This alert is created and shown on the UI thread, and the connect task
						// waits for the user's choice.
						final DataClientState currentState = state;
						// Runs the confirmation on the UI thread and waits for the answer;
						// Boolean.FALSE is the fallback result.
						boolean confirmed = sync.syncExec(() -> {
							Alert alert = new Alert(AlertType.CONFIRMATION);
							alert.setContentText(String.format("Data client state is: %s. Connect?",
									currentState.name()));
							alert.initOwner(scene.getWindow());
							return alert.showAndWait().get() == ButtonType.OK;
						}, Boolean.FALSE);
						// On confirmation the client is disconnected and then connected again. A
						// failed connect shows its message and then hides this part.
						if (confirmed) {
							DataSourceDAO.disconnect(dataSource.getId());
							OperationResult result = DataSourceDAO.connect(dataSource.getId());
							if (result.getType() != ResultType.Success) {
								Platform.runLater(() -> {
									Alert dialog = new Alert(AlertType.ERROR);
									dialog.initOwner(scene.getWindow());
									dialog.setContentText(result.getMessage());
									dialog.showAndWait();
									partService.hidePart(part, true);
								});
							}
						}
						// The state is read again after the attempt, so the released value decides
						// the outcome. For example, declining while Disconnected releases
						// Disconnected and the tree is never built.
						sync.syncExec(() -> stateBlock.release(DataSourceDAO.getClientState(dataSource.getId())));
						return;					
					}
					state = DataSourceDAO.getClientState(dataSource.getId());
				}
			}				
			catch (final Exception exc) {
				Platform.runLater(() -> {
					ExceptionDialog dialog = new ExceptionDialog(exc);
					dialog.initOwner(scene.getWindow());
					dialog.setHeaderText("Unexpected error during browsing nodes");
					dialog.show();							
				});
				// Releasing null ends the wait in postConstruct, which then stops early.
				sync.syncExec(() -> stateBlock.release(null));
			}				
		};
		// A separate thread keeps the DAO calls and the one-second sleeps off the thread that runs
		// postConstruct.
		new Thread(connectTask).start();
		// Any state other than Connected leaves the spinner showing and registers none of the
		// handlers below.
		if (sync.block(stateBlock) != DataClientState.Connected) {
			return;
		}
		menuService.registerContextMenu(treeView, MENU_ID);
		treeView.setShowRoot(false);
		// The root has a null value, so LIST_CREATOR loads the root signals for it. The root is
		// hidden, so those signals show as the top level.
		treeView.setRoot(new LazyTreeItem<>(null, LIST_CREATOR));
		treeView.setCellFactory(cellView -> new UIModelTreeCell());
		treeView.getSelectionModel().selectedItemProperty().addListener((observable, oldItem, newItem) -> {
			selectionService.setSelection(newItem != null ? newItem : null);
		});
		parent.setCenter(progressIndicatorPane);
		treeView.setOnMouseClicked(new EventHandler<MouseEvent>() {
			@SuppressWarnings("unchecked")
			@Override
			public void handle(MouseEvent mouseEvent) {
				// Only double clicks open the attributes editor, and items without a signal are
				// skipped. Every click is consumed, whatever its count.
				if (mouseEvent.getClickCount() == 2) {
					TreeItem<SignalId> selectedItem = treeView.getSelectionModel().getSelectedItem();
					if ((selectedItem == null) || (selectedItem.getValue() == null)) {
						return;
					}
					PartUtils.showPart("de.selnenia.ewms.engin.gui.partstack.editors",
							"de.selnenia.ewms.engin.gui.system.processinterface.partdescriptor.opcitemattributespart",
							app, dataSource, selectedItem);
				}
				mouseEvent.consume();
			}
		});
		treeView.setOnDragDetected(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				TreeItem<SignalId> selectedItem = treeView.getSelectionModel().getSelectedItem();
				SignalId sid = selectedItem != null ? selectedItem.getValue() : null;
				// Only Variable signals start a drag, in copy mode, carrying the signal's full id
				// as a string.
				if (sid != null && sid.getType() == SignalType.Variable) {
					Dragboard db = treeView.startDragAndDrop(TransferMode.COPY);
					ClipboardContent content = new ClipboardContent();
					content.putString(sid.getFullId());
					db.setContent(content);									
				}
				event.consume();
			}
		});
		treeView.setOnDragDone(new EventHandler<DragEvent>(){
		    public void handle(DragEvent event) {
		    	Dragboard db = event.getDragboard();
		    	// Clears the dragboard once the drag finishes.
		    	db.clear();
		    	event.consume();
		    }
		});		
	}
	
	/**
	 * Selects the given item, scrolls to its row and expands it. The item must not be null, since
	 * isExpanded is called on it.
	 */
	public void updateSelection(TreeItem<SignalId> activeSelection) {
		treeView.getSelectionModel().select(activeSelection);
		treeView.scrollTo(treeView.getRow(activeSelection));
		if (!activeSelection.isExpanded()) {
			activeSelection.setExpanded(true);
		}
		System.out.println(activeSelection);
	}
	
}
