/*
 * Supplies the navigation tree's resource-directory branch. Children are loaded lazily through the
 * function returned by getChildrenCreator, which reads every resource directory from the DAO
 * inside a short-lived transaction and turns the results into tree items. A single click on a
 * directory item opens its edit part through EditResourceDirectoriesHandler. A double click pins
 * the currently selected part in the editors part stack. The injected application and model
 * service are shared by both click callbacks.
 */
package de.selnenia.ewms.engin.gui.navi.server.resources.handlers;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.resources.ResourceDirectoryDAO;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.resources.ResourceDirectory;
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

public class CreateResourceDirectoriesNaviTreeHandler extends LazyNavigationContribution<UIModelElement> {



	/**
	 * Children are built only when the expanded item has no value or holds an
	 * INavigationTreeElement. For any other value, such as a ResourceDirectory item, the function
	 * returns an empty list, so directory nodes get no children of their own.
	 */
	private Function<TreeItem<UIModelElement>, List<TreeItem<UIModelElement>>> LIST_CREATOR = new Function<TreeItem<UIModelElement>, List<TreeItem<UIModelElement>>>() {

		@Override
		public List<TreeItem<UIModelElement>> apply(TreeItem<UIModelElement> item) {
			List<TreeItem<UIModelElement>> elements = new LinkedList<>();
			Transaction trx = Transactions.begin();
			try {
				if (item.getValue() == null || item.getValue() instanceof INavigationTreeElement) {
					elements.addAll(createTreeItemCollection(
							ResourceDirectoryDAO.getAll(trx)));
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

	@Override
	public Function<TreeItem<UIModelElement>, List<TreeItem<UIModelElement>>> getChildrenCreator() {
		return LIST_CREATOR;
	}
	
	@Execute
	public void execute() {
	}

	/**
	 * Runs the same query as LIST_CREATOR but wraps each directory in a plain TreeItem without
	 * checking the parent value.
	 */
	public List<TreeItem<UIModelElement>> getChildren() {
		Transaction trx = Transactions.begin();
		List<TreeItem<UIModelElement>> rdItems = new LinkedList<>();

		try {
			for (UIModelElement rd : ResourceDirectoryDAO.getAll(trx)) {
				TreeItem<UIModelElement> userItem = new TreeItem<>(rd);
				rdItems.add(userItem);
			}
		} finally {
			Transactions.close(trx);
		}
		return rdItems;
	}

	@Override
	public String getContextMenuId() {
		return "de.selnenia.ewms.engin.gui.popupmenu.resources.resourcedirectory";
	}

	@Override
	public void onTreeItemClick(Object sender, TreeItem<UIModelElement> treeItem) {

		// Only ResourceDirectory values open an editor; a null item or any other value is ignored.
		if (treeItem != null && treeItem.getValue() instanceof ResourceDirectory) {
			new EditResourceDirectoriesHandler().execute(app, treeItem);
		}

	}

	@Override
	public void onTreeItemDoubleClick(Object sender, TreeItem<UIModelElement> treeItem) {
		// The clicked item is not used here; whichever part is currently selected gets pinned.
		EOSPartUtils.pinSelectedMPart(modelService, app, "de.selnenia.ewms.engin.gui.partstack.editors");
	}
}
