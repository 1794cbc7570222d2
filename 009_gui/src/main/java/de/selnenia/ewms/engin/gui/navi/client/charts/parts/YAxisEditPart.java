/*
 * Shows one Y axis of a chart in an editor part, as a property sheet, and writes it back to the
 * store. postConstruct must run first: it reloads the axis and its chart in one read transaction,
 * builds the sheet items, and binds hasChanges and hasErrors to them. save reads those two flags,
 * stores the axis, and pushes the returned id into idItem. hasChanges drives the part's dirty
 * marker. focus points the shared preview part at the axis's chart.
 */
package de.selnenia.ewms.engin.gui.navi.client.charts.parts;

import de.selnenia.ewms.core.charts.Chart2D;
import de.selnenia.ewms.core.charts.RendererType;
import de.selnenia.ewms.core.charts.YAxis;
import de.selnenia.ewms.core.charts.YAxisLocation;
import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.charts.ChartDAO;
import de.selnenia.ewms.core.client.charts.YAxisDAO;
import de.selnenia.ewms.core.client.structure.StructureClassDAO;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.units.PhysicalUnit;
import de.selnenia.ewms.core.units.PhysicalUnitRegistry;
import de.selnenia.ewms.engin.gui.services.EnginPartUtils;
import de.selnenia.ui.controlsfx.propertysheet.SeparatorItem;
import de.selnenia.ui.fx.propertysheet.ChoicePropertyItem;
import de.selnenia.ui.fx.propertysheet.EnumPropertyItem;
import de.selnenia.ui.fx.propertysheet.IntegerPropertyItem;
import de.selnenia.ui.fx.propertysheet.LocaleStringPropertyItem;
import de.selnenia.ui.fx.propertysheet.NumberPropertyItem;
import de.selnenia.ui.fx.propertysheet.PaintPropertyItem;
import de.selnenia.ui.fx.propertysheet.PropertyItemsHelper;
import de.selnenia.ui.fx.validator.Validators;
import de.selnenia.ui.utils.e4.PartUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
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

public class YAxisEditPart
{

    public static final String ID = "de.selnenia.ewms.engin.gui.partdescriptor.yaxis";

    /**
     * Injected axis. When it has an id, postConstruct swaps it for the stored copy, so every
     * property item edits that reloaded instance and not the injected one.
     */
    @Inject
    private YAxis yAxis;

    @Inject
    private MPart part;

    @Inject
    private EPartService partService;

    private final PropertySheet sheet = new PropertySheet();

    /**
     * True while any sheet item differs from its starting value. It is bound in postConstruct, and
     * a listener mirrors it into part.setDirty.
     */
    private final SimpleBooleanProperty hasChanges = new SimpleBooleanProperty(false);

    /**
     * True while any item's validator reports a problem. save refuses to write while it is set.
     */
    private final SimpleBooleanProperty hasErrors = new SimpleBooleanProperty(false);

    /**
     * Kept as a field so save can write the id returned by saveOrUpdate back into the sheet.
     */
    private NumberPropertyItem<Integer> idItem;

    @PostConstruct
    public void postConstruct(final BorderPane parent)
    {
        // Only reads happen here, so the transaction is closed in finally without a commit, even
        // when a DAO call throws.
        Transaction trx = Transactions.begin();
        try
        {
            // A null id means an axis not yet stored, so the injected object is kept, but its
            // chart is still reloaded below.
            if (yAxis.getId() != null)
            {
                yAxis = YAxisDAO.get(trx, yAxis.getId());
            }
            // The chart is reloaded by id for new axes as well, so getChart() must already be
            // non-null when the part is created.
            yAxis.setChart(ChartDAO.get(trx, yAxis.getChart().getId()));
        }

        finally
        {
            Transactions.close(trx);
        }

        // The id comes from the store through save, so the user may not edit it.
        idItem = new IntegerPropertyItem("Id", yAxis.idProperty());
        idItem.setReadOnly(true);

        ChoicePropertyItem<Chart2D> chartItem = new ChoicePropertyItem<>("Chart", yAxis.chartProperty());

        EnumPropertyItem<RendererType> defaultRendererItem = new EnumPropertyItem<>("Default Renderer", RendererType.class, yAxis.defaultRendererTypeProperty());
        defaultRendererItem.setNullable(false);
        defaultRendererItem.setValidator(Validators.createNotEmptyValidator("Default Renderer Type must be set"));

        LocaleStringPropertyItem titleItem = new LocaleStringPropertyItem("Title", yAxis.titleProperty());
        titleItem.setValidator(Validators.createNotEmptyValidator("Title cannot be empty"));

        ChoicePropertyItem<PhysicalUnit> physicalUnitItem = new ChoicePropertyItem<>("Physical Unit", yAxis.physicalUnitProperty(), PhysicalUnitRegistry.getPhysicalUnits());
        physicalUnitItem.setNullable(false);
        physicalUnitItem.setValidator(Validators.createNotEmptyValidator("Physical Untit must be set"));

        // The starting choices are empty when no physical unit is set; otherwise they are that
        // unit's measuring units.
        Collection<MeasuringUnit> availableUnits = new ArrayList<>();
        if (yAxis.getPhysicalUnit() != null)
        {
            availableUnits = yAxis.getPhysicalUnit().getMeasuringUnits();
        }
        ChoicePropertyItem<MeasuringUnit> measuringUnitItem = new ChoicePropertyItem<>("Default Measuring Unit", yAxis.defaultMeasuringUnitProperty(), availableUnits);
        // offer only the measuring units of the currently selected physical unit
        yAxis.physicalUnitProperty().addListener((ChangeListener<PhysicalUnit>) (o, ov, nv) -> {
            // Each change gets a fresh list, and a null selection clears the choices.
            measuringUnitItem.setChoices(nv == null ? new ArrayList<>() : new ArrayList<>(nv.getMeasuringUnits()));
        });

        EnumPropertyItem<YAxisLocation> axisLocationItem = new EnumPropertyItem<>("Location", YAxisLocation.class, yAxis.axisLocationProperty());
        axisLocationItem.setNullable(false);

        PaintPropertyItem colorItem = new PaintPropertyItem("Color", yAxis.colorProperty());
        IntegerPropertyItem<Integer> visualOrderPositionItem = new IntegerPropertyItem("Visual Order Position", yAxis.visualOrderPositionProperty());

        // The order here is the display order. The separator splits the data fields from the
        // appearance fields.
        sheet.getItems().addAll(idItem, chartItem, defaultRendererItem, titleItem, physicalUnitItem, measuringUnitItem, new SeparatorItem(), colorItem, axisLocationItem, visualOrderPositionItem);
        // Both flags are derived from the items added just above, so this must follow the addAll.
        hasChanges.bind(PropertyItemsHelper.createHasChangesProperty(sheet.getItems()));
        hasErrors.bind(PropertyItemsHelper.createHasErrorsProperty(sheet.getItems()));
        parent.setCenter(sheet);

        // Registered after the bind, so the dirty marker follows every later edit and starts out
        // clean.
        hasChanges.addListener((ChangeListener<Boolean>) (o, ov, nv) -> part.setDirty(nv));
        // Called directly so the preview shows the chart as soon as the part is built, not only on
        // a later focus event.
        focus();
    }

    public List<StructureObject> getAllowedParents(Transaction trx, StructureClass structureClass)
    {
        // Wraps the DAO's array in a fixed-size list.
        return Arrays.asList(StructureClassDAO.getAllowedParentObjects(trx, structureClass.getId()));
    }

    @Persist
    public void save()
    {
        // With nothing edited, no transaction is opened and no dialog is shown.
        if (!hasChanges.get())
        {
            return;
        }

        // Validation errors block the save. The user gets a warning naming the axis and nothing is
        // written.
        if (hasErrors.get())
        {
            final Alert alert = new Alert(Alert.AlertType.WARNING);
            alert.setContentText(String.format("Cannot save %s. Fix errors first.", yAxis.toString()));
            alert.showAndWait();
            return;
        }

        Transaction trx = Transactions.begin();
        try
        {
            // saveOrUpdate returns the axis id, which is new on a first insert. Setting it here
            // makes the sheet show it.
            idItem.setValue(YAxisDAO.saveOrUpdate(trx, yAxis));
            Transactions.commitSync(trx);

            // The change markers are reset only after the commit succeeds, so a failed save leaves
            // the part dirty.
            PropertyItemsHelper.resetHasChangesProperties(sheet.getItems());
            part.setDirty(false);

            part.setLabel(yAxis.toString());
            EnginPartUtils.refreshItems(yAxis, part);
        }
        catch (DAOOperationException exc)
        {
            // On a DAO failure the transaction is rolled back and the error is shown. The early
            // return skips the refresh below, while finally still closes the transaction.
            Transactions.rollback(trx);
            ExceptionDialog dlg = new ExceptionDialog(exc);
            dlg.setContentText("Error saving Y-Axis");
            dlg.show();
            return;
        }
        finally
        {
            Transactions.close(trx);
        }

        // Reached only after a successful commit. It refreshes the other parts that show Y axes.
        PartUtils.refreshParts(partService, YAxis.class);

    }

    @PreDestroy
    protected void close()
    {
        // The dirty flag is cleared when the part is disposed, whether or not it was saved.
        part.setDirty(false);
    }

    @Focus
    public void focus()
    {
        // The preview part is looked up by id and is expected to exist. It is shown only when it
        // sits in a different container than this editor, because showing it in the same container
        // would switch that container away from this editor.
        MPart part = partService.findPart("de.selnenia.ewms.engin.gui.bottom.preview");
        if (!part.getParent().equals(this.part.getParent()))
        {
            partService.showPart(part, EPartService.PartState.VISIBLE);
        }
        // The preview gets the axis's chart, not the axis itself, through this context key.
        part.getContext().set("preview-object", yAxis.getChart());
    }

}
