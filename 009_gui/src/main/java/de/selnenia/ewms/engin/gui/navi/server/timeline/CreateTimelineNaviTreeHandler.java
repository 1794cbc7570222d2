/*
 * Contributes lazy children to the server navigation tree. At the root, or under a navigation
 * element, it lists every timeline; under a timeline it lists that timeline's phase types. The
 * base class gets these children through getChildrenCreator, and each lookup opens and closes its
 * own transaction. A single click hands the item to one of two edit handlers, picked by the item's
 * value. A double click pins the part selected in the editors stack.
 */
package de.selnenia.ewms.engin.gui.navi.server.timeline;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.time.PhaseTypeDAO;
import de.selnenia.ewms.core.client.time.TimelineDAO;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.time.Timeline;
import de.selnenia.ewms.engin.gui.navi.model.INavigationTreeElement;
import de.selnenia.ewms.engin.gui.navi.model.LazyNavigationContribution;
import de.selnenia.ewms.engin.gui.navi.server.timeline.handlers.TimelineEditHandler;
import de.selnenia.ewms.engin.gui.navi.server.timeline.handlers.TimelinePhaseEditHandler;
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

/**
 * Extends the main navigation entry in the "Server" direction by additional submenu entries.
 */
public class CreateTimelineNaviTreeHandler extends LazyNavigationContribution<UIModelElement> {

    /**
     * Picks the level from the item's value: null or an INavigationTreeElement gives all
     * timelines, a Timeline gives its phase types, and any other value gives an empty list.
     * Timelines use the lazy collection variant and phase types the plain one. If a DAO call
     * throws, the finally block still closes the transaction and the exception propagates, so no
     * list is returned.
     */
    private Function<TreeItem<UIModelElement>, List<TreeItem<UIModelElement>>> LIST_CREATOR = new Function<TreeItem<UIModelElement>, List<TreeItem<UIModelElement>>>() {
        @Override
        public List<TreeItem<UIModelElement>> apply(TreeItem<UIModelElement> item) {
            List<TreeItem<UIModelElement>> elements = new LinkedList<>();
            Transaction trx = Transactions.begin();
            try {
                // add all timelines for root
                if (item.getValue() == null || item.getValue() instanceof INavigationTreeElement) {
                    elements.addAll(createLazyTreeItemCollection(TimelineDAO.getAll(trx)));

                }
                // phase types of a timeline
                else if (item.getValue() instanceof Timeline) {
                    Timeline timeline = (Timeline) item.getValue();
                    elements.addAll(createTreeItemCollection(PhaseTypeDAO.getAll(trx, timeline)));
                }
            } finally {
                Transactions.close(trx);
            }
            return elements;
        }
    };

    @Inject
    private MApplication app;

    @Inject
    private EModelService modelService;

    /**
     * Hands the base class the same function instance on every call.
     */
    @Override
    public Function<TreeItem<UIModelElement>, List<TreeItem<UIModelElement>>> getChildrenCreator() {
        return LIST_CREATOR;
    }

    @Execute
    public void execute() {

    }

    @Override
    public String getContextMenuId() {
        // Id of the context menu shown on these tree items; it holds the create, edit and delete
        // handlers.
        return "de.selnenia.ewms.engin.gui.menu.navi.timeline";
    }

    @Override
    public void onTreeItemClick(Object sender, TreeItem<UIModelElement> treeItem) {

        // A Timeline opens its phase list. Everything else, including a null item or the root,
        // goes to TimelineEditHandler, whose own canExecute check returns early unless the value
        // is a Timeline or PhaseType.
        if (treeItem != null && treeItem.getValue() instanceof Timeline) {
            new TimelinePhaseEditHandler().execute(app, treeItem);
        } else {
            new TimelineEditHandler().execute(app, treeItem);

        }
    }

    @Override
    public void onTreeItemDoubleClick(Object sender, TreeItem<UIModelElement> treeItem) {
        // Ignores the clicked item and pins whatever part is selected in the stack with this id.
        EOSPartUtils.pinSelectedMPart(modelService, app, "de.selnenia.ewms.engin.gui.partstack.editors");
    }
}
