/*
 * Property editor for a table's TableStyle. It shows a list of column styles, add and remove
 * buttons, a property sheet for the selected style and a live preview table. The observable
 * columnStyles list is the working copy, and every change pushes a new TableStyle built from it
 * through setValue. Selecting a style rebuilds both the sheet and the preview; edits in that sheet
 * redraw the preview and push a new value. The extract action appends the selected style's CSS to
 * the table's stylesheet.
 */
package de.selnenia.ewms.engin.gui.navi.client.tables.parts;

import de.selnenia.ewms.core.fx.tables.VarTableView;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.tables.Column;
import de.selnenia.ewms.core.tables.ColumnStyle;
import de.selnenia.ewms.core.tables.ColumnStyleScope;
import de.selnenia.ewms.core.tables.ColumnType;
import de.selnenia.ewms.core.tables.Table;
import de.selnenia.ewms.core.tables.TableStyle;
import de.selnenia.ewms.core.tables.TableType;
import de.selnenia.ewms.core.time.GlobalViewDateTimeRangeFilter;
import de.selnenia.ewms.core.time.Raster;
import de.selnenia.ewms.core.units.pressure.Pressure;
import de.selnenia.ewms.core.variable.value.IVarValue;
import de.selnenia.ewms.core.variable.value.ValueSource;
import de.selnenia.ewms.core.variable.value.VarValue;
import de.selnenia.ewms.core.virtualtime.VirtualRaster;
import de.selnenia.ui.controlsfx.propertysheet.PropertyItem;
import de.selnenia.ui.fx.cells.uimodel.UIModelListCell;
import de.selnenia.ui.fx.propertysheet.BooleanPropertyItem;
import de.selnenia.ui.fx.propertysheet.EnumPropertyItem;
import de.selnenia.ui.fx.propertysheet.PaintPropertyItem;
import de.selnenia.ui.fx.propertysheet.StringPropertyItem;
import de.selnenia.ui.fx.propertysheet.editors.PropertyItemEditor;
import de.selnenia.ui.fx.validator.Validators;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import jidefx.scene.control.validation.Validator;

import org.controlsfx.control.PropertySheet;
import org.controlsfx.control.PropertySheet.Item;
import org.kordamp.ikonli.dashicons.Dashicons;
import org.kordamp.ikonli.javafx.FontIcon;

public class TableStylePropertyEditor extends PropertyItemEditor<TableStyle> {

    /**
     * Counter for generated style names; it starts at 1, only grows and persists across clicks, so
     * names keep climbing even after styles are removed.
     */
    private int styleIndex = 1;

    /**
     * Working list shown directly by the ListView, seeded from the current value.
     */
    private final ObservableList<ColumnStyle> columnStyles = FXCollections.observableArrayList();
    private final Node editor;
    private final Table table;

    public TableStylePropertyEditor(Item item, Table table) {
        super(item);
        this.table = table;
        // A null value leaves the list empty.
        if (getValue() != null) {
            columnStyles.addAll(getValue().getColumnStyles());
        }
        // Built once here and returned by getEditor; createPreview relies on this field already
        // being set, which holds because it runs only from listeners.
        this.editor = createEditor();
    }

    @Override
    public Node getEditor() {
        return editor;
    }

    public Node createEditor() {
        ListView<ColumnStyle> styles = new ListView<>(columnStyles);
        styles.setCellFactory(cf -> new UIModelListCell<ColumnStyle>());

        Button addBtn = new Button("Add style");
        addBtn.setPrefWidth(200);
        addBtn.setOnAction(e -> {

            // Pick the next numbered style class name that is not taken yet
            String newStyleName = String.format("column-style-%d", styleIndex++);
            Set<String> names = columnStyles.stream().map(cs -> cs.getStyleClassName()).collect(Collectors.toSet());
            // Skips names already in use: with column-style-1 and column-style-2 present and the
            // counter at 1, it tries 1 and then 2, takes column-style-3 and leaves the counter at
            // 4.
            while (names.contains(newStyleName)) {
                newStyleName = String.format("column-style-%d", styleIndex++);
            }

            ColumnStyle columnStyle = new ColumnStyle();
            columnStyle.setStyleClassName(newStyleName);
            // New styles start in header scope, so the preview applies them as a column style
            // class.
            columnStyle.setScope(ColumnStyleScope.ColumnHeader);
            columnStyles.add(columnStyle);

            // The selection fires the listener below, which opens the sheet and preview for the
            // new style.
            styles.getSelectionModel().select(columnStyle);
            // A fresh TableStyle built from the whole list signals the change to the property
            // item.
            setValue(new TableStyle(columnStyles));
        });

        Button removeBtn = new Button("Remove");
        removeBtn.setPrefWidth(200);
        removeBtn.disableProperty().bind(Bindings.isEmpty(styles.getSelectionModel().getSelectedItems()));
        removeBtn.setOnAction(e -> {
            // Copied because clearSelection below empties the live selected-items list.
            List<ColumnStyle> selected = new ArrayList<>(styles.getSelectionModel().getSelectedItems());
            TableStyle style = getValue();
            selected.forEach(s -> style.removeColumnStyle(s));
            // Clearing first makes the selection listener show the disabled placeholder sheet
            // before the styles leave the list.
            styles.getSelectionModel().clearSelection();
            columnStyles.removeAll(selected);
            setValue(new TableStyle(columnStyles));
        });

        Button extractCSSStyle = new Button("Exctract CSS Style", FontIcon.of(Dashicons.DOWNLOAD));
        extractCSSStyle.setPrefWidth(200);
        extractCSSStyle.disableProperty().bind(Bindings.isEmpty(styles.getSelectionModel().getSelectedItems()));
        extractCSSStyle.setOnAction(e -> {
            ColumnStyle selected = styles.getSelectionModel().getSelectedItem();
            if (selected == null) {
                return;
            }

            // A missing stylesheet is replaced outright; otherwise the style's CSS is appended
            // after a CRLF separator.
            if (table.getFXStylesheet() == null) {
                table.setFXStylesheet(selected.toStylesheet());
            } else {
                table.setFXStylesheet(table.getFXStylesheet() + "\r\n" + selected.toStylesheet());
            }

        });

        // The add and remove buttons are stacked at the top and the extract button sits at the
        // bottom.
        BorderPane buttonsBox = new BorderPane(new VBox(10, addBtn, removeBtn), null, null, extractCSSStyle, null);
        buttonsBox.setPadding(new Insets(0, 10, 10, 10));

        // Starts with the disabled placeholder sheet because nothing is selected yet.
        BorderPane propsEditorContainer = new BorderPane(createPropertySheet(null));
        BorderPane previewContainer = new BorderPane();
        // Each selection builds a fresh sheet bound to that style and attaches the change listener
        // only to its items; the replaced sheet is dropped together with its listeners.
        styles.getSelectionModel().selectedItemProperty().addListener((o, ov, nv) -> {
            PropertySheet sheet = createPropertySheet(nv);
            propsEditorContainer.setCenter(sheet);
            previewContainer.setCenter(createPreview(nv));

            // Sheet edits change the ColumnStyle in place, so the preview is rebuilt and a new
            // TableStyle is pushed to record the edit.
            InvalidationListener onChange = il -> {
                previewContainer.setCenter(createPreview(nv));
                setValue(new TableStyle(columnStyles));
            };

            // The cast relies on every item created in createPropertySheet being a PropertyItem.
            sheet.getItems().forEach(item -> ((PropertyItem) item).valueProperty().addListener(onChange));
        });

        // The preview takes all spare width.
        HBox.setHgrow(previewContainer, Priority.ALWAYS);
        HBox content = new HBox(10, buttonsBox, styles, propsEditorContainer, previewContainer);
        content.setPrefHeight(250);

        return content;
    }

    private PropertySheet createPropertySheet(ColumnStyle editStyle) {
        // With no style, a throwaway ColumnStyle backs a disabled sheet, so a blank editor can
        // show without touching a real style.
        ColumnStyle style = editStyle != null ? editStyle : new ColumnStyle();

        PropertySheet sheet = new PropertySheet();

        EnumPropertyItem<ColumnStyleScope> scopeItem = new EnumPropertyItem<ColumnStyleScope>("Scope", ColumnStyleScope.class, style.scopeProperty());
        scopeItem.setNullable(false);

        StringPropertyItem styleClassName = new StringPropertyItem("Style Class Name", style.styleClassNameProperty());
        styleClassName.setPromptText("example-column-class-name");
        // Rejects null and blank names.
        Validator nameV1 = Validators.<String>createValidator((o, ov, nv) -> {
            String value = nv;
            if (value == null || value.isBlank()) {
                return false;
            }
            return true;
        }, "Style class name must be not empty");
        Validator nameV2 = Validators.<String>createValidator((o, ov, nv) -> {
            // Requires at least two word characters or hyphens that begin and end with a word
            // character: "my-class" and "a_b" pass, while "a", "-a" and "a b" fail.
            return Pattern.matches("\\w(\\w|\\-)*\\w", nv);
        }, "Style class should not contain spezial caraters or whitespaces");
        styleClassName.setValidator(Validators.combine(nameV1, nameV2));

        PaintPropertyItem baseBackgroundColorItem = new PaintPropertyItem("Background Color", style.baseBackgroundColorProperty());
        BooleanPropertyItem gradientBackgroundColorItem = new BooleanPropertyItem("Gradien Background", style.gradientBackgroundProperty());
        PaintPropertyItem textColorItem = new PaintPropertyItem("Text Color", style.textColorProperty());
        BooleanPropertyItem textBoldItem = new BooleanPropertyItem("Bold Text", style.textBoldProperty());
        BooleanPropertyItem textItalicItem = new BooleanPropertyItem("Italic Text", style.textItalicProperty());

        sheet.getItems().addAll(scopeItem, styleClassName, baseBackgroundColorItem, gradientBackgroundColorItem, textColorItem, textBoldItem,
                textItalicItem);

        if (editStyle == null) {
            // Only the placeholder sheet is disabled.
            sheet.setDisable(true);
        }

        return sheet;
    }

    private VarTableView createPreview(ColumnStyle editStyle) {
        // The preview uses a throwaway Time table with an hourly raster, a time column and one
        // value column in bar, carrying only the edited style.
        Table tableConfig = new Table();
        tableConfig.setType(TableType.Time);
        tableConfig.setDefaultRaster(VirtualRaster.Hour);

        TableStyle style = new TableStyle();
        style.addColumnStyle(editStyle);
        tableConfig.setTableStyle(style);

        Column timeColumn = new Column();
        timeColumn.setName("Time");
        timeColumn.setHideMU(true);
        timeColumn.setType(ColumnType.VirtualZoneTimeID);
        tableConfig.getRootColumns().add(timeColumn);

        Column v1Column = new Column();
        v1Column.setName("Value 1");
        v1Column.setType(ColumnType.CustomData);
        v1Column.setMeasuringUnit(Pressure.BAR);
        v1Column.setPrefWidth(100);

        if (editStyle != null) {
            // Header scope sets the class on the value column; any other scope writes the class
            // name in quotes as a string literal cell style expression.
            if (editStyle.getScope() != ColumnStyleScope.ColumnHeader) {
                v1Column.setCellStyleClassExpression(String.format("\"%s\"", editStyle.getStyleClassName()));
            } else {
                v1Column.setColumnStyleClass(editStyle.getStyleClassName());
            }
        }

        tableConfig.getRootColumns().add(v1Column);

        VarTableView view = new VarTableView(tableConfig, new StructureObject(), getEditor().getScene().getWindow(), null);
        // Fixed sample values so the preview shows the style on real rows
        view.addOnLoadCustomColumnData(v1Column, (a, b, c, d, e, f) -> {
            SortedMap<Comparable<?>, IVarValue> values = new TreeMap<>();
            values.put(Instant.ofEpochMilli(0L), new VarValue(0L, 1.43, 1d, ValueSource.Archive));
            values.put(Instant.ofEpochMilli(Raster.Hour.toMilli()), new VarValue(Raster.Hour.toMilli(), 1.43, 1d, ValueSource.Archive));
            values.put(Instant.ofEpochMilli(Raster.Hour.toMilli() * 2), new VarValue(Raster.Hour.toMilli() * 2, 3.14, 1d, ValueSource.Archive));
            values.put(Instant.ofEpochMilli(Raster.Hour.toMilli() * 3), new VarValue(Raster.Hour.toMilli() * 3, 2.7, 1d, ValueSource.Archive));
            return values;
        });
        // Both range bounds are passed as null.
        view.loadData(new GlobalViewDateTimeRangeFilter(null, null));

        return view;
    }
}
