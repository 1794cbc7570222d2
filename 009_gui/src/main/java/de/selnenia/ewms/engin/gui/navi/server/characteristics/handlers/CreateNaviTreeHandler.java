/*
 * Supplies the characteristics section of the navigation tree: its context menu id, click
 * behaviour, drag rules and the function that builds the children of a node. That one function,
 * LIST_CREATOR, serves every level. The root gets one node per StructureClass that has
 * characteristics, a StructureClass node gets its 2D and 3D characteristics, and each
 * characteristic gets its instances. Every call opens its own transaction and closes it in a
 * finally block, so each level is read in a separate transaction. A single click opens the
 * matching editor through CharacteristicsEditHandler, and a double click pins the selected part in
 * the editors stack.
 */
package de.selnenia.ewms.engin.gui.navi.server.characteristics.handlers;

import com.google.common.collect.Multimap;
import com.google.common.collect.TreeMultimap;

import de.selnenia.ewms.core.characteristic.Characteristic2D;
import de.selnenia.ewms.core.characteristic.Characteristic2DInstance;
import de.selnenia.ewms.core.characteristic.Characteristic3D;
import de.selnenia.ewms.core.characteristic.Characteristic3DInstance;
import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.characteristic.Characteristic2DDAO;
import de.selnenia.ewms.core.client.characteristic.Characteristic2DInstanceDAO;
import de.selnenia.ewms.core.client.characteristic.Characteristic3DDAO;
import de.selnenia.ewms.core.client.characteristic.Characteristic3DInstanceDAO;
import de.selnenia.ewms.core.client.structure.StructureClassDAO;
import de.selnenia.ewms.core.client.structure.StructureObjectDAO;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.engin.gui.navi.model.INavigationTreeElement;
import de.selnenia.ewms.engin.gui.navi.model.LazyNavigationContribution;
import de.selnenia.ewms.gui.utils.e4.EOSPartUtils;
import de.selnenia.ui.fx.controls.tree.LazyTreeItem;
import de.selnenia.ui.model.UIModelElement;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Function;

import javafx.scene.control.TreeItem;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.fx.core.log.Log;
import org.eclipse.fx.core.log.Logger;

/**
 * This handler creates the contents for the navigator tree
 */
public class CreateNaviTreeHandler extends LazyNavigationContribution<UIModelElement> {

	@Inject @Log
	private Logger logger;

	@Inject
	private MApplication app;

	@Inject
	private EModelService modelService;

	/**
	 * Empty; the tree is driven through the overridden callbacks below.
	 */
	@Execute
	public void execute() {
	}

	@Override
	public String getContextMenuId() {
		return "de.selnenia.ewms.engin.gui.menu.navi.characteristics"; //$NON-NLS-1$
	}

	@Override
	public void onTreeItemClick(Object sender, TreeItem<UIModelElement> treeItem) {
		// Reuses the edit handler directly, so a click opens an editor for characteristics and
		// instances and does nothing for structure classes.
		new CharacteristicsEditHandler().execute(app, treeItem);
	}

	@Override
	public void onTreeItemDoubleClick(Object sender, TreeItem<UIModelElement> treeItem) {
		EOSPartUtils.pinSelectedMPart(modelService, app,
				"de.selnenia.ewms.engin.gui.partstack.editors");
	}

	/**
	 * A field, so the same function object can be given to every LazyTreeItem it creates and
	 * returned by getChildrenCreator. References to LIST_CREATOR inside apply read the field when
	 * apply runs, after construction has finished.
	 */
	private Function<TreeItem<UIModelElement>, List<TreeItem<UIModelElement>>> LIST_CREATOR = new Function<>() {

		@Override
		public List<TreeItem<UIModelElement>> apply(TreeItem<UIModelElement> item) {
			List<TreeItem<UIModelElement>> elements = new LinkedList<>();
			// One transaction per call, closed in the finally below whichever branch returns.
			Transaction trx = Transactions.begin();
			try {
				// A null value or a navigation tree element marks the root of this section.
				if (item.getValue() == null || item.getValue() instanceof INavigationTreeElement) {
					// Get all stored characteristics and group them by their StructureClass.
					// The TreeMultimap used here keeps keys and values unique and sorted.
					Multimap<StructureClass, UIModelElement> multimap = TreeMultimap.create();
					// A characteristic's StructureClass is loaded through the DAO only the first
					// time an equal class is met; later ones are put under the key already in the
					// map. Example: two 2D characteristics of class A and one 3D characteristic of
					// class B cost two StructureClassDAO lookups.
					for (Characteristic2D c2d : Characteristic2DDAO.getAll(trx)) {
						StructureClass structureClass = c2d.getStructureClass();
						if (!multimap.containsKey(structureClass)) {
							structureClass = StructureClassDAO.get(trx, structureClass.getId());
						}
						// Because 2D and 3D values share one sorted set per key, StructureClass
						// and both characteristic types must be comparable with each other.
						multimap.put(structureClass, c2d);
					}
					for (Characteristic3D c3d : Characteristic3DDAO.getAll(trx)) {
						StructureClass structureClass = c3d.getStructureClass();
						if (!multimap.containsKey(structureClass)) {
							structureClass = StructureClassDAO.get(trx, structureClass.getId());
						}
						multimap.put(structureClass, c3d);
					}
					// Classes without any characteristic never enter the map, so they get no root
					// node.
					for (StructureClass structureClass : multimap.keySet()) {
						// Add list of TreeItems to each StructureClass
						List<TreeItem<UIModelElement>> characteristicsTreeItems = new LinkedList<>();
						for (UIModelElement c2dOr3d : multimap.get(structureClass)) {
							characteristicsTreeItems.add(createLazyTreeItem(c2dOr3d));
						}
						// Add this StructureClass and its children to the elements
						elements.add(new LazyTreeItem<>(structureClass, characteristicsTreeItems, LIST_CREATOR));
					}
					// Returned inside the try; the finally still closes the transaction.
					return elements;
				} else if (item.getValue() instanceof StructureClass) {
					// Children of a StructureClass node: all its 2D characteristics followed by
					// all its 3D ones.
					StructureClass structureClass = (StructureClass) item.getValue();
					elements.addAll(createLazyTreeItemCollection(
							Characteristic2DDAO.getByClass(trx, structureClass)));
					elements.addAll(createLazyTreeItemCollection(
							Characteristic3DDAO.getByClass(trx, structureClass)));
					// A disabled class that turns out to have characteristics is enabled. Setting
					// the value to null and back fires a change on the TreeItem value property,
					// which setting the same object again would not do, so listeners of the item
					// see the new state.
					if (!structureClass.isEnabled() && !elements.isEmpty()) {
						structureClass.setEnabled(true);
						item.setValue(null);
						item.setValue(structureClass);
					}
				} else if (item.getValue() instanceof Characteristic2D) {
					Characteristic2D c2d = (Characteristic2D) item.getValue();
					// Instances carry only a structure object reference with an id; the full
					// objects are loaded in one batch by those ids.
					Characteristic2DInstance[] c2dInstances = Characteristic2DInstanceDAO.getAll(trx, c2d);
					StructureObject[] c2dInstanceObjects = StructureObjectDAO.get(trx, Arrays.stream(c2dInstances).mapToInt(
							i -> i.getStructureObject().getId()).toArray());
					// Objects are matched to instances by index, so the batch result must have the
					// same length and order as the id array.
					for (int i = 0; i < c2dInstances.length; i++) {
						Characteristic2DInstance instance = c2dInstances[i];
						instance.setStructureObject(c2dInstanceObjects[i]);
						// The label is built from the structure object each time it is asked for.
						// An object printing as Pump 1 with key P1 gives "Pump 1 [key: P1]"; a
						// null or blank key gives just "Pump 1".
						instance.setBuildTextLabelCallback(o -> {
							if (instance.getStructureObject().getKey() != null
									&& !instance.getStructureObject().getKey().isBlank()) {

								return String.format("%s [key: %s]", instance.getStructureObject(), instance.getStructureObject().getKey());
							}
							return instance.getStructureObject().toString();
						});
					}
					// Instances are added through createTreeItemCollection, not the lazy variant
					// used for characteristics.
					elements.addAll(createTreeItemCollection(c2dInstances));
					return elements;
				} else if (item.getValue() instanceof Characteristic3D) {
					Characteristic3D c3d = (Characteristic3D) item.getValue();
					// Same steps as the 2D branch, using the 3D instance DAO and the same batch
					// load and label rule.
					Characteristic3DInstance[] c3dInstances = Characteristic3DInstanceDAO.getAll(trx, c3d);
					StructureObject[] c3dInstanceObjects = StructureObjectDAO.get(trx, Arrays.stream(c3dInstances).mapToInt(
							i -> i.getStructureObject().getId()).toArray());
					for (int i = 0; i < c3dInstances.length; i++) {
						Characteristic3DInstance instance = c3dInstances[i];
						instance.setStructureObject(c3dInstanceObjects[i]);
						instance.setBuildTextLabelCallback(o -> {
							if (instance.getStructureObject().getKey() != null
									&& !instance.getStructureObject().getKey().isBlank()) {

								return String.format("%s [key: %s]", instance.getStructureObject(), instance.getStructureObject().getKey());
							}
							return instance.getStructureObject().toString();
						});
					}
					elements.addAll(createTreeItemCollection(c3dInstances));
					return elements;
				}
			} finally {
				Transactions.close(trx);
			}
			// Reached after the StructureClass branch, and for any other value type, which gets an
			// empty list.
			return elements;
		}
	};

	@Override
	public Function<TreeItem<UIModelElement>, List<TreeItem<UIModelElement>>> getChildrenCreator() {
		return LIST_CREATOR;
	}

	@Override
	public boolean canDragItem(UIModelElement item) {
		// Characteristics and their instances can be dragged; structure classes and the root
		// values cannot.
		if (item instanceof Characteristic2D || item instanceof Characteristic2DInstance
				|| item instanceof Characteristic3D || item instanceof Characteristic3DInstance) {
			return true;
		}
		return false;
	}
}
