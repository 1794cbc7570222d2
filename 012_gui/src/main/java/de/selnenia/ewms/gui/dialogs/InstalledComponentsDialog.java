/*
 * A resizable JavaFX dialog that lists the installed client and server components, plus the server
 * dependencies that each client component declares. The constructor stacks three labelled sections
 * in a one-column grid: two component tables from createComponentsView and a dependency tree table
 * from createDependencyView. Each version cell in a table is a hyperlink that calls
 * showClientChangeLogPart or showServerChangeLogPart. These turn changelog text into an HTMLPage
 * through AboutEOSDialog.convertMDtoHTML and open it in an application part; any exception shows
 * an error alert owned by the scene's window. The injected application and scene are kept in
 * fields only so that those callbacks can use them.
 */
package de.selnenia.ewms.gui.dialogs;

import com.google.common.base.Charsets;

import de.selnenia.ewms.core.client.preferences.ServerDAO;
import de.selnenia.ewms.core.component.ClientComponentBase;
import de.selnenia.ewms.core.component.ClientInfo;
import de.selnenia.ewms.core.component.ComponentBase;
import de.selnenia.ewms.core.component.ComponentDependency;
import de.selnenia.ewms.core.component.ServerInfo;
import de.selnenia.ewms.core.component.VersionUtils;
import de.selnenia.ewms.core.html.HTMLPage;
import de.selnenia.ewms.gui.utils.e4.EOSPartUtils;
import de.selnenia.resources.Icons;
import de.selnenia.ui.fx.cells.uimodel.UIModelTableCell;
import de.selnenia.ui.model.UIModelElement;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.function.Consumer;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Separator;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.text.FontWeight;

import javax.inject.Inject;

import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.fx.core.log.LoggerFactory;
import org.eclipse.fx.ui.controls.image.GraphicNode;

/**
 * Only a Close button is offered, so that button type is the one result the dialog's buttons can
 * produce.
 */
public class InstalledComponentsDialog extends Dialog<ButtonType> {

	/**
	 * Passed to EOSPartUtils.showPart when a changelog is opened.
	 */
	private final MApplication app;
	/**
	 * Its window owns both this dialog and the changelog error alerts.
	 */
	private final Scene scene;

	/**
	 * Either info may be null. A null clientInfo gives an empty client table and an empty
	 * dependency tree. A null serverInfo gives an empty server table and leaves every dependency
	 * row without a server component.
	 */
	@Inject
	public InstalledComponentsDialog(MApplication app, Scene scene,
			LoggerFactory loggerFactory, ClientInfo clientInfo,
			ServerInfo serverInfo) {
		initOwner(scene.getWindow());
		setResizable(true);

		this.app = app;
		this.scene = scene;

		GridPane grid = new GridPane();
		grid.setHgap(10);
		grid.setVgap(10);
		// The single column constraint grows horizontally, so each table and label stretches to
		// the dialog's width; it is set through an anonymous subclass's initializer block.
		grid.getColumnConstraints().setAll(new ColumnConstraints() {
			{
				setHgrow(Priority.ALWAYS);
			}
		});

		grid.setPrefSize(800, 700);

		// Each addRow uses row and then increments it, so the sections occupy rows 0 to 5 as
		// label, table, label, table, label, tree.
		int row = 0;
		BorderPane content = new BorderPane(grid);

		ClientComponentBase[] clientComponents = clientInfo != null ? clientInfo
				.getComponents() : new ClientComponentBase[0];

		// The fallback is an empty array, so createComponentsView always receives a non-null
		// array.
		ComponentBase[] serverComponents = serverInfo != null ? serverInfo
				.getComponents() : new ClientComponentBase[0];

		// CLIENT
		TableView<ComponentBase> clientComponentsView = createComponentsView(
				clientComponents, this::showClientChangeLogPart);
		grid.addRow(row++,
				AboutEOSDialog.label("Client", FontWeight.BOLD));
		grid.addRow(row++, clientComponentsView);

		// SERVER
		TableView<ComponentBase> serverComponentsView = createComponentsView(
				serverComponents, this::showServerChangeLogPart);
		grid.addRow(row++,
				AboutEOSDialog.label("Server", FontWeight.BOLD));
		grid.addRow(row++, serverComponentsView);

		// Dependencies
		TreeTableView<DependencyViewEntry> dependencyView = createDependencyView(
				clientInfo, serverInfo);
		grid.addRow(row++,
				AboutEOSDialog.label("Dependencies", FontWeight.BOLD));
		grid.addRow(row++, dependencyView);

		// The separator is padded on the top and sides and placed at the bottom of the border
		// pane, between the grid and the dialog's button bar.
		Separator separator = new Separator();
		HBox separatorContainer = new HBox(separator);
		HBox.setHgrow(separator, Priority.ALWAYS);
		separatorContainer.setPadding(new Insets(10, 10, 0, 10));
		content.setBottom(separatorContainer);

		getDialogPane().setContent(content);
		getDialogPane().getButtonTypes().setAll(ButtonType.CLOSE);
	}

	/**
	 * Builds a hidden root with one expanded child per client component, and under it one child
	 * per server dependency of that component. For example, a client component with two server
	 * dependencies appears as one row with two nested rows.
	 */
	private static TreeTableView<DependencyViewEntry> createDependencyView(
			ClientInfo clientInfo, ServerInfo serverInfo) {
		TreeItem<DependencyViewEntry> rootItem = new TreeItem<DependencyViewEntry>();
		ClientComponentBase[] clientComponents = clientInfo != null ? clientInfo
				.getComponents() : new ClientComponentBase[0];
		for (ClientComponentBase clientComponent : clientComponents) {
			DependencyViewEntry clientEntry = new DependencyViewEntry(clientComponent);
			TreeItem<DependencyViewEntry> clientItem = new TreeItem<DependencyViewEntry>(
					clientEntry);

			for (ComponentDependency dependency : clientComponent
					.getServerDependencies()) {

				// Resolves the dependency by its id against the server's components; the result is
				// null when there is no serverInfo.
				ComponentBase serverComponent = serverInfo != null ? serverInfo
						.getComponent(dependency.getId()) : null;

				DependencyViewEntry dependencyEntry = new DependencyViewEntry(dependency, serverComponent);

				TreeItem<DependencyViewEntry> dependencyItem = new TreeItem<DependencyViewEntry>(
						dependencyEntry);

				clientItem.getChildren().add(dependencyItem);

			}

			clientItem.setExpanded(true);

			rootItem.getChildren().add(clientItem);
		}

		TreeTableView<DependencyViewEntry> dependencyView = new TreeTableView<DependencyViewEntry>(
				rootItem);
		dependencyView.setShowRoot(false);

		TreeTableColumn<DependencyViewEntry, DependencyViewEntry> nameColumn = new TreeTableColumn<>("Component");
		// The cell value is the whole entry, so the cell can choose both the text and the icon
		// from it.
		nameColumn.setCellValueFactory(cf -> cf.getValue().valueProperty());
		nameColumn.setCellFactory(cf -> new DependencyComponentTreeTableCell());

		TreeTableColumn<DependencyViewEntry, String> dependencyRangeColumn = new TreeTableColumn<>("Version Range");
		// Client rows have a null range and show a blank cell.
		dependencyRangeColumn.setCellValueFactory(cf -> new ReadOnlyStringWrapper(cf.getValue().getValue().dependencyRange));

		TreeTableColumn<DependencyViewEntry, String> versionColumn = new TreeTableColumn<>("Version");
		// Client rows show their own version. Dependency rows show the resolved server version, or
		// a blank cell when nothing was resolved.
		versionColumn.setCellValueFactory(cf -> new ReadOnlyStringWrapper(cf.getValue().getValue().version));

		dependencyView.getColumns().setAll(nameColumn, dependencyRangeColumn, versionColumn);

		return dependencyView;
	}

	/**
	 * One tree row. Entry is either a ClientComponentBase or a ComponentDependency, depending on
	 * the constructor used. serverComponent is set only on dependency rows that were resolved.
	 */
	private static class DependencyViewEntry {

		private final UIModelElement entry;
		private final String dependencyRange;
		private final String version;
		private final ComponentBase serverComponent;

		public DependencyViewEntry(ClientComponentBase clientComponent) {
			this.entry = clientComponent;
			this.dependencyRange = null;
			this.version = clientComponent.getVersion().toString();
			this.serverComponent = null;
		}

		public DependencyViewEntry(ComponentDependency dependency, ComponentBase serverComponent) {
			this.entry = dependency;
			// Interval notation with qualifiers stripped. Equal bounds of 1.2.0 give "[1.2.0]".
			// Bounds of 1.0.0 and 2.0.0 give "[1.0.0, 2.0.0]" when the maximum is included and
			// "[1.0.0, 2.0.0)" when it is not.
			if (dependency.getMinVersion().equals(dependency.getMaxVersion())) {
				this.dependencyRange = String.format("[%s]", VersionUtils.noQualifier(dependency.getMinVersion()));
			} else {
				String format = dependency.isIncludeMaxVersion() ? "[%s, %s]" : "[%s, %s)";
				this.dependencyRange = String.format(format, VersionUtils.noQualifier(dependency.getMinVersion()), VersionUtils.noQualifier(dependency.getMaxVersion()));
			}
			this.version = serverComponent != null ? serverComponent.getVersion().toString() : null;
			this.serverComponent = serverComponent;
		}

	}

	private static final class DependencyComponentTreeTableCell extends TreeTableCell<DependencyViewEntry, DependencyViewEntry> {

		@Override
		protected void updateItem(DependencyViewEntry item, boolean empty) {
			super.updateItem(item, empty);
			if (!empty && item != null) {
				// Any entry that is not a client component is cast to ComponentDependency; this
				// holds because the two constructors set only those two types.
				if (item.entry instanceof ClientComponentBase) {
					ClientComponentBase clientComponentBase = (ClientComponentBase) item.entry;
					setGraphic(clientComponentBase.getGraphic());
					setText(String.format("%s (%s)", clientComponentBase.getId(), clientComponentBase.getName()));
				} else {
					ComponentDependency dependency = (ComponentDependency) item.entry;
					if (item.serverComponent != null) {
						setText(String.format("%s (%s)", dependency.getId(), item.serverComponent.getName()));
						// A server version that matches ignoring its qualifier keeps the
						// dependency's own graphic. A mismatch gets the same missing icon as an
						// unresolved dependency.
						if (dependency.matchNoQualifier(item.serverComponent.getVersion())) {
							setGraphic(dependency.getGraphic());
						} else {
							GraphicNode graphic = new GraphicNode();
							graphic.setGraphic(ComponentDependency.MISSING_ICON.toString());
							setGraphic(graphic);
						}
					} else {
						setText(dependency.getId());
						GraphicNode graphic = new GraphicNode();
						graphic.setGraphic(ComponentDependency.MISSING_ICON.toString());
						setGraphic(graphic);
					}
				}
			} else {
				// Cells are reused as rows scroll, so empty cells must drop the text and graphic
				// left from their previous item.
				setGraphic(null);
				setText(null);
			}
		}
	}

	/**
	 * Streams the changelog from the component's URL as UTF-8 and closes the reader and stream
	 * automatically. It returns silently when there is no URL. Any exception, including one from
	 * showPart, ends in the error alert.
	 */
	private void showClientChangeLogPart(ComponentBase componentBase) {
		URL changelogURL = componentBase.getChangeLogUrl();
		if (changelogURL == null) {
			return;
		}

		// The last path segment becomes the page title; for example, a URL path ending in
		// docs/CHANGELOG.md gives CHANGELOG.md.
		String fileName = new File(changelogURL.getFile()).getName();

		try (InputStream is = changelogURL.openStream();
				Reader reader = new InputStreamReader(is, Charsets.UTF_8);) {
			HTMLPage page = new HTMLPage(fileName,
					Icons.MARKDOWN_ITEM_URL.toExternalForm(),
					AboutEOSDialog.convertMDtoHTML(reader));
			EOSPartUtils.showPart("de.selnenia.ewms.gui.partdescriptor.htmlviewer", app, page);

		} catch (Exception e) {
			Alert error = new Alert(Alert.AlertType.ERROR);
			error.initOwner(scene.getWindow());
			error.setContentText("Could not open ChangeLog file");
			error.show();
		}

	}

	/**
	 * The URL is used only to derive the file name. The changelog text itself is fetched from the
	 * server by component id through ServerDAO.getChangelog. The title gets a " (Server)" suffix
	 * to tell it apart from a client page of the same name.
	 */
	private void showServerChangeLogPart(ComponentBase componentBase) {
		try {
			URL changelogURL = componentBase.getChangeLogUrl();

			String fileName = new File(changelogURL.getFile()).getName();
			HTMLPage page = new HTMLPage(String.format("%s (Server)", fileName),
					Icons.MARKDOWN_ITEM_URL.toExternalForm(),
					AboutEOSDialog.convertMDtoHTML(ServerDAO.getChangelog(componentBase.getId())));

			EOSPartUtils.showPart("de.selnenia.ewms.gui.partdescriptor.htmlviewer", app, page);

		} catch (Exception e) {
			Alert error = new Alert(Alert.AlertType.ERROR);
			error.initOwner(scene.getWindow());
			error.setContentText("Could not open ChangeLog file");
			error.show();
		}

	}

	/**
	 * Used for both tables; only the callback differs, which decides whether a version link opens
	 * the client or the server changelog.
	 */
	private static TableView<ComponentBase> createComponentsView(
			ComponentBase[] components,
			Consumer<ComponentBase> showPartCallback) {
		TableView<ComponentBase> table = new TableView<>(
				FXCollections.observableArrayList(components));

		TableColumn<ComponentBase, ComponentBase> idColumn = new TableColumn<>("Component ID");
		// The whole component is the cell value, and UIModelTableCell renders it.
		idColumn.setCellValueFactory(cf -> new ReadOnlyObjectWrapper<>(
				cf.getValue()));
		idColumn.setCellFactory(cf -> new UIModelTableCell());

		TableColumn<ComponentBase, String> nameColumn = new TableColumn<>("Name");
		nameColumn.setCellValueFactory(cf -> new ReadOnlyStringWrapper(cf
				.getValue().getName()));

		TableColumn<ComponentBase, ComponentBase> versionColumn = new TableColumn<>(
				"Version");
		versionColumn.setCellFactory(cf -> new VersionTableCell(showPartCallback));
		versionColumn.setCellValueFactory(cf -> new ReadOnlyObjectWrapper<>(
				cf.getValue()));

		table.getColumns().setAll(idColumn, nameColumn, versionColumn);

		return table;
	}

	/**
	 * Shows the component's version as a hyperlink that hands the row's component to the callback.
	 */
	private static final class VersionTableCell extends
			TableCell<ComponentBase, ComponentBase> {
		private final Consumer<ComponentBase> showPartCallback;

		public VersionTableCell(Consumer<ComponentBase> showPartCallback) {
			this.showPartCallback = showPartCallback;
		}

		@Override
		protected void updateItem(ComponentBase item, boolean empty) {
			super.updateItem(item, empty);
			if (!empty && item != null) {
				// A new link is built on each update, and its action captures the current item, so
				// a click always opens the changelog of the component shown in that row.
				Hyperlink link = new Hyperlink(item.getVersion().toString());
				link.setOnAction(e -> showPartCallback.accept(item));
				setGraphic(link);
			} else {
				setGraphic(null);
				setText(null);
			}
		}
	}

}
