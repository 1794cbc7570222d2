/*
 * Supplies the tables section of the navigation tree and lets columns be reordered by drag and
 * drop. LIST_CREATOR produces each node's children on demand: structure classes at the root, their
 * tables below, then the root column groups and columns of a table, then the child groups and
 * columns of a group. Clicks open the item's editor, and double clicks pin it. A column drag
 * records the item and its parent, drag-over moves a marker row among that parent's children, and
 * the drop puts the column at the marker and stores new visual order positions for the column
 * siblings.
 */
package de.selnenia.ewms.engin.gui.navi.client.tables.handlers;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.structure.StructureClassDAO;
import de.selnenia.ewms.core.client.tables.ColumnDAO;
import de.selnenia.ewms.core.client.tables.ColumnGroupDAO;
import de.selnenia.ewms.core.client.tables.TableDAO;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.core.tables.Column;
import de.selnenia.ewms.core.tables.ColumnGroup;
import de.selnenia.ewms.core.tables.Table;
import de.selnenia.ewms.engin.gui.navi.model.IDnDNavigationContribution;
import de.selnenia.ewms.engin.gui.navi.model.INavigationTreeElement;
import de.selnenia.ewms.engin.gui.navi.model.LazyNavigationContribution;
import de.selnenia.ewms.gui.utils.e4.EOSPartUtils;
import de.selnenia.ui.fx.controls.tree.LazyTreeItem;
import de.selnenia.ui.fx.scene.InsertPositionLine;
import de.selnenia.ui.fx.utils.FXUtils;
import de.selnenia.ui.model.UIModelElement;
import de.selnenia.ui.utils.e4.PartUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javafx.scene.Node;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

@SuppressWarnings("restriction")
public class CreateTablesNaviHandler extends LazyNavigationContribution<UIModelElement>
        implements IDnDNavigationContribution<UIModelElement> {

    public TreeView<UIModelElement> view;
    private Dragboard db;
    private TreeItem<UIModelElement> dragTreeItem;
    /**
     * Parent of the dragged item, set at drag start; drag-over inserts the marker row into its
     * children and removes it from there.
     */
    TreeItem<UIModelElement> dragTreeItemParent;

    /**
     * Index of the marker row in dragTreeItemParent's children, or -1 when no marker is present.
     */
    private int positionMarkerIndex = -1;

    @Inject
    private MApplication app;

    @Inject
    private EModelService modelService;

    @Inject
    private EPartService partService;

    /**
     * Given to the lazy tree as the children factory; each call opens and closes its own
     * transaction.
     */
    private Function<TreeItem<UIModelElement>, List<TreeItem<UIModelElement>>> LIST_CREATOR = new Function<TreeItem<UIModelElement>, List<TreeItem<UIModelElement>>>() {

        @Override
        public List<TreeItem<UIModelElement>> apply(TreeItem<UIModelElement> item) {
            List<TreeItem<UIModelElement>> elements = new LinkedList<TreeItem<UIModelElement>>();
            Transaction trx = Transactions.begin();
            try {
                // A null value or a navigation element is the section root: all tables are loaded
                // once and grouped by structure class.
                if (item.getValue() == null || item.getValue() instanceof INavigationTreeElement) {
                    Map<StructureClass, List<Table>> classes = new HashMap<StructureClass, List<Table>>();
                    for (Table table : TableDAO.getAll(trx)) {
                        List<Table> classTables;
                        // Grouping relies on the table's class reference being equal to the class
                        // loaded by StructureClassDAO, which becomes the map key and the node
                        // value.
                        if (!classes.containsKey(table.getStructureClass())) {
                            classTables = new ArrayList<Table>();
                            classes.put(StructureClassDAO.get(trx, table.getStructureClass().getId()), classTables);
                        } else {
                            classTables = classes.get(table.getStructureClass());
                        }
                        classTables.add(table);
                    }

                    for (Map.Entry<StructureClass, List<Table>> entry : classes.entrySet()) {
                        // Each class node is built from the class, its collected tables and this
                        // same function.
                        elements.add(new LazyTreeItem<UIModelElement>(entry.getKey(), entry.getValue()
                                .toArray(l -> new Table[l]), LIST_CREATOR));
                    }
                } else if (item.getValue() instanceof StructureClass) {
                    StructureClass clazz = (StructureClass) item.getValue();
                    elements.addAll(createLazyTreeItemCollection(TableDAO.getByClass(trx, clazz)));
                } else if (item.getValue() instanceof Table) {
                    Table table = (Table) item.getValue();
                    // Groups go through createLazyTreeItemCollection and columns through
                    // createTreeItemCollection, and both land in one list.
                    elements.addAll(createLazyTreeItemCollection(TableDAO.getRootColumnGroups(trx, table)));
                    elements.addAll(createTreeItemCollection(TableDAO.getRootColumns(trx, table)));
                } else if (item.getValue() instanceof ColumnGroup) {
                    ColumnGroup columnGroup = (ColumnGroup) item.getValue();
                    elements.addAll(createLazyTreeItemCollection(ColumnGroupDAO.getChildColumnGroups(trx, columnGroup)));
                    elements.addAll(createTreeItemCollection(ColumnGroupDAO.getColumns(trx, columnGroup)));
                }

                // The combined list is sorted once, after the chosen branch has added all its
                // items.
                FXUtils.sortTreeItems(elements);

            } finally {
                Transactions.close(trx);
            }

            return elements;
        }

    };

    @Override
    public Function<TreeItem<UIModelElement>, List<TreeItem<UIModelElement>>> getChildrenCreator() {
        return LIST_CREATOR;
    }

    @Execute
    public void execute() {

    }

    @Override
    public String getContextMenuId() {
        return "de.selnenia.ewms.engin.gui.menu.navi.tables";
    }

    /**
     * A single click opens the editor for the clicked item through TablesEditHandler.
     */
    @Override
    public void onTreeItemClick(Object sender, TreeItem<UIModelElement> treeItem) {
        new TablesEditHandler().execute(app, treeItem);
    }

    @Override
    public void onTreeItemDoubleClick(Object sender, TreeItem<UIModelElement> treeItem) {
        EOSPartUtils.pinSelectedMPart(modelService, app, "de.selnenia.ewms.engin.gui.partstack.editors");
    }

    @Override
    public void onDragDetected(MouseEvent event) {
        if (event.getSource() instanceof TreeView) {
            @SuppressWarnings("unchecked")
            TreeView<UIModelElement> source = (TreeView<UIModelElement>) event.getSource();

            List<TreeItem<UIModelElement>> treeItems = source.getSelectionModel().getSelectedItems();

            // Only the first selected item is dragged.
            this.dragTreeItem = treeItems.get(0);

            // Only columns start a gesture; for other selections no gesture begins, though
            // dragTreeItem is still updated.
            if (dragTreeItem.getValue() instanceof Column) {
                db = source.startDragAndDrop(TransferMode.ANY);
                // A marker left from an earlier drag is removed before dragTreeItemParent is
                // replaced, since the index refers to the old parent's children.
                if (positionMarkerIndex > -1) {
                    dragTreeItemParent.getChildren().remove(positionMarkerIndex);
                    positionMarkerIndex = -1;
                }
                dragTreeItemParent = dragTreeItem.getParent();

                // JavaFX starts a drag-and-drop gesture only when content is placed on the
                // dragboard; the dragged item itself is kept in dragTreeItem.
                ClipboardContent content = new ClipboardContent();
                content.putString("");
                db.setContent(content);
            }
            event.consume();
        }
    }

    @Override
    public TransferMode[] onDragOver(UIModelElement target, DragEvent event) {

        TreeItem<UIModelElement> targetTreeItem = null;
        @SuppressWarnings("unchecked")
        TreeView<UIModelElement> treeView = (TreeView<UIModelElement>) event.getSource();
        if (treeView != null) {

            treeView.getFocusModel().focus(-1);
        }
        if (target instanceof Column) { // Drag over a column
            // The marker row is an anonymous element that renders as an InsertPositionLine with no
            // text; drag-over later recognizes it by that graphic.
            UIModelElement pm = new UIModelElement() {
                @Override
                public Node getGraphic() {
                    InsertPositionLine marker = new InsertPositionLine();
                    return marker;
                }

                @Override
                public String toString() {
                    return "";
                }
            };

            TreeItem<UIModelElement> posMarker = new TreeItem<UIModelElement>(pm);

            // Any earlier marker is removed first, so at most one marker exists and the stored
            // index stays valid.
            if (positionMarkerIndex > -1) {
                dragTreeItemParent.getChildren().remove(positionMarkerIndex);
                positionMarkerIndex = -1;
            }

            // Search among the siblings of the dragged tree item
            for (TreeItem<UIModelElement> ti : dragTreeItemParent.getChildren()) {
                if (ti.getValue().equals(target)) {
                    targetTreeItem = ti;
                    // The marker goes at the target's index and pushes the target down: for a
                    // target at index 2 the marker takes 2 and the target moves to 3, so the line
                    // shows above it.
                    positionMarkerIndex = dragTreeItemParent.getChildren().indexOf(ti);
                    dragTreeItemParent.getChildren().add(positionMarkerIndex, posMarker);
                    break;
                }
            }
            event.consume();
            // MOVE is returned only when the target column is a sibling of the dragged one;
            // columns under another table or group return NONE.
            return targetTreeItem != null && targetTreeItem.getParent() == dragTreeItemParent ? new TransferMode[] { TransferMode.MOVE }
                    : TransferMode.NONE;
        } else if (target.getGraphic() instanceof InsertPositionLine) {
            // Hovering the marker row itself keeps the move allowed.
            event.consume();
            return new TransferMode[] { TransferMode.MOVE };
        } else {
            event.consume();
            return TransferMode.NONE;
        }
    }

    @Override
    public void onDragDropped(UIModelElement target, DragEvent event) {
        TreeItem<UIModelElement> parent = dragTreeItem.getParent();

        // The marker slot receives a new item for the dragged value, and then the original is
        // removed. For children A, B, C, dragging C over A gives M, A, B, C, then C, A, B, C, and
        // finally C, A, B.
        if (positionMarkerIndex >= 0 && positionMarkerIndex < parent.getChildren().size()) {
            parent.getChildren().set(positionMarkerIndex, new TreeItem<UIModelElement>(dragTreeItem.getValue()));
            positionMarkerIndex = -1;
            parent.getChildren().remove(dragTreeItem);
        }

        Transaction trx = Transactions.begin();

        try {
            // Every sibling is renumbered in steps of 10 by its tree position: 10, 20, 30, and so
            // on. Siblings that are not columns are skipped.
            for (int i = 0; i < parent.getChildren().size(); i++) {
                // The index i still counts skipped siblings, so with a group at 0 and columns at 1
                // and 2 the columns get 20 and 30.
                if (!(parent.getChildren().get(i).getValue() instanceof Column)) {
                    continue;
                }
                Column column = (Column) parent.getChildren().get(i).getValue();
                // Each column is reloaded by id, so only its visual order position changes against
                // the stored state.
                column = ColumnDAO.get(trx, column.getId());
                column.setVisualOrderPosition((i + 1) * 10);
                ColumnDAO.saveOrUpdate(trx, column);
            }
            Transactions.commitSync(trx);

            PartUtils.refreshPart(partService, "de.selnenia.ewms.engin.gui.bottom.preview");
        } catch (Exception e) {
            // Any failure is printed and the whole renumbering is rolled back; the preview part is
            // refreshed only after a commit.
            e.printStackTrace();
            Transactions.rollback(trx);
        } finally {
            Transactions.close(trx);
        }

        event.consume();
    }

    /**
     * Walks up the parent chain until a parent holds a Table; the item must have a Table among its
     * ancestors.
     */
    private Table searchTable(TreeItem<UIModelElement> element) {
        if (element.getParent().getValue() instanceof Table) {
            return (Table) element.getParent().getValue();
        } else {
            return searchTable(element.getParent());
        }
    }
}
