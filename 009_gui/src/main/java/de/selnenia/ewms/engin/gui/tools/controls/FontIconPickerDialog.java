/*
 * Shows a resizable picker dialog with one tab of icon buttons per Ikonli font handler found by
 * service loading, plus a color picker and a URI text field. Three properties carry the shared
 * state: paint (the color), ikon (the last clicked icon) and uri (the composed text). Clicking an
 * icon button sets the ikon, and changing the picker sets the paint. Either change runs updateURI,
 * which writes a URI built from both into the text field. Every icon view also follows the paint,
 * so the whole grid is redrawn in the chosen color.
 */
package de.selnenia.ewms.engin.gui.tools.controls;

import java.util.Arrays;
import java.util.ServiceLoader;

import javafx.beans.binding.Bindings;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Window;

import org.kordamp.ikonli.Ikon;
import org.kordamp.ikonli.IkonHandler;
import org.kordamp.ikonli.IkonProvider;
import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.javafx.IkonResolver;

public class FontIconPickerDialog extends Dialog<ButtonType> {

    /**
     * Starts at the given default color but is bound to the color picker in the constructor, so
     * from then on only the picker changes it.
     */
    private final Property<Color> paintProperty = new SimpleObjectProperty<Color>(Color.valueOf("#004e86ff"));
    /**
     * Bidirectionally bound to the URI field, so text typed there is overwritten on the next color
     * or icon change.
     */
    private final StringProperty uriProperty = new SimpleStringProperty();
    /**
     * Null until an icon button is pressed, and while it is null the URI is null.
     */
    private final SimpleObjectProperty<Ikon> ikonProperty = new SimpleObjectProperty<Ikon>();

    public FontIconPickerDialog(Window owner) {
        initOwner(owner);
        setResizable(true);

        TabPane tabPane = new TabPane();
        tabPane.setPrefWidth(800);
        tabPane.setPrefHeight(600);
        VBox.setVgrow(tabPane, Priority.ALWAYS);

        // Each handler gets its own tab except the one whose font family is "Ikonli".
        IkonResolver.resolveServiceLoader().forEach(handler -> {
            // skip Ikonli tab
            if ("Ikonli".equals(handler.getFontFamily())) {
                return;
            }
            tabPane.getTabs().add(createTab(handler));
        });

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);

        // The picker starts at the current paint. The paint is then bound to the picker, which is
        // why the picker must exist before the binding.
        ColorPicker colorPicker = new ColorPicker(paintProperty.getValue());
        paintProperty.bind(colorPicker.valueProperty());

        TextField uriField = new TextField();
        uriProperty.bindBidirectional(uriField.textProperty());

        grid.addRow(0, new Label("Color"), colorPicker);
        grid.addRow(1, new Label("URI"), uriField);

        ColumnConstraints cc0 = new ColumnConstraints();
        cc0.setPrefWidth(120);

        ColumnConstraints cc1 = new ColumnConstraints();
        cc1.setHgrow(Priority.ALWAYS);

        grid.getColumnConstraints().addAll(cc0, cc1);

        VBox container = new VBox(5, tabPane, grid, new Separator());

        getDialogPane().setContent(container);
        getDialogPane().getButtonTypes().addAll(ButtonType.OK);
        getDialogPane().getStylesheets().add(getClass().getResource("fonticon-picker-dialog.css").toExternalForm());

        /* Do an initial update of the URI */
        this.updateURI();
        // These listeners are attached only after the initial update. From then on every color or
        // icon change recomputes the URI.
        paintProperty.addListener(o -> updateURI());
        ikonProperty.addListener(o -> updateURI());
    }

    /**
     * Gives a null URI when no icon is chosen. Otherwise each color channel is scaled to 0–255 and
     * truncated to two hex digits, and alpha is dropped. For example, icon description "fa-home"
     * in pure red gives "icon:/ikonli/fa-home.font?color=#FF0000", and a channel value of 0.5
     * becomes 127, or 7F.
     */
    private void updateURI() {
        final Ikon ikon = ikonProperty.get();
        final String uriText;
        if (ikon == null) {
            uriText = null;
        } else {
            Color c = paintProperty.getValue();

            /*
             * Convert the color to a hex code for the URI
             */
            String colorCode = String.format("#%02X%02X%02X", (int) (c.getRed() * 255), (int) (c.getGreen() * 255),
                    (int) (c.getBlue() * 255));
            uriText = String.format("%s/%s/%s.%s?%s=%s", "icon:", "ikonli",
                    ikon.getDescription(), "font", "color", colorCode);
        }
        uriProperty.set(uriText);
    }

    /**
     * Builds one tab titled with the handler's font family, holding a wrapping grid of 32-pixel
     * icon buttons inside a scroll pane.
     */
    private Tab createTab(IkonHandler ikonHandler) {
        Tab tab = new Tab(ikonHandler.getFontFamily());
        FlowPane pane = new FlowPane(Orientation.HORIZONTAL, 5, 5);
        pane.setPadding(new Insets(10));
        pane.setMaxWidth(Double.MAX_VALUE);
        pane.setMaxHeight(Double.MAX_VALUE);

        ScrollPane scrollPane = new ScrollPane(pane);

        // The wrap length is the scroll pane width minus 40, but never below 400. A 700-wide pane
        // wraps at 660, and a 300-wide pane still wraps at 400.
        pane.prefWrapLengthProperty().bind(Bindings.max(new SimpleIntegerProperty(400),
                Bindings.add(-40, scrollPane.widthProperty())));

        // The handler does not list its icons: they are the enum constants of the icon providers
        // that the handler supports.
        for (Ikon ikon : ServiceLoader.load(IkonProvider.class).stream().map(p -> (IkonProvider<?>) p.get())
                .flatMap(p -> Arrays.stream(p.getIkon().getEnumConstants()))
                .filter(i -> ikonHandler.supports(i.getDescription())).toArray(Ikon[]::new)) {
            // Each icon gets its own paint listener, so a color change repaints every icon in
            // every tab.
            FontIcon view = FontIcon.of(ikon, 32, paintProperty.getValue());
            paintProperty.addListener((o, ov, nv) -> view.setFill(nv));

            Button button = new Button(null, view);
            button.getStyleClass().add("font-picker-button");
            // Selecting the icon fires the ikon listener, which refreshes the URI.
            button.setOnAction(e -> ikonProperty.set(ikon));
            pane.getChildren().add(button);
        }

        // The scroll pane, not the flow pane, is the tab content, so long icon lists scroll.
        tab.setContent(scrollPane);

        return tab;
    }
}
