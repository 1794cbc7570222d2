/*
 * Supplies the export branch of the navigation tree. Its children creator loads all export data
 * profiles inside a short transaction and wraps them as lazy tree items. A single click opens the
 * clicked profile in its edit part, and a double click pins the selected part in the editors part
 * stack. The context menu id links the branch to its export menu contributions.
 */
package de.selnenia.ewms.engin.gui.navi.server.export;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.export.ExportDataProfileDAO;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.engin.gui.navi.model.INavigationTreeElement;
import de.selnenia.ewms.engin.gui.navi.model.LazyNavigationContribution;
import de.selnenia.ewms.engin.gui.navi.server.export.handlers.ExportEditHandler;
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

public class CreateExportNaviTreeHandler extends LazyNavigationContribution<UIModelElement>{

	/**
	 * Used by the lazy tree to build children. A null value or a navigation node gets every
	 * profile, while any other value, such as a profile, gets an empty list, so profiles appear as
	 * leaves.
	 */
	private Function<TreeItem<UIModelElement>, List<TreeItem<UIModelElement>>> LIST_CREATOR = new Function<TreeItem<UIModelElement>, List<TreeItem<UIModelElement>>>() {

		@Override
		public List<TreeItem<UIModelElement>> apply(TreeItem<UIModelElement> item) {
			
			List<TreeItem<UIModelElement>> elements = new LinkedList<>();
			Transaction trx = Transactions.begin();
			try{
				if(item.getValue() == null || item.getValue() instanceof INavigationTreeElement){
					elements.addAll(createLazyTreeItemCollection(ExportDataProfileDAO.getAll(trx)));
				}
			}finally{
				// Closing in finally releases the transaction even when getAll or the item
				// wrapping throws.
				Transactions.close(trx);
			}
			
			return elements;
		}
		
	};
	
	/**
	 * Injected by the e4 container and passed on by the click handlers, so both fields must be set
	 * before any tree event arrives.
	 */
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

	@Override
	public String getContextMenuId() {
		return "de.selnenia.ewms.engin.gui.menu.navi.export"; //$NON-NLS-1$
	}

	@Override
	public void onTreeItemClick(Object sender, TreeItem<UIModelElement> treeItem) {
		// The handler is created directly rather than through e4, so its own null and profile-type
		// checks decide whether an edit part opens.
		new ExportEditHandler().execute(app, treeItem);
	}

	@Override
	public void onTreeItemDoubleClick(Object sender, TreeItem<UIModelElement> treeItem) {
		EOSPartUtils.pinSelectedMPart(modelService, app, "de.selnenia.ewms.engin.gui.partstack.editors");
	}

}
