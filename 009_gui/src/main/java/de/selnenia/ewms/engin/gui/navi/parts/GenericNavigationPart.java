/*
 * Builds a navigation tree from the part's menu model and routes user actions to the contribution
 * behind the clicked entry. Each menu becomes a plain tree item holding its converted children,
 * and each direct menu item becomes a lazy item when its contribution object is a navigation
 * contribution. A single click finds the nearest menu-entry ancestor, makes its contribution the
 * active one in the shared naviContrib field, and registers that contribution's context menu with
 * a refresh entry added. Double clicks and all drag handlers then act through this active
 * contribution. refresh builds the tree on a background task and swaps in the top-level items on
 * the FX thread.
 */
package de.selnenia.ewms.engin.gui.navi.parts;

import de.selnenia.ewms.engin.gui.Messages;
import de.selnenia.ewms.engin.gui.navi.model.IDnDNavigationContribution;
import de.selnenia.ewms.engin.gui.navi.model.INavigationContribution;
import de.selnenia.ewms.engin.gui.navi.model.INavigationTreeElement;
import de.selnenia.resources.Icons;
import de.selnenia.ui.concurrent.CallableTask;
import de.selnenia.ui.di.Refresh;
import de.selnenia.ui.fx.cells.uimodel.UIModelTreeCell;
import de.selnenia.ui.fx.controls.tree.LazyTreeItem;
import de.selnenia.ui.fx.controls.tree.LazyTreeView;
import de.selnenia.ui.fx.layout.ProgressIndicatorPane;
import de.selnenia.ui.fx.utils.FXUtils;
import de.selnenia.ui.fx.utils.TaskUtils;
import de.selnenia.ui.model.IdObject;
import de.selnenia.ui.model.UIModelElement;
import de.selnenia.ui.utils.e4.PartUtils;

import java.util.LinkedList;
import java.util.List;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.event.Event;
import javafx.scene.control.Cell;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.ImageView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.PickResult;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.BorderPane;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.menu.MDirectMenuItem;
import org.eclipse.e4.ui.model.application.ui.menu.MMenu;
import org.eclipse.e4.ui.model.application.ui.menu.MMenuElement;
import org.eclipse.e4.ui.services.EMenuService;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.fx.core.log.Log;
import org.eclipse.fx.core.log.Logger;

public class GenericNavigationPart {
	public static final String ID = "de.selnenia.ewms.engin.gui.part.navigation";
	/**
	 * Id of the part menu that refresh reads to build the tree; findMenu matches it against each
	 * menu's element id.
	 */
	public static final String MENU_TREE_ID = "de.selnenia.ewms.engin.gui.menu.navi.tree";
	
	@Log
	@Inject
	private Logger logger;
	
	@Inject
	private MPart part;
	
	@Inject
	private EMenuService menuService;
	
	@Inject 
	private ESelectionService selectionService;	

	/**
	 * Hidden root, since showRoot is off; refresh replaces its children with one top-level item
	 * per menu entry.
	 */
	private final TreeItem<UIModelElement> rootItem = new TreeItem<UIModelElement>();
	private final TreeView<UIModelElement> view = new LazyTreeView<UIModelElement>(rootItem);
	/**
	 * Wraps the view so that background tree builds in refresh can show progress over it.
	 */
	private final ProgressIndicatorPane progressPane = new ProgressIndicatorPane(view);
	
	/**
	 * Refresh entry inserted at the top of each registered context menu; it is disabled while no
	 * selected item is lazy.
	 */
	private MenuItem refreshItem = new MenuItem(Messages.Navi_Parts_GenericNavigationPart_Refresh, new ImageView(Icons.REFRESH_ITEM_URL.toExternalForm()));
	private SeparatorMenuItem separator = new SeparatorMenuItem();
	
	/**
	 * Contribution of the most recently clicked entry; clicks set it, while double clicks, the
	 * context menu and the drag handlers read it, even when a drop target belongs to another
	 * entry.
	 */
	private INavigationContribution<UIModelElement> naviContrib;

	@PostConstruct
	public void postConstruct(BorderPane parent) {
		// Cells report double clicks back to onDoubleClick.
		view.setCellFactory(cf -> new UIModelTreeCell(event -> onDoubleClick(event)));
		view.setShowRoot(false);
		view.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		parent.setCenter(progressPane);
		
		// On each change of the selected item, the refresh entry is enabled if any selected item
		// is lazy, and a menu entry's onselect action runs, which invokes its contribution's
		// @Execute method.
		view.getSelectionModel().selectedItemProperty().addListener((observable, oldItem, newItem) -> {
			refreshItem.setDisable(!view.getSelectionModel().getSelectedItems().stream().filter(i -> i instanceof LazyTreeItem).findAny().isPresent());

			if (newItem != null && newItem.getValue() instanceof MenuME) { 
				MenuME m = ((MenuME)newItem.getValue());
				if (m.onselect != null) {
					m.onselect.run();
				}
			}
			
		});
		
		// Only single clicks without Ctrl or Shift sync the workbench selection and switch the
		// active contribution; clicks with a modifier only change the view's own selection.
		view.setOnMouseClicked(me -> {
			if (me.getClickCount() == 1 && !me.isControlDown() && !me.isShiftDown()) {
				PickResult pr = me.getPickResult();
				
				// Clicks on the expand arrow only toggle expansion and must not change the active
				// contribution.
				if (pr.getIntersectedNode().getStyleClass().contains("arrow") || pr.getIntersectedNode().getStyleClass().contains("tree-disclosure-node")) {
					return;
				}

				// Clicks outside any cell, or on a cell without a model element, are ignored.
				Cell<?> cell = FXUtils.findParent(pr.getIntersectedNode(), Cell.class);
				if (cell == null || !(cell.getItem() instanceof UIModelElement)) {
					return;
				}				
					
				@SuppressWarnings("unchecked")
				TreeItem<UIModelElement> lastSelectedItem = view.getSelectionModel().getSelectedItem();
				// With at most one selected item, the click counts only if it hit that item's
				// cell; otherwise handling stops here.
				if(view.getSelectionModel().getSelectedItems().size() <= 1) {
					if (lastSelectedItem != null && lastSelectedItem.getValue() != cell.getItem()) {
						return;
					}
					
					selectionService.setSelection(lastSelectedItem);							
				} else {
					// For a multi-selection the workbench receives a copy of the selected items,
					// while lastSelectedItem still decides the active contribution below.
					selectionService.setSelection(new LinkedList<TreeItem<UIModelElement>>(view.getSelectionModel().getSelectedItems()) );	
				}
				
				
				// The contribution comes from the nearest menu-entry ancestor, so clicks on lazily
				// loaded children keep their entry's context menu.
				MenuME menuME = findMenuME(lastSelectedItem);
				if (menuME != null && menuME.naviContrib != null) {
					// The context menu is rebuilt only when the active contribution changes, and
					// registering a menu replaces the view's context menu.
					if (naviContrib != menuME.naviContrib) {
						naviContrib = menuME.naviContrib;
						view.setContextMenu(null);
						
						if (naviContrib.getContextMenuId() != null) {
							boolean ok = menuService.registerContextMenu(view, naviContrib.getContextMenuId());
							if (ok) {
								ContextMenu cm = view.getContextMenu();
								
								// The refresh entry and separator are shared objects, so the
								// contains checks keep them from being added twice; for a
								// registered menu with 3 items the result is refresh, separator,
								// then the 3 items.
								if (!cm.getItems().contains(refreshItem)) {
									cm.getItems().add(0, refreshItem);
								}
								if (cm.getItems().size() > 1 && !cm.getItems().contains(separator)) {
									cm.getItems().add(1, separator);
								}
							}
						}
					}
				} else {
					// Items without a contribution clear both the context menu and the active
					// contribution.
					view.setContextMenu(null);
					naviContrib = null;
				}
								
				// Only primary-button clicks reach onTreeItemClick; other buttons just prepare the
				// context menu.
				if (naviContrib != null && me.getButton() == MouseButton.PRIMARY) {
					naviContrib.onTreeItemClick(this, lastSelectedItem);
				}								
			}
		});
		
		// Drag data is the selected items joined with semicolons, each as its full id if it is an
		// IdObject or else as its text; for example, ids A and B give "A;B".
		view.setOnDragDetected(event -> {
			List<TreeItem<UIModelElement>> treeItems = view.getSelectionModel().getSelectedItems();
			if (treeItems.isEmpty()) {
				return;
			}
						
			Dragboard db = view.startDragAndDrop(TransferMode.ANY);

			String clipboardContent = null;
			// Any selected item with no contribution, or one its contribution refuses to drag,
			// stops the whole handler before content is set.
			for (TreeItem<UIModelElement> treeItem : treeItems) {
				MenuME me = findMenuME(treeItem);
				if (me == null) {
					return;
				}				
				INavigationContribution<UIModelElement> naviContrib = me.naviContrib;
				if (naviContrib == null) {
					return;
				}				
				if (!naviContrib.canDragItem(treeItem.getValue())) {
					return;
				}
				
				// A null value marks the first item, so the semicolon goes only between entries.
				if (clipboardContent == null) {
					clipboardContent = "";
				} else {
					clipboardContent+=";";
				}
				
				if (treeItem.getValue() instanceof IdObject) {
					clipboardContent+=((IdObject)treeItem.getValue()).getFullId();		
				} else {
					clipboardContent+=treeItem.getValue().toString();
				}								
			}
			
			if (clipboardContent == null) {
				return;
			}
			ClipboardContent content = new ClipboardContent();
			content.putString(clipboardContent);
			db.setContent(content);		
			
			event.consume();
		});
		// Drag-over asks the active contribution for transfer modes at the cell under the pointer;
		// DnD contributions decide from the event, others from the dragboard string.
		view.setOnDragOver(event -> {
			if (naviContrib != null) {
				Cell<?> cell = FXUtils.findParent(event.getPickResult().getIntersectedNode(), Cell.class);
				if (cell == null || !(cell.getItem() instanceof UIModelElement)) {
					return;
				}
				
				if (naviContrib instanceof IDnDNavigationContribution) {
					event.acceptTransferModes( ((IDnDNavigationContribution<UIModelElement>) naviContrib).onDragOver((UIModelElement)cell.getItem(), event) );
					// The event is left to the DnD contribution, whose default onDragOver consumes
					// it.
					return;
				} 
					
				String clipboardContent = event.getDragboard().getString();
				if (clipboardContent != null) {
					event.acceptTransferModes( naviContrib.getDropModes((UIModelElement)cell.getItem(), clipboardContent) );
				}		
			}
			
			event.consume();
		});
		// Entering and exiting cells are forwarded only to DnD contributions.
		view.setOnDragEntered(event -> {
			if (naviContrib != null) {
				Cell<?> cell = FXUtils.findParent(event.getPickResult().getIntersectedNode(), Cell.class);
				if (cell == null || !(cell.getItem() instanceof UIModelElement)) {
					return;
				}

				if (naviContrib instanceof IDnDNavigationContribution) {
					((IDnDNavigationContribution<UIModelElement>) naviContrib).onDragEntered((UIModelElement)cell.getItem(), event);
				} 
			}
		});
		view.setOnDragExited(event -> {
			if (naviContrib != null) {
				Cell<?> cell = FXUtils.findParent(event.getPickResult().getIntersectedNode(), Cell.class);
				if (cell == null || !(cell.getItem() instanceof UIModelElement)) {
					return;
				}

				if (naviContrib instanceof IDnDNavigationContribution) {
					((IDnDNavigationContribution<UIModelElement>) naviContrib).onDragExited((UIModelElement)cell.getItem(), event);
				} 
			}
		});
		// Drops go to onDragDropped for DnD contributions, and otherwise to onDropItem with the
		// dragboard string.
		view.setOnDragDropped(event -> {
			if (naviContrib != null) {
				Cell<?> cell = FXUtils.findParent(event.getPickResult().getIntersectedNode(), Cell.class);
				if (cell == null || !(cell.getItem() instanceof UIModelElement)) {
					return;
				}

				if (naviContrib instanceof IDnDNavigationContribution) {
					((IDnDNavigationContribution<UIModelElement>) naviContrib).onDragDropped((UIModelElement)cell.getItem(), event);
					return;
				} 
					
				String clipboardContent = event.getDragboard().getString();
				if (clipboardContent != null && naviContrib != null) {
					naviContrib.onDropItem((UIModelElement)cell.getItem(), clipboardContent);
				}
				
				event.consume();
			}
		});		
		// Drag completion is reported only to DnD contributions.
		view.setOnDragDone(event -> {
			if (naviContrib != null && naviContrib instanceof IDnDNavigationContribution) {
				((IDnDNavigationContribution<UIModelElement>) naviContrib).onDragDone(event);
			}		
		});		
		
		// Only selected lazy items that are expanded reload their children; collapsed ones are
		// left as they are.
		refreshItem.setOnAction(a -> {
			List<TreeItem<UIModelElement>> selected = view.getSelectionModel().getSelectedItems().filtered(e -> e instanceof LazyTreeItem);
			selected.forEach(t -> {
				if (t.isExpanded()) {
					((LazyTreeItem<UIModelElement>)t).refreshChildren();
				}
			});
		});
		
		
		refresh();		
	}
	
	/**
	 * Injected whenever the navi-selection context value changes; an item that is already selected
	 * is not selected again.
	 */
	@Inject
	public void setSelection(@Named("navi-selection") @Optional TreeItem<UIModelElement> treeItem) {
		if (treeItem != null) {
			TreeItem<UIModelElement> currentlySelected = view.getSelectionModel().getSelectedItem();
			if (currentlySelected != treeItem) {
				view.getSelectionModel().select(treeItem);
			}	
		}	
	}
	
	/**
	 * Double clicks go to the active contribution with the currently selected item.
	 */
	private void onDoubleClick(Event e) {
		TreeItem<UIModelElement> treeItem = view.getSelectionModel().getSelectedItem();

		if (naviContrib != null) {
			naviContrib.onTreeItemDoubleClick(this, treeItem);
		}
	}
	
	
	@Refresh
	public void refresh() {
		MMenu menu = findMenu(MENU_TREE_ID);
		CallableTask<List<TreeItem<UIModelElement>>> task = new CallableTask<List<TreeItem<UIModelElement>>>() {

			@Override
			public List<TreeItem<UIModelElement>> call() throws Exception {
				List<TreeItem<UIModelElement>> rootItems = new LinkedList<TreeItem<UIModelElement>>();				
				
				// Each top-level entry is expanded; entries that produce no item are skipped.
				for (MMenuElement me : menu.getChildren()) {
					TreeItem<UIModelElement> nvti = createNavigationTree(me);
					if (nvti != null) {
						nvti.setExpanded(true);
						rootItems.add(nvti);
					}
				}
				return rootItems;
			}
		};

		TaskUtils.executeUITask(progressPane, task)
		.consumeResult((state,items) -> {
			
			if (state == Worker.State.SUCCEEDED) {
				Platform.runLater(() -> rootItem.getChildren().setAll(items));
			}
		});
	}
	
	/**
	 * Returns the first part menu with the given element id, or null if none matches.
	 */
	private MMenu findMenu(String menuId) {
		for (MMenu m : part.getMenus()) {
			if (m.getElementId().equals(menuId)) {
				return m;
			}
		}
		
		return null;
	}
	
	/**
	 * Walks up the parents until it reaches an item holding a menu entry.
	 */
	private static MenuME findMenuME(TreeItem<UIModelElement> selection) {
		if (selection == null) {
			return null;
		}
		
		// walk up to the nearest ancestor that belongs to a menu entry
		while (selection != null && !(selection.getValue() instanceof MenuME)) {
			selection = selection.getParent();
		}
		return (MenuME)selection.getValue();
	}
	
	/**
	 * Menus become plain items with their converted children; direct items become lazy items when
	 * their contribution object is a navigation contribution, or plain leaves otherwise. Other
	 * element types, and direct items whose lookup throws, yield null and are dropped by the
	 * caller.
	 */
	private TreeItem<UIModelElement> createNavigationTree(MMenuElement me) {
		TreeItem<UIModelElement> navItem = null;

		
		final MenuME value = new MenuME(me);
		if (me instanceof MMenu) {
			navItem = new TreeItem<UIModelElement>(value);
			MMenu subMenu = (MMenu) me;
			for (MMenuElement child : subMenu.getChildren()) {
				TreeItem<UIModelElement> menuItem = createNavigationTree(child);
				if(menuItem == null) {
					continue;	
				}
				
				navItem.getChildren().add(menuItem);
			}
			
		} else if (me instanceof MDirectMenuItem) {
			MDirectMenuItem di = (MDirectMenuItem) me;			
			try {
				Object contributionObject = PartUtils.getContributionObject(part.getContext(), di);					
				if (contributionObject instanceof INavigationContribution) {
					value.naviContrib = ((INavigationContribution<UIModelElement>)contributionObject);
					navItem = new LazyTreeItem<UIModelElement>(value, value.naviContrib.getChildrenCreator());
				}
				else {
					navItem = new TreeItem<UIModelElement>(value); 
				}
				
				if (contributionObject != null) {
					// Selecting the item later invokes the contribution's @Execute method in the
					// part context, whether or not it is a navigation contribution.
					value.onselect = () -> {
							ContextInjectionFactory.invoke(contributionObject, Execute.class, part.getContext()); 
					};
				}
			} catch (Exception exc) {
				logger.error("Error building Engin Navi", exc);
			}
		}
		
		return navItem;
	}	

	/**
	 * Tree value for one menu element, holding that element for its label and icon, the select
	 * action and the navigation contribution if there is one.
	 */
	private class MenuME implements INavigationTreeElement {
		private MMenuElement element;
		private Runnable onselect;
		private INavigationContribution<UIModelElement> naviContrib;

		
		public MenuME(MMenuElement element) {
			this.element = element;
		}
		
		@Override
		public String toString() {
			return element.getLocalizedLabel();
		}

		@Override
		public boolean isEnabled() {
			// Direct items without a contribution object report disabled, while menus are always
			// enabled.
			if (!(element instanceof MMenu) && onselect == null) {
				return false;
			}			
			return true;
		}

		public String getIconUri() {
			// Failures when reading the icon URI yield null instead of propagating.
			try {
				return element.getIconURI();
			} catch (Exception e) {
				return null;
			}
		}		
	}
}
