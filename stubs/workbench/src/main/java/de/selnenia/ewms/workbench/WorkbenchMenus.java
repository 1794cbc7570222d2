/*
 * Part of the plain stand-in of the e(fx)clipse JavaFX workbench (not served by any package
 * registry): menus, popup menus and their handlers.
 */
package de.selnenia.ewms.workbench;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javafx.collections.ObservableList;
import javafx.scene.control.Control;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.di.AboutToShow;
import org.eclipse.e4.ui.model.application.MContribution;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.menu.MDirectMenuItem;
import org.eclipse.e4.ui.model.application.ui.menu.MDynamicMenuContribution;
import org.eclipse.e4.ui.model.application.ui.menu.MMenu;
import org.eclipse.e4.ui.model.application.ui.menu.MMenuElement;
import org.eclipse.e4.ui.model.application.ui.menu.MMenuSeparator;
import org.eclipse.e4.ui.model.application.ui.menu.MPopupMenu;
import org.eclipse.e4.ui.services.EMenuService;

/**
 * Builds JavaFX menus from e4 menus. A direct menu item runs its handler (the item's object, or one
 * made from its contribution URI in the menu's context): {@code @CanExecute} decides whether it is
 * enabled each time its menu shows, {@code @Execute} runs on action. A dynamic menu contribution
 * gets a fresh list to fill in its {@code @AboutToShow} method each time its menu shows. Handlers
 * run in the context the menu executes in: the part's context for a popup menu, the active leaf of
 * the window for the main menu.
 */
final class WorkbenchMenus {

	private WorkbenchMenus() {
	}

	/** The menu service of a part's context: popup menus from the part's menus. */
	static EMenuService menuService(IEclipseContext context) {
		return (parent, menuId) -> {
			MPart part = context.get(MPart.class);
			if (part == null || !(parent instanceof Control)) {
				return false;
			}
			for (MMenu menu : part.getMenus()) {
				if (menu instanceof MPopupMenu && menuId.equals(menu.getElementId())) {
					ContextMenu contextMenu = new ContextMenu();
					fill(contextMenu.getItems(), menu.getChildren(), context, () -> context);
					contextMenu.setOnShowing(e -> update(contextMenu.getItems(), () -> context));
					((Control) parent).setContextMenu(contextMenu);
					return true;
				}
			}
			return false;
		};
	}

	/** The main menu of a window; its handlers run in the window's active leaf. */
	static MenuBar menuBar(MMenu mainMenu, IEclipseContext windowContext) {
		MenuBar menuBar = new MenuBar();
		List<MenuItem> items = new ArrayList<>();
		fill(items, mainMenu.getChildren(), windowContext, windowContext::getActiveLeaf);
		for (MenuItem item : items) {
			if (item instanceof Menu) {
				menuBar.getMenus().add((Menu) item);
			}
		}
		return menuBar;
	}

	private static void fill(List<MenuItem> items, List<MMenuElement> elements, IEclipseContext menuContext,
			Supplier<IEclipseContext> executionContext) {
		// Only submenus, separators, direct items and dynamic contributions are built here. Any
		// other element, such as a handled (command) menu item, is skipped and never shown,
		// whereas e4 renders those too.
		for (MMenuElement element : elements) {
			if (!element.isToBeRendered() || !element.isVisible()) {
				continue;
			}
			if (element instanceof MMenu) {
				MMenu mmenu = (MMenu) element;
				Menu menu = new Menu(label(mmenu.getLocalizedLabel()), WorkbenchRenderer.icon(mmenu.getIconURI()));
				fill(menu.getItems(), mmenu.getChildren(), menuContext, executionContext);
				menu.setOnShowing(e -> update(menu.getItems(), executionContext));
				items.add(menu);
			} else if (element instanceof MMenuSeparator) {
				items.add(new SeparatorMenuItem());
			} else if (element instanceof MDirectMenuItem) {
				items.add(item((MDirectMenuItem) element, menuContext, executionContext));
			} else if (element instanceof MDynamicMenuContribution) {
				// a hidden marker where the contributed items go
				SeparatorMenuItem marker = new SeparatorMenuItem();
				marker.setVisible(false);
				marker.getProperties().put(MDynamicMenuContribution.class, element);
				marker.getProperties().put(IEclipseContext.class, menuContext);
				items.add(marker);
			}
		}
	}

	private static MenuItem item(MDirectMenuItem element, IEclipseContext menuContext,
			Supplier<IEclipseContext> executionContext) {
		MenuItem item = new MenuItem(label(element.getLocalizedLabel()), WorkbenchRenderer.icon(element.getIconURI()));
		item.getProperties().put(MDirectMenuItem.class, element);
		item.getProperties().put(IEclipseContext.class, menuContext);
		item.setOnAction(e -> ContextInjectionFactory.invoke(handler(element, menuContext), Execute.class,
				executionContext.get(), null));
		return item;
	}

	/**
	 * Before a menu shows: enables each direct item as its {@code @CanExecute} says and replaces the
	 * items of each dynamic contribution with the ones it gives now.
	 */
	private static void update(ObservableList<MenuItem> items, Supplier<IEclipseContext> executionContext) {
		IEclipseContext context = executionContext.get();
		// Items made for the last showing are dropped only here, when the menu shows again. This
		// stub never calls @AboutToHide, which e4 calls when the menu hides.
		items.removeIf(i -> i.getProperties().containsKey(Supplier.class));
		for (int i = 0; i < items.size(); i++) {
			MenuItem item = items.get(i);
			IEclipseContext menuContext = (IEclipseContext) item.getProperties().get(IEclipseContext.class);
			Object element = item.getProperties().get(MDirectMenuItem.class);
			if (element != null) {
				item.setDisable(!canExecute(handler((MDirectMenuItem) element, menuContext), context));
			}
			Object contribution = item.getProperties().get(MDynamicMenuContribution.class);
			if (contribution != null) {
				List<MMenuElement> contributed = new ArrayList<>();
				IEclipseContext arguments = EclipseContextFactory.create();
				arguments.set(List.class, contributed);
				ContextInjectionFactory.invoke(handler((MDynamicMenuContribution) contribution, menuContext), AboutToShow.class,
						context, arguments, null);
				arguments.dispose();
				List<MenuItem> made = new ArrayList<>();
				fill(made, contributed, menuContext, executionContext);
				for (MenuItem madeItem : made) {
					// marks the item as made for this showing only
					madeItem.getProperties().put(Supplier.class, executionContext);
					if (madeItem.getProperties().containsKey(MDirectMenuItem.class)) {
						madeItem.setDisable(!canExecute(handler((MDirectMenuItem) madeItem.getProperties().get(MDirectMenuItem.class),
								menuContext), context));
					}
				}
				items.addAll(i + 1, made);
				i += made.size();
			}
		}
	}

	private static boolean canExecute(Object handler, IEclipseContext context) {
		try {
			return Boolean.TRUE.equals(ContextInjectionFactory.invoke(handler, CanExecute.class, context, Boolean.TRUE));
		} catch (RuntimeException e) {
			return false;
		}
	}

	/** The contribution's object, made in the menu's context the first time. */
	private static Object handler(MContribution contribution, IEclipseContext menuContext) {
		if (contribution.getObject() == null) {
			contribution.setObject(ContextInjectionFactory.make(Workbench.contributionClass(contribution.getContributionURI()),
					menuContext));
		}
		return contribution.getObject();
	}

	/** An e4 label with its mnemonic marked the JavaFX way. */
	private static String label(String label) {
		return label == null ? "" : label.replace("&", "_"); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
