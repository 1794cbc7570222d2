/*
 * Supplies the events branch of the lazy navigation tree, together with its click, double-click
 * and drag behaviour. Expanding the branch node loads all events as expandable items, and
 * expanding an event loads its actions. A click opens the matching editor through
 * EventEditHandler. A double-click pins the selected part in the editors part stack. Only Variable
 * values may be dragged.
 */
package de.selnenia.ewms.engin.gui.navi.server.events.handlers;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.events.EventActionDAO;
import de.selnenia.ewms.core.client.events.EventDAO;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.events.Event;
import de.selnenia.ewms.core.variable.Variable;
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

public class CreateEventsTreeHandler extends LazyNavigationContribution<UIModelElement> {

    /**
     * Called with the node being expanded; each call opens its own transaction and closes it in
     * finally. A null value or a navigation element (the branch node) yields all events as lazy
     * items, which later expand through this same function. An Event yields its actions as plain
     * items. Any other value yields an empty list.
     */
    private Function<TreeItem<UIModelElement>, List<TreeItem<UIModelElement>>> LIST_CREATOR = new Function<TreeItem<UIModelElement>, List<TreeItem<UIModelElement>>>() {
        @Override
        public List<TreeItem<UIModelElement>> apply(final TreeItem<UIModelElement> item) {
            List<TreeItem<UIModelElement>> elements = new LinkedList<>();

            Transaction trx = Transactions.begin();
            try {
                if ( item.getValue() == null || item.getValue() instanceof INavigationTreeElement ) {
                    elements.addAll( createLazyTreeItemCollection( EventDAO.getAll( trx ) ) );
                } else if ( item.getValue() instanceof Event ) {
                    Event event = (Event) item.getValue();
                    elements.addAll( createTreeItemCollection( EventActionDAO.getByEvent( trx, event ) ) );
                }
            } finally {
                Transactions.close( trx );
            }

            return elements;
        }
    };

    /**
     * Used only by the double-click handler to find and pin the selected part.
     */
    @Inject
    private MApplication app;
    @Inject
    private EModelService modelService;

    @Override
    public Function<TreeItem<UIModelElement>, List<TreeItem<UIModelElement>>> getChildrenCreator() {
        return LIST_CREATOR;
    }

    /**
     * Does nothing; the tree content comes from getChildrenCreator.
     */
    @Execute
    public void execute() {
    }

    @Override
    public String getContextMenuId() {
        return "de.selnenia.ewms.engin.gui.menu.navi.events";
    }

    @Override
    public void onTreeItemClick(Object sender, TreeItem<UIModelElement> treeItem) {
        // A new handler per click opens the editor for an Event or EventAction and ignores any
        // other value.
        new EventEditHandler().execute( app, treeItem );
    }

    @Override
    public void onTreeItemDoubleClick(Object sender, TreeItem<UIModelElement> treeItem) {
        EOSPartUtils.pinSelectedMPart( modelService, app, "de.selnenia.ewms.engin.gui.partstack.editors" );
    }

    @Override
    public boolean canDragItem(UIModelElement item) {
        // Events and actions are never draggable; only Variable values pass this check.
        return (item instanceof Variable);
    }
}
