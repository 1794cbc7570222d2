/*
 * Navigation tree contribution for graph definitions. Its children creator loads every stored
 * graph definition in a short transaction and turns them into tree items. A single click opens the
 * clicked item through GraphEditHandler, and a double click pins the selected part in the editors
 * part stack. The app and modelService fields are injected and used only by these click callbacks.
 */
package de.selnenia.ewms.engin.gui.navi.client.graph.handlers;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.graphs.GraphDefinitionDAO;
import de.selnenia.ewms.core.db.Transaction;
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

public class CreateGraphsNaviHandler extends LazyNavigationContribution<UIModelElement> {

	
	/**
	 * The parent item t is ignored, so each call queries all graph definitions again. If the query
	 * throws, the transaction is still closed and no list is returned.
	 */
	private Function<TreeItem<UIModelElement>, List<TreeItem<UIModelElement>>> LIST_CREATOR = new Function<TreeItem<UIModelElement>, List<TreeItem<UIModelElement>>>() {
		@Override
		public List<TreeItem<UIModelElement>> apply(TreeItem<UIModelElement> t) {
			List<TreeItem<UIModelElement>> elements = new LinkedList<>();
			
			Transaction trx = Transactions.begin();
			try {
				elements.addAll(createTreeItemCollection(GraphDefinitionDAO.getAll(trx)));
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
	
	@Override
	public Function<TreeItem<UIModelElement>, List<TreeItem<UIModelElement>>> getChildrenCreator() {
		return LIST_CREATOR;
	}

	@Execute
	public void execute() {}
	
	
	@Override
	public String getContextMenuId() {
		return "de.selnenia.ewms.engin.gui.menu.navi.graphs";
	}

	@Override
	public void onTreeItemClick(Object sender, TreeItem<UIModelElement> treeItem) {
		// The handler is created with new, not injected. Its execute ignores items whose value is
		// not a GraphChart, so clicks on other nodes open nothing.
		new GraphEditHandler().execute(app, treeItem);
	}

	@Override
	public void onTreeItemDoubleClick(Object sender, TreeItem<UIModelElement> treeItem) {
		// Pins whichever part is currently selected in this stack, normally the editor opened by
		// the preceding click.
		EOSPartUtils.pinSelectedMPart(modelService, app, "de.selnenia.ewms.engin.gui.partstack.editors");
	}

}
