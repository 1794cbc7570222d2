/*
 * Supplies the structure-object branch of the navigation tree and handles interactions with it.
 * LIST_CREATOR builds children on request: a null or navigation-element parent gets the root
 * objects, a structure object gets its children, and anything else gets an empty list, with each
 * call opening and closing its own transaction. getChildren instead builds the whole subtree at
 * once under one transaction by recursing through addRecursive. A single click opens the edit part
 * for the item, a double click pins the selected part in the editors stack, and only variable
 * instances can be dragged.
 */
package de.selnenia.ewms.engin.gui.navi.server.objects.handlers;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.structure.StructureObjectDAO;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.variable.VariableInstance;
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

public class CreateObjectsTreeHandler extends LazyNavigationContribution<UIModelElement> {
    /**
     * Returned by getChildrenCreator and run for one parent item per call; the results are wrapped
     * by the inherited createLazyTreeItemCollection.
     */
    private Function<TreeItem<UIModelElement>, List<TreeItem<UIModelElement>>> LIST_CREATOR = item -> {
        List<TreeItem<UIModelElement>> elements = new LinkedList<>();

        Transaction trx = Transactions.begin();
        try {
            // A null value counts as the top of this branch, the same as a navigation element.
            if (item.getValue() == null || item.getValue() instanceof INavigationTreeElement) {
                elements.addAll(createLazyTreeItemCollection(StructureObjectDAO.getRoots(trx)));
            }
            else if (item.getValue() instanceof StructureObject) {
                StructureObject object = (StructureObject) item.getValue();
                elements.addAll(createLazyTreeItemCollection(StructureObjectDAO.getChildren(trx, object)));
            }
        }
        finally {
            // The transaction is closed in finally so a DAO failure does not leave it open; the
            // list is returned only after the transaction is closed.
            Transactions.close(trx);
        }

        return elements;
    };

    @Inject
    private MApplication app;

    @Inject
    private EModelService modelService;

    @Override
    public Function<TreeItem<UIModelElement>, List<TreeItem<UIModelElement>>> getChildrenCreator() {
        return LIST_CREATOR;
    }

    @Execute
    public void execute() {

    }

    public List<TreeItem<UIModelElement>> getChildren() {
        List<TreeItem<UIModelElement>> rootObjects = new LinkedList<>();

        Transaction trx = Transactions.begin();
        try {
            // One transaction covers the whole walk and is closed only after every subtree has
            // been filled, so all DAO calls share it.
            for (StructureObject rootObject : StructureObjectDAO.getRoots(trx)) {
                TreeItem<UIModelElement> item = new TreeItem<>(rootObject);
                rootObjects.add(item);
                // The walk is depth-first: each root's whole subtree is attached before the next
                // root is added.
                addRecursive(trx, item);
            }
            return rootObjects;
        }
        finally {
            Transactions.close(trx);
        }
    }

    private void addRecursive(Transaction trx, TreeItem<UIModelElement> item) {
        // Stops the recursion on values that are not structure objects.
        if (!(item.getValue() instanceof StructureObject)) {
            return;
        }

        StructureObject object = (StructureObject) item.getValue();
        for (StructureObject child : StructureObjectDAO.getChildren(trx, object)) {
            TreeItem<UIModelElement> childItem = new TreeItem<>(child);
            item.getChildren().add(childItem);
            addRecursive(trx, childItem);
        }
    }

    @Override
    public String getContextMenuId() {
        return "de.selnenia.ewms.engin.gui.menu.navi.objects";
    }

    @Override
    public void onTreeItemClick(Object sender, TreeItem<UIModelElement> treeItem) {
        // A new edit handler is created on every click; it does nothing for values that are
        // neither structure objects nor variable instances.
        new StructureObjectEditHandler().execute(app, treeItem);
    }

    @Override
    public void onTreeItemDoubleClick(Object sender, TreeItem<UIModelElement> treeItem) {
        // The double click opens nothing itself; it pins whichever part is selected in the editors
        // part stack.
        EOSPartUtils.pinSelectedMPart(modelService, app, "de.selnenia.ewms.engin.gui.partstack.editors");
    }

    @Override
    public boolean canDragItem(UIModelElement item) {
        // Only variable instances can be dragged; structure objects cannot.
        return item instanceof VariableInstance;
    }
}
