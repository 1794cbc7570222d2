/*
 * A JavaFX pane for choosing a folder and a file name inside a resource directory, with a folder
 * tree on the left, a table of one folder's items on the right and a name field below the table.
 * The constructor starts a background task that opens a transaction, reads the top-level folders
 * and items, and posts them to the FX thread. Every tree item is built with FOLDER_EXPLORER, which
 * reads the subfolders below a given item's path. A single primary click on a folder sets
 * folderProperty and reloads the table. Picking a table row copies its name into fileNameProperty,
 * which is bound both ways to the text field, so callers read the result from the two properties.
 */
package de.selnenia.ewms.gui.dialogs;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.resources.ResourceDirectoryDAO;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.fx.cells.LocalDateTimeTableCell;
import de.selnenia.ewms.core.resources.RDFolder;
import de.selnenia.ewms.core.resources.RDItem;
import de.selnenia.ewms.core.resources.ResourceDirectory;
import de.selnenia.ewms.gui.Messages;
import de.selnenia.ui.concurrent.CallableTask;
import de.selnenia.ui.fx.cells.uimodel.UIModelTableCell;
import de.selnenia.ui.fx.cells.uimodel.UIModelTreeCell;
import de.selnenia.ui.fx.controls.tree.LazyTreeItem;
import de.selnenia.ui.fx.layout.ProgressIndicatorPane;
import de.selnenia.ui.fx.utils.FXUtils;
import de.selnenia.ui.fx.utils.TaskUtils;
import de.selnenia.ui.fx.validator.Validators;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Cell;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.PickResult;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import jidefx.scene.control.validation.ValidationUtils;

public class ResourceDirectoryBrowser extends BorderPane {
    private final TreeView<RDFolder> foldersView = new TreeView<>();
    private final TableView<RDItem> itemsView = new TableView<>();
    /**
     * Busy indicator used only by onSelectFolder while a folder's items are reloading.
     */
    private final ProgressIndicatorPane itemsProgressIndicator = new ProgressIndicatorPane(itemsView);
    private final TextField fileNameField = new TextField();
    /**
     * The VBox placed in the bottom slot is the parent that the constructor later casts to Pane to
     * pad.
     */
    private final BorderPane itemsBox = new BorderPane(itemsView, null, null, new VBox(fileNameField), null);
    private final SplitPane splitPane = new SplitPane(foldersView, itemsBox);
    /**
     * Covers the whole split pane and is used only for the initial root load.
     */
    private final ProgressIndicatorPane rootProgressIndicator = new ProgressIndicatorPane(splitPane);

    private final ResourceDirectory resourceDirectory;
    /**
     * Synthetic root with an empty path, which stands for the directory's top level in the DAO
     * calls. It is also folderProperty's initial value, so getFolder returns it until a folder is
     * clicked.
     */
    private final RDFolder rootFolder = new RDFolder();

    private final ObjectProperty<RDFolder> folderProperty = new SimpleObjectProperty<>(rootFolder);
    private final StringProperty fileNameProperty = new SimpleStringProperty();

    /**
     * Each call opens its own transaction, lists the subfolders under the item's path and wraps
     * each one in a LazyTreeItem. Passing this on keeps the same explorer for deeper levels. The
     * finally block closes the transaction even when the query throws.
     */
    private final Function<TreeItem<RDFolder>, List<TreeItem<RDFolder>>> FOLDER_EXPLORER = new Function<TreeItem<RDFolder>, List<TreeItem<RDFolder>>>() {
        @Override
        public List<TreeItem<RDFolder>> apply(TreeItem<RDFolder> item) {
            Transaction trx = Transactions.begin();
            try {
                List<TreeItem<RDFolder>> treeItems = new LinkedList<>();
                for (RDFolder folder : ResourceDirectoryDAO.getResourceDirectoryFolders(trx, getResourceDirectory(),
                        item.getValue().getPath())) {
                    treeItems.add(new LazyTreeItem<>(folder, this));
                }
                return treeItems;
            } finally {
                Transactions.close(trx);
            }
        }
    };

    public ResourceDirectoryBrowser(ResourceDirectory resourceDirectory, String defaultFileName) {
        this.resourceDirectory = resourceDirectory;

        rootFolder.setName("./");
        rootFolder.setPath(new String[0]);

        // Bind first, then set. bindBidirectional copies the field's current text into the
        // property, so a default set before binding would be overwritten.
        fileNameProperty.bindBidirectional(fileNameField.textProperty());
        fileNameProperty.set(defaultFileName);

        // apply some insets
        ((Pane) fileNameField.getParent()).setPadding(new Insets(5));
        fileNameField.setPadding(new Insets(5));

        // Gives the folder tree a quarter of the split pane's width.
        splitPane.setDividerPositions(0.25);
        foldersView.setCellFactory(tv -> new UIModelTreeCell());

        setCenter(rootProgressIndicator);

        // The cell value is the whole RDItem, so UIModelTableCell receives the item object rather
        // than a string.
        TableColumn<RDItem, RDItem> nameColumn = new TableColumn<RDItem, RDItem>(
                Messages.dialogs_ResourceDirectoryBrowser_namecolumn);
        nameColumn.setPrefWidth(300);
        nameColumn.setCellFactory(column -> new UIModelTableCell());
        nameColumn.setCellValueFactory(cf -> new ReadOnlyObjectWrapper<RDItem>(cf.getValue()));

        TableColumn<RDItem, String> sizeColumn = new TableColumn<RDItem, String>(
                Messages.dialogs_ResourceDirectoryBrowser_sizecolumn);
        sizeColumn.setPrefWidth(100);
        sizeColumn.setCellValueFactory(cf -> new ReadOnlyStringWrapper(cf.getValue().getFormattedSize()));

        TableColumn<RDItem, Instant> lastModifiedColumn = new TableColumn<RDItem, Instant>(
                Messages.dialogs_ResourceDirectoryBrowser_lastmodcolumn);
        lastModifiedColumn.setPrefWidth(150);
        lastModifiedColumn.setCellFactory(column -> new LocalDateTimeTableCell(false));
        lastModifiedColumn.setCellValueFactory(cf -> new ReadOnlyObjectWrapper<Instant>(cf.getValue().getLastModified()));

        itemsView.getColumns().addAll(nameColumn, sizeColumn, lastModifiedColumn);

        itemsView.setMinWidth(380);

        // Only single clicks count. A click on the disclosure arrow returns early, so expanding or
        // collapsing a node does not also reload the table.
        foldersView.setOnMouseClicked(me -> {
            if (me.getClickCount() == 1) {
                PickResult pr = me.getPickResult();
                Node intersectedNode = pr.getIntersectedNode();
                if (intersectedNode.getStyleClass().contains("arrow")
                        || intersectedNode.getStyleClass().contains("tree-disclosure-node")) {
                    return;
                }
                // Walks up from the picked node to its enclosing cell. An empty cell, whose item
                // is null, fails the instanceof check and is ignored.
                Cell<?> cell = FXUtils.findParent(intersectedNode, Cell.class);
                if (cell == null || (!(cell.getItem() instanceof RDFolder))) {
                    return;
                }

                RDFolder rdFolder = (RDFolder) cell.getItem();

                if (me.getButton() == MouseButton.PRIMARY) {
                    onSelectFolder(rdFolder);
                }
            }
        });

        // A null value arrives when the selection is cleared, for example in onSelectFolder.
        // Ignoring it keeps the name the user typed.
        itemsView.getSelectionModel().selectedItemProperty().addListener((o, ov, nv) -> {
            if (nv != null) {
                fileNameProperty.set(nv.getName());
            }
        });

        CallableTask<Void> loadRootElementsTask = new CallableTask<Void>() {
            @Override
            public Void call() throws Exception {
                Transaction trx = Transactions.begin();
                try {
                    final List<TreeItem<RDFolder>> rootFolders = new ArrayList<>();

                    RDFolder[] folders = ResourceDirectoryDAO.getResourceDirectoryFolders(trx, resourceDirectory,
                            new String[0]);

                    // A null folder array is treated as failed connection data or credentials. The
                    // alert is shown on the FX thread, and the task returns before the items
                    // query, leaving both tree and table empty.
                    if (folders == null) {
                        Platform.runLater(() -> {
                            Alert alert = new Alert(Alert.AlertType.ERROR);
                            alert.initOwner(getScene().getWindow());
                            alert.setContentText("Connection data or credentials incorrect");
                            alert.show();
                        });
                        return null;
                    }

                    for (RDFolder folder : folders) {
                        rootFolders.add(new LazyTreeItem<>(folder, FOLDER_EXPLORER));
                    }

                    final RDItem[] rootItems = ResourceDirectoryDAO.getResourceDirectoryItems(trx, resourceDirectory,
                            new String[0]);

                    // The tree and table are changed only inside runLater, on the FX thread. The
                    // synthetic root receives the top-level folders, and the table receives the
                    // top-level items.
                    Platform.runLater(() -> {
                        TreeItem<RDFolder> rootItem = new TreeItem<RDFolder>(rootFolder);
                        rootItem.getChildren().addAll(rootFolders);
                        foldersView.setRoot(rootItem);
                        itemsView.setItems(FXCollections.observableArrayList(rootItems));
                    });

                } finally {
                    Transactions.close(trx);
                }

                return null;
            }
        };

        // Marks the file-name field invalid while it is empty.
        ValidationUtils.install(fileNameField, Validators.createNotEmptyValidator());

        TaskUtils.executeUITask(rootProgressIndicator, loadRootElementsTask);
    }

    public ObjectProperty<RDFolder> folderProperty() {
        return folderProperty;
    }

    public RDFolder getFolder() {
        return folderProperty.get();
    }

    public StringProperty fileNameProperty() {
        return fileNameProperty;
    }

    public String getFileName() {
        return fileNameProperty().get();
    }

    /**
     * folderProperty changes at once, before the items arrive, so a listener may see the new
     * folder while the table still shows the old one.
     */
    private void onSelectFolder(RDFolder folder) {
        folderProperty.set(folder);
        CallableTask<RDItem[]> loadItemsTask = new CallableTask<RDItem[]>() {
            @Override
            public RDItem[] call() throws Exception {
                // Like FOLDER_EXPLORER, this query runs in a transaction of its own that is closed
                // in finally.
                Transaction trx = Transactions.begin();
                try {
                    final RDItem[] rootItems = ResourceDirectoryDAO.getResourceDirectoryItems(trx, getResourceDirectory(),
                            folder.getPath());
                    return rootItems;
                } finally {
                    Transactions.close(trx);
                }
            }
        };

        TaskUtils.executeUITask(itemsProgressIndicator, loadItemsTask).consumeResult((state, items) -> {
            Platform.runLater(() -> {
                // Clearing the selection before swapping the list stops a row of the previous
                // folder from staying selected.
                itemsView.getSelectionModel().clearSelection();
                itemsView.setItems(FXCollections.observableArrayList(items));
            });
        });
    }

    /**
     * Gives the anonymous task and explorer classes access to the directory.
     */
    private ResourceDirectory getResourceDirectory() {
        return resourceDirectory;
    }

}
