/*
 * Supplies the variables-and-instances part of the navigation tree and handles the user's actions
 * on it. There are two ways to build the tree. getChildren loads every variable with its instances
 * and classes and builds a full tree of structure classes, location folders, variables and
 * instances. LIST_CREATOR, returned by getChildrenCreator, loads one level of an expanded item at
 * a time. A click opens the edit handler, a double click pins the editor part, and only variables
 * and instances can be dragged. Dropping clipboard text onto a PLC instance links that instance to
 * a matching data group and key, then saves it.
 */
package de.selnenia.ewms.engin.gui.navi.server.vai.handlers;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.datasource.DataGroupDAO;
import de.selnenia.ewms.core.client.datasource.DataSourceDAO;
import de.selnenia.ewms.core.client.structure.StructureClassDAO;
import de.selnenia.ewms.core.client.structure.StructureObjectDAO;
import de.selnenia.ewms.core.client.variable.VariableDAO;
import de.selnenia.ewms.core.client.variable.VariableInstanceDAO;
import de.selnenia.ewms.core.datasource.DataGroup;
import de.selnenia.ewms.core.datasource.DataSource;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.variable.Location;
import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.VariableInstanceType;
import de.selnenia.ewms.engin.gui.navi.model.INavigationTreeElement;
import de.selnenia.ewms.engin.gui.navi.model.LazyNavigationContribution;
import de.selnenia.ewms.gui.utils.e4.EOSPartUtils;
import de.selnenia.resources.Icons;
import de.selnenia.ui.model.UIModelElement;
import de.selnenia.ui.utils.TextUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Function;

import javafx.scene.control.TreeItem;
import javafx.scene.input.TransferMode;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.fx.core.log.Log;
import org.eclipse.fx.core.log.Logger;

public class CreateNaviTreeHandler extends LazyNavigationContribution<UIModelElement>{

	@Inject @Log
	private Logger logger;

	@Inject
	private MApplication app;

	@Inject
	private EModelService modelService;

	/**
	 * Picks the level from the item value. A null or INavigationTreeElement value gives all
	 * structure classes, a StructureClass gives its variables, a Variable gives its instances, and
	 * anything else an empty list. Each call opens its own transaction, never commits it and
	 * closes it in the finally block.
	 */
	private Function<TreeItem<UIModelElement>, List<TreeItem<UIModelElement>>> LIST_CREATOR = new Function<TreeItem<UIModelElement>, List<TreeItem<UIModelElement>>>() {
		@Override
		public List<TreeItem<UIModelElement>> apply(TreeItem<UIModelElement> item) {
			final List<TreeItem<UIModelElement>> elements = new LinkedList<>();
			final Transaction trx = Transactions.begin();
			try {
				if(item.getValue() == null || item.getValue() instanceof INavigationTreeElement) {
					final StructureClass[] structureClasses = StructureClassDAO.getAll(trx);
					for (StructureClass structureClass : structureClasses) {
						// A class is enabled only if it has variables.
						structureClass.setEnabled(!structureClass.getVariables().isEmpty());
					}
					// Enabled classes come first, then natural order applies within each group.
					// Example: enabled B, disabled A and enabled C sort as B, C, A.
					Arrays.sort(structureClasses, (c1, c2) -> {
						return c1.isEnabled() == c2.isEnabled() ? c1.compareTo(c2) : (c1.isEnabled() ? -1 : 1);
					});
					elements.addAll(createLazyTreeItemCollection(structureClasses));
					return elements;
				} else if(item.getValue() instanceof StructureClass) {
					final StructureClass structureClass = ((StructureClass) item.getValue());
					elements.addAll(createLazyTreeItemCollection(VariableDAO.getByClass(trx, structureClass)));
					// A class marked disabled that turns out to have variables is enabled. Its
					// value is reset through null so the tree cell redraws.
					if (!structureClass.isEnabled() && !elements.isEmpty()) {
						structureClass.setEnabled(true);
						item.setValue(null);
						item.setValue(structureClass);
					}
				} else if(item.getValue() instanceof Variable) {
					Variable variable = (Variable) item.getValue();
					final VariableInstance[] instances = VariableInstanceDAO.getAll(trx, variable);
					// Structure objects are fetched in one batch by id. The loop pairs objects[i]
					// with instances[i], so it relies on the results coming back in the same order
					// as the ids.
					final StructureObject[] objects = StructureObjectDAO.get(trx,
							Arrays.stream(instances).mapToInt(i -> i.getStructureObject().getId()).toArray());
					for (int i = 0; i < instances.length; i++) {
						final VariableInstance instance = instances[i];
						instance.setStructureObject(objects[i]);
						// Label rule: a non-blank key gives "object [key: k]". Otherwise a
						// non-blank description gives "object (first line)", using
						// TextUtils.getFirstLine with 20. Otherwise the label is just the
						// structure object's text.
						instance.setBuildTextLabelCallback(o -> {
							if (instance.getStructureObject().getKey() != null
									&& !instance.getStructureObject().getKey().isBlank())
								return String.format("%s [key: %s]", instance.getStructureObject(),
										instance.getStructureObject().getKey());
							if (instance.getDescription() != null && !instance.getDescription().isBlank())
								return String.format("%s (%s)", instance.getStructureObject(),
										TextUtils.getFirstLine(instance.getDescription(), 20));
							return instance.getStructureObject().toString();
						});
					}
					// Sorting happens after the structure objects are set, using the instances'
					// natural ordering.
					Arrays.sort(instances);
					elements.addAll(createTreeItemCollection(instances));
					return elements;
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

	/**
	 * Returns null only when loadVariables gives null; otherwise it returns the fully built tree.
	 */
	public List<TreeItem<UIModelElement>> getChildren() {
		Variable[] variables = loadVariables();
		if(variables != null) {
			return createNavigationTree(variables);
		}
		return null;
	}

	@Override
	public String getContextMenuId() {
		return "de.selnenia.ewms.engin.gui.menu.navi.vai";
	}

	/**
	 * Each variable's instance list is cleared and refilled from the database. The map shares one
	 * StructureClass object per class id across all variables, so each class is fetched only once.
	 */
	private Variable[] loadVariables() {
		final Transaction trx = Transactions.begin();
		try {
			Map<Integer, StructureClass> classes = new HashMap<>();
			final Variable[] allVars = VariableDAO.getAll(trx);
			for(Variable var : allVars) {
				var.getInstances().clear();
				Collections.addAll(var.getInstances(), VariableInstanceDAO.getAll(trx, var));
				StructureClass clazz = classes.get(var.getStructureClass().getId());
				if(clazz == null) {
					clazz = StructureClassDAO.get(trx, var.getStructureClass().getId());
					classes.put(clazz.getId(), clazz);
				}
				var.setStructureClass(clazz);
			}

			return allVars;
		} finally {
			Transactions.close(trx);
		}
	}
	
	/**
	 * Each variable registers its class root folder (null location) and, if it has a location, a
	 * class-plus-location folder. It is filed under the most specific one. Because the TreeSet
	 * sorts a class root before its location folders, prevRootFolder always holds the matching
	 * root when a location folder is reached. Example: class K with locations L1 and L2 iterates
	 * as K, K/L1, K/L2.
	 */
	private List<TreeItem<UIModelElement>> createNavigationTree(Variable[] variables) {
		List<TreeItem<UIModelElement>> items = new LinkedList<>();

		Set<FolderElement> folders = new TreeSet<>();
		Map<FolderElement, List<Variable>> folderedVariables = new TreeMap<>();

		for(Variable var : variables) {
			Location location = var.getLocation();
			FolderElement folder = new FolderElement(var.getStructureClass(), null);
			folders.add(folder);
			if(location != null) {
				folder = new FolderElement(var.getStructureClass(), location);
				folders.add(folder);
			}

			List<Variable> folderVariables = folderedVariables.get(folder);
			if(folderVariables == null) {
				folderVariables = new LinkedList<>();
				folderedVariables.put(folder, folderVariables);
			}
			folderVariables.add(var);
		}

		TreeItem<UIModelElement> prevRootFolder = null;
		for(FolderElement folder : folders) {
			TreeItem<UIModelElement> folderItem;
			// Root items hold the StructureClass itself, while location items hold the
			// FolderElement.
			if(folder.location == null) {
				folderItem = new TreeItem<>(folder.structureClass);
				prevRootFolder = folderItem;
				items.add(folderItem);
			} else {
				folderItem = new TreeItem<>(folder);
				prevRootFolder.getChildren().add(folderItem);
			}

			// A class root gets variables only if some variable of that class has no location.
			List<Variable> folderVariables = folderedVariables.get(folder);
			if(folderVariables != null) {
				for(Variable variable : folderVariables) {
					TreeItem<UIModelElement> varItem = new TreeItem<>(variable);
					folderItem.getChildren().add(varItem);
					for(VariableInstance instance : variable.getInstances()) {
						varItem.getChildren().add(new TreeItem<>(instance));
					}
				}
			}
		}

		return items;
	}

	/**
	 * Key for one folder: a structure class plus an optional location, where a null location
	 * stands for the class root.
	 */
	class FolderElement implements UIModelElement {

		private final StructureClass structureClass;
		private final Location location;

		public FolderElement(StructureClass structureClass, Location location) {
			this.structureClass = structureClass;
			this.location = location;
		}

		public StructureClass getStructureClass() {
			return structureClass;
		}

		public Location getLocation() {
			return location;
		}

		public String getIconUri() {
			if(location != null) {
				return Icons.FOLDER_ITEM_URL.toString();
			}

			return structureClass.getIconUri();
		}

		@Override
		public String toString() {
			return location == null ? structureClass.toString() : location.getName();
		}

		@Override
		public int hashCode() {
			// Equal elements get equal hashes: the class hash plus 17 times the location hash, or
			// plus 0 when the location is null.
			return structureClass.hashCode() + (location != null ? location.hashCode() * 17 : 0);
		}

		@Override
		public boolean equals(Object obj) {
			if(!(obj instanceof FolderElement)) {
				return false;
			}

			FolderElement fo = (FolderElement) obj;
			if(!structureClass.equals(fo.structureClass)) {
				return false;
			}

			// Two null locations are equal; a null location never equals a set one.
			if(location == null) {
				if(location == fo.location) {
					return true;
				} else {
					return false;
				}
			} else if(fo.location == null) {
				return false;
			} else {
				return location.equals(fo.location);
			}
		}

		/**
		 * Orders by class first, then a null location before any set location, then by location.
		 * Any object that is not a FolderElement compares as smaller.
		 */
		@Override
		public int compareTo(Object o) {
			if(!(o instanceof FolderElement)) {
				return 1;
			}

			FolderElement fo = (FolderElement) o;
			if(!structureClass.equals(fo.structureClass)) {
				return structureClass.compareTo(fo.structureClass);
			}

			if(location == null && fo.location == null) {
				return 0;
			} else if(location == null && fo.location != null) {
				return -1;
			} else if(fo.location == null && location != null) {
				return 1;
			} else {
				return location.compareTo(fo.location);
			}
		}
	}

	@Override
	public void onTreeItemClick(Object sender, TreeItem<UIModelElement> treeItem) {
		// A new edit handler is created on every click.
		new VariablesAndInstancesEditHandler().execute(app, treeItem);
	}

	@Override
	public void onTreeItemDoubleClick(Object sender, TreeItem<UIModelElement> treeItem) {
		EOSPartUtils.pinSelectedMPart(modelService, app, "de.selnenia.ewms.engin.gui.partstack.editors");
	}

	@Override
	public boolean canDragItem(UIModelElement item) {
		if((item instanceof VariableInstance) || (item instanceof Variable)) return true;
		return false;
	}

	@Override
	public TransferMode[] getDropModes(UIModelElement target, String clipboardContent) {
		// Only PLC-type instances accept a drop, and only as a copy, so onDropItem can cast its
		// target.
		if (target instanceof VariableInstance && ((VariableInstance)target).getType()==VariableInstanceType.PLC)
			return new TransferMode[] {TransferMode.COPY};
		else
			return TransferMode.NONE;
	}

	@Override
	public void onDropItem(UIModelElement target, String clipboardContent) {
		VariableInstance vai = (VariableInstance) target;

		// Expects "source|namespace|identifier". Fewer than three fields ignores the drop, and
		// extra fields are ignored. Example: "S1|ns|obj7" gives source S1, namespace ns and
		// identifier obj7.
		String[] fields = clipboardContent.split("\\|");
		if (fields.length<3) return;

		String sourceName = fields[0];
		String namespace = fields[1];
		String objectIdentifier = fields[2];

		final Transaction trx = Transactions.begin();
		try {
			VariableInstance vi = VariableInstanceDAO.get(trx, vai.getId());

			DataGroup[] dataGroups = DataGroupDAO.getAll(trx);
			// The first data group whose data source name and namespace both match, ignoring case,
			// is used. If none matches, the data group stays unchanged but the key is still set.
			for (DataGroup dataGroup : dataGroups) {

				Integer id = dataGroup.getDataSource().getId(); // kein Lazy Loading - nur darauf Fokussieren - die DataSource mit der richtigen ID Laden
				DataSource ds = DataSourceDAO.get(trx, id);

				// todo compare obj nicht lazy
				if (ds.getName().toLowerCase().equals(sourceName.toLowerCase()) && dataGroup.getNamespace().toLowerCase().equals(namespace.toLowerCase())) {
					vi.setPlcDataGroup(dataGroup);
					break;
				}
			}

			vi.setPlcDatasourceKey(objectIdentifier);

			VariableInstanceDAO.saveOrUpdate(trx, vi);
			// The commit is synchronous, so the change is stored before the drop returns.
			Transactions.commitSync(trx);
		} catch(DAOOperationException e) {
			// A failure is logged and printed. The transaction is closed in the finally block
			// without a commit.
			logger.error("onDropItem-> VariableInstanceDAO.saveOrUpdate(trx, vai);", e);
			e.printStackTrace();
		} finally {
			Transactions.close(trx);
		}
	}


}
