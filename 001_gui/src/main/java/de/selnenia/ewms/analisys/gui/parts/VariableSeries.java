/*
 * Shows the variable injected as "variable-selection" as one expanded tree item whose children are
 * its instances, loaded on a background task. A single press publishes instances sorted by
 * structure object to the "instances-selection" context value: every instance of a selected
 * variable item, or the selected instance items. Dragging copies the full ids of that published
 * array, not the tree selection, joined by semicolons. After a load, if exactly one instance is
 * published and it equals a new child, that child is selected again.
 */
package de.selnenia.ewms.analisys.gui.parts;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.structure.StructureObjectDAO;
import de.selnenia.ewms.core.client.variable.VariableDAO;
import de.selnenia.ewms.core.client.variable.VariableInstanceDAO;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ui.concurrent.CallableTask;
import de.selnenia.ui.fx.cells.uimodel.UIModelTreeCell;
import de.selnenia.ui.fx.layout.ProgressIndicatorPane;
import de.selnenia.ui.fx.utils.FXUtils;
import de.selnenia.ui.fx.utils.TaskUtils;
import de.selnenia.ui.model.UIModelElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.application.Platform;
import javafx.beans.property.Property;
import javafx.concurrent.Worker;
import javafx.scene.control.Cell;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.PickResult;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.BorderPane;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.ui.services.EMenuService;
import org.eclipse.fx.core.di.ContextValue;

public class VariableSeries {
  public static final String MENU_ID = "de.selnenia.ewms.analisys.gui.popupmenu.variableseries"; //$NON-NLS-1$
  
  /**
   * Hidden root holding the single variable item.
   */
  private final TreeItem<UIModelElement> rootItem = new TreeItem<>();
  private final TreeView<UIModelElement> treeView = new TreeView<>(rootItem);
  private final ProgressIndicatorPane progressIndicator = new ProgressIndicatorPane(treeView);
  
  @Inject @ContextValue("instances-selection") 
  private Property<VariableInstance[]> instancesSelection;
  @Inject private EMenuService menuService;
  
  
  @PostConstruct
  public void postConstruct(BorderPane parent) {
    treeView.setShowRoot(false);
    treeView.setCellFactory(view -> new UIModelTreeCell());
    treeView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
    this.menuService.registerContextMenu(this.treeView, MENU_ID);
    parent.setCenter(this.progressIndicator);
    
    this.treeView.setOnMousePressed(me -> {
      // Only single presses publish; double presses fall through.
      if (me.getClickCount() == 1) {
        PickResult pr = me.getPickResult();
        // Presses on an expand arrow or disclosure node are skipped, so expanding never changes
        // the published instances.
        if (pr.getIntersectedNode().getStyleClass().contains("arrow") || //$NON-NLS-1$
            pr.getIntersectedNode().getStyleClass().contains("tree-disclosure-node")) //$NON-NLS-1$
          return;
        
        Cell<?> cell = FXUtils.findParent(pr.getIntersectedNode(), Cell.class);
        // Presses on empty space or on a cell without a UIModelElement publish nothing.
        if (cell == null || !(cell.getItem() instanceof UIModelElement)) return;
        
        TreeItem<UIModelElement> lastSelectedItem = this.treeView.getSelectionModel().getSelectedItem();
        List<VariableInstance> instances = new ArrayList<>();
        // With several rows selected, instances are gathered in a set so an instance reached twice
        // is kept once.
        if (this.treeView.getSelectionModel().getSelectedItems().size() > 1) {
          Set<VariableInstance> selectedInstances = new HashSet<>();
          for (TreeItem<UIModelElement> item : this.treeView.getSelectionModel().getSelectedItems()) {
            if (item.getValue() instanceof Variable) {
              // A selected variable item adds all its instances and ends the loop, so only
              // instance items met before it in selection order are also in the set.
              selectedInstances.addAll(((Variable)item.getValue()).getInstances());
              break;
            } else if (item.getValue() instanceof VariableInstance) {
              selectedInstances.add(((VariableInstance)item.getValue()));
            }
          }
          instances.addAll(selectedInstances);
        } else {
          // With at most one selected row, a press on a row other than the selected one publishes
          // nothing.
          if (lastSelectedItem != null && lastSelectedItem.getValue() != cell.getItem()) return;
          // A variable row publishes all its instances, an instance row just itself; with no
          // selection an empty array is published.
          if (lastSelectedItem != null && lastSelectedItem.getValue() instanceof Variable) {
            instances.addAll(((Variable)lastSelectedItem.getValue()).getInstances());
          } else if (lastSelectedItem != null && lastSelectedItem.getValue() instanceof VariableInstance) {
            instances.add((VariableInstance)lastSelectedItem.getValue());
          }
        }
        // Orders by each instance's structure object, which variableSelected loads for every
        // instance before it reaches the tree.
        Collections.sort(instances, (first,second) -> {
          return first.getStructureObject().compareTo(second.getStructureObject());
        });
        this.instancesSelection.setValue(instances.toArray(new VariableInstance[0]));
      }
    });
    
    this.treeView.setOnDragDetected(event -> {
      // The drag follows the published array, so it does nothing until a press has published at
      // least one instance.
      if (this.instancesSelection.getValue() == null || this.instancesSelection.getValue().length == 0) return;
      Dragboard db = this.treeView.startDragAndDrop(TransferMode.ANY);
      // Starting from null keeps the first id free of a separator: ids a and b give "a;b".
      String clipboardContent = null;
      for (VariableInstance instance : this.instancesSelection.getValue()) {
        if (clipboardContent == null)
          clipboardContent = ""; //$NON-NLS-1$
        else
          clipboardContent += ";"; //$NON-NLS-1$
        clipboardContent += instance.getFullId();
      }
      ClipboardContent content = new ClipboardContent();
      content.putString(clipboardContent);
      db.setContent(content);
      event.consume();
    });
  }
  
  @Inject
  private void variableSelected(@Named("variable-selection") Variable variable) {
    // The selection is cleared first; a null variable also empties the tree and returns without
    // loading.
    this.treeView.getSelectionModel().clearSelection();
    if (variable == null) {
      this.rootItem.getChildren().clear();
      return;
    }
    
    CallableTask<TreeItem<UIModelElement>> loadInstances = new CallableTask<TreeItem<UIModelElement>>() {
      @Override
      public TreeItem<UIModelElement> call() throws Exception {
        Transaction trx = Transactions.begin();
        try {
          // Loads a fresh variable by id and clears its instance list, so it holds only the
          // instances added below.
          Variable var = VariableDAO.get(trx, variable.getId());
          var.getInstances().clear();
          TreeItem<UIModelElement> varItem = new TreeItem<>(var);
          // Each instance points back to the injected variable while the freshly loaded var
          // collects it, and its structure object is replaced by the full one loaded by id.
          for (VariableInstance instance : VariableInstanceDAO.getAll(trx, variable)) { 
            instance.setVariable(variable);
            instance.setStructureObject(StructureObjectDAO.get(trx, instance.getStructureObject().getId()));
            var.getInstances().add(instance);
            varItem.getChildren().add(new TreeItem<>(instance));
          }
          
          // Children are sorted and the item expanded before returning, so the tree shows every
          // instance at once.
          FXUtils.sortTreeItems(varItem.getChildren());
          varItem.setExpanded(true);
          return varItem;
        } finally {
          // Closed in finally, so a failing DAO call still ends the transaction.
          Transactions.close(trx);
        }
      }
    };
    
    TaskUtils.executeUITask(this.progressIndicator, loadInstances).consumeResult((state,result) -> {
      if (state == Worker.State.SUCCEEDED) {
        Platform.runLater(() -> {
          // The one variable item replaces whatever the tree held, including any earlier
          // variable's item.
          this.rootItem.getChildren().setAll(Collections.singletonList(result));
          // With exactly one published instance, equals against each new child reselects its row,
          // e.g. when the same variable is loaded again.
          if (this.instancesSelection.getValue() != null && this.instancesSelection.getValue().length == 1) {
            for (TreeItem<UIModelElement> iItem : result.getChildren()) {
              if (this.instancesSelection.getValue()[0].equals(iItem.getValue())) {
                this.treeView.getSelectionModel().select(iItem);
              }
            }
          }
        });
      }
    });
  }
}
