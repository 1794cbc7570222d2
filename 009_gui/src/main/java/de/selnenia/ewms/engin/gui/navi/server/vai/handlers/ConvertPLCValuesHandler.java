/*
 * Converts the stored PLC values of variable instances from one measuring unit to another, chosen
 * in a dialog. getInstances accepts a selection of variables and instances only if all of them
 * belong to one variable, reloads them and keeps only the PLC-type instances. canExecute enables
 * the command when that gives at least one instance. execute reloads the owning variable so its
 * physical unit can be handed to ConvertPLCValuesDialog, then calls the DAO conversion with the
 * source and target units the user picked.
 */
package de.selnenia.ewms.engin.gui.navi.server.vai.handlers;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.variable.VariableDAO;
import de.selnenia.ewms.core.client.variable.VariableInstanceDAO;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.VariableInstanceType;
import de.selnenia.ewms.engin.gui.navi.server.vai.controls.ConvertPLCValuesDialog;
import de.selnenia.ui.model.UIModelElement;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import javafx.scene.Scene;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TreeItem;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.services.IServiceConstants;

public class ConvertPLCValuesHandler {

    @Execute
    public void execute(Scene scene,
        @Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<UIModelElement> selectedElement,
        @Optional @Named(IServiceConstants.ACTIVE_SELECTION) LinkedList<TreeItem<UIModelElement>> selectedElements) {

        Collection<VariableInstance> instances = getInstances(selectedElement, selectedElements);
        if (instances.isEmpty()) {
            return;
        }

        // all collected instances belong to the same variable
        Variable var = instances.iterator().next().getVariable();
        // The variable is reloaded in a short transaction that is closed without a commit, because
        // the instance only carries a reference to the variable.
        Transaction trx = Transactions.begin();
        try {
            var = VariableDAO.get(trx, var.getId());
        } finally {
            Transactions.close(trx);
        }

        final ConvertPLCValuesDialog dlg = new ConvertPLCValuesDialog(scene.getWindow(), var.getPhysicalUnit());
        if (dlg.showAndWait().get() == ButtonType.OK) {
            // Runs only when the dialog returns OK. The selected instances are passed as an array,
            // and no transaction is opened here.
            VariableInstanceDAO.convertPLCValues(instances.toArray(new VariableInstance[0]), dlg.getSourceMU(),
                dlg.getTargetMU());
        }
    }

    @CanExecute
    public boolean canExecute(@Optional @Named(IServiceConstants.ACTIVE_SELECTION) TreeItem<UIModelElement> selectedElement,
        @Optional @Named(IServiceConstants.ACTIVE_SELECTION) LinkedList<TreeItem<UIModelElement>> selectedElements) {
        return !getInstances(selectedElement, selectedElements).isEmpty();
    }

    /**
     * Returns an empty set whenever the selection is mixed or spans several variables. That empty
     * result is what disables the command.
     */
    private static Collection<VariableInstance> getInstances(TreeItem<UIModelElement> selectedElement,
        LinkedList<TreeItem<UIModelElement>> selectedElements) {
        Set<VariableInstance> instances = new HashSet<>();

        Collection<UIModelElement> candidates = new LinkedList<>();
        // The single selection wins when it holds a variable or instance. The list is looked at
        // only when the single selection is null or holds something else.
        if (selectedElement != null
            && (selectedElement.getValue() instanceof Variable || selectedElement.getValue() instanceof VariableInstance)) {
            candidates.add(selectedElement.getValue());
        } else if (selectedElements != null) {
            // A single item of any other kind in the list stops the scan and yields an empty
            // result.
            for (TreeItem<UIModelElement> ti : selectedElements) {
                if (ti.getValue() instanceof Variable || ti.getValue() instanceof VariableInstance) {
                    candidates.add(ti.getValue());
                } else {
                    return instances;
                }
            }
        }

        if (candidates.isEmpty()) {
            return instances;
        }

        Variable var = null;
        Transaction trx = Transactions.begin();
        try {
            for (UIModelElement candidate : candidates) {
                if (candidate instanceof Variable) {
                    // The first candidate fixes the variable. A selected variable contributes
                    // every one of its instances whose type is PLC.
                    if (var == null) {
                        var = VariableDAO.get(trx, ((Variable) candidate).getId());
                        for (VariableInstance instance : VariableInstanceDAO.getAll(trx, var)) {
                            if (instance.getType() == VariableInstanceType.PLC) {
                                instances.add(instance);
                            }
                        }
                    } else if (!var.equals(candidate)) {
                        instances.clear();
                        return instances;
                    }
                } else if (candidate instanceof VariableInstance) {
                    VariableInstance instance = (VariableInstance) candidate;
                    if (var == null) {
                        var = VariableDAO.get(trx, ((VariableInstance) candidate).getVariable().getId());
                    } else if (!var.equals(instance.getVariable())) {
                        instances.clear();
                        return instances;
                    }
                    // The instance is reloaded so its current stored type decides, not the type
                    // held by the tree copy.
                    instance = VariableInstanceDAO.get(trx, instance.getId());
                    if (instance.getType() == VariableInstanceType.PLC) {
                        instances.add(instance);
                    }
                }
            }
        } finally {
            Transactions.close(trx);
        }

        return instances;
    }

}
