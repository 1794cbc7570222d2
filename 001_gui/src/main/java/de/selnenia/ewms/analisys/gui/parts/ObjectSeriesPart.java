/*
 * Shows the variable instances of the structure object injected as "object-selection" in a
 * multi-select list, loading them on a background task inside a progress pane. A single mouse
 * press publishes the list's selected instances to the "instances-selection" context value and the
 * current row's variable to "variable-selection". Dragging puts the selected instances' full ids
 * on the dragboard as one semicolon-joined string. Each new object selection clears the list and
 * replaces currentLoadTask, so only the latest load can fill it.
 */
package de.selnenia.ewms.analisys.gui.parts;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.variable.VariableDAO;
import de.selnenia.ewms.core.client.variable.VariableInstanceDAO;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ui.concurrent.CallableTask;
import de.selnenia.ui.fx.cells.uimodel.UIModelListCell;
import de.selnenia.ui.fx.layout.ProgressIndicatorPane;
import de.selnenia.ui.fx.utils.FXUtils;
import de.selnenia.ui.fx.utils.TaskUtils;
import de.selnenia.ui.model.UIModelElement;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.Property;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Worker;
import javafx.scene.control.Cell;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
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

public class ObjectSeriesPart {
  public static final String ID = "de.selnenia.ewms.analisys.gui.part.objectseries"; //$NON-NLS-1$
  public static final String MENU_ID = "de.selnenia.ewms.analisys.gui.popupmenu.objectseries"; //$NON-NLS-1$
  
  /**
   * Backing list of the view; a finished load writes into it only through Platform.runLater.
   */
  private final ObservableList<VariableInstance> instances = FXCollections.observableArrayList();
  private final ListView<VariableInstance> listView = new ListView<>(instances);
  private final ProgressIndicatorPane progressIndicator = new ProgressIndicatorPane(listView);
  
  @Inject @ContextValue("instances-selection") 
  private Property<VariableInstance[]> instancesSelection;
  @Inject @ContextValue("variable-selection")
  private Property<Variable> variableSelection;
  @Inject private EMenuService menuService;
  /**
   * The load most recently started by objectSelected, or null after a clear; a finished task
   * applies its result only while it is still this one.
   */
  private CallableTask<List<VariableInstance>> currentLoadTask;
  
  
  @PostConstruct
  public void postConstruct(BorderPane parent) {
    this.listView.setCellFactory(view -> new UIModelListCell());
    this.listView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
    
    // Ties the popup menu with MENU_ID to the list, so its handlers see the selection published
    // below.
    this.menuService.registerContextMenu(listView, MENU_ID);
    this.listView.setOnMousePressed(me -> {
      // Only single presses publish a selection; double presses fall through untouched.
      if (me.getClickCount() == 1) {
        PickResult pr = me.getPickResult();
        // Presses on an expand arrow or disclosure node are skipped, so they never change the
        // published selection.
        if (pr.getIntersectedNode().getStyleClass().contains("arrow") || //$NON-NLS-1$
            pr.getIntersectedNode().getStyleClass().contains("tree-disclosure-node")) //$NON-NLS-1$
          return;
        
        Cell<?> cell = FXUtils.findParent(pr.getIntersectedNode(), Cell.class);
        // Presses on empty space, or on a cell whose item is not a UIModelElement, publish
        // nothing.
        if (cell == null || !(cell.getItem() instanceof UIModelElement))
          return;
        
        VariableInstance lastSelectedInstance = listView.getSelectionModel().getSelectedItem();
        // With at most one selected row, the press must land on that row; pressing row B while row
        // A is selected returns here, and with several selected rows the whole selection is always
        // published.
        if (listView.getSelectionModel().getSelectedItems().size() <= 1 && 
            lastSelectedInstance != null && lastSelectedInstance != cell.getItem())
          return;
        // Copies the selected rows into a new array for the context value.
        this.instancesSelection.setValue(
          listView.getSelectionModel().getSelectedItems().toArray(new VariableInstance[0]));
        
        // getSelectedItem is the last selected row, and its variable becomes the variable
        // selection; with no row nothing is published.
        VariableInstance selectedInstance = this.listView.getSelectionModel().getSelectedItem();
        if (selectedInstance != null)
          this.variableSelection.setValue(selectedInstance.getVariable());
      }
    });
    this.listView.setOnDragDetected(event -> {
      // No drag starts without a selection.
      if (this.listView.getSelectionModel().getSelectedItems().isEmpty())
        return;
      
      Dragboard db = listView.startDragAndDrop(TransferMode.ANY);
      // Starting from null lets the first id go in without a separator: ids a and b give "a;b".
      String clipboardContent = null;
      for (VariableInstance instance : this.listView.getSelectionModel().getSelectedItems()) {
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
    // The progress pane wraps the list, so the part shows the spinner over it while a load runs.
    parent.setCenter(this.progressIndicator);
  }
  
  
  @Inject
  private void objectSelected(@Named("object-selection") StructureObject object) {
    // Clearing first leaves an empty list at once for both null and new objects, and nulling
    // currentLoadTask makes any earlier running load drop its result.
    this.listView.getSelectionModel().clearSelection();
    this.instances.clear();
    this.currentLoadTask = null;
    if (object == null) return;
    
    CallableTask<List<VariableInstance>> loadTask = new CallableTask<List<VariableInstance>>() {
      @Override
      public List<VariableInstance> call() throws Exception {
        final List<VariableInstance> loadedInstances = new LinkedList<>();
        Transaction trx = Transactions.begin();
        try {
          // Everything runs in one transaction on the task's thread, closed in finally even when a
          // DAO call throws.
          for (VariableInstance instance : VariableInstanceDAO.getAll(trx, object)) {
            // Each instance's variable is replaced by the full one loaded by id and its object set
            // to the selected one, so the label and the variable selection can use them.
            instance.setVariable(VariableDAO.get(trx, instance.getVariable().getId()));
            instance.setStructureObject(object);
            // The label is the variable name, plus " - " and the result description when that is
            // non-empty, e.g. "Temp - mean".
            instance.setBuildTextLabelCallback(ignored -> {
              String description = instance.getResultDescription();
              String varName = instance.getVariable().toString();
              if (description == null || description.isEmpty())
                return varName;
              return String.format("%s - %s", varName, description); //$NON-NLS-1$
            });
            loadedInstances.add(instance);
          }
          // Sorted by the instances' natural order before being handed back.
          Collections.sort(loadedInstances);
          return loadedInstances;
        } finally {
          Transactions.close(trx);
        }
      }
    };
    
    this.currentLoadTask = loadTask;
    // Only a SUCCEEDED load fills the list; a failed or cancelled one leaves it empty.
    TaskUtils.executeUITask(this.progressIndicator, loadTask).consumeResult((state,result) -> {
      if (state == Worker.State.SUCCEEDED) {
        Platform.runLater(() -> {
          // Identity check against the latest task: if object A's load ends after B was selected,
          // A's result is dropped.
          if (loadTask == currentLoadTask)
            instances.setAll(result);
        });
      }
    });
  }
}
