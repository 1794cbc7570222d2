/*
 * Lets the user choose a new type for the variable instances behind the selected navigation tree
 * items, and writes the change in one transaction. execute gets the instances from getInstances,
 * which reloads each selected instance, or every instance of a selected variable, from the
 * database and maps it to the tree item it came from. It then proposes a common type as the
 * default, shows a choice dialog and passes only the instances whose type differs to the DAO.
 * After requesting an asynchronous commit, it updates the model objects held by the tree items so
 * the tree shows the new type.
 */
package de.selnenia.ewms.engin.gui.navi.server.vai.handlers;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.variable.VariableInstanceDAO;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.VariableInstanceType;
import de.selnenia.ui.model.UIModelElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.scene.Scene;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.TreeItem;

import javax.inject.Named;

import org.controlsfx.dialog.ExceptionDialog;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.services.IServiceConstants;

public class ChangeVAITypeHandler {

    @Execute
    public void execute(@Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<UIModelElement> singleSelection, @Optional @Named(IServiceConstants.ACTIVE_SELECTION) List<TreeItem<UIModelElement>> multiSelection, Scene scene) {
        Map<VariableInstance, TreeItem<UIModelElement>> instances = getInstances(singleSelection, multiSelection);
        if (instances.isEmpty()) {
            return;
        }
        // The default is the first non-None type found, but it falls back to None as soon as a
        // second, different non-None type appears. Example: types A, None, A give A, and A then B
        // give None.
        final VariableInstanceType defaultType;
        VariableInstanceType cAux = VariableInstanceType.None;
        for (VariableInstance instance : instances.keySet()) {
            if (cAux == VariableInstanceType.None && instance.getType() != VariableInstanceType.None) {
                cAux = instance.getType();
                continue;
            }
            if (instance.getType() != VariableInstanceType.None && cAux != VariableInstanceType.None && cAux != instance.getType()) {
                cAux = VariableInstanceType.None;
                break;
            }
        }
        defaultType = cAux;
        // Every enum value is offered, None included, so the default is always one of the choices.
        ChoiceDialog<VariableInstanceType> typeDlg = new ChoiceDialog<>(defaultType, Arrays.asList(VariableInstanceType.values()));
        typeDlg.initOwner(scene.getWindow());
        typeDlg.setHeaderText("Select instance type");
        typeDlg.showAndWait().ifPresent(type -> {
            Set<VariableInstance> instancesToConvert = new HashSet<>();
            if (type != null) {
                for (VariableInstance convertible : instances.keySet()) {
                    // Instances that already have the chosen type are skipped. If all of them
                    // match, nothing is written and the tree is left alone.
                    if (type != convertible.getType()) {
                        instancesToConvert.add(convertible);
                    }
                }
            }
            if (!instancesToConvert.isEmpty()) {
                Transaction trx = Transactions.begin();
                try {
                    // If this or the commit throws, the loop below never runs, so the tree keeps
                    // showing the old types.
                    VariableInstanceDAO.changeInstanceType(trx, type, instancesToConvert);
                    Transactions.commitAsync(trx);
                    // The loop covers every collected tree item, including those whose instances
                    // already had the chosen type.
                    for (TreeItem<UIModelElement> treeItem : instances.values()) {
                        if (treeItem.getValue() instanceof VariableInstance) {
                            final VariableInstance converted = (VariableInstance) treeItem.getValue();
                            // Setting null first and then the same object again makes the TreeItem
                            // value actually change, so the cell redraws; assigning an identical
                            // reference fires no change.
                            treeItem.setValue(null);
                            converted.setType(type);
                            treeItem.setValue(converted);
                        } else if (treeItem.getValue() instanceof Variable) {
                            // For a selected variable, each child item is cast to
                            // VariableInstance, so the children are expected to hold only
                            // instances.
                            for (TreeItem<UIModelElement> child : treeItem.getChildren()) {
                                final VariableInstance converted = (VariableInstance) child.getValue();
                                child.setValue(null);
                                if (converted != null) {
                                    converted.setType(type);
                                    child.setValue(converted);
                                }
                            }
                        }
                    }
                } catch (DAOOperationException exc) {
                    Transactions.rollback(trx);
                    ExceptionDialog excDlg = new ExceptionDialog(exc);
                    excDlg.setContentText("Error ocured during changing of instance type");
                    excDlg.show();
                } finally {
                    // Closing runs after both the commit and the rollback path.
                    Transactions.close(trx);
                }
            }
        });
    }

    /**
     * This check needs no database access: it only inspects the tree item values, so the enabled
     * state can differ from what getInstances later finds.
     */
    @CanExecute
    public boolean canExecute(@Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<UIModelElement> singleSelection, @Optional @Named(IServiceConstants.ACTIVE_SELECTION) List<TreeItem<UIModelElement>> multiSelection) {
        List<TreeItem<UIModelElement>> selections = new ArrayList<>();
        if (singleSelection != null) {
            selections.add(singleSelection);
        }
        if (multiSelection != null) {
            selections.addAll(multiSelection);
        }
        return selections.stream().map(ti -> ti.getValue()).anyMatch(ui -> {
            return ((ui instanceof VariableInstance) || (ui instanceof Variable));
        });
    }

    /**
     * Merges the single and multi selections. When a later selection yields an instance equal to
     * an earlier key, the later tree item replaces the earlier one.
     */
    private Map<VariableInstance, TreeItem<UIModelElement>> getInstances(TreeItem<UIModelElement> singleSelection, List<TreeItem<UIModelElement>> multiSelection) {
        List<TreeItem<UIModelElement>> selections = new ArrayList<>();
        if (singleSelection != null) {
            selections.add(singleSelection);
        }
        if (multiSelection != null) {
            selections.addAll(multiSelection);
        }
        Map<VariableInstance, TreeItem<UIModelElement>> instances = new HashMap<>();
        if (selections.isEmpty())
            return instances;

        // A read-only transaction: it is never committed and is always closed in the finally
        // block.
        Transaction trx = Transactions.begin();
        try {
            for (TreeItem<UIModelElement> selection : selections) {
                // Null entries in the multi-selection are skipped.
                if (selection == null) {
                    continue;
                }
                if (selection.getValue() instanceof VariableInstance) {
                    final VariableInstance instance = VariableInstanceDAO.get(trx, ((VariableInstance) selection.getValue()).getId());
                    instances.put(instance, selection);
                } else if (selection.getValue() instanceof Variable) {
                    // A selected variable contributes all of its instances, each mapped to the
                    // variable's own tree item, not to the instance children.
                    VariableInstance[] varInstances = VariableInstanceDAO.getAll(trx, (Variable) selection.getValue());
                    for (VariableInstance instance : varInstances) {
                        instances.put(instance, selection);
                    }
                }
            }
        } finally {
            Transactions.close(trx);
        }

        return instances;
    }

}
