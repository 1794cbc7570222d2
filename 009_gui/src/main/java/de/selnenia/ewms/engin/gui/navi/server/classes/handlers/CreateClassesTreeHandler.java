/*
 * Supplies the lazily built navigation tree of structure classes and handles clicks, double clicks
 * and drags in it. LIST_CREATOR takes a parent tree item and returns its children. At the root
 * these are the classes, each given an objects folder and a property-groups folder, and below them
 * come the objects, the property groups and their properties. ObjectsFolder and
 * PropertyGroupFolder are tree-only nodes that hold their class. The create handler and the menu
 * contribution in this package test for them to decide what to create.
 */
package de.selnenia.ewms.engin.gui.navi.server.classes.handlers;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.structure.PropertyDAO;
import de.selnenia.ewms.core.client.structure.PropertyGroupDAO;
import de.selnenia.ewms.core.client.structure.StructureClassDAO;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.structure.Property;
import de.selnenia.ewms.core.structure.PropertyGroup;
import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.ewms.engin.gui.navi.model.INavigationTreeElement;
import de.selnenia.ewms.engin.gui.navi.model.LazyNavigationContribution;
import de.selnenia.ewms.gui.utils.e4.EOSPartUtils;
import de.selnenia.resources.Resources;
import de.selnenia.ui.model.UIModelElement;

import java.net.URL;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Function;

import javafx.scene.control.TreeItem;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.workbench.modeling.EModelService;

public class CreateClassesTreeHandler extends LazyNavigationContribution<UIModelElement> {

	@Inject
	private MApplication app;
	@Inject
	private EModelService modelService;

	/**
	 * Builds the children of one tree item inside a single transaction that is closed in finally
	 * on every return path; a value type not handled here yields an empty list.
	 */
	private Function<TreeItem<UIModelElement>, List<TreeItem<UIModelElement>>> LIST_CREATOR = new Function<TreeItem<UIModelElement>, List<TreeItem<UIModelElement>>>() {
		@Override
		public List<TreeItem<UIModelElement>> apply(TreeItem<UIModelElement> item) {
			List<TreeItem<UIModelElement>> elements = new LinkedList<>();
			Transaction trx = Transactions.begin();
			try {
				// A null value or a navigation element marks the tree root, whose children are all
				// structure classes.
				if (item.getValue() == null || item.getValue() instanceof INavigationTreeElement) {
					for (StructureClass structureClass : StructureClassDAO.getAll(trx)) {
						TreeItem<UIModelElement> structureClassTreeItem = new TreeItem<>(structureClass);
						// The two folder nodes are wrapped with createLazyTreeItem, the same
						// helper used for property groups, while objects and properties below use
						// createTreeItemCollection.
						structureClassTreeItem.getChildren().add(createLazyTreeItem(new ObjectsFolder(structureClass)));
						structureClassTreeItem.getChildren().add(createLazyTreeItem(new PropertyGroupFolder(structureClass)));
						elements.add(structureClassTreeItem);
					}

					return elements;
				} else {
					if (item.getValue() instanceof ObjectsFolder) {
						StructureClass structureClass = ((ObjectsFolder) item.getValue()).getStructureClass();
						elements.addAll(createTreeItemCollection(StructureClassDAO.getAllObjects(trx, structureClass)));
					} else if (item.getValue() instanceof PropertyGroupFolder) {
						StructureClass structureClass = ((PropertyGroupFolder) item.getValue()).getStructureClass();
						// The class is reloaded so that its property-group list reflects the
						// stored state rather than the copy held by the folder.
						structureClass = StructureClassDAO.get(trx, structureClass.getId());
						PropertyGroup allPgs[] = PropertyGroupDAO.getAllByStructureClass(trx, structureClass);
						for (PropertyGroup pg : allPgs) {
							// A group is marked enabled only if the reloaded class itself lists
							// it; other groups returned for the class are shown as disabled.
							pg.setEnabled(structureClass.getPropertyGroups().contains(pg));
						}

						// Enabled groups sort before disabled ones, with compareTo ordering groups
						// that have the same flag. With A and C enabled and B disabled, A and C
						// come first in compareTo order, followed by B.
						Arrays.sort(allPgs, (pg1, pg2) -> pg1.isEnabled() == pg2.isEnabled() ? pg1.compareTo(pg2) : pg1.isEnabled() ? -1 : 1);
						elements.addAll(createLazyTreeItemCollection(allPgs));

						return elements;
					} else if (item.getValue() instanceof PropertyGroup) {
						PropertyGroup pg = (PropertyGroup) item.getValue();
						// The group's properties become tree items through
						// createTreeItemCollection, not the lazy variant used for the groups
						// above.
						elements.addAll(createTreeItemCollection(PropertyDAO.get(trx, pg)));
					}
				}
			} finally {
				Transactions.close(trx);
			}

			return elements;
		}
	};

	@Override
	public Function<TreeItem<UIModelElement>, List<TreeItem<UIModelElement>>> getChildrenCreator() {
		return LIST_CREATOR;
	}

	@Execute
	public void execute() {
	}

	@Override
	public String getContextMenuId() {
		return "de.selnenia.ewms.engin.gui.menu.navi.classes";
	}

	/**
	 * Tree node that stands for the objects of one class, shown as "Objects".
	 */
	static class ObjectsFolder implements UIModelElement {

		public static final URL DEFAULT_ICON = Resources.getResourceUrl("/icons/16x16/", "eclipse/newpackfolder_wiz.gif");

		private final StructureClass structureClass;

		public ObjectsFolder(StructureClass structureClass) {
			this.structureClass = structureClass;
		}

		public StructureClass getStructureClass() {
			return structureClass;
		}

		@Override
		public String toString() {
			return "Objects";
		}

		public String getIconUri() {
			return DEFAULT_ICON.toString();
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof ObjectsFolder))
				return false;

			// Equality depends only on the class, so two folders built separately for the same
			// class compare equal.
			return getStructureClass().equals(((ObjectsFolder) obj).getStructureClass());
		}

		@Override
		public int hashCode() {
			// Mixing in the hash of the folder type means an objects folder and a property-groups
			// folder of the same class usually hash differently.
			return ObjectsFolder.class.hashCode() + 17 * getStructureClass().hashCode();
		}
	}

	/**
	 * Tree node that stands for the property groups of one class, shown as "Properties".
	 */
	static class PropertyGroupFolder implements UIModelElement {

		public static final URL DEFAULT_ICON = Resources.getResourceUrl("/icons/16x16/", "eclipse/pg_category.png");

		private final StructureClass structureClass;

		public PropertyGroupFolder(StructureClass structureClass) {
			this.structureClass = structureClass;
		}

		public StructureClass getStructureClass() {
			return structureClass;
		}

		@Override
		public String toString() {
			return "Properties";
		}

		public String getIconUri() {
			return DEFAULT_ICON.toString();
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof PropertyGroupFolder))
				return false;

			return getStructureClass().equals(((PropertyGroupFolder) obj).getStructureClass());
		}

		@Override
		public int hashCode() {
			return PropertyGroupFolder.class.hashCode() + 17 * getStructureClass().hashCode();
		}
	}

	/**
	 * A single click runs StructureClassEditHandler for the clicked item.
	 */
	@Override
	public void onTreeItemClick(Object sender, TreeItem<UIModelElement> treeItem) {
		new StructureClassEditHandler().execute(app, treeItem);
	}

	@Override
	public void onTreeItemDoubleClick(Object sender, TreeItem<UIModelElement> treeItem) {
		// A double click pins the currently selected part in the editors part stack.
		EOSPartUtils.pinSelectedMPart(modelService, app, "de.selnenia.ewms.engin.gui.partstack.editors");
	}

	@Override
	public boolean canDragItem(UIModelElement item) {
		// Only variables and properties may be dragged from this tree.
		if (item instanceof Variable
				|| item instanceof Property) {
			return true;
		}

		return false;
	}
}
