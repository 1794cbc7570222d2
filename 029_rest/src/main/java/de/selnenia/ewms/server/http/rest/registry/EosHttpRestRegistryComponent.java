/*
 * Collects the JAX-RS resource classes of the REST layer into one fixed array and publishes it as
 * an OSGi declarative-services component behind IEosHttpRestRegistryComponent. Nothing is computed
 * at runtime: the array is built once when the class is initialised, and getRegistry hands out
 * that same array on every call. Each entry is a Class object, not an instance, so whoever
 * consumes the registry decides how and when the resources are instantiated. The resource classes
 * shown alongside carry their own @Path and @Secured annotations, which give each class its URL
 * prefix and security marker once it is registered.
 */
package de.selnenia.ewms.server.http.rest.registry;

import de.selnenia.ewms.server.http.rest.IEosHttpRestRegistryComponent;
import de.selnenia.ewms.server.http.rest.auth.UserRestService;
import de.selnenia.ewms.server.http.rest.characteristics.Characteristic2DInstanceRestService;
import de.selnenia.ewms.server.http.rest.characteristics.Characteristic2DRestService;
import de.selnenia.ewms.server.http.rest.characteristics.Characteristic2DRolesRestService;
import de.selnenia.ewms.server.http.rest.characteristics.Characteristic3DInstanceRestService;
import de.selnenia.ewms.server.http.rest.characteristics.Characteristic3DRestService;
import de.selnenia.ewms.server.http.rest.characteristics.Characteristic3DRolesRestService;
import de.selnenia.ewms.server.http.rest.charts.AxisViewPrefsRestService;
import de.selnenia.ewms.server.http.rest.charts.Characteristic2DSeriesRestService;
import de.selnenia.ewms.server.http.rest.charts.Characteristic3DSeriesRestService;
import de.selnenia.ewms.server.http.rest.charts.Chart2DRestService;
import de.selnenia.ewms.server.http.rest.charts.Chart2DViewPrefsRestService;
import de.selnenia.ewms.server.http.rest.charts.Chart3DRestService;
import de.selnenia.ewms.server.http.rest.charts.Chart3DViewPrefsRestService;
import de.selnenia.ewms.server.http.rest.charts.ChartGroupRestService;
import de.selnenia.ewms.server.http.rest.charts.FunctionSeries3DRestService;
import de.selnenia.ewms.server.http.rest.charts.SankeyChartRestService;
import de.selnenia.ewms.server.http.rest.charts.SankeyNodeRestService;
import de.selnenia.ewms.server.http.rest.charts.Series2DViewPrefsRestService;
import de.selnenia.ewms.server.http.rest.charts.SeriesGroupRestService;
import de.selnenia.ewms.server.http.rest.charts.VarSeries2DRestService;
import de.selnenia.ewms.server.http.rest.charts.VarSeries3DRestService;
import de.selnenia.ewms.server.http.rest.charts.YAxisRestService;
import de.selnenia.ewms.server.http.rest.config.ServerConfigRestService;
import de.selnenia.ewms.server.http.rest.datasource.DataGroupRestService;
import de.selnenia.ewms.server.http.rest.datasource.DataSourceAltRestService;
import de.selnenia.ewms.server.http.rest.datasource.DataSourceRestService;
import de.selnenia.ewms.server.http.rest.dataview.ViewNodeRestService;
import de.selnenia.ewms.server.http.rest.dataview.ViewPerspectiveRestService;
import de.selnenia.ewms.server.http.rest.events.EventActionRestService;
import de.selnenia.ewms.server.http.rest.events.EventRestService;
import de.selnenia.ewms.server.http.rest.export.ExportDataProfileRestService;
import de.selnenia.ewms.server.http.rest.graph.GraphChartRestService;
import de.selnenia.ewms.server.http.rest.locale.LocaleDefinitionRestService;
import de.selnenia.ewms.server.http.rest.log.LogMessageRestService;
import de.selnenia.ewms.server.http.rest.measurements.MeasurementsRestService;
import de.selnenia.ewms.server.http.rest.notes.NoteRestService;
import de.selnenia.ewms.server.http.rest.preferences.PreferencesRestService;
import de.selnenia.ewms.server.http.rest.preferences.ServerRestService;
import de.selnenia.ewms.server.http.rest.preferences.UserContentViewPreferenceRestService;
import de.selnenia.ewms.server.http.rest.rawvalues.RawValuesDBRestService;
import de.selnenia.ewms.server.http.rest.rawvalues.RawValuesViewFutureTimeRangeRestService;
import de.selnenia.ewms.server.http.rest.rawvalues.RawValuesViewRestService;
import de.selnenia.ewms.server.http.rest.report.ReportProfileRestService;
import de.selnenia.ewms.server.http.rest.report.ReportTemplateRestService;
import de.selnenia.ewms.server.http.rest.report.TableReportConfigRestService;
import de.selnenia.ewms.server.http.rest.report.TableReportRestService;
import de.selnenia.ewms.server.http.rest.resources.ResourceDirectoryRestService;
import de.selnenia.ewms.server.http.rest.resources.ResourcesRestService;
import de.selnenia.ewms.server.http.rest.schedules.ScheduleRestService;
import de.selnenia.ewms.server.http.rest.statistics.StatisticsRestService;
import de.selnenia.ewms.server.http.rest.structure.PropertyGroupRestService;
import de.selnenia.ewms.server.http.rest.structure.PropertyRestService;
import de.selnenia.ewms.server.http.rest.structure.PropertyValueRestService;
import de.selnenia.ewms.server.http.rest.structure.StructureClassRestService;
import de.selnenia.ewms.server.http.rest.structure.StructureClassRoleRestService;
import de.selnenia.ewms.server.http.rest.structure.StructureObjectRestService;
import de.selnenia.ewms.server.http.rest.tables.ColumnGroupRestService;
import de.selnenia.ewms.server.http.rest.tables.ColumnRestService;
import de.selnenia.ewms.server.http.rest.tables.TableRestService;
import de.selnenia.ewms.server.http.rest.tables.TableViewPrefsRestService;
import de.selnenia.ewms.server.http.rest.time.PhaseTypeRestService;
import de.selnenia.ewms.server.http.rest.time.TimeRangeFilterPreferencesService;
import de.selnenia.ewms.server.http.rest.time.TimelinePhaseRestService;
import de.selnenia.ewms.server.http.rest.time.TimelineRestService;
import de.selnenia.ewms.server.http.rest.transaction.TransactionRestService;
import de.selnenia.ewms.server.http.rest.units.MeasuringUnitRestService;
import de.selnenia.ewms.server.http.rest.units.PhysicalUnitRestService;
import de.selnenia.ewms.server.http.rest.variable.AlgorithmDescriptorRestService;
import de.selnenia.ewms.server.http.rest.variable.LocationsRestService;
import de.selnenia.ewms.server.http.rest.variable.MediumsRestService;
import de.selnenia.ewms.server.http.rest.variable.SourcesRestService;
import de.selnenia.ewms.server.http.rest.variable.SpecializationsRestService;
import de.selnenia.ewms.server.http.rest.variable.ValuesBoundsRestService;
import de.selnenia.ewms.server.http.rest.variable.VariableInstanceDependencyRestService;
import de.selnenia.ewms.server.http.rest.variable.VariableInstanceSnapshotGroupRestService;
import de.selnenia.ewms.server.http.rest.variable.VariableInstancesRestService;
import de.selnenia.ewms.server.http.rest.variable.VariablePropertyRestService;
import de.selnenia.ewms.server.http.rest.variable.VariableRestService;
import de.selnenia.ewms.server.http.rest.variable.VariableRolesRestService;
import de.selnenia.ewms.server.http.rest.worker.BackgroundWorkerRestService;

import org.osgi.service.component.annotations.Component;

/**
 * Without a service attribute, declarative services registers the component under the interfaces
 * the class directly implements, here IEosHttpRestRegistryComponent. Without an immediate
 * attribute, such a service component is delayed and is only activated once the service is first
 * requested. The class needs no activate or deactivate methods, because the registry is static
 * data that is complete before any instance exists.
 */
@Component
public class EosHttpRestRegistryComponent implements IEosHttpRestRegistryComponent {

	/**
	 * Holds the registry of resource classes as a single static final array built once during
	 * class initialisation. Most entries run in alphabetical order of their simple class names,
	 * though that order is only a convention and nothing in the code depends on it. The
	 * placeholder comment near the end marks where further resource classes are inserted, ahead of
	 * the last two entries. To expose a new resource class, add its import and list it here. The
	 * final modifier only fixes the reference, so the elements of the array can still be replaced
	 * by anyone who holds it.
	 */
	private static final Class<?>[] CLASSES = { AlgorithmDescriptorRestService.class,
			AxisViewPrefsRestService.class,
			Characteristic2DInstanceRestService.class,
			Characteristic2DRestService.class,
			Characteristic2DRolesRestService.class,
			Characteristic3DRestService.class,
			Characteristic3DInstanceRestService.class,
			Characteristic3DRolesRestService.class,
			Characteristic2DSeriesRestService.class,
			Characteristic3DSeriesRestService.class, Chart2DRestService.class,
			Chart2DViewPrefsRestService.class, Chart3DRestService.class,
			Chart3DViewPrefsRestService.class, ChartGroupRestService.class,
			ColumnGroupRestService.class, ColumnRestService.class,
			DataGroupRestService.class, DataSourceAltRestService.class,
			DataSourceRestService.class, EventActionRestService.class,
			EventRestService.class, ExportDataProfileRestService.class,
			FunctionSeries3DRestService.class, GraphChartRestService.class,
			LocaleDefinitionRestService.class, LocationsRestService.class,
			LogMessageRestService.class, MeasurementsRestService.class,
			MeasuringUnitRestService.class, MediumsRestService.class,
			NoteRestService.class, PhaseTypeRestService.class,
			PhysicalUnitRestService.class, PreferencesRestService.class,
			PropertyGroupRestService.class, PropertyRestService.class,
			PropertyValueRestService.class, RawValuesDBRestService.class,
			RawValuesViewFutureTimeRangeRestService.class,
			RawValuesViewRestService.class, ReportProfileRestService.class,
			ReportTemplateRestService.class,
			ResourceDirectoryRestService.class, ResourcesRestService.class,
			SankeyChartRestService.class, SankeyNodeRestService.class,
			ScheduleRestService.class, Series2DViewPrefsRestService.class,
			SeriesGroupRestService.class, ServerConfigRestService.class,
			ServerRestService.class, SourcesRestService.class,
			SpecializationsRestService.class,
			StructureClassRestService.class,
			StructureClassRoleRestService.class,
			StructureObjectRestService.class,
			TableReportConfigRestService.class, TableReportRestService.class,
			TableRestService.class, TableViewPrefsRestService.class,
			TimelinePhaseRestService.class, TimelineRestService.class,
			TimeRangeFilterPreferencesService.class,
			TransactionRestService.class,
			UserContentViewPreferenceRestService.class,
			UserRestService.class, ValuesBoundsRestService.class,
			VariableInstanceDependencyRestService.class,
			VariableInstanceSnapshotGroupRestService.class,
			VariableInstancesRestService.class,
			VariablePropertyRestService.class, VariableRestService.class,
			VariableRolesRestService.class, VarSeries2DRestService.class,
			VarSeries3DRestService.class, ViewNodeRestService.class,
			ViewPerspectiveRestService.class, YAxisRestService.class,
			/* ... <New api resource classes are added here> ... */
			StatisticsRestService.class, BackgroundWorkerRestService.class };

	/**
	 * Implements the single method of IEosHttpRestRegistryComponent, which is the only way the
	 * array leaves this class. The method takes no arguments, reads no other state and always
	 * returns the same result.
	 */
	@Override
	public Class<?>[] getRegistry() {
		// Returns the shared static array itself rather than a copy, so every caller receives the
		// identical instance. If one caller writes into the returned array, every later call to
		// getRegistry sees that change.
		return CLASSES;
	}

}
