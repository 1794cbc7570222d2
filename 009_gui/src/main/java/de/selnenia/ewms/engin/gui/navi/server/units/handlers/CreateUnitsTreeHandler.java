/*
 * Supplies the units navigation tree and loads its children on demand. Expanding the root lists
 * the predefined physical units, wrapped as views, followed by the stored ones as expandable
 * items. Expanding a physical unit lists its predefined measuring units, then its stored ones, as
 * leaves. Each expansion opens one transaction and closes it afterwards. A single click routes the
 * item to the edit handler. A double click pins the open editor in the editors part stack.
 */
package de.selnenia.ewms.engin.gui.navi.server.units.handlers;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.units.MeasuringUnitDAO;
import de.selnenia.ewms.core.client.units.PhysicalUnitDAO;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.units.MeasuringUnitDefinition;
import de.selnenia.ewms.core.units.PhysicalUnitDefinition;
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

/**
 * Kontributioniert den Navigationsbaum der Einheiten. Beim Ausklappen einer Physikalischen Groesse werden die
 * Messeinheiten aus der DB geladen; fuer jedes Laden wird eine eigene Transaktion geoeffnet und wieder geschlossen.
 *
 */
public class CreateUnitsTreeHandler extends LazyNavigationContribution<UIModelElement> {

	/**
	 * Shared children creator handed out by getChildrenCreator. It returns a fresh list per call,
	 * and that list is empty for any item value it does not recognise.
	 */
	private Function<TreeItem<UIModelElement>, List<TreeItem<UIModelElement>>> LIST_CREATOR = new Function<TreeItem<UIModelElement>, List<TreeItem<UIModelElement>>>() {

		@Override
		public List<TreeItem<UIModelElement>> apply(TreeItem<UIModelElement> item) {
			final List<TreeItem<UIModelElement>> elements = new LinkedList<TreeItem<UIModelElement>>();
			// The transaction is used only for the stored entries; predefined entries are fetched
			// without it.
			final Transaction trx = Transactions.begin();
			try {
				// A null value or a navigation element marks the tree root; any other value is
				// treated as a tree node.
				if(item.getValue() == null || item.getValue() instanceof INavigationTreeElement) {
					// Logik fuer den Baum-Wurzel
					for(PhysicalUnitDefinition pud : PhysicalUnitDAO.getAllPredefined()) {
						elements.add(createLazyTreeItem(new PredefinedPhysicalUnitView(pud)));
					}
					// Predefined units come first in the list, then stored ones. Both kinds are
					// lazy, so they can be expanded into measuring units.
					elements.addAll(createLazyTreeItemCollection(PhysicalUnitDAO.getAllDynamic(trx)));
					return elements;
				} else if(item.getValue() instanceof PhysicalUnitDefinition || item.getValue() instanceof PredefinedPhysicalUnitView) {
					// Logik fuer Kind-Elemente (Messeinheiten)
					String pudKey;
					if(item.getValue() instanceof PhysicalUnitDefinition) {
						pudKey = ((PhysicalUnitDefinition)item.getValue()).getKey();
					} else {
						pudKey = ((PredefinedPhysicalUnitView)item.getValue()).getDefinition().getKey();
					}
					for(MeasuringUnitDefinition mud : MeasuringUnitDAO.getAllPredefined(pudKey)) {
						// Measuring units are plain tree items, not lazy ones, so they have no
						// children creator and act as leaves.
						elements.add(new TreeItem(new PredefinedMeasuringUnitView(mud)));
					}
					elements.addAll(createTreeItemCollection(MeasuringUnitDAO.getAllDynamic(trx, pudKey)));
					return elements;
				} else {
					// Unknown values yield no children, yet the finally block still closes the
					// transaction.
					return elements;
				}
			} finally {
				// Runs on every path, including exceptions from the DAO calls.
				Transactions.close(trx);
			}
		}
	};
	@Inject
	private MApplication app;

	@Inject
	private EModelService modelService;

	/**
	 * Nothing is done on execute; the tree is driven through the overridden callbacks.
	 */
	@Execute
	public void execute() {
	}

	@Override
	public Function<TreeItem<UIModelElement>, List<TreeItem<UIModelElement>>> getChildrenCreator() {
		return LIST_CREATOR;
	}

	@Override
	public String getContextMenuId() {
		return "de.selnenia.ewms.engin.gui.menu.navi.units";
	}


	/**
	 * Bei Einzelklick auf ein Objekt den Edit-Handler aufrufen
	 */
	@Override
	public void onTreeItemClick(Object sender, TreeItem<UIModelElement> treeItem) {
		// A new edit handler is created per click. Its canExecute check skips items whose value it
		// cannot edit, such as the root.
		final UnitsEditHandler editHandler = new UnitsEditHandler();
		if(treeItem != null && editHandler.canExecute(treeItem)) {
			editHandler.execute(app, treeItem);
		}
	}

	/**
	 * Bei Doppelklick auf ein Objekt den Edit-Part anpinnen.
	 */
	@Override
	public void onTreeItemDoubleClick(Object sender, TreeItem<UIModelElement> treeItem) {
		// The tree item is not used; the currently selected part is pinned into the editors part
		// stack.
		EOSPartUtils.pinSelectedMPart(modelService, app, "de.selnenia.ewms.engin.gui.partstack.editors");
	}
}
