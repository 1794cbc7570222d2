/*
 * Supplies the lazily loaded children of the users node in the navigation tree and reacts to
 * clicks on its items. The function returned by getChildrenCreator takes a parent tree item, loads
 * all users in a short transaction and turns them into tree items through the base class's
 * createTreeItemCollection. A single click on a user item opens its editor through
 * GroupsEditHandler, and a double click pins the selected part in the editors part stack. The
 * injected app and modelService serve both click paths.
 */
package de.selnenia.ewms.engin.gui.navi.server.accessmanagement.group.handlers;

import de.selnenia.ewms.core.auth.User;
import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.auth.UserDAO;
import de.selnenia.ewms.core.db.Transaction;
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

public class CreateGroupsNaviTreeHandler extends LazyNavigationContribution<UIModelElement>{
	private Function<TreeItem<UIModelElement>, List<TreeItem<UIModelElement>>> LIST_CREATOR = new Function<javafx.scene.control.TreeItem<UIModelElement>, List<javafx.scene.control.TreeItem<UIModelElement>>>() {
		public java.util.List<javafx.scene.control.TreeItem<UIModelElement>> apply(javafx.scene.control.TreeItem<UIModelElement> t) {
			List<javafx.scene.control.TreeItem<UIModelElement>> elements = new LinkedList<>();
			Transaction trx = Transactions.begin();
			try {
				// Only the root (null value) or a navigation node gets user children; a user item
				// gets an empty list, so users are leaves of this tree.
				if( t.getValue() == null || t.getValue() instanceof INavigationTreeElement)
					elements.addAll(createTreeItemCollection(UserDAO.getAll(trx)));
			}
			finally {
				// Closing in finally releases the transaction even if the DAO call throws; nothing
				// is committed because only reads happen here.
				Transactions.close(trx);
			}
			return elements;
		};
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
	
	/**
	 * Builds one plain tree item per user directly instead of going through
	 * createTreeItemCollection; with no users the list is empty.
	 */
	public List<TreeItem<UIModelElement>> getChildren(){
		Transaction trx = Transactions.begin();
		List<TreeItem<UIModelElement>> rootItems = new LinkedList<>();
		try {
			for (User user : UserDAO.getAll(trx)) {
				TreeItem<UIModelElement> userItem = new TreeItem<UIModelElement>(user);
				rootItems.add(userItem);
			}
		}
		finally {
			Transactions.close(trx);
		}
		return rootItems;
	}
	

	
	@Override
	public String getContextMenuId() {
		return "de.selnenia.ewms.engin.gui.menu.navi.auth.groups";
	}

	@Override
	public void onTreeItemClick(Object sender, TreeItem<UIModelElement> treeItem) {
		// Clicks on the root or on items that do not hold a User do nothing.
		if( treeItem != null && treeItem.getValue() instanceof User) {
			new GroupsEditHandler().execute(app, treeItem);
		}
	}

	@Override
	public void onTreeItemDoubleClick(Object sender, TreeItem<UIModelElement> treeItem) {
		// Pinning targets the editors part stack by its id, so the part opened by the preceding
		// single click stays open.
		EOSPartUtils.pinSelectedMPart(modelService, app,  "de.selnenia.ewms.engin.gui.partstack.editors");
	}
}
