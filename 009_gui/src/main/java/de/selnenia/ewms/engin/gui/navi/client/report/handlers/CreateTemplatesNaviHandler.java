/*
 * Supplies the navigation tree for report templates as a flat list, with one tree item per
 * template loaded from the database. Every expansion runs in its own transaction, which is closed
 * in a finally block. A single click opens the clicked template through TemplateEditHandler, and a
 * double click pins the selected part in the editors part stack. The contribution reports the
 * report templates popup menu id.
 */
package de.selnenia.ewms.engin.gui.navi.client.report.handlers;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.report.ReportTemplateDAO;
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

public class CreateTemplatesNaviHandler extends LazyNavigationContribution<UIModelElement> {

	/**
	 * Unlike the profile tree, this creator ignores the expanded item's value, so any node that is
	 * expanded lists every template, each wrapped with the non-lazy createTreeItemCollection.
	 */
	private Function<TreeItem<UIModelElement>, List<TreeItem<UIModelElement>>> LIST_CREATOR = 
			new Function<TreeItem<UIModelElement>, List<TreeItem<UIModelElement>>>() {

		@Override
		public List<TreeItem<UIModelElement>> apply(TreeItem<UIModelElement> item) {
			List<TreeItem<UIModelElement>> elements = new LinkedList<>();
			Transaction trx = Transactions.begin();
			try {
				elements.addAll(createTreeItemCollection(ReportTemplateDAO.getAll(trx)));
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
		
	public CreateTemplatesNaviHandler() {
	}	
	
	@Override
	public Function<TreeItem<UIModelElement>, List<TreeItem<UIModelElement>>> getChildrenCreator() {
		return LIST_CREATOR;
	}
	
	@Execute
	public void execute() {
						
	}
	
	@Override
	public String getContextMenuId() {
		return "de.selnenia.ewms.engin.gui.popupmenu.reporttemplatesmenu";
	}
	
	@Override
	public void onTreeItemClick(Object sender, TreeItem<UIModelElement> treeItem) {
		// A new TemplateEditHandler is created per click and receives the injected application and
		// the clicked item.
		new TemplateEditHandler().execute(app, treeItem);		
	}
	
	@Override
	public void onTreeItemDoubleClick(Object sender, TreeItem<UIModelElement> treeItem) {
		EOSPartUtils.pinSelectedMPart(modelService, app, "de.selnenia.ewms.engin.gui.partstack.editors");
	}
	
}
