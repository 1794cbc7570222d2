/*
 * Supplies the process-interface section of the navigation tree, whose children are created lazily
 * through getChildrenCreator. At the root or a navigation element, all data sources are loaded and
 * grouped under one node per protocol. Below a data source come its alternative servers and then
 * its data groups. A click opens the matching edit part, and a double-click is passed to
 * NewBrowseServerHandler.
 */
package de.selnenia.ewms.engin.gui.system.processinterface.handlers;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.datasource.DataGroupDAO;
import de.selnenia.ewms.core.client.datasource.DataSourceAltDAO;
import de.selnenia.ewms.core.client.datasource.DataSourceDAO;
import de.selnenia.ewms.core.client.datasource.ToolboxDAO;
import de.selnenia.ewms.core.datasource.DataGroup;
import de.selnenia.ewms.core.datasource.DataSource;
import de.selnenia.ewms.core.datasource.DataSourceAlt;
import de.selnenia.ewms.core.datasource.ToolboxDescriptor;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.engin.gui.navi.model.INavigationTreeElement;
import de.selnenia.ewms.engin.gui.navi.model.LazyNavigationContribution;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ui.model.UIModelElement;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TreeItem;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.MApplication;

public class ShowOpcProcessInterfaceNavigationHandler extends LazyNavigationContribution<UIModelElement>
{
	public static final String MENU_ID = "de.selnenia.ewms.engin.gui.system.processinterface.menu";
	@Inject
	private MApplication app;

	/**
	 * Called with the item whose children are requested; each call opens its own transaction and
	 * closes it in finally on both return paths. Values of any other type, such as protocol nodes,
	 * yield an empty list.
	 */
	private Function<TreeItem<UIModelElement>, List<TreeItem<UIModelElement>>>  LIST_CREATOR = new Function<TreeItem<UIModelElement>, List<TreeItem<UIModelElement>>>()
	{
		@Override
		public List<TreeItem<UIModelElement>> apply(TreeItem<UIModelElement> item)
		{
			List<TreeItem<UIModelElement>> elements = new LinkedList<>();

			Transaction trx = Transactions.begin();
			try
			{
				// A null value stands for the tree's root.
				if(item.getValue() == null || item.getValue() instanceof INavigationTreeElement)
				{
					// Hole alle Verbindungen und füge Sie hinzu
					// Baue dazu zunächst die Protkoll Strukturen in der Navigation auf
					final Map<String, TreeItem<UIModelElement>> rootElements = new TreeMap<>();
					
					// The TreeMap only speeds up the lookup by protocol name; the returned list
					// keeps the order in which protocols first appear among the data sources.
					for (DataSource ds : DataSourceDAO.getAll(trx))
					{
						ToolboxDescriptor descriptor = ToolboxDAO.get(ds.getToolboxId());
						// Data sources without a toolbox descriptor are grouped under "Unknown".
						String protocolName = descriptor != null? descriptor.getProtocol().name() : ProtocolNode.UNKNOWN;
						
						// E.g. data sources with protocols A, B, A produce [A with two children, B
						// with one child].
						TreeItem<UIModelElement> protocolElem = rootElements.get(protocolName); 
						if(protocolElem == null)
						{
							protocolElem = new TreeItem<UIModelElement>(new ProtocolNode(protocolName));
							
							rootElements.put(protocolName, protocolElem);
							elements.add(protocolElem);
						}
						
						protocolElem.getChildren().add(createLazyTreeItem(ds));
					}
					
					return elements;
				}
				
				if(item.getValue() instanceof DataSource)
				{
					// Hole alle zusätzlichen Server und Datengruppen der Verbindung
					DataSource ds = (DataSource) item.getValue();
					// Alternative servers are listed first, then data groups.
					elements.addAll(createTreeItemCollection(DataSourceAltDAO.getAll(trx, ds)));
					elements.addAll(createTreeItemCollection(DataGroupDAO.getByDataSource(trx, ds)));
				}
			}
			finally
			{
				Transactions.close(trx);
			}

			return elements;
		}
	};	

	@Override
	public Function<TreeItem<UIModelElement>, List<TreeItem<UIModelElement>>> getChildrenCreator()
	{
		return LIST_CREATOR;
	}

	@Execute
	public void execute()
	{
	}

	@Override
	public String getContextMenuId()
	{
		return MENU_ID;
	}

	/**
	 * Each of the three data types opens its own part descriptor; other values, such as protocol
	 * nodes, are ignored.
	 */
	@Override
	public void onTreeItemClick(Object sender, TreeItem<UIModelElement> treeItem)
	{
		if(treeItem != null)
		{
			if (treeItem.getValue() instanceof DataSource)
			{
				EnginPartUtils.showEditPart("de.selnenia.ewms.engin.gui.system.processinterface.partdescriptor.datasource", app, (DataSource)treeItem.getValue(), treeItem);
			}
			else if (treeItem.getValue() instanceof DataSourceAlt)
			{
				EnginPartUtils.showEditPart("de.selnenia.ewms.engin.gui.system.processinterface.partdescriptor.datasourcealt", app, (DataSourceAlt)treeItem.getValue(),  treeItem);
			}
			else if (treeItem.getValue() instanceof DataGroup)
			{
				EnginPartUtils.showEditPart("de.selnenia.ewms.engin.gui.system.processinterface.partdescriptor.datagroupedit", app, (DataGroup)treeItem.getValue(),  treeItem);
			}
		}
	}

	@Override
	public void onTreeItemDoubleClick(Object sender, TreeItem<UIModelElement> treeItem)
	{
		// Created directly rather than through injection, so the selected item and the application
		// are passed as arguments.
		NewBrowseServerHandler newBrowseServerHandler = new NewBrowseServerHandler();
		newBrowseServerHandler.execute(treeItem, app);
	}

	/**
	 * A protocol grouping node that shows its name only through the graphic, since toString
	 * returns an empty string; a null name would be shown as "Unknown" in red, otherwise the name
	 * appears in blue.
	 */
	private static class ProtocolNode implements UIModelElement
	{
		private static final String UNKNOWN = "Unknown"; 
		private final String protocolName;

		public ProtocolNode(String protocolName)
		{
			this.protocolName = protocolName;
		}

		@Override
		public Node getGraphic()
		{
			Label l = new Label();
			l.setText(protocolName != null? protocolName : UNKNOWN);
			l.setStyle(String.format("-fx-font-weight: bold; -fx-text-fill: %s; -fx-font-style: italic;", protocolName != null? "cornflowerblue" : "red"));
			l.setPadding(new Insets(0,5,0,5));
			return l;
		}

		@Override
		public String toString()
		{
			return "";
		}
	}
}
