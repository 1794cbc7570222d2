/*
 * Fills the data-view branch of the navigation tree lazily: the tree calls the function from
 * getChildrenCreator each time an item is expanded. A null or navigation-element value yields all
 * perspectives. A perspective yields its root nodes, and a node yields its children. Each node is
 * completed through loadViewNode within the same transaction. A single click opens the matching
 * editor through DataViewEditHandler, and a double click pins the selected editor part.
 */
package de.selnenia.ewms.engin.gui.navi.client.dataview.handlers;

import de.selnenia.ewms.core.charts.Chart2D;
import de.selnenia.ewms.core.charts.Chart3D;
import de.selnenia.ewms.core.charts.ChartGroup;
import de.selnenia.ewms.core.charts.SankeyChart;
import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.charts.Chart3DDAO;
import de.selnenia.ewms.core.client.charts.ChartDAO;
import de.selnenia.ewms.core.client.charts.ChartGroupDAO;
import de.selnenia.ewms.core.client.charts.SankeyChartDAO;
import de.selnenia.ewms.core.client.dataview.ViewNodeDAO;
import de.selnenia.ewms.core.client.dataview.ViewPerspectiveDAO;
import de.selnenia.ewms.core.client.graphs.GraphDefinitionDAO;
import de.selnenia.ewms.core.client.structure.StructureClassDAO;
import de.selnenia.ewms.core.client.tables.TableDAO;
import de.selnenia.ewms.core.dataview.ViewNode;
import de.selnenia.ewms.core.dataview.ViewPerspective;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.graph.GraphChart;
import de.selnenia.ewms.core.tables.Table;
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

public class CreateDataViewNaviHandler extends LazyNavigationContribution<UIModelElement>
{

    /**
     * An anonymous inner class, so it can call the inherited createLazyTreeItemCollection of this
     * contribution.
     */
    private Function<TreeItem<UIModelElement>, List<TreeItem<UIModelElement>>> LIST_CREATOR = new Function<>()
    {

        @Override
        public List<TreeItem<UIModelElement>> apply(TreeItem<UIModelElement> item)
        {
            // Any other value type leaves this list empty, so such items get no children.
            List<TreeItem<UIModelElement>> elements = new LinkedList<>();

            // Each expansion opens one read transaction. It is closed in finally and never
            // committed.
            Transaction trx = Transactions.begin();
            try
            {
                if (item.getValue() == null || item.getValue() instanceof INavigationTreeElement)
                {
                    elements.addAll(createLazyTreeItemCollection(ViewPerspectiveDAO.getAll(trx)));

                }
                else if (item.getValue() instanceof ViewPerspective)
                {
                    ViewPerspective perspective = (ViewPerspective) item.getValue();
                    // The nodes are completed before they are wrapped, so their tree items carry
                    // the full data class and reference object.
                    ViewNode[] rootNodes = ViewPerspectiveDAO.getRootNodes(trx, perspective);
                    for (ViewNode node : rootNodes)
                    {
                        loadViewNode(trx, node);
                    }
                    elements.addAll(createLazyTreeItemCollection(rootNodes));
                }
                else if (item.getValue() instanceof ViewNode)
                {
                    ViewNode node = (ViewNode) item.getValue();
                    ViewNode[] children = ViewNodeDAO.getChildren(trx, node);
                    for (ViewNode child : children)
                    {
                        loadViewNode(trx, child);
                    }
                    elements.addAll(createLazyTreeItemCollection(children));
                }
            }
            finally
            {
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
     * Refreshes the node's reference object, then replaces the data class and the reference object
     * with copies fetched by id. The runtime type of the reference picks the DAO; for example, a
     * Chart2D goes through ChartDAO and a GraphChart through GraphDefinitionDAO. Other reference
     * types keep whatever the refresh set.
     */
    private static void loadViewNode(Transaction trx, ViewNode node)
    {
        // This must run before the checks below, since they inspect the refreshed reference
        // object.
        node.refreshReferenceObject();
        if (node.getDataClass() != null)
        {
            node.setDataClass(StructureClassDAO.get(trx, node.getDataClass().getId()));
        }
        if (node.getReferenceObject() != null)
        {

            if (node.getReferenceObject() instanceof Chart2D)
            {
                node.setReferenceObject(ChartDAO.get(trx, node.getReferenceObjectId()));
            }
            else if (node.getReferenceObject() instanceof Chart3D)
            {
                node.setReferenceObject(Chart3DDAO.get(trx, node.getReferenceObjectId()));
            }
            else if (node.getReferenceObject() instanceof SankeyChart)
            {
                node.setReferenceObject(SankeyChartDAO.get(trx, node.getReferenceObjectId()));
            }
            else if (node.getReferenceObject() instanceof ChartGroup)
            {
                node.setReferenceObject(ChartGroupDAO.get(trx, node.getReferenceObjectId()));
            }
            else if (node.getReferenceObject() instanceof Table)
            {
                node.setReferenceObject(TableDAO.get(trx, node.getReferenceObjectId()));
            }
            else if (node.getReferenceObject() instanceof GraphChart)
            {
                node.setReferenceObject(GraphDefinitionDAO.get(trx, node.getReferenceObjectId()));
            }
        }
    }

    @Override
    public Function<TreeItem<UIModelElement>, List<TreeItem<UIModelElement>>> getChildrenCreator()
    {
        // Every expansion gets the same function instance.
        return LIST_CREATOR;
    }

    @Execute
    public void execute()
    {
    }

    @Override
    public String getContextMenuId()
    {
        return "de.selnenia.ewms.engin.gui.menu.navi.view";
    }

    @Override
    public void onTreeItemClick(Object sender, TreeItem<UIModelElement> treeItem)
    {
        // A single click opens the editor for the clicked item directly, passing the app and the
        // item without going through the command framework.
        new DataViewEditHandler().execute(app, treeItem);
    }

    @Override
    public void onTreeItemDoubleClick(Object sender, TreeItem<UIModelElement> treeItem)
    {
        // A double click pins the currently selected part of the editors part stack.
        EOSPartUtils.pinSelectedMPart(modelService, app, "de.selnenia.ewms.engin.gui.partstack.editors");

    }

}
