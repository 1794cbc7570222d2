/*
 * Part of the plain stand-in of the e(fx)clipse JavaFX workbench (not served by any package
 * registry): the renderer of the e4 model into JavaFX.
 */
package de.selnenia.ewms.workbench;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.geometry.Orientation;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.di.PersistState;
import org.eclipse.e4.ui.internal.workbench.ContributionsAnalyzer;
import org.eclipse.e4.ui.internal.workbench.PartServiceSaveHandler;
import org.eclipse.e4.ui.internal.workbench.SelectionAggregator;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.MApplicationElement;
import org.eclipse.e4.ui.model.application.ui.MContext;
import org.eclipse.e4.ui.model.application.ui.MDirtyable;
import org.eclipse.e4.ui.model.application.ui.MElementContainer;
import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.model.application.ui.MUILabel;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspective;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspectiveStack;
import org.eclipse.e4.ui.model.application.ui.advanced.MPlaceholder;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MPartSashContainer;
import org.eclipse.e4.ui.model.application.ui.basic.MPartStack;
import org.eclipse.e4.ui.model.application.ui.basic.MStackElement;
import org.eclipse.e4.ui.model.application.ui.basic.MTrimBar;
import org.eclipse.e4.ui.model.application.ui.basic.MTrimmedWindow;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.model.application.ui.menu.MToolControl;
import org.eclipse.e4.ui.model.internal.ModelUtils;
import org.eclipse.e4.ui.workbench.IPresentationEngine;
import org.eclipse.e4.ui.workbench.UIEvents;
import org.eclipse.e4.ui.workbench.UIEvents.EventTags;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.e4.ui.workbench.modeling.ISaveHandler;
import org.eclipse.e4.ui.workbench.modeling.ISaveHandler.Save;
import org.eclipse.e4.ui.workbench.modeling.IWindowCloseHandler;
import org.eclipse.fx.core.MapMemento;
import org.eclipse.fx.core.Memento;
import org.eclipse.fx.core.log.Logger;
import org.osgi.service.event.Event;

/**
 * Renders the e4 model into JavaFX and keeps the two in step through the model events: a trimmed
 * window is a stage (main menu and trim bars around its content), a perspective stack shows the
 * selected perspective under a row of perspective buttons, a perspective, sash container or area is
 * a split pane (weights from the container data), a part stack is a tab pane (only the selected
 * part is rendered; a closed tab hides its part), a placeholder shows its shared element, a tool
 * control is a group, and a part is a border pane given to its contribution.
 * <p>
 * Each window, perspective and part gets a context, a child of the context that contains it; a
 * context already set on an element is used. A part's context holds its border pane, a memento over
 * its persisted state, and is kept in its transient data as {@value #RENDERING_CONTEXT}. A part is
 * activated when it is clicked or its tab is chosen; an element made invisible or not to be rendered
 * is taken out, and removing it from the model disposes its context. A window's part service asks
 * before it saves a dirty part, as when its tab is closed.
 */
final class WorkbenchRenderer implements IPresentationEngine {

	static final String RENDERING_CONTEXT = "fx.rendering.context"; //$NON-NLS-1$

	private final Workbench workbench;

	private final Logger logger;

	private final Map<MUIElement, Tab> tabs = new IdentityHashMap<>();

	private final Set<MUIElement> syncing = Collections.newSetFromMap(new IdentityHashMap<>());

	WorkbenchRenderer(Workbench workbench, Logger logger) {
		this.workbench = workbench;
		this.logger = logger;
	}

	@Override
	public Object run(MApplicationElement uiRoot, IEclipseContext appContext) {
		IEventBroker broker = appContext.get(IEventBroker.class);
		broker.subscribe(UIEvents.ElementContainer.TOPIC_CHILDREN, this::childrenChanged);
		broker.subscribe(UIEvents.ElementContainer.TOPIC_SELECTEDELEMENT, e -> sync(element(e)));
		broker.subscribe(UIEvents.UIElement.TOPIC_TOBERENDERED, this::renderingChanged);
		broker.subscribe(UIEvents.UIElement.TOPIC_VISIBLE, e -> sync(parent(element(e))));
		broker.subscribe(UIEvents.UILabel.TOPIC_ALL, e -> updateLabel(element(e)));
		broker.subscribe(UIEvents.Dirtyable.TOPIC_DIRTY, e -> updateLabel(element(e)));
		for (MWindow window : ((MApplication) uiRoot).getChildren()) {
			if (window.isToBeRendered()) {
				createGui(window);
			}
		}
		return null;
	}

	/**
	 * In this stub the parent widget and the parent context are ignored: the element is placed by
	 * its model parent and gets the context that contains it in the model. e4's presentation
	 * engines instead render the element into the given parent widget with the given context.
	 */
	@Override
	public Object createGui(MUIElement element, Object parentWidget, IEclipseContext parentContext) {
		return createGui(element);
	}

	@Override
	public Object createGui(MUIElement element) {
		if (element.getWidget() != null) {
			return element.getWidget();
		}
		MUIElement parent = parent(element);
		if (parent != null && parent.getWidget() == null && !(parent instanceof MApplication)) {
			createGui(parent);
		}
		if (element.getWidget() == null) {
			render(element);
			sync(parent);
		}
		return element.getWidget();
	}

	@Override
	public void removeGui(MUIElement element) {
		if (element instanceof MElementContainer<?>) {
			for (MUIElement child : ((MElementContainer<?>) element).getChildren()) {
				removeGui(child);
			}
		}
		if (element instanceof MTrimmedWindow) {
			((MTrimmedWindow) element).getTrimBars().forEach(this::removeGui);
		}
		if (element.getWidget() == null) {
			return;
		}
		if (element instanceof MToolControl && ((MToolControl) element).getObject() != null) {
			ContextInjectionFactory.uninject(((MToolControl) element).getObject(), ModelUtils.getContainingContext(element));
			((MToolControl) element).setObject(null);
		}
		if (element instanceof MContext && ((MContext) element).getContext() != null) {
			IEclipseContext context = ((MContext) element).getContext();
			((MContext) element).setContext(null);
			context.dispose();
		}
		if (element instanceof MPart) {
			((MPart) element).setObject(null);
			element.getTransientData().remove(RENDERING_CONTEXT);
		}
		if (element.getWidget() instanceof Stage) {
			((Stage) element.getWidget()).close();
		}
		this.tabs.remove(element);
		element.setWidget(null);
		element.setRenderer(null);
	}

	@Override
	public void focusGui(MUIElement element) {
		if (element instanceof MPart && ((MPart) element).getObject() != null) {
			MPart part = (MPart) element;
			try {
				ContextInjectionFactory.invoke(part.getObject(), Focus.class, part.getContext(), null);
			} catch (RuntimeException e) {
				this.logger.error("@Focus of " + part.getElementId() + " failed", e); //$NON-NLS-1$ //$NON-NLS-2$
			}
			Node pane = (Node) part.getWidget();
			Scene scene = pane.getScene();
			if (scene != null && !isInside(scene.getFocusOwner(), pane)) {
				pane.requestFocus();
			}
		}
	}

	/**
	 * Does nothing in this stub, while e4's presentation engines shut the UI down here; open
	 * stages and the event subscriptions made in run stay as they are.
	 */
	@Override
	public void stop() {
	}

	/** Calls {@code @PersistState} of every made part with its memento. */
	void persistState(MUIElement element) {
		if (element instanceof MPart && ((MPart) element).getObject() != null) {
			MPart part = (MPart) element;
			IEclipseContext arguments = EclipseContextFactory.create();
			arguments.set(Memento.class, part.getContext().get(Memento.class));
			try {
				ContextInjectionFactory.invoke(part.getObject(), PersistState.class, part.getContext(), arguments, null);
			} catch (RuntimeException e) {
				this.logger.error("@PersistState of " + part.getElementId() + " failed", e); //$NON-NLS-1$ //$NON-NLS-2$
			}
			arguments.dispose();
		}
		if (element instanceof MElementContainer<?>) {
			((MElementContainer<?>) element).getChildren().forEach(this::persistState);
		}
		if (element instanceof MWindow) {
			((MWindow) element).getSharedElements().forEach(this::persistState);
		}
	}

	private void render(MUIElement element) {
		Object widget;
		if (element instanceof MWindow) {
			widget = renderWindow((MWindow) element);
		} else if (element instanceof MPerspectiveStack) {
			widget = renderPerspectiveStack();
		} else if (element instanceof MPartStack) {
			widget = renderStack((MPartStack) element);
		} else if (element instanceof MPart) {
			widget = renderPart((MPart) element);
		} else if (element instanceof MPlaceholder) {
			widget = new StackPane();
		} else if (element instanceof MTrimBar) {
			int side = ((MTrimBar) element).getSide().getValue();
			widget = side == 0 || side == 1 ? new HBox(5) : new VBox(5);
		} else if (element instanceof MToolControl) {
			widget = renderToolControl((MToolControl) element);
		} else if (element instanceof MPerspective || element instanceof MPartSashContainer) {
			if (element instanceof MPerspective) {
				context(element);
			}
			SplitPane splitPane = new SplitPane();
			splitPane.setOrientation(element instanceof MPartSashContainer && !((MPartSashContainer) element).isHorizontal()
					? Orientation.VERTICAL : Orientation.HORIZONTAL);
			widget = splitPane;
		} else {
			this.logger.warning("Cannot render " + element); //$NON-NLS-1$
			return;
		}
		element.setWidget(widget);
		element.setRenderer(this);
		if (element instanceof MElementContainer<?> && !(element instanceof MPartStack)) {
			// containers show all their children at once (stacks only the selected one)
			for (MUIElement child : ((MElementContainer<?>) element).getChildren()) {
				if (child.isToBeRendered() && child.getWidget() == null && !(element instanceof MPerspectiveStack)) {
					render(child);
				}
			}
		}
		if (element instanceof MTrimmedWindow) {
			for (MTrimBar trimBar : ((MTrimmedWindow) element).getTrimBars()) {
				if (trimBar.isToBeRendered()) {
					render(trimBar);
				}
			}
		}
		sync(element);
	}

	private Stage renderWindow(MWindow window) {
		IEclipseContext context = context(window);
		Stage stage = new Stage();
		BorderPane root = new BorderPane(new StackPane());
		Scene scene = new Scene(root, window.getWidth() > 0 ? window.getWidth() : 1280,
				window.getHeight() > 0 ? window.getHeight() : 800);
		stage.setScene(scene);
		stage.setTitle(window.getLocalizedLabel());
		Image icon = image(window.getIconURI());
		if (icon != null) {
			stage.getIcons().add(icon);
		}
		context.set(Stage.class, stage);
		context.set(Scene.class, scene);
		context.set(ISaveHandler.class, saveHandler(stage, context));
		context.set(SelectionAggregator.class, ContextInjectionFactory.make(SelectionAggregator.class, context));
		if (window.getMainMenu() != null) {
			root.setTop(new VBox(WorkbenchMenus.menuBar(window.getMainMenu(), context)));
		}
		stage.focusedProperty().addListener((o, wasFocused, focused) -> {
			if (focused && window.getContext() != null) {
				window.getContext().activate();
			}
		});
		stage.setOnCloseRequest(e -> {
			e.consume();
			IWindowCloseHandler closeHandler = context.get(IWindowCloseHandler.class);
			if (closeHandler == null || closeHandler.close(window)) {
				this.workbench.close();
			}
		});
		return stage;
	}

	/**
	 * e4's save handler of the window's part service, which asks before it saves a dirty part:
	 * Yes saves it, No does not, Cancel keeps it (several parts are asked about at once).
	 */
	private static ISaveHandler saveHandler(Stage stage, IEclipseContext context) {
		PartServiceSaveHandler saveHandler = new PartServiceSaveHandler() {
			@Override
			public Save promptToSave(MPart dirtyPart) {
				return askToSave(stage, List.of(dirtyPart));
			}

			@Override
			public Save[] promptToSave(Collection<MPart> dirtyParts) {
				Save[] answers = new Save[dirtyParts.size()];
				Arrays.fill(answers, askToSave(stage, dirtyParts));
				return answers;
			}
		};
		saveHandler.logger = context.get(org.eclipse.e4.core.services.log.Logger.class);
		return saveHandler;
	}

	private static Save askToSave(Stage stage, Collection<MPart> dirtyParts) {
		Alert alert = new Alert(AlertType.CONFIRMATION, "Save the changes of " //$NON-NLS-1$
				+ dirtyParts.stream().map(MPart::getLocalizedLabel).collect(Collectors.joining(", ")) + "?", //$NON-NLS-1$ //$NON-NLS-2$
				ButtonType.YES, ButtonType.NO, ButtonType.CANCEL);
		alert.initOwner(stage);
		ButtonType answer = alert.showAndWait().orElse(ButtonType.CANCEL);
		return answer == ButtonType.YES ? Save.YES : answer == ButtonType.NO ? Save.NO : Save.CANCEL;
	}

	private BorderPane renderPerspectiveStack() {
		HBox switcher = new HBox(2);
		switcher.getStyleClass().add("perspective-switcher"); //$NON-NLS-1$
		return new BorderPane(new StackPane(), switcher, null, null, null);
	}

	private TabPane renderStack(MPartStack stack) {
		TabPane tabPane = new TabPane();
		tabPane.getSelectionModel().selectedItemProperty().addListener((o, oldTab, tab) -> {
			if (tab != null && !this.syncing.contains(stack)) {
				MStackElement selected = (MStackElement) tab.getUserData();
				if (stack.getSelectedElement() != selected) {
					stack.setSelectedElement(selected);
					MUIElement ref = selected instanceof MPlaceholder ? ((MPlaceholder) selected).getRef() : selected;
					if (ref instanceof MPart) {
						partService(ref).activate((MPart) ref);
					}
				}
			}
		});
		return tabPane;
	}

	private BorderPane renderPart(MPart part) {
		IEclipseContext context = context(part);
		BorderPane pane = new BorderPane();
		context.set(BorderPane.class, pane);
		context.set(Memento.class, new MapMemento(part.getPersistedState()));
		part.getTransientData().put(RENDERING_CONTEXT, context);
		pane.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> {
			EPartService partService = partService(part);
			if (partService.getActivePart() != part) {
				partService.activate(part, false);
			}
		});
		try {
			part.setObject(ContextInjectionFactory.make(Workbench.contributionClass(part.getContributionURI()), context));
		} catch (RuntimeException | LinkageError e) {
			this.logger.error("Cannot create the part " + part.getElementId(), e); //$NON-NLS-1$
			pane.setCenter(new Label(String.valueOf(e)));
		}
		return pane;
	}

	private Group renderToolControl(MToolControl toolControl) {
		Group group = new Group();
		IEclipseContext arguments = EclipseContextFactory.create();
		arguments.set(Group.class, group);
		try {
			toolControl.setObject(ContextInjectionFactory.make(Workbench.contributionClass(toolControl.getContributionURI()),
					ModelUtils.getContainingContext(toolControl), arguments));
		} catch (RuntimeException | LinkageError e) {
			this.logger.error("Cannot create the tool control " + toolControl.getElementId(), e); //$NON-NLS-1$
		}
		arguments.dispose();
		return group;
	}

	/**
	 * The context of the element: the one it has (put under the one containing it, if it was made
	 * before its perspective had a context), or a new child of the one containing it.
	 */
	private static IEclipseContext context(MUIElement element) {
		MContext contextElement = (MContext) element;
		IEclipseContext containing = ModelUtils.getContainingContext(element);
		if (contextElement.getContext() != null) {
			if (contextElement.getContext().getParent() != containing) {
				contextElement.getContext().setParent(containing);
			}
			return contextElement.getContext();
		}
		IEclipseContext context = containing.createChild(element.getClass().getSimpleName()
				+ " " + element.getElementId()); //$NON-NLS-1$
		ContributionsAnalyzer.populateModelInterfaces(element, context, element.getClass().getInterfaces());
		contextElement.getVariables().forEach(context::declareModifiable);
		contextElement.setContext(context);
		return context;
	}

	/** Brings the widgets of a rendered element's children in line with the model. */
	private void sync(MUIElement element) {
		if (element == null || element.getWidget() == null || !this.syncing.add(element)) {
			return;
		}
		try {
			if (element instanceof MWindow) {
				syncWindow((MWindow) element);
			} else if (element instanceof MPerspectiveStack) {
				syncPerspectiveStack((MPerspectiveStack) element);
			} else if (element instanceof MPartStack) {
				syncStack((MPartStack) element);
			} else if (element instanceof MPlaceholder) {
				syncPlaceholder((MPlaceholder) element);
			} else if (element.getWidget() instanceof SplitPane) {
				syncSplitPane((MElementContainer<?>) element);
			} else if (element instanceof MTrimBar) {
				((Pane) element.getWidget()).getChildren().setAll(nodes(shown((MTrimBar) element)));
			}
		} finally {
			this.syncing.remove(element);
		}
	}

	private void syncWindow(MWindow window) {
		Stage stage = (Stage) window.getWidget();
		BorderPane root = (BorderPane) stage.getScene().getRoot();
		((StackPane) root.getCenter()).getChildren().setAll(nodes(shown(window)));
		if (window instanceof MTrimmedWindow) {
			for (MTrimBar trimBar : ((MTrimmedWindow) window).getTrimBars()) {
				Node node = trimBar.isToBeRendered() && trimBar.isVisible() ? (Node) trimBar.getWidget() : null;
				switch (trimBar.getSide()) {
				case TOP:
					VBox top = root.getTop() instanceof VBox ? (VBox) root.getTop() : new VBox();
					root.setTop(top);
					if (node != null && !top.getChildren().contains(node)) {
						top.getChildren().add(node);
					}
					break;
				case BOTTOM:
					root.setBottom(node);
					break;
				case LEFT:
					root.setLeft(node);
					break;
				default:
					root.setRight(node);
				}
			}
		}
		if (!stage.isShowing()) {
			stage.show();
			window.getContext().activate();
		}
	}

	private void syncPerspectiveStack(MPerspectiveStack stack) {
		List<MUIElement> shown = shown(stack);
		if ((stack.getSelectedElement() == null || !shown.contains(stack.getSelectedElement())) && !shown.isEmpty()) {
			stack.setSelectedElement((MPerspective) shown.get(0));
		}
		MPerspective selected = shown.contains(stack.getSelectedElement()) ? stack.getSelectedElement() : null;
		BorderPane pane = (BorderPane) stack.getWidget();
		HBox switcher = (HBox) pane.getTop();
		ToggleGroup toggleGroup = new ToggleGroup();
		switcher.getChildren().clear();
		for (MUIElement child : shown) {
			MPerspective perspective = (MPerspective) child;
			ToggleButton button = new ToggleButton(perspective.getLocalizedLabel(), icon(perspective.getIconURI()));
			button.setToggleGroup(toggleGroup);
			button.setSelected(perspective == selected);
			button.setOnAction(e -> {
				button.setSelected(true);
				if (stack.getSelectedElement() != perspective) {
					partService(stack).switchPerspective(perspective);
				}
			});
			switcher.getChildren().add(button);
		}
		if (selected != null && selected.getWidget() == null) {
			render(selected);
		}
		((StackPane) pane.getCenter()).getChildren().setAll(selected == null ? List.of() : List.of((Node) selected.getWidget()));
		if (selected != null) {
			// show the shared elements in this perspective's placeholders
			for (MPlaceholder placeholder : this.workbench.modelService().findElements(selected, null, MPlaceholder.class)) {
				sync(placeholder);
			}
		}
	}

	private void syncStack(MPartStack stack) {
		TabPane tabPane = (TabPane) stack.getWidget();
		List<MUIElement> shown = shown(stack);
		if ((stack.getSelectedElement() == null || !shown.contains(stack.getSelectedElement())) && !shown.isEmpty()) {
			stack.setSelectedElement((MStackElement) shown.get(0));
		}
		List<Tab> stackTabs = new ArrayList<>();
		for (MUIElement child : shown) {
			Tab tab = this.tabs.computeIfAbsent(child, c -> newTab(stack, c));
			stackTabs.add(tab);
		}
		tabPane.getTabs().setAll(stackTabs);
		MUIElement selected = shown.contains(stack.getSelectedElement()) ? stack.getSelectedElement() : null;
		if (selected != null) {
			if (selected.getWidget() == null) {
				render(selected);
			} else if (selected instanceof MContext) {
				// made elsewhere (a moved part): its context goes under the one containing it here
				context(selected);
			}
			Tab tab = this.tabs.get(selected);
			tab.setContent((Node) selected.getWidget());
			tabPane.getSelectionModel().select(tab);
		}
	}

	private Tab newTab(MPartStack stack, MUIElement child) {
		Tab tab = new Tab();
		tab.setUserData(child);
		MUIElement ref = child instanceof MPlaceholder ? ((MPlaceholder) child).getRef() : child;
		tab.setClosable(ref instanceof MPart && ((MPart) ref).isCloseable());
		tab.setOnCloseRequest(e -> {
			e.consume();
			EPartService partService = partService(stack);
			if (partService.savePart((MPart) ref, true)) {
				partService.hidePart((MPart) ref, true);
			}
		});
		if (child.getWidget() != null) {
			tab.setContent((Node) child.getWidget());
		}
		label(tab, ref);
		return tab;
	}

	private void syncPlaceholder(MPlaceholder placeholder) {
		MUIElement ref = placeholder.getRef();
		MPerspective perspective = this.workbench.modelService().getPerspectiveFor(placeholder);
		if (ref == null || perspective != null && perspective.getParent().getSelectedElement() != perspective) {
			return;
		}
		ref.setCurSharedRef(placeholder);
		if (ref.getWidget() == null) {
			render(ref);
		} else {
			// the shared element's contexts move under this placeholder's context
			IEclipseContext containing = ModelUtils.getContainingContext(placeholder);
			for (MContext element : this.workbench.modelService().findElements(ref, null, MContext.class)) {
				if (element.getContext() != null && ModelUtils.getContainingContext((MUIElement) element) == containing) {
					element.getContext().setParent(containing);
				}
			}
		}
		((StackPane) placeholder.getWidget()).getChildren().setAll((Node) ref.getWidget());
	}

	private void syncSplitPane(MElementContainer<?> container) {
		SplitPane splitPane = (SplitPane) container.getWidget();
		List<MUIElement> shown = shown(container);
		for (MUIElement child : shown) {
			if (child.getWidget() == null) {
				render(child);
			}
		}
		splitPane.getItems().setAll(nodes(shown));
		double total = 0;
		double[] weights = new double[shown.size()];
		for (int i = 0; i < weights.length; i++) {
			weights[i] = weight(shown.get(i));
			total += weights[i];
		}
		double[] positions = new double[Math.max(0, weights.length - 1)];
		double sum = 0;
		for (int i = 0; i < positions.length; i++) {
			sum += weights[i];
			positions[i] = sum / total;
		}
		splitPane.setDividerPositions(positions);
	}

	private static double weight(MUIElement element) {
		try {
			return element.getContainerData() == null ? 100 : Double.parseDouble(element.getContainerData());
		} catch (NumberFormatException e) {
			return 100;
		}
	}

	private void childrenChanged(Event event) {
		MUIElement container = element(event);
		if (UIEvents.isREMOVE(event)) {
			for (Object removed : UIEvents.asIterable(event, EventTags.OLD_VALUE)) {
				if (removed instanceof MUIElement && ((MUIElement) removed).getParent() == null
						&& ((MUIElement) removed).getCurSharedRef() == null) {
					removeGui((MUIElement) removed);
				}
			}
			if ((container instanceof MPartStack || container instanceof MPartSashContainer)
					&& !container.getTags().contains(NO_AUTO_COLLAPSE)) {
				// as e4's clean-up: a stack or sash left empty goes, unless it is tagged to stay
				Platform.runLater(() -> {
					if (((MElementContainer<?>) container).getChildren().isEmpty() && container.getParent() != null) {
						container.getParent().getChildren().remove(container);
					}
				});
			}
		}
		sync(container);
	}

	private void renderingChanged(Event event) {
		MUIElement element = element(event);
		if (!element.isToBeRendered() && element.getWidget() != null) {
			removeGui(element);
		}
		sync(parent(element));
	}

	private void updateLabel(MUIElement element) {
		if (element instanceof MWindow && element.getWidget() instanceof Stage) {
			((Stage) element.getWidget()).setTitle(((MWindow) element).getLocalizedLabel());
		}
		Tab tab = this.tabs.get(element instanceof MPart && ((MPart) element).getCurSharedRef() != null
				? ((MPart) element).getCurSharedRef() : element);
		if (tab != null) {
			label(tab, element);
		}
		if (element instanceof MPerspective) {
			sync(element.getParent());
		}
	}

	private static void label(Tab tab, MUIElement element) {
		if (element instanceof MUILabel) {
			MUILabel label = (MUILabel) element;
			boolean dirty = element instanceof MDirtyable && ((MDirtyable) element).isDirty();
			tab.setText((dirty ? "*" : "") + (label.getLocalizedLabel() == null ? "" : label.getLocalizedLabel())); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			tab.setGraphic(icon(label.getIconURI()));
			String tooltip = label.getLocalizedTooltip();
			tab.setTooltip(tooltip == null || tooltip.isEmpty() ? null : new Tooltip(tooltip));
		}
	}

	/** The children to show: to be rendered and visible. */
	private static List<MUIElement> shown(MElementContainer<?> container) {
		List<MUIElement> shown = new ArrayList<>();
		for (MUIElement child : container.getChildren()) {
			if (child.isToBeRendered() && child.isVisible()) {
				shown.add(child);
			}
		}
		return shown;
	}

	private static List<Node> nodes(List<MUIElement> elements) {
		List<Node> nodes = new ArrayList<>();
		for (MUIElement element : elements) {
			if (element.getWidget() instanceof Node) {
				nodes.add((Node) element.getWidget());
			}
		}
		return nodes;
	}

	private static MUIElement element(Event event) {
		Object element = event.getProperty(EventTags.ELEMENT);
		return element instanceof MUIElement ? (MUIElement) element : null;
	}

	/** The element the widget of this one is shown in. */
	private static MUIElement parent(MUIElement element) {
		if (element == null) {
			return null;
		}
		if (element.getCurSharedRef() != null) {
			return element.getCurSharedRef();
		}
		Object container = ((org.eclipse.emf.ecore.EObject) element).eContainer();
		return container instanceof MUIElement ? (MUIElement) container : null;
	}

	private EPartService partService(MUIElement element) {
		IEclipseContext context = element instanceof MContext && ((MContext) element).getContext() != null
				? ((MContext) element).getContext() : ModelUtils.getContainingContext(element);
		return context.get(EPartService.class);
	}

	private static boolean isInside(Node node, Node ancestor) {
		for (Node current = node; current != null; current = current.getParent()) {
			if (current == ancestor) {
				return true;
			}
		}
		return false;
	}

	/** The icon of an icon URI ("platform:/plugin/bundle/path" is the class path resource "path"), or none. */
	static ImageView icon(String iconURI) {
		Image image = image(iconURI);
		return image == null ? null : new ImageView(image);
	}

	private static Image image(String iconURI) {
		if (iconURI == null || iconURI.isEmpty()) {
			return null;
		}
		String url = iconURI;
		if (iconURI.startsWith("platform:/plugin/")) { //$NON-NLS-1$
			String path = iconURI.substring("platform:/plugin/".length()); //$NON-NLS-1$
			URL resource = Workbench.class.getClassLoader().getResource(path.substring(path.indexOf('/') + 1));
			if (resource == null) {
				return null;
			}
			url = resource.toExternalForm();
		}
		Image image = new Image(url, true);
		return image.isError() ? null : image;
	}
}
