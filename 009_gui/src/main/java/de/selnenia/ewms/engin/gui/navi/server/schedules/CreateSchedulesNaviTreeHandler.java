/*
 * Builds the navigation tree's children for schedules on demand and handles clicks on schedule
 * items. When the tree asks for an item's children, the children creator opens a transaction and
 * loads all schedules. It does this only for an item with no value or an INavigationTreeElement
 * value, passes the schedules to createTreeItemCollection, and then closes the transaction. A
 * single click on a Schedule item opens its editor through ScheduleEditHandler, using the injected
 * application. A double click pins the selected part in the editors part stack.
 */
package de.selnenia.ewms.engin.gui.navi.server.schedules;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.schedules.ScheduleDAO;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.schedules.Schedule;
import de.selnenia.ewms.engin.gui.navi.model.INavigationTreeElement;
import de.selnenia.ewms.engin.gui.navi.model.LazyNavigationContribution;
import de.selnenia.ewms.engin.gui.navi.server.schedules.handlers.ScheduleEditHandler;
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

public class CreateSchedulesNaviTreeHandler extends LazyNavigationContribution<UIModelElement>{

	
	/**
	 * Any other kind of value gets an empty list, so a Schedule item ends up with no children.
	 */
	private Function<TreeItem<UIModelElement>, List<TreeItem<UIModelElement>>> LIST_CREATOR = new Function<TreeItem<UIModelElement>, List<TreeItem<UIModelElement>>>() {
		
		@Override
		public List<TreeItem<UIModelElement>> apply(TreeItem<UIModelElement> item) {
			List<TreeItem<UIModelElement>> elements = new LinkedList<>();
			
			final Transaction trx = Transactions.begin();
			
			// The transaction is closed in finally, so it is released even when loading throws; no
			// commit is issued here.
			try {
				if ((item.getValue() == null) || (item.getValue() instanceof INavigationTreeElement))  {
					elements.addAll(createTreeItemCollection(ScheduleDAO.getAll(trx)));
				}
			} finally {
				Transactions.close(trx);
			}
			
			
			return elements;
		}
	}; 
	
	public Function<TreeItem<UIModelElement>, List<TreeItem<UIModelElement>>> getChildrenCreator() {
		return LIST_CREATOR;
	}
	
	@Inject
	private MApplication app;
	
	@Inject
	private EModelService modelService;
	
	@Execute
	public void execute() {
	}
	
	public String getContextMenuId() {
		return "de.selnenia.ewms.engin.gui.menu.navi.schedules";
	}
	
	/**
	 * A null item or a non-Schedule value is ignored.
	 */
	public void onTreeItemClick(Object sender, TreeItem<UIModelElement> treeItem) {
		if (treeItem != null && treeItem.getValue() instanceof Schedule)
			new ScheduleEditHandler().execute(app, treeItem);
	}
	
	/**
	 * This pins whichever part is currently selected, whatever the clicked item holds.
	 */
	public void onTreeItemDoubleClick(Object sender, TreeItem<UIModelElement> treeItem) {
		EOSPartUtils.pinSelectedMPart(modelService, app, "de.selnenia.ewms.engin.gui.partstack.editors");
	}
}
