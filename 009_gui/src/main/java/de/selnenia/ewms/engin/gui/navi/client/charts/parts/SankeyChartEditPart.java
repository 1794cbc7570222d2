/*
 * Builds an Eclipse e4 editor part for a Sankey chart. postConstruct loads every chart group and
 * structure class as choice lists, plus the stored chart when it has an id. It then binds property
 * sheet items to the chart's JavaFX properties. The physical unit choice drives the measuring unit
 * choices and their prompt. The change and error flags guard save(), which commits through
 * SankeyChartDAO and refreshes the other Sankey chart parts. focus() hands the chart itself to the
 * preview part.
 */
package de.selnenia.ewms.engin.gui.navi.client.charts.parts;

import de.selnenia.ewms.core.charts.ChartGroup;
import de.selnenia.ewms.core.charts.SankeyChart;
import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.charts.ChartGroupDAO;
import de.selnenia.ewms.core.client.charts.SankeyChartDAO;
import de.selnenia.ewms.core.client.structure.StructureClassDAO;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.units.PhysicalUnit;
import de.selnenia.ewms.core.units.PhysicalUnitRegistry;
import de.selnenia.ewms.core.units.UsageDomains;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ui.fx.propertysheet.ChoicePropertyItem;
import de.selnenia.ui.fx.propertysheet.IntegerPropertyItem;
import de.selnenia.ui.fx.propertysheet.LocaleStringPropertyItem;
import de.selnenia.ui.fx.propertysheet.NumberPropertyItem;
import de.selnenia.ui.fx.propertysheet.PropertyItemsHelper;
import de.selnenia.ui.fx.validator.Validators;
import de.selnenia.ui.utils.e4.PartUtils;

import java.util.LinkedList;
import java.util.List;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.scene.control.Alert;
import javafx.scene.layout.BorderPane;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.controlsfx.control.PropertySheet;
import org.controlsfx.dialog.ExceptionDialog;
import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.di.Persist;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

/**
 * Edit part for sankey charts.
 *
 */
public class SankeyChartEditPart {

    /**
     * Injected chart. A null id means a new chart; otherwise postConstruct replaces it with the
     * stored version.
     */
    @Inject
    private SankeyChart chart;

    @Inject
    private MPart part;

    @Inject
    private EPartService partService;

    public final static String ID = "de.selnenia.ewms.engin.gui.partdescriptor.sankeychart";

    private final PropertySheet sheet = new PropertySheet();
    private final SimpleBooleanProperty hasChanges = new SimpleBooleanProperty(false);
    private final SimpleBooleanProperty hasErrors = new SimpleBooleanProperty(false);

    private NumberPropertyItem<Integer> idItem;

    @PostConstruct
    public void postConstruct(final BorderPane parent) {
        // Load current data.
        Transaction trx = Transactions.begin();
        // DAO results are copied into lists while the transaction is open, so they remain usable
        // as choices after it closes.
        List<ChartGroup> groups = new LinkedList<>();
        List<StructureClass> classes = new LinkedList<>();

        try {
            for (ChartGroup group : ChartGroupDAO.getAll(trx)) {
                groups.add(group);
            }
            for (StructureClass structureClass : StructureClassDAO.getAll(trx)) {
                classes.add(structureClass);
            }

            if (chart.getId() != null) {
                // Items bound below target this loaded instance, not the injected one.
                this.chart = SankeyChartDAO.get(trx, chart.getId());
            }
        } finally {
            Transactions.close(trx);
        }

        // Init properties for editing in the property sheet.
        idItem = new IntegerPropertyItem("Id", chart.idProperty());
        idItem.setReadOnly(true);
        // The group choice has no validator, unlike the structure class, which must be set.
        ChoicePropertyItem<ChartGroup> chartGroupItem =
                new ChoicePropertyItem("Group", chart.chartGroupProperty(), groups);
        ChoicePropertyItem<StructureClass> classItem =
                new ChoicePropertyItem("Structure Class", chart.structureClassProperty(), classes);
        classItem.setNullable(false);
        classItem.setValidator(Validators.createNotEmptyValidator("Structure Class must be set"));

        LocaleStringPropertyItem nameItem = new LocaleStringPropertyItem("Name", chart.nameProperty());
        nameItem.setValidator(Validators.createNotEmptyValidator("Nam must be not empty"));

        LocaleStringPropertyItem titleItem = new LocaleStringPropertyItem("Title", chart.titleProperty());

        ChoicePropertyItem<PhysicalUnit> puItem = new ChoicePropertyItem("Physical Unit", chart.physicalUnitProperty(),
                PhysicalUnitRegistry.getPhysicalUnits());
        puItem.setNullable(false);
        puItem.setValidator(Validators.createNotEmptyValidator("Physical Unit must be set"));

        // Without a physical unit the choice list starts empty, so a new chart offers no measuring
        // units until a physical unit is picked.
        @SuppressWarnings("unchecked")
        ChoicePropertyItem<MeasuringUnit> muItem = new ChoicePropertyItem("Default Measuring Unit",
                chart.defaultMeasuringUnitProperty(),
                chart.getPhysicalUnit() == null ? new LinkedList<>() : chart.getPhysicalUnit().getMeasuringUnits());
        // The prompt shows the physical unit's measuring unit for the DEFAULT usage domain.
        if (chart.getPhysicalUnit() != null) {
            muItem.setPromptText(
                    String.format("Default: %s", chart.getPhysicalUnit().getMeasuringUnit(UsageDomains.DEFAULT)));
        }

        // Changing the physical unit replaces the choices with the new unit's measuring units and
        // updates the prompt. Clearing it leaves an empty list and no prompt.
        puItem.valueProperty().addListener((ChangeListener<PhysicalUnit>) (o, ov, nv) -> {
            muItem.setChoices(nv == null ? new LinkedList<>() : nv.getMeasuringUnits());
            if (nv != null) {
                muItem.setPromptText(String.format("Default: %s", nv.getMeasuringUnit(UsageDomains.DEFAULT)));
            } else {
                muItem.setPromptText(null);
            }
        });

        IntegerPropertyItem<Integer> visualOrderPositionItem =
                new IntegerPropertyItem("Visual Order Position", chart.visualOrderPositionProperty());

        // Every item is added before the flags are bound below, so changes and errors in each one
        // count.
        sheet.getItems().addAll(new PropertySheet.Item[] {idItem, chartGroupItem, classItem, nameItem, titleItem,
                puItem, muItem, visualOrderPositionItem});

        hasChanges.bind(PropertyItemsHelper.createHasChangesProperty(sheet.getItems()));
        hasErrors.bind(PropertyItemsHelper.createHasErrorsProperty(sheet.getItems()));
        parent.setCenter(sheet);

        // The part's dirty state follows hasChanges, which lets the workbench trigger save().
        hasChanges.addListener((ChangeListener<Boolean>) (o, ov, nv) -> {
            part.setDirty(nv);
        });

        this.part.setLabel(String.format("Sankey Chart: %s", chart.toString()));
        this.focus();
    }

    /**
     * Save the changes of the chart.
     */
    @Persist
    public void save() {
        // Saving skips unchanged data, warns and aborts when any item has errors, and otherwise
        // writes in its own transaction.
        if (hasChanges.get() == false) {
            // Nothing to do.
            return;
        }
        if (hasErrors.get() == true) {
            // We have errors, show a dialog and don't save.
            Alert alert = new Alert(Alert.AlertType.WARNING);
            alert.setContentText(String.format("Cannot save %s. Fix errors first.", chart.toString()));
            alert.showAndWait();
            return;
        }
        Transaction trx = Transactions.begin();
        try {
            // The returned id is written back through the item, so a newly created chart shows its
            // stored id.
            idItem.setValue(SankeyChartDAO.saveOrUpdate(trx, chart));
            Transactions.commitSync(trx);
            // Resetting change tracking makes the saved values the baseline again, so hasChanges
            // turns false.
            PropertyItemsHelper.resetHasChangesProperties(sheet.getItems());
            part.setDirty(false);
            this.part.setLabel(chart.toString());
            EnginPartUtils.refreshItems(chart, part);
        } catch (DAOOperationException exc) {
            // On failure the transaction is rolled back and an exception dialog is shown. The
            // return skips refreshing other parts, while finally still closes the transaction.
            Transactions.rollback(trx);
            ExceptionDialog dlg = new ExceptionDialog(exc);
            dlg.setContentText("Error saving sankey chart group");
            dlg.show();
            return;
        } finally {
            Transactions.close(trx);
        }
        // Other open Sankey chart parts are refreshed to show the saved data.
        PartUtils.refreshParts(partService, SankeyChart.class);
        this.part.setLabel(String.format("Sankey Chart: %s", chart.toString()));
    }

    @PreDestroy
    protected void close() {
        // The dirty state is cleared when the part is disposed.
        part.setDirty(false);
    }

    @Focus
    public void focus() {
        // The preview part is shown only when it lives in a different container than this editor.
        // Unlike the 3D series editor, this part previews the edited object itself.
        MPart part = partService.findPart("de.selnenia.ewms.engin.gui.bottom.preview");
        if (!part.getParent().equals(this.part.getParent())) {
            partService.showPart(part, EPartService.PartState.VISIBLE);
        }
        part.getContext().set("preview-object", chart);
    }

}
