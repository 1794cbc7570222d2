package de.selnenia.ewms.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.db.OperationResult;
import de.selnenia.ewms.core.db.ResultType;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.time.Raster;
import de.selnenia.ewms.core.time.TimeRange;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.value.ArchiveValue;
import de.selnenia.ewms.core.variable.value.MeasuredValue;
import de.selnenia.ewms.core.variable.value.VarInstanceMeasuredValuesMap;
import de.selnenia.ewms.core.time.ITimeRangeFilter;
import de.selnenia.ewms.engin.gui.navi.parts.GenericNavigationPart;
import de.selnenia.ewms.gui.login.LoginUI;
import de.selnenia.ewms.gui.login.Messages;
import de.selnenia.ewms.server.RestServerFixture;
import de.selnenia.ewms.workbench.Workbench;
import de.selnenia.ui.fx.propertysheet.ChoicePropertyItem;
import de.selnenia.ui.fx.utils.TaskUtils;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.PasswordField;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.PickResult;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;

import org.controlsfx.control.PropertySheet;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

/**
 * The client as a user sees it, started once per test JVM against the test server
 * ({@link RestServerFixture}, whose first user {@link RestServerFixture#ADMIN} is registered
 * first) in a temporary workspace: the workbench runs the client's life cycle, and
 * {@link #application()} logs in through the login pane. The methods are called on the test
 * thread; they act on the JavaFX thread and wait up to a minute for what they await.
 */
public final class ClientFixture {

	/**
	 * Null until start; after that, the one workbench of this JVM, shared by all tests.
	 */
	private static Workbench workbench;

	private ClientFixture() {
	}

	/**
	 * Starts the client on the server and gives its login pane, once per JVM: a test that drives
	 * the login itself must run first (it is ordered first).
	 */
	public static synchronized LoginUI start() throws Exception {
		// The JavaFX platform starts only once per JVM, so a second start is refused here.
		assertNull(workbench, "the client has started already"); //$NON-NLS-1$
		// The administrator is registered before anything else uses the server.
		RestServerFixture.admin();
		// The server gets archived values before the client starts, since the client's start makes
		// its time filter from the global view's range.
		archiveValues();
		URI server = RestServerFixture.rest().getUri();
		// These properties point the client at the test server and are set before the workbench
		// starts.
		System.setProperty("eos.login.host", server.getHost()); //$NON-NLS-1$
		System.setProperty("eos.login.port", String.valueOf(server.getPort())); //$NON-NLS-1$
		// A fresh temporary workspace per JVM, so no earlier run's workspace is reused.
		System.setProperty(ResourcesPlugin.INSTANCE_AREA, Files.createTempDirectory("ewms-client").toString()); //$NON-NLS-1$
		// Starts the JavaFX toolkit with nothing to run. The workbench itself starts on the JavaFX
		// thread below.
		Platform.startup(() -> {
		});
		workbench = new Workbench();
		Platform.runLater(() -> {
			try {
				Workbench.startHost();
				workbench.start(false);
			} catch (Exception e) {
				// Wrapped because a Runnable cannot throw checked exceptions. It surfaces on the
				// JavaFX thread, not here, and the await for the login pane then times out.
				throw new IllegalStateException(e);
			}
		});
		return await(ClientFixture::loginPane);
	}

	/** The login pane shown, or null. */
	private static LoginUI loginPane() {
		// The login pane is the grandparent of a tab pane shown in some window.
		return windows().stream().map(w -> w.getScene().getRoot().lookup(".tab-pane")).filter(Objects::nonNull) //$NON-NLS-1$
				.map(n -> n.getParent().getParent()).filter(LoginUI.class::isInstance).map(LoginUI.class::cast).findFirst()
				.orElse(null);
	}

	/**
	 * Fills in the login tab and presses Login; the server's certificate is accepted and saved
	 * when the client asks.
	 */
	public static void logIn(LoginUI pane, String user, String password) throws Exception {
		Button login = fx(() -> {
			TabPane tabs = (TabPane) pane.lookup(".tab-pane"); //$NON-NLS-1$
			// Tab 1 holds the user and password form.
			tabs.getSelectionModel().select(1);
			Node form = tabs.getTabs().get(1).getContent();
			((TextField) form.lookup(".text-field")).setText(user); //$NON-NLS-1$
			((PasswordField) form.lookup(".password-field")).setText(password); //$NON-NLS-1$
			return button(form, Messages.login_LoginDialog_login);
		});
		press(login);
		trustServer();
	}

	/** Accepts and saves the server's certificate if the client asks for it before anything else shows. */
	public static void trustServer() throws Exception {
		// There are three outcomes: the certificate dialog (pressed below); another dialog or the
		// application (empty, nothing to accept); or nothing yet (null, keep waiting).
		Optional<DialogPane> certificate = await(() -> {
			DialogPane pane = dialog(Messages.login_UntrustedCertDialog_Accept);
			return pane != null ? Optional.of(pane)
					: dialog(null) != null || workbench.getApplication() != null ? Optional.<DialogPane>empty() : null;
		});
		if (certificate.isPresent()) {
			press(fx(() -> button(certificate.get(), Messages.login_UntrustedCertDialog_AcceptAndSave)));
		}
	}

	/**
	 * The application with its main window shown; starts the client and logs in as the
	 * administrator if nobody has.
	 */
	public static synchronized MApplication application() throws Exception {
		if (workbench == null) {
			start();
		}
		// The login pane is looked for only while no application exists, so a client that is
		// already logged in is left as it is.
		LoginUI pane = workbench.getApplication() == null ? fx(ClientFixture::loginPane) : null;
		if (pane != null) {
			logIn(pane, RestServerFixture.ADMIN, RestServerFixture.ADMIN_PASSWORD);
		}
		// Waits until the main window's widget is a stage and that stage shows.
		await(() -> workbench.getApplication() != null && mainWindow().getWidget() instanceof Stage
				&& ((Stage) mainWindow().getWidget()).isShowing() ? Boolean.TRUE : null);
		return workbench.getApplication();
	}

	/** The main window's stage. */
	public static Stage stage() throws Exception {
		application();
		return (Stage) mainWindow().getWidget();
	}

	/** The part service of the main window. */
	public static EPartService partService() throws Exception {
		application();
		return mainWindow().getContext().get(EPartService.class);
	}

	/** Shows the perspective. */
	public static void switchPerspective(String perspectiveId) throws Exception {
		EPartService partService = partService();
		fx(() -> {
			partService.switchPerspective(perspectiveId);
			return null;
		});
	}

	/** The part with the id once it is made (shown if needed). */
	public static MPart part(String partId) throws Exception {
		EPartService partService = partService();
		return await(() -> {
			MPart part = partService.findPart(partId);
			// A part is made only when shown, so it is shown until its object exists.
			if (part != null && part.getObject() == null) {
				partService.showPart(part, EPartService.PartState.VISIBLE);
			}
			return part != null && part.getObject() != null ? part : null;
		});
	}

	/** The part of the descriptor once it is made and the active part. */
	public static MPart opened(String partDescriptorId) throws Exception {
		EPartService partService = partService();
		try {
			return await(() -> {
				MPart part = partService.getActivePart();
				return part != null && partDescriptorId.equals(part.getElementId()) && part.getObject() != null ? part : null;
			});
		} catch (AssertionError e) {
			// The message names the part that is active instead, which tells what did open.
			throw new AssertionError(partDescriptorId + " is not active but " + fx(partService::getActivePart), e); //$NON-NLS-1$
		}
	}

	/**
	 * Clicks the navigation tree's item at the path of labels (expanding the items on it), as a
	 * user selects it: the selection service gets it, its subtree's popup menu becomes the tree's
	 * context menu and its click handler runs.
	 */
	public static TreeItem<?> select(String... path) throws Exception {
		TreeView<?> view = navigationTree();
		TreeItem<?> item = item(view, path);
		selectItem(view, item);
		return item;
	}

	/** The labels of the children of the navigation tree's item at the path, as the tree shows them. */
	public static List<String> children(String... path) throws Exception {
		TreeItem<?> item = item(navigationTree(), path);
		return fx(() -> {
			item.setExpanded(true);
			return item.getChildren().stream().map(c -> String.valueOf(c.getValue())).collect(Collectors.toList());
		});
	}

	/** The tree's item at the path of labels, the items on it expanded, once the tree is idle. */
	private static TreeItem<?> item(TreeView<?> view, String... path) throws Exception {
		// Background tasks are waited for first, so that the tree's loaded children are complete.
		idle();
		TreeItem<?> item = fx(view::getRoot);
		for (String label : path) {
			TreeItem<?> parent = item;
			item = await(() -> {
				parent.setExpanded(true);
				TreeItem<?> child = parent.getChildren().stream().filter(c -> label.equals(String.valueOf(c.getValue())))
						.findFirst().orElse(null);
				if (child == null) {
					// collapsed, or loaded before the child was there: (re)opened, as a user would
					parent.setExpanded(false);
					parent.setExpanded(true);
				}
				return child;
			});
		}
		return item;
	}

	/** The navigation part's tree. */
	public static TreeView<?> navigationTree() throws Exception {
		MPart navigation = part(GenericNavigationPart.ID);
		return fx(() -> (TreeView<?>) ((Node) navigation.getWidget()).lookup(".tree-view")); //$NON-NLS-1$
	}

	/** Runs the item at the path of labels of the navigation tree's context menu. */
	public static void popup(String... path) throws Exception {
		TreeView<?> view = navigationTree();
		ContextMenu menu = fx(view::getContextMenu);
		assertNotNull(menu, "no context menu"); //$NON-NLS-1$
		menu(menu, path);
	}

	/** Runs the item at the path of labels (without mnemonics) of the main menu. */
	public static void mainMenu(String... path) throws Exception {
		Stage stage = stage();
		MenuBar bar = fx(() -> (MenuBar) stage.getScene().getRoot().lookup(".menu-bar")); //$NON-NLS-1$
		Menu menu = fx(() -> bar.getMenus().stream().filter(m -> path[0].equals(label(m))).findFirst().orElse(null));
		assertNotNull(menu, path[0]);
		// The first label names the menu bar's menu; the rest is the path inside it.
		menu(menu, List.of(path).subList(1, path.length).toArray(new String[0]));
	}

	/**
	 * Runs the item at the path of labels (without mnemonics) of the context menu or menu as the
	 * workbench's menus do: each menu on the path is updated as when it shows ({@code @CanExecute},
	 * dynamic contributions), and the item, which must be enabled, is fired later, since its
	 * handler may wait in a dialog's event loop.
	 */
	public static void menu(Object menu, String... path) throws Exception {
		MenuItem item = fx(() -> {
			Object level = menu;
			for (String label : path) {
				List<MenuItem> items;
				if (level instanceof ContextMenu) {
					ContextMenu contextMenu = (ContextMenu) level;
					// These menus are never shown, so their showing handlers are run by hand to
					// update enablement and dynamic items.
					if (contextMenu.getOnShowing() != null) {
						contextMenu.getOnShowing().handle(new WindowEvent(contextMenu, WindowEvent.WINDOW_SHOWING));
					}
					items = contextMenu.getItems();
				} else {
					Menu parent = (Menu) level;
					if (parent.getOnShowing() != null) {
						parent.getOnShowing().handle(new Event(Menu.ON_SHOWING));
					}
					items = parent.getItems();
				}
				level = items.stream().filter(i -> label.equals(label(i))).findFirst().orElse(null);
				// If a label is missing, the message lists the labels there are.
				assertNotNull(level, label + " in " + items.stream().map(ClientFixture::label).collect(Collectors.toList())); //$NON-NLS-1$
			}
			return (MenuItem) level;
		});
		// Checked only after the showing handlers have run, since they set it.
		assertFalse(fx(item::isDisable), path[path.length - 1] + " is disabled"); //$NON-NLS-1$
		// Fired later rather than inside fx, since a handler waiting in a dialog's event loop
		// would block fx until its 30 s run out.
		Platform.runLater(item::fire);
	}

	/** The property sheet items with the name in the part's or dialog's property sheets (at least one). */
	public static List<PropertySheet.Item> properties(Object partOrDialog, String name) throws Exception {
		return await(() -> {
			List<PropertySheet.Item> items = node(partOrDialog).lookupAll(".property-sheet").stream() //$NON-NLS-1$
					.flatMap(s -> ((PropertySheet) s).getItems().stream()).filter(i -> name.equals(i.getName()))
					.collect(Collectors.toList());
			return items.isEmpty() ? null : items;
		});
	}

	/**
	 * Sets the value of each property sheet item with the name in the part or dialog, as its
	 * editor does; a text given for a choice item chooses the choice shown with that text.
	 */
	public static void set(Object partOrDialog, String name, Object value) throws Exception {
		List<PropertySheet.Item> items = properties(partOrDialog, name);
		fx(() -> {
			for (PropertySheet.Item item : items) {
				if (item instanceof ChoicePropertyItem && value instanceof String) {
					List<?> choices = ((ChoicePropertyItem<?>) item).getChoices();
					// A text picks the choice whose string form equals it. If none matches, it
					// fails listing the choices there are.
					item.setValue(choices.stream().filter(c -> value.equals(String.valueOf(c))).findFirst()
							.orElseThrow(() -> new AssertionError(value + " is none of " + choices))); //$NON-NLS-1$
				} else {
					item.setValue(value);
				}
			}
			return null;
		});
	}

	/** Saves the part as the workbench does and waits until it is clean; fails with a dialog's text. */
	public static void save(MPart part) throws Exception {
		startSave(part);
		saved(part);
	}

	/** Starts saving the part as the workbench does; the dialogs it shows are to be answered. */
	public static void startSave(MPart part) throws Exception {
		EPartService partService = partService();
		// Passing false saves without asking for confirmation.
		Platform.runLater(() -> partService.savePart(part, false));
	}

	/** Waits until the part is clean (saved); fails with the text of a dialog shown meanwhile. */
	public static void saved(MPart part) throws Exception {
		await(() -> {
			DialogPane error = dialog(null);
			if (error != null) {
				// Any dialog shown while saving counts as a failed save.
				fail("Saving " + part.getLabel() + ": " + text(error)); //$NON-NLS-1$ //$NON-NLS-2$
			}
			return part.isDirty() ? null : Boolean.TRUE;
		});
		idle();
	}

	/** Runs the client's DAO calls in a transaction and commits it, as setup for a test; their result. */
	public static <T> T commit(TransactionCall<T> call) throws Exception {
		application();
		Transaction trx = Transactions.begin();
		try {
			T result = call.call(trx);
			// Closed in finally, also when the call or the commit throws.
			Transactions.commitSync(trx);
			return result;
		} finally {
			Transactions.close(trx);
		}
	}

	/** DAO calls in a transaction. */
	@FunctionalInterface
	public interface TransactionCall<T> {
		T call(Transaction trx) throws Exception;
	}

	/** Waits until the background tasks shown in the UI have ended and their results are in. */
	public static void idle() throws Exception {
		await(() -> TaskUtils.getUITasks().isEmpty() ? Boolean.TRUE : null);
		// An empty task on the JavaFX thread runs after everything queued before it, so the
		// results that the ended tasks posted have been applied.
		fx(() -> null);
	}

	/** Closes the dialog that shows the message, asserting it is there. */
	public static void close(String message) throws Exception {
		DialogPane pane = await(() -> dialog(message));
		assertTrue(message.equals(fx(pane::getContentText)), fx(pane::getContentText));
		press(fx(() -> (ButtonBase) pane.lookupButton(pane.getButtonTypes().get(0))));
		// The dialog is gone once its pane has no scene or its window no longer shows.
		await(() -> pane.getScene() == null || !pane.getScene().getWindow().isShowing() ? Boolean.TRUE : null);
	}

	/** Presses the button of the dialog whose text contains the text. */
	public static void answer(String text, ButtonType buttonType) throws Exception {
		DialogPane pane = await(() -> dialog(text));
		press(fx(() -> (ButtonBase) pane.lookupButton(buttonType)));
		await(() -> pane.getScene() == null || !pane.getScene().getWindow().isShowing() ? Boolean.TRUE : null);
	}

	/**
	 * The dialog shown whose content text contains the text or which has a button or a property
	 * sheet item with it; any dialog for null.
	 */
	public static DialogPane dialog(String text) {
		for (Window window : windows()) {
			Parent root = window.getScene().getRoot();
			// String.valueOf keeps a dialog without content text from failing the check.
			if (root instanceof DialogPane && (text == null || String.valueOf(((DialogPane) root).getContentText()).contains(text)
					|| button(root, text) != null || root.lookupAll(".property-sheet").stream() //$NON-NLS-1$
							.anyMatch(s -> ((PropertySheet) s).getItems().stream().anyMatch(i -> text.equals(i.getName()))))) {
				return (DialogPane) root;
			}
		}
		return null;
	}

	/**
	 * The text of the tooltip that shows when the mouse rests over the node at the scene point
	 * (the hover of a formula editor, say).
	 */
	public static String hover(Node node, Point2D at) throws Exception {
		fx(() -> {
			// A synthesized mouse move without buttons, as when the mouse comes to rest on the
			// point.
			Event.fireEvent(node, new MouseEvent(MouseEvent.MOUSE_MOVED, at.getX(), at.getY(), at.getX(), at.getY(),
					MouseButton.NONE, 0, false, false, false, false, false, false, false, true, false, false,
					new PickResult(node, at.getX(), at.getY())));
			return null;
		});
		// Once shown, the tooltip is a window of its own.
		return await(() -> windows().stream().filter(Tooltip.class::isInstance).map(w -> ((Tooltip) w).getText()).findFirst()
				.orElse(null));
	}

	/** The nodes of the type under the root, the root too (in depth-first order). */
	public static <T> List<T> nodes(Node root, Class<T> type) {
		List<T> nodes = new ArrayList<>();
		// The root itself comes first, then each child subtree in order.
		if (type.isInstance(root)) {
			nodes.add(type.cast(root));
		}
		if (root instanceof Parent) {
			((Parent) root).getChildrenUnmodifiable().forEach(child -> nodes.addAll(nodes(child, type)));
		}
		return nodes;
	}

	/** The dialog's text, with the details it can expand to (an exception's stack trace). */
	public static String text(DialogPane dialog) {
		Node details = dialog.getExpandableContent() == null ? null : dialog.getExpandableContent().lookup(".text-area"); //$NON-NLS-1$
		// The details are the expandable content's text area, appended on a new line when present.
		return dialog.getContentText() + (details == null ? "" : "\n" + ((TextArea) details).getText()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** The button with the text under the node. */
	public static Button button(Node root, String text) {
		return root.lookupAll(".button").stream().filter(b -> text.equals(((Button) b).getText())).map(Button.class::cast) //$NON-NLS-1$
				.findFirst().orElse(null);
	}

	/** The windows shown. */
	public static List<Window> windows() {
		return Window.getWindows().stream().filter(Window::isShowing).collect(Collectors.toList());
	}

	/** Fires the button later, as a click would, since its action may wait in a nested event loop. */
	public static void press(ButtonBase button) {
		Platform.runLater(button::fire);
	}

	/** Runs the callable on the JavaFX thread and gives its value. */
	public static <T> T fx(Callable<T> callable) throws Exception {
		FutureTask<T> task = new FutureTask<>(callable);
		Platform.runLater(task);
		// Fails with a timeout after 30 s while the JavaFX thread is busy or blocked. An exception
		// of the callable comes wrapped in an ExecutionException.
		return task.get(30, TimeUnit.SECONDS);
	}

	/** Waits up to a minute for the callable, run on the JavaFX thread, to give a value. */
	public static <T> T await(Callable<T> callable) throws Exception {
		// Polls every 100 ms, and each poll may itself take up to 30 s on the JavaFX thread. The
		// failure lists the texts of the dialogs then shown.
		long end = System.currentTimeMillis() + 60_000;
		while (true) {
			T value = fx(callable);
			if (value != null) {
				return value;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out; dialogs shown: " + fx(() -> windows().stream().map(w -> w.getScene().getRoot()) //$NON-NLS-1$
						.filter(DialogPane.class::isInstance).map(p -> text((DialogPane) p)).collect(Collectors.toList())));
			}
			Thread.sleep(100);
		}
	}

	/** The item's label without its mnemonic mark. */
	private static String label(MenuItem item) {
		// Only the first underscore is removed: "_File" gives "File".
		return item.getText() == null ? null : item.getText().replaceFirst("_", ""); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** The node of a part or a dialog (pane). */
	private static Node node(Object partOrDialog) {
		return partOrDialog instanceof MPart ? (Node) ((MPart) partOrDialog).getWidget() : (Node) partOrDialog;
	}

	private static MWindow mainWindow() {
		// The application's first child is the main window.
		return workbench.getApplication().getChildren().get(0);
	}

	/**
	 * A primary click on the item's cell: press (which activates the part and selects the item),
	 * release, click; null while the tree shows no cell of the item yet.
	 */
	private static Boolean click(TreeView<?> view, TreeItem<?> item) {
		@SuppressWarnings("unchecked")
		TreeView<Object> tree = (TreeView<Object>) view;
		@SuppressWarnings("unchecked")
		TreeItem<Object> treeItem = (TreeItem<Object>) item;
		// The item is scrolled to and laid out first, because the tree makes cells only for rows
		// in view.
		tree.scrollTo(tree.getRow(treeItem));
		tree.layout();
		TreeCell<?> cell = tree.lookupAll(".tree-cell").stream().map(TreeCell.class::cast) //$NON-NLS-1$
				.filter(c -> c.getTreeItem() == treeItem).findFirst().orElse(null);
		if (cell == null) {
			// Null lets await try again once the cell exists.
			return null;
		}
		Point2D at = cell.localToScene(cell.getWidth() / 2, cell.getHeight() / 2);
		for (EventType<MouseEvent> type : List.of(MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED)) {
			// The primary button is down only on the press. The events are marked synthesized, and
			// the click as still since the press.
			Event.fireEvent(cell, new MouseEvent(type, at.getX(), at.getY(), at.getX(), at.getY(), MouseButton.PRIMARY, 1, false,
					false, false, false, type == MouseEvent.MOUSE_PRESSED, false, false, true, false,
					type == MouseEvent.MOUSE_CLICKED, new PickResult(cell, at.getX(), at.getY())));
		}
		return Boolean.TRUE;
	}

	/**
	 * Gives the server values of the last quarter hour, archived, as a running plant's server holds,
	 * so that its views have a time range that holds the minutes before a test (a view keeps no
	 * values older than its first ones): the client's start makes its time filter from the global
	 * view's range, and sets none while the view has none; the server's estimate of a raw values
	 * view's size needs the global view's archive range.
	 */
	private static void archiveValues() throws Exception {
		int instance = RestServerFixture.plcInstance("Meter"); //$NON-NLS-1$
		long to = Raster.Second_1.getRasterBegin(System.currentTimeMillis());
		VarInstanceMeasuredValuesMap values = new VarInstanceMeasuredValuesMap();
		// a value a minute, as its archives store values no longer than their clusters
		MeasuredValue[] minutes = new MeasuredValue[15];
		for (int i = 0; i < minutes.length; i++) {
			// Fifteen one-minute values of 1 each, ending at to. For example, i = 0 covers to -
			// 900000 to to - 840000, and i = 14 covers to - 60000 to to.
			minutes[i] = new MeasuredValue(to - (minutes.length - i) * 60_000L, to - (minutes.length - i - 1) * 60_000L, 1, 1);
		}
		values.put(new VariableInstance(instance), minutes);
		WebTarget rest = RestServerFixture.admin();
		// The append runs with sync_exec=true and must report success.
		assertEquals(ResultType.Success, rest.path("measurements/append/measured_values_map/sync_exec=true").request() //$NON-NLS-1$
				.post(Entity.json(values)).readEntity(OperationResult.class).getType());
		// The global view must have a time range by now.
		assertNotNull(rest.path("server/get_values_view_timerange/view_type=GlobalView&view_index=").request() //$NON-NLS-1$
				.get(TimeRange.class));
		// and its writer has archived it (within its write period), as a plant's archive has begun
		long end = System.currentTimeMillis() + 60_000;
		// Polls every 100 ms for up to a minute until the global view's archive returns a value of
		// the instance.
		while (rest.path("variable/instance/archivevalues/get/view_type=GlobalView&view_index=&id=" + instance + "&from=&to=") //$NON-NLS-1$ //$NON-NLS-2$
				.request().get(ArchiveValue[].class).length == 0) {
			assertTrue(System.currentTimeMillis() < end, "the global view archived no value"); //$NON-NLS-1$
			Thread.sleep(100);
		}
	}

	/** Clicks the tree's item (found otherwise than by a path of labels), as {@link #select} does. */
	public static void selectItem(TreeView<?> view, TreeItem<?> item) throws Exception {
		await(() -> click(view, item));
	}

	/**
	 * The next file or folder dialog chooses the file (the tests' stand-in of JavaFX's GTK dialogs,
	 * {@code com.sun.glass.ui.gtk.GtkCommonDialogs}, answers it so).
	 */
	public static void chooseFile(Path file) {
		// The next file or folder dialog reads and clears this property.
		System.setProperty(CHOSEN_FILE, file.toString());
	}

	/** Waits until a file dialog has chosen the file given to {@link #chooseFile}, and the code that showed it has run. */
	public static void fileChosen() throws Exception {
		await(() -> System.getProperty(CHOSEN_FILE) == null ? Boolean.TRUE : null);
	}

	/**
	 * Must equal GtkCommonDialogs.CHOSEN_FILE. That class is package-private in another package,
	 * so the name is repeated here.
	 */
	private static final String CHOSEN_FILE = "ewms.test.chosen_file"; //$NON-NLS-1$

	/**
	 * Starts the client again as its restart does (the state saved, the life cycle, the model and
	 * the addons anew) and logs in as the administrator; the new application.
	 */
	public static synchronized MApplication restart() throws Exception {
		application();
		// The restart runs on the JavaFX thread and ends at a login pane again, which is awaited
		// before logging in.
		fx(workbench::restart);
		logIn(await(ClientFixture::loginPane), RestServerFixture.ADMIN, RestServerFixture.ADMIN_PASSWORD);
		// application() waits for the new main window to show.
		return application();
	}

	/** Clicks the item at the path of labels of another part's tree, as {@link #select(String...)} does. */
	public static TreeItem<?> select(TreeView<?> view, String... path) throws Exception {
		TreeItem<?> item = item(view, path);
		selectItem(view, item);
		return item;
	}

	/**
	 * Applies a time filter as a user does in the main window's time filter pop-over: the radio
	 * button with the label (say "Real-time values"), then "Apply time filter"; waits until the
	 * application's context has the filter.
	 */
	public static void timeFilter(String label) throws Exception {
		Stage stage = stage();
		ToggleButton toggle = fx(() -> {
			// The first node with this style class lies inside the toggle button, and the loop
			// climbs up to it. Without such a node the loop fails on null.
			Node node = stage.getScene().getRoot().lookup(".toggle-button-content"); //$NON-NLS-1$
			while (!(node instanceof ToggleButton)) {
				node = node.getParent();
			}
			((ToggleButton) node).setSelected(true);
			return (ToggleButton) node;
		});
		// The pop-over is the shown window that holds radio buttons.
		Parent popOver = await(() -> windows().stream().map(w -> w.getScene().getRoot())
				.filter(r -> r.lookup(".radio-button") != null).findFirst().orElse(null)); //$NON-NLS-1$
		press(fx(() -> popOver.lookupAll(".radio-button").stream().map(RadioButton.class::cast) //$NON-NLS-1$
				.filter(b -> label.equals(b.getText())).findFirst().orElseThrow()));
		// The Apply button is awaited, because the radio button's press runs later.
		press(await(() -> button(popOver, "Apply time filter"))); //$NON-NLS-1$
		MApplication app = application();
		await(() -> app.getContext().get(ITimeRangeFilter.class));
		fx(() -> {
			// Deselecting the toggle closes the pop-over, which the last wait confirms.
			toggle.setSelected(false);
			return null;
		});
		await(() -> popOver.getScene().getWindow().isShowing() ? null : Boolean.TRUE);
	}
}
