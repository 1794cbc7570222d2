/*
 * Builds the modal preferences dialog, with a navigation tree on the left and, on the right, the
 * selected page's editor under a bold title. Page definitions are loaded once from extension
 * contributions into a shared map, and each dialog builds its own tree items, id lookups and
 * editors from that map. Selecting an item swaps in that page's editor node. OK is enabled only
 * when some editor has changes and every editor can save.
 */
package de.selnenia.ewms.gui.preferences.model.internal;

import de.selnenia.ewms.gui.preferences.Messages;
import de.selnenia.ewms.gui.preferences.bundle.Activator;
import de.selnenia.ewms.gui.preferences.model.IPreferenceDefinition;
import de.selnenia.ewms.gui.preferences.model.PreferenceEditor;
import de.selnenia.ui.fx.cells.uimodel.UIModelTreeCell;
import de.selnenia.ui.model.UILabeledElement;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableBooleanValue;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.BorderPane;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.Window;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

public class PreferencesStage extends Dialog<ButtonType> {
    private static final String EXTENSION_POINT_ID = "de.selnenia.ewms.gui.preferences.editors"; //$NON-NLS-1$
    /**
     * Shared by every dialog instance and filled only once, by the static block below, keyed by
     * definition id.
     */
    private static final Map<String, IPreferenceDefinition> DEFINITIONS = new HashMap<>();
    private final TreeItem<UILabeledElement> rootItem = new TreeItem<>();
    private final Map<String, TreeItem<UILabeledElement>> items = new HashMap<>();
    /**
     * Reverse of items, so that a selected tree item can be mapped back to its page id.
     */
    private final Map<TreeItem<UILabeledElement>, String> itemsIds = new HashMap<>();
    /**
     * One editor per page id; a page whose definition returns no editor has no entry.
     */
    private final Map<String, PreferenceEditor> editors = new HashMap<>();

    static {
        // Runs when the class is first used, so the bundle activator must already have set the
        // registry.
        IConfigurationElement[] elements = Activator.extensionRegistry.getConfigurationElementsFor(EXTENSION_POINT_ID);

        for (IConfigurationElement e : elements) {
            try {
                Object o = e.createExecutableExtension("definition"); //$NON-NLS-1$

                if (o instanceof IPreferenceDefinition) {
                    IPreferenceDefinition definition = (IPreferenceDefinition) o;

                    // A later definition with the same id replaces the earlier one.
                    DEFINITIONS.put(definition.getId(), definition);
                }
            } catch (CoreException e1) {
                // A contribution that fails to load is reported and skipped, and the rest still
                // load.
                e1.printStackTrace();
            }
        }
    }

    public PreferencesStage(Window window) {
        this.initOwner(window);

        createUI();

        // The buttons are added before initNavigation, which looks up the OK button to bind its
        // disable state.
        getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        // Acts only when the result is OK; each editor that has changes and can save is then
        // saved, and the others are left untouched.
        this.setOnCloseRequest((event) -> {
            if (getResult() != ButtonType.OK)
                return;

            for (PreferenceEditor editor : editors.values()) {
                if (editor == null)
                    continue;

                if (editor.hasChangesProperty().get() && editor.canSaveProperty().get())
                    editor.save();
            }
        });

        initNavigation();

        setTitle(Messages.preferences_PreferencesStage_Preferences);
    }

    private void createUI() {
        BorderPane pane = new BorderPane();
        BorderPane centerPane = new BorderPane();
        Label title = new Label();
        TreeView<UILabeledElement> navigation = new TreeView<>(rootItem);

        pane.setPrefHeight(600);
        pane.setPrefWidth(800);

        navigation.setPrefWidth(200);
        navigation.setShowRoot(false);
        navigation.setCellFactory((treeView) -> {
            return new UIModelTreeCell();
        });
        navigation.getSelectionModel().selectedItemProperty().addListener((observable, oldItem, newItem) -> {
            UILabeledElement le = newItem.getValue();

            if (le != null) {
                title.setText(le.textProperty().getValue());

                // Maps the item back to its id and then to its editor; getEditor builds the node
                // on first selection.
                PreferenceEditor editor = editors.get(itemsIds.get(newItem));

                // A page without an editor, or whose editor failed to build, shows an empty area.
                if (editor != null)
                    centerPane.setCenter(editor.getEditor());
                else
                    centerPane.setCenter(null);
            } else {
                title.setText(null);
                centerPane.setCenter(null);
            }
        });

        pane.setLeft(navigation);

        title.setPadding(new Insets(10));
        title.setFont(Font.font("Verdana", FontWeight.BOLD, 12)); //$NON-NLS-1$

        centerPane.setTop(new BorderPane(title, null, null, new Separator(Orientation.HORIZONTAL), null));

        pane.setCenter(centerPane);

        getDialogPane().setContent(pane);
    }

    private void initNavigation() {
        // The first pass creates every tree item and editor, so that the second pass can find any
        // parent whatever the map's iteration order.
        for (Map.Entry<String, IPreferenceDefinition> entry : DEFINITIONS.entrySet()) {
            IPreferenceDefinition definition = entry.getValue();
            TreeItem<UILabeledElement> item = new TreeItem<>(definition.getNavigationElement());

            items.put(entry.getKey(), item);
            itemsIds.put(item, entry.getKey());

            // Editors are created eagerly, with the dialog's owner as their root window; only
            // their UI nodes are built later.
            PreferenceEditor editor = definition.createEditor(getOwner());

            if (editor != null) {
                editors.put(entry.getKey(), editor);
            }
        }

        for (Map.Entry<String, IPreferenceDefinition> entry : DEFINITIONS.entrySet()) {
            IPreferenceDefinition definition = entry.getValue();
            TreeItem<UILabeledElement> treeItem = items.get(entry.getKey());
            String parentId = definition.getParentId();
            // An unknown parent id places the page at the top level.
            TreeItem<UILabeledElement> parentItem = parentId == null ? rootItem : items.getOrDefault(parentId, rootItem);

            parentItem.getChildren().add(treeItem);
            // Re-sorts the siblings after each insertion, ordering them by the toString text of
            // their labels.
            parentItem.getChildren().sort(new Comparator<TreeItem<UILabeledElement>>() {
                @Override
                public int compare(TreeItem<UILabeledElement> o1, TreeItem<UILabeledElement> o2) {
                    return o1.getValue().toString().compareTo(o2.getValue().toString());
                }
            });
        }

        // One binding is chained per editor, starting from false and true; for example, editor A
        // with changes and editor B without, both able to save, give true for the or chain and
        // true for the and chain, which enables OK.
        ObservableBooleanValue hasChangesProperty = new SimpleBooleanProperty(false);
        ObservableBooleanValue canSaveProperty = new SimpleBooleanProperty(true);

        for (PreferenceEditor editor : editors.values()) {
            hasChangesProperty = Bindings.or(hasChangesProperty, editor.hasChangesProperty());
            canSaveProperty = Bindings.and(canSaveProperty, editor.canSaveProperty());
        }

        Button okButton = (Button) getDialogPane().lookupButton(ButtonType.OK);

        // OK stays disabled unless something changed and every editor can save.
        okButton.disableProperty().bind(Bindings.not(Bindings.and(hasChangesProperty, canSaveProperty)));
    }
}
