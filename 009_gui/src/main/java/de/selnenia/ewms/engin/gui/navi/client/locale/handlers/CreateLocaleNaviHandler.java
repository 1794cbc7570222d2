/*
 * Supplies the lazily built navigation branch for locales. When the tree asks for children, the
 * creator loads every locale definition in a short transaction and turns them into tree items. A
 * single click opens the clicked item's edit part through LocalesEditHandler. A double click pins
 * the selected part in the editors part stack, and the context menu id ties the branch to the
 * locales navigation menu.
 */
package de.selnenia.ewms.engin.gui.navi.client.locale.handlers;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.locale.LocaleDefinitionDAO;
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

public class CreateLocaleNaviHandler extends LazyNavigationContribution<UIModelElement> {

	/**
	 * Each call ignores its item argument and rereads all locale definitions from the database, so
	 * the children always reflect the stored state at the time of the request.
	 */
	private Function<TreeItem<UIModelElement>, List<TreeItem<UIModelElement>>> LIST_CREATOR =
			new Function<TreeItem<UIModelElement>, List<TreeItem<UIModelElement>>>() {
				@Override
				public List<TreeItem<UIModelElement>> apply( TreeItem<UIModelElement> item ) {
					List<TreeItem<UIModelElement>> elements = new LinkedList<>();
					Transaction trx = Transactions.begin();
					try {
						elements.addAll( createTreeItemCollection( LocaleDefinitionDAO.getAll( trx ) ) );
					}
					finally {
						// Closing in finally releases the transaction even when the query throws;
						// in that case the exception propagates and no list is returned.
						Transactions.close( trx );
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

	@Override
	public String getContextMenuId() {
		return "de.selnenia.ewms.engin.gui.menu.navi.locales";
	}

	@Override
	public void onTreeItemClick( Object sender, TreeItem<UIModelElement> treeItem ) {
		// A plain new instance is used here; LocalesEditHandler ignores null items and values that
		// are not LocaleDefinition, so such clicks open nothing.
		new LocalesEditHandler().execute( app, treeItem );
	}

	@Override
	public void onTreeItemDoubleClick( Object sender, TreeItem<UIModelElement> treeItem ) {
		EOSPartUtils.pinSelectedMPart( modelService, app, "de.selnenia.ewms.engin.gui.partstack.editors" );
	}
}
