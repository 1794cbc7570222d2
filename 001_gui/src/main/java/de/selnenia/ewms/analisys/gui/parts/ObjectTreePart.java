/*
 * Loads the whole structure object hierarchy on a background task into a tree with a hidden root,
 * then publishes the object of each newly selected item to the "object-selection" context value
 * and shows the object series part. getChildren makes one item per root object inside a single
 * transaction, and addRecursive fills each subtree depth first, sorting the children of every
 * level. The finished list replaces the root's children on the FX thread.
 */
package de.selnenia.ewms.analisys.gui.parts;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.structure.StructureObjectDAO;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ui.concurrent.CallableTask;
import de.selnenia.ui.fx.cells.uimodel.UIModelTreeCell;
import de.selnenia.ui.fx.layout.ProgressIndicatorPane;
import de.selnenia.ui.fx.utils.FXUtils;
import de.selnenia.ui.fx.utils.TaskUtils;

import java.util.LinkedList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.Property;
import javafx.concurrent.Worker;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.BorderPane;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.fx.core.di.ContextValue;

public class ObjectTreePart {
  /**
   * Invisible root whose children are the root objects.
   */
  private final TreeItem<StructureObject> rootItem = new TreeItem<>();
  private final TreeView<StructureObject> treeView = new TreeView<>(rootItem);
  private final ProgressIndicatorPane progressIndicator = new ProgressIndicatorPane(treeView);
  
  @Inject @ContextValue("object-selection")
  private Property<StructureObject> objectSelection;
  @Inject
  private EPartService partService;
  
  @PostConstruct
  public void postConstruct(BorderPane parent) {
    treeView.setShowRoot(false);
    treeView.setCellFactory(view -> new UIModelTreeCell());
    
    treeView.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
      // A null new value, as when the selection is cleared, publishes nothing, so the previous
      // object stays published.
      if (newValue != null) {
        objectSelection.setValue(newValue.getValue());
        partService.showPart(ObjectSeriesPart.ID, EPartService.PartState.VISIBLE);
      }
    });
    
    parent.setCenter(progressIndicator);
    
    CallableTask<List<TreeItem<StructureObject>>> loadTreeTask = new CallableTask<List<TreeItem<StructureObject>>>() {
      @Override
      public List<TreeItem<StructureObject>> call() throws Exception {
        // Runs on the task's thread, not the FX thread, so the built items are attached to the
        // visible root only afterwards.
        return ObjectTreePart.this.getChildren();
      }
    };
    
    TaskUtils.executeUITask(progressIndicator, loadTreeTask).consumeResult((state,result) -> {
      if (state == Worker.State.SUCCEEDED) {
        // Only a successful load fills the tree; on failure it stays empty.
        Platform.runLater(() -> rootItem.getChildren().setAll(result));
      }
    });
  }
  
  
  public List<TreeItem<StructureObject>> getChildren() {
    List<TreeItem<StructureObject>> rootObjects = new LinkedList<>();
    // One transaction covers the whole walk and is closed in finally, even if a DAO call fails
    // part way.
    Transaction trx = Transactions.begin();
    try {
      for (StructureObject rootObject : StructureObjectDAO.getRoots(trx)) {
        TreeItem<StructureObject> item = new TreeItem<>(rootObject);
        rootObjects.add(item);
        this.addRecursive(trx, item);
      }
    } finally {
      Transactions.close(trx);
    }
    return rootObjects;
  }
  
  private void addRecursive(Transaction trx, TreeItem<StructureObject> item) {
    // A null value fails this check, so such an item gets no children.
    if (item.getValue() instanceof StructureObject) {
      final StructureObject object = item.getValue();
      for (StructureObject child : StructureObjectDAO.getChildren(trx, object)) {
        TreeItem<StructureObject> childItem = new TreeItem<>(child);
        item.getChildren().add(childItem);
        this.addRecursive(trx, childItem);
      }
      // Sorting runs once per level, after that level's subtrees are built.
      FXUtils.sortTreeItems(item.getChildren());
    }
  }
}
