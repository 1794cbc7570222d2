/*
 * Supplies the lazily expanded navigation tree for report profiles. The root or a navigation node
 * expands to all report profiles, a profile expands to its table reports, and a table report
 * expands to its table report configs. Each expansion opens its own transaction, reloads the
 * linked table or structure object of every child before wrapping it in a tree item, and closes
 * the transaction afterwards. A single click opens the matching editor through
 * ReportProfileEditHandler, and a double click pins the selected part in the editors part stack.
 */
package de.selnenia.ewms.engin.gui.navi.client.report.handlers;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.report.ReportProfileDAO;
import de.selnenia.ewms.core.client.report.TableReportConfigDAO;
import de.selnenia.ewms.core.client.report.TableReportDAO;
import de.selnenia.ewms.core.client.structure.StructureObjectDAO;
import de.selnenia.ewms.core.client.tables.TableDAO;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.report.ReportProfile;
import de.selnenia.ewms.core.report.TableReport;
import de.selnenia.ewms.core.report.TableReportConfig;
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

public class CreateProfileNaviHandler extends LazyNavigationContribution<UIModelElement> {

	/**
	 * Children creator handed to the base class by getChildrenCreator. It picks the child level
	 * from the runtime type of the expanded item's value, and a value of any other type yields an
	 * empty list.
	 */
	private Function<TreeItem<UIModelElement>, List<TreeItem<UIModelElement>>> LIST_CREATOR = 
			new Function<TreeItem<UIModelElement>, List<TreeItem<UIModelElement>>>() {

		@Override
		public List<TreeItem<UIModelElement>> apply(TreeItem<UIModelElement> item) {
			List<TreeItem<UIModelElement>> elements = new LinkedList<>();
			// The transaction is closed in the finally block, so a failing DAO call still releases
			// it while its exception propagates to the caller.
			Transaction trx = Transactions.begin();
			try {
				// A null value stands for the tree root, so the profile list appears both under
				// the root and under a navigation element.
				if (item.getValue() == null 
				|| (item.getValue() instanceof INavigationTreeElement)) {
					elements.addAll(createLazyTreeItemCollection(ReportProfileDAO.getAll(trx)));
				} else if (item.getValue() instanceof ReportProfile) {
					ReportProfile profile = (ReportProfile) item.getValue();
					TableReport[] tableReports = TableReportDAO.getByProfile(trx, profile);
					for (TableReport tr : tableReports) {
						// Each table report's table is replaced by one loaded by its id in this
						// transaction.
						tr.setTable(TableDAO.get(trx, tr.getTable().getId()));
					}
					elements.addAll(createLazyTreeItemCollection(tableReports));
				} else if (item.getValue() instanceof TableReport) {
					TableReport tableReport = (TableReport)item.getValue();
					TableReportConfig[] configs = TableReportConfigDAO.getByTableReport(trx, tableReport);
					for (TableReportConfig c : configs) {
						c.setStructureObject(StructureObjectDAO.get(trx, c.getStructureObject().getId()));
					}
					// Configs have no branch of their own in apply, so they are wrapped with the
					// non-lazy createTreeItemCollection, unlike profiles and table reports.
					elements.addAll(createTreeItemCollection(configs));
				}
			} finally {
				Transactions.close(trx);
			}
			return elements;
		}
		
	};
	
	/**
	 * Filled by the e4 context and passed on when a tree item is clicked or double-clicked.
	 */
	@Inject
	private MApplication app;
	
	@Inject
	private EModelService modelService;
		
	public CreateProfileNaviHandler() {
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
		return "de.selnenia.ewms.engin.gui.popupmenu.reportprofilemenu";
	}
	
	@Override
	public void onTreeItemClick(Object sender, TreeItem<UIModelElement> treeItem) {
		// A new edit handler is created per click and given the clicked item; it chooses the
		// editor from the item's value type.
		new ReportProfileEditHandler().execute(app, treeItem);		
	}
	
	@Override
	public void onTreeItemDoubleClick(Object sender, TreeItem<UIModelElement> treeItem) {
		EOSPartUtils.pinSelectedMPart(modelService, app, "de.selnenia.ewms.engin.gui.partstack.editors");
	}
	
}
