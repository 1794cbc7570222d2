/*
 * Builds an Eclipse e4 editor part for a 3D function series: it loads the series and its chart in
 * one transaction and shows the series' fields in a ControlsFX property sheet bound to the series'
 * JavaFX properties. postConstruct must run first, because it fills the sheet and binds the change
 * and error flags that save() checks. It also keeps the part's dirty state equal to the change
 * flag. save() writes the series through its DAO and then refreshes the 3D chart parts. focus()
 * points the shared preview part at the series' chart.
 */
package de.selnenia.ewms.engin.gui.navi.client.charts.parts;

import de.selnenia.ewms.core.charts.Chart3D;
import de.selnenia.ewms.core.charts.Chart3DWAxisType;
import de.selnenia.ewms.core.charts.FunctionSeries3D;
import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.charts.Chart3DDAO;
import de.selnenia.ewms.core.client.charts.FunctionSeries3DDAO;
import de.selnenia.ewms.core.client.structure.PropertyDAO;
import de.selnenia.ewms.core.client.structure.PropertyGroupDAO;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.structure.Property;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ewms.gui.dialogs.DialogFactory;
import de.selnenia.ui.fx.propertysheet.ChoicePropertyItem;
import de.selnenia.ui.fx.propertysheet.IntegerPropertyItem;
import de.selnenia.ui.fx.propertysheet.LocaleStringPropertyItem;
import de.selnenia.ui.fx.propertysheet.NumberPropertyItem;
import de.selnenia.ui.fx.propertysheet.PaintPropertyItem;
import de.selnenia.ui.fx.propertysheet.PropertyItemsHelper;
import de.selnenia.ui.fx.propertysheet.StringPropertyItem;
import de.selnenia.ui.fx.validator.Validators;
import de.selnenia.ui.utils.e4.PartUtils;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javafx.beans.Observable;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.scene.control.Alert;
import javafx.scene.layout.BorderPane;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.controlsfx.control.PropertySheet;
import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.di.Persist;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

/**
 * Edit part for 3D function series.
 *
 */
public class FunctionSeries3DEditPart {

    /**
     * Injected series. If it carries an id, postConstruct swaps it for the stored copy; otherwise
     * it is edited as a new, unsaved object.
     */
    @Inject
    private FunctionSeries3D series;

    @Inject
    private MPart part;

    @Inject
    private EPartService partService;

    public final static String ID = "de.selnenia.ewms.engin.gui.partdescriptor.functionseries3d";

    /**
     * hasChanges and hasErrors are bound in postConstruct to flags aggregated over every sheet
     * item, so save() can only rely on them after postConstruct has run.
     */
    private final PropertySheet sheet = new PropertySheet();
    private final SimpleBooleanProperty hasChanges = new SimpleBooleanProperty(false);
    private final SimpleBooleanProperty hasErrors = new SimpleBooleanProperty(false);

    /**
     * Kept as a field so save() can push the id returned by saveOrUpdate into the sheet, which
     * shows the id a new series receives.
     */
    private NumberPropertyItem<Integer> idItem;

    @PostConstruct
    public void postConstruct(final BorderPane parent) {
        // Load current data and supplementary information.
        Transaction trx = Transactions.begin();
        List<Property> functionProperties = new LinkedList<>();

        try {

            // Load the series that we want to edit (if it already exists).
            if (series.getId() != null) {
                // Replacing the injected object here means every item bound below edits the loaded
                // instance.
                series = FunctionSeries3DDAO.get(trx, series.getId());
            }

            // Each series is only usable in one particular chart, so initialize the chart and
            // get a list of all possible properties.
            series.setChart(Chart3DDAO.get(trx, series.getChart().getId()));

            // Only properties of the formula type that belong to the chart's data structure class
            // are offered as Z and W function choices. The chart must therefore be loaded first.
            functionProperties.addAll(Arrays.asList(PropertyDAO.get(trx, series.getChart().getDataStructureClass(),
                    "de.selnenia.ewms.core.structure.propertytypes.formula")));

            for (Property p : functionProperties) {
                // Groups are fetched while the transaction is still open, because the choice text
                // callbacks below read each property's group name.
                p.setGroup(PropertyGroupDAO.get(trx, p.getGroup().getKey()));
            }

        } finally {
            // Loading only reads data, so the transaction is closed without a commit.
            Transactions.close(trx);
        }

        // Initialize all properties for editing in the property sheet.
        idItem = new IntegerPropertyItem("Id", series.idProperty());
        // The id comes from the DAO on save and is shown but not editable.
        idItem.setReadOnly(true);

        ChoicePropertyItem<Chart3D> chartItem = new ChoicePropertyItem("Chart", series.chartProperty());

        LocaleStringPropertyItem titleItem = new LocaleStringPropertyItem("Title", series.titleProperty());
        titleItem.setValidator(Validators.createNotEmptyValidator("Title must be not empty"));

        PaintPropertyItem defaultColorItem = new PaintPropertyItem("Default Color", series.defaultColorProperty());

        IntegerPropertyItem<Integer> visualOrderPositionItem = new IntegerPropertyItem("Visual Order Position",
                series.visualOrderPositionProperty());

        // This choice is mandatory: it is not nullable and has a not-empty validator, unlike the
        // optional W choice below.
        ChoicePropertyItem<Property> yPropertyItem = new ChoicePropertyItem("Z=F(x,w) Property",
                series.zFunctionPropertyProperty(), functionProperties);
        // Choices are labelled as the group's local name, a slash, then the property's local name.
        yPropertyItem.setTextCallback((p) -> {
            return String.format("%s / %s", ((Property) p).getGroup().getLocalName(), ((Property) p).getLocalName());
        });
        yPropertyItem.setNullable(false);
        yPropertyItem.setValidator(Validators.createNotEmptyValidator());

        // The W choice may stay empty. Picking one makes the Z-axis parameter required through the
        // validator below.
        ChoicePropertyItem<Property> wPropertyItem = new ChoicePropertyItem("W=F(x,y,z) Property",
                series.wFunctionPropertyProperty(), functionProperties);
        wPropertyItem.setTextCallback((p) -> {
            return String.format("%s / %s", ((Property) p).getGroup().getLocalName(), ((Property) p).getLocalName());
        });

        StringPropertyItem xAxisParamItem = new StringPropertyItem("X-Axis Parameter", series.xAxisParameterProperty());
        xAxisParamItem.setValidator(Validators.createNotEmptyValidator());

        // The unit choices for each axis come from the chart's physical unit for that axis, so a
        // series can only pick units of its chart's axis.
        ChoicePropertyItem<MeasuringUnit> xAxisMUItem = new ChoicePropertyItem("X-Axis  Measuring Unit",
                series.xAxisMUProperty(), series.getChart().getXAxisPhysicalUnit().getMeasuringUnits());
        xAxisMUItem.setNullable(false);
        xAxisMUItem.setValidator(Validators.createNotEmptyValidator());

        StringPropertyItem yAxisParamItem = new StringPropertyItem("Y-Axis Parameter", series.yAxisParameterProperty());
        yAxisParamItem.setValidator(Validators.createNotEmptyValidator());

        ChoicePropertyItem<MeasuringUnit> yAxisMUItem = new ChoicePropertyItem("Y-Axis  Measuring Unit",
                series.yAxisMUProperty(), series.getChart().getYAxisPhysicalUnit().getMeasuringUnits());
        yAxisMUItem.setNullable(false);
        yAxisMUItem.setValidator(Validators.createNotEmptyValidator());

        StringPropertyItem zAxisParamItem = new StringPropertyItem("Z-Axis Parameter", series.zAxisParameterProperty());
        // The validator ignores its arguments and reads the series directly. It fails only when a
        // W property is set and the Z parameter is null or empty: W set with Z "" gives false, and
        // W null gives true whatever Z holds.
        zAxisParamItem.setValidator(Validators.createValidator((isValid, oldValue, newValue) -> {
            if ((series.getWFunctionProperty() != null)
                    && ((series.getZAxisParameter() == null) || series.getZAxisParameter().isEmpty())) {
                return false;
            } else {
                return true;
            }
        }, Validators.DEFAULT_EMPTY_MESSAGE));

        ChoicePropertyItem<MeasuringUnit> zAxisMUItem = new ChoicePropertyItem("Z-Axis  Measuring Unit",
                series.zAxisMUProperty(), series.getChart().getZAxisPhysicalUnit().getMeasuringUnits());
        zAxisMUItem.setNullable(false);
        zAxisMUItem.setValidator(Validators.createNotEmptyValidator());

        // The Z-axis parameter is required if a W-function is provided. Revalidate Z-axis parameter
        // if W-function changes.
        wPropertyItem.valueProperty().addListener((Observable o) -> {
            zAxisParamItem.forceValidate();
        });

        // All items are added before the flags are bound below, so the aggregated flags cover each
        // of them.
        sheet.getItems().addAll(new PropertySheet.Item[] {idItem, chartItem, titleItem, defaultColorItem,
                visualOrderPositionItem, yPropertyItem, wPropertyItem, xAxisParamItem, xAxisMUItem, yAxisParamItem,
                yAxisMUItem, zAxisParamItem, zAxisMUItem});

        // If our chart has a variable W-axis, add the W-axis physical unit here. It depends on the
        // chart type.
        if (series.getChart().getWAxisType() == Chart3DWAxisType.Variable) {
            // Added only for charts whose W-axis type is Variable. It comes before the flag
            // binding, so it also counts toward changes and errors.
            ChoicePropertyItem<MeasuringUnit> wAxisMUItem = new ChoicePropertyItem("W-Axis Measuring Unit",
                    series.wAxisMUProperty(), series.getChart().getWAxisPhysicalUnit().getMeasuringUnits());
            wAxisMUItem.setNullable(false);
            wAxisMUItem.setValidator(Validators.createNotEmptyValidator());
            sheet.getItems().add(wAxisMUItem);
        }

        // Binding after the list is complete lets both flags take every item into account,
        // including the optional W-axis unit.
        hasChanges.bind(PropertyItemsHelper.createHasChangesProperty(sheet.getItems()));
        hasErrors.bind(PropertyItemsHelper.createHasErrorsProperty(sheet.getItems()));
        parent.setCenter(sheet);

        hasChanges.addListener((ChangeListener<Boolean>) (o, ov, nv) -> {
            // Keeping the dirty state equal to hasChanges is what lets the workbench offer save
            // for this part.
            part.setDirty(nv);
        });

        this.part.setLabel(String.format("3D Function Series: %s", series.toString()));
        // Calling focus here shows the chart in the preview as soon as the editor opens.
        this.focus();
    }

    /**
     * Save the changes of the series.
     */
    @Persist
    public void save() {
        // The save runs in three steps: unchanged data returns at once, data with validation
        // errors shows a warning and aborts, and anything else is written in its own transaction.
        if (hasChanges.get() == false) {
            // Nothing to do.
            return;
        }
        if (hasErrors.get() == true) {
            // We have errors, show a dialog and don't save.
            Alert alert = new Alert(Alert.AlertType.WARNING);
            alert.setContentText(String.format("Cannot save %s. Fix errors first.", series.toString()));
            alert.showAndWait();
            return;
        }
        Transaction trx = Transactions.begin();
        try {
            // saveOrUpdate returns the stored id. Setting it through the item updates both the
            // sheet and the bound series property.
            idItem.setValue(FunctionSeries3DDAO.saveOrUpdate(trx, series));
            Transactions.commitSync(trx);
            // Resetting change tracking makes the saved values the new baseline, so hasChanges
            // drops back to false.
            PropertyItemsHelper.resetHasChangesProperties(sheet.getItems());
            part.setDirty(false);
            part.setLabel(series.toString());
            EnginPartUtils.refreshItems(series, part);
        } catch (DAOOperationException exc) {
            // On a DAO failure the transaction is rolled back, an exception dialog opens over the
            // sheet's window, and the early return skips the part refresh. The finally block still
            // closes the transaction.
            Transactions.rollback(trx);
            DialogFactory.showExceptionDialog("Save chart", exc, sheet.getScene().getWindow());
            return;
        } finally {
            Transactions.close(trx);
        }
        // The chart parts are refreshed so they pick up the changed series.
        PartUtils.refreshParts(partService, Chart3D.class);
        this.part.setLabel(String.format("3D Function Series: %s", series.toString()));
    }

    @PreDestroy
    protected void close() {
        // The dirty state is cleared when the part is disposed.
        part.setDirty(false);
    }

    @Focus
    public void focus() {
        // Looks up the shared bottom preview part and makes it visible only when it sits in a
        // different container than this editor. It then publishes the series' chart under the
        // "preview-object" context key.
        MPart part = partService.findPart("de.selnenia.ewms.engin.gui.bottom.preview");
        if (!part.getParent().equals(this.part.getParent())) {
            partService.showPart(part, EPartService.PartState.VISIBLE);
        }
        part.getContext().set("preview-object", series.getChart());
    }
}
