/*
 * At startup, loads the user's stored time range filter preference in a short transaction and
 * replaces its from and to phase references with copies fetched by id. If none is stored, it
 * builds a default global-view date filter instead, and puts the resulting filter into the Eclipse
 * context under ITimeRangeFilter. The hook then registers an FXPartService that shows content in a
 * generic editor part and sets the default converter for DateTimePicker. The transaction is closed
 * before the default filter is built and the filter created.
 */
package de.selnenia.ewms.gui.lifecycle;

import de.selnenia.ewms.core.client.preferences.ServerDAO;
import de.selnenia.ewms.core.client.time.TimeRangeFilterPreferenceDAO;
import de.selnenia.ewms.core.client.time.TimelinePhaseDAO;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.time.ITimeRangeFilter;
import de.selnenia.ewms.core.time.TimeRangeFilterPreference;
import de.selnenia.ewms.core.time.TimeRangeFilterType;
import de.selnenia.ewms.core.virtualtime.VirtualRaster;
import de.selnenia.ewms.core.virtualtime.VirtualZone;
import de.selnenia.ewms.gui.model.ILifeCycleHook;
import de.selnenia.ewms.gui.toolbar.TimeRangeFilterEditor;
import de.selnenia.ui.fx.controls.DateTimePicker;
import de.selnenia.ui.fx.e4.FXPartService;
import de.selnenia.ui.utils.e4.NamedContextValue;
import de.selnenia.ui.utils.e4.PartUtils;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import javafx.scene.Node;
import javafx.stage.Stage;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.model.application.MApplication;
import org.osgi.service.component.annotations.Component;

@Component
@SuppressWarnings({ "unused" })
public class InitializeContextHook implements ILifeCycleHook {
    @Override
    public int getPriority() {
        // Same value that InitializePhysicalUnitsHook returns.
        return Integer.MIN_VALUE;
    }

    @Override
    public String getJobName() {
        return "Initialize context";
    }

    @Override
    public HookResult hook(IEclipseContext context, Stage loaderStage) throws Exception {
        // load the stored time range filter preference of the user
        Transaction trx = de.selnenia.ewms.core.client.Transactions.begin();
        // Declared outside the try so the loaded preference stays usable after the transaction is
        // closed.
        TimeRangeFilterPreference timeRangeFilterPrefs = null;
        try {
            timeRangeFilterPrefs = TimeRangeFilterPreferenceDAO.getUserPreferences(trx);
            if (timeRangeFilterPrefs != null) {
                // A phase that is set is replaced by the object TimelinePhaseDAO returns for its
                // id, read in the same transaction, while null phases stay null.
                if (timeRangeFilterPrefs.getPhaseFrom() != null) {
                    timeRangeFilterPrefs.setPhaseFrom(
                            TimelinePhaseDAO.get(trx, timeRangeFilterPrefs.getPhaseFrom().getId()));
                }
                if (timeRangeFilterPrefs.getPhaseTo() != null) {
                    timeRangeFilterPrefs.setPhaseTo(
                            TimelinePhaseDAO.get(trx, timeRangeFilterPrefs.getPhaseTo().getId()));
                }
            }
        } finally {
            // Runs even when a DAO call throws, and because there is no catch that exception
            // leaves hook.
            de.selnenia.ewms.core.client.Transactions.close(trx);
        }

        // Any exception while building the default or creating the filter is swallowed, so the
        // context then gets no ITimeRangeFilter from this hook and startup still continues.
        try{
            // Default filter when nothing is stored: type GlobalView_Date, with dateFrom set to
            // the local date of the server's global view range start as converted through
            // VirtualZone.
            if (timeRangeFilterPrefs == null) {
                timeRangeFilterPrefs = new TimeRangeFilterPreference();
                timeRangeFilterPrefs.setType(TimeRangeFilterType.GlobalView_Date);
                timeRangeFilterPrefs.setDateFrom(VirtualZone.INSTANCE.getOffsetDateTime(ServerDAO.getGlobalViewTimeRange().getFrom()).toLocalDate());
            }

            ITimeRangeFilter trf = TimeRangeFilterEditor.	createFilter(timeRangeFilterPrefs);
            context.set(ITimeRangeFilter.class,trf);
        } catch (Exception e){
            // ignore
        }

        // register FXPartService
        context.set(FXPartService.class, new FXPartService() {
            @Override
            public void showPart(String targetPartStackId, boolean replaceUndirtyParts,
                                 Node content)
            {
                // Every call uses the fixed editors part stack and generic content descriptor
                // whatever targetPartStackId is, and hands the node over under the context name
                // "generic-content-node".
                PartUtils.showOrReplacePartWithNamedContext("de.selnenia.ewms.gui.partstack.editors",
                        "de.selnenia.ewms.gui.partdescriptor.genericcontent",
                        context.get(MApplication.class),
                        replaceUndirtyParts,
                        new NamedContextValue("generic-content-node", content));
            }
        });

        // Turns a picked date into a date-time: the date at midnight in the system zone becomes an
        // instant, VirtualRaster.Day gives the end of that day's raster, and the result is
        // converted back to local time in the system zone.
        DateTimePicker.setDefaultDateConverter(ld -> {
            ZonedDateTime zdt = ZonedDateTime.of(ld, LocalTime.of(0,0), ZoneId.systemDefault());
            LocalDateTime ldt = LocalDateTime.ofInstant(VirtualRaster.Day.getRasterEnd(zdt.toInstant()), ZoneId.systemDefault());
            return ldt; });

        return CONTINUE;
    }

}
