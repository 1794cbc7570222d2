/*
 * Published as an OSGi declarative-services component, this class tells the Hibernate layer which
 * annotated classes of the core bundle to map. getMappings is called with a namespace name. Only
 * the "default" namespace gets the entity list, and every other namespace gets an empty list.
 */
package de.selnenia.ewms.core.bundle;

import de.selnenia.ewms.core.auth.User;
import de.selnenia.ewms.core.characteristic.Characteristic2D;
import de.selnenia.ewms.core.characteristic.Characteristic2DInstance;
import de.selnenia.ewms.core.characteristic.Characteristic3D;
import de.selnenia.ewms.core.characteristic.Characteristic3DInstance;
import de.selnenia.ewms.core.charts.Characteristic2DSeries;
import de.selnenia.ewms.core.charts.Characteristic3DSeries;
import de.selnenia.ewms.core.charts.Chart2D;
import de.selnenia.ewms.core.charts.Chart3D;
import de.selnenia.ewms.core.charts.ChartGroup;
import de.selnenia.ewms.core.charts.FunctionSeries3D;
import de.selnenia.ewms.core.charts.SankeyChart;
import de.selnenia.ewms.core.charts.SankeyNode;
import de.selnenia.ewms.core.charts.SeriesGroup;
import de.selnenia.ewms.core.charts.VarSeries2D;
import de.selnenia.ewms.core.charts.VarSeries3D;
import de.selnenia.ewms.core.charts.YAxis;
import de.selnenia.ewms.core.charts.viewprefs.AxisViewPrefs;
import de.selnenia.ewms.core.charts.viewprefs.Chart2DViewPrefs;
import de.selnenia.ewms.core.charts.viewprefs.Chart3DViewPrefs;
import de.selnenia.ewms.core.charts.viewprefs.Series2DViewPrefs;
import de.selnenia.ewms.core.datasource.DataGroup;
import de.selnenia.ewms.core.datasource.DataSource;
import de.selnenia.ewms.core.datasource.DataSourceAlt;
import de.selnenia.ewms.core.dataview.ViewNode;
import de.selnenia.ewms.core.dataview.ViewPerspective;
import de.selnenia.ewms.core.events.Event;
import de.selnenia.ewms.core.events.EventAction;
import de.selnenia.ewms.core.export.ExportDataProfile;
import de.selnenia.ewms.core.graph.GraphChart;
import de.selnenia.ewms.core.locale.LocaleDefinition;
import de.selnenia.ewms.core.notes.Note;
import de.selnenia.ewms.core.preferences.Preference;
import de.selnenia.ewms.core.preferences.UserContentViewPreference;
import de.selnenia.ewms.core.rawvalues.RawValuesViewFutureTimeRange;
import de.selnenia.ewms.core.report.ReportProfile;
import de.selnenia.ewms.core.report.ReportTemplate;
import de.selnenia.ewms.core.report.TableReport;
import de.selnenia.ewms.core.report.TableReportConfig;
import de.selnenia.ewms.core.resources.ResourceDirectory;
import de.selnenia.ewms.core.schedules.Schedule;
import de.selnenia.ewms.core.structure.Property;
import de.selnenia.ewms.core.structure.PropertyGroup;
import de.selnenia.ewms.core.structure.PropertyValue;
import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.tables.Column;
import de.selnenia.ewms.core.tables.ColumnGroup;
import de.selnenia.ewms.core.tables.Table;
import de.selnenia.ewms.core.tables.viewprefs.TableViewPrefs;
import de.selnenia.ewms.core.time.PhaseType;
import de.selnenia.ewms.core.time.TimeRangeFilterPreference;
import de.selnenia.ewms.core.time.Timeline;
import de.selnenia.ewms.core.time.TimelinePhase;
import de.selnenia.ewms.core.units.MeasuringUnitDefinition;
import de.selnenia.ewms.core.units.PhysicalUnitDefinition;
import de.selnenia.ewms.core.variable.Location;
import de.selnenia.ewms.core.variable.Medium;
import de.selnenia.ewms.core.variable.Source;
import de.selnenia.ewms.core.variable.Specialization;
import de.selnenia.ewms.core.variable.ValuesBounds;
import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.VariableProperty;
import de.selnenia.ewms.core.variable.VariableRole;
import de.selnenia.ewms.core.variable.calculated.dependencies.VariableInstanceExplicitDependency;
import de.selnenia.ewms.core.variable.snapshot.VariableInstanceSnapshot;
import de.selnenia.ewms.core.variable.snapshot.VariableInstanceSnapshotGroup;
import de.selnenia.hibernate.model.IHbmConfigExtension;

import java.util.LinkedList;
import java.util.List;

import org.osgi.service.component.annotations.Component;

/**
 * Component that contributes mapped classes to Hibernate.
 */
@Component
public class HbmConfig implements IHbmConfigExtension {

	/**
	 * Builds the whole list on each call and keeps no state between calls.
	 */
	@Override
	public List<Class<?>> getMappings(String namespace) {
		// LinkedList keeps insertion order, so callers see the classes exactly in the order of the
		// add calls below.
		List<Class<?>> cfg = new LinkedList<Class<?>>();
		// Comparing from the constant side sends a null namespace to the empty-list path instead
		// of throwing. The match is case-sensitive, so "Default" also yields an empty list.
		if ("default".equals(namespace)) {
			cfg.add(User.class);
			cfg.add(Location.class);
			cfg.add(Note.class);
			cfg.add(Medium.class);
			cfg.add(Specialization.class);
			cfg.add(Source.class);
			cfg.add(StructureClass.class);
			cfg.add(StructureObject.class);
			cfg.add(Property.class);
			cfg.add(PropertyGroup.class);
			cfg.add(PropertyValue.class);
			cfg.add(Variable.class);
			cfg.add(VariableProperty.class);
			cfg.add(VariableRole.class);
			cfg.add(VariableInstance.class);
			cfg.add(VariableInstanceExplicitDependency.class);
			cfg.add(VariableInstanceSnapshot.class);
			cfg.add(VariableInstanceSnapshotGroup.class);
			cfg.add(ValuesBounds.class);
			cfg.add(DataGroup.class);
			cfg.add(DataSource.class);
			cfg.add(DataSourceAlt.class);
			cfg.add(Event.class);
			cfg.add(EventAction.class);
			cfg.add(Preference.class);
			cfg.add(UserContentViewPreference.class);
			cfg.add(ChartGroup.class);
			cfg.add(Chart2D.class);
			cfg.add(Chart3D.class);
			cfg.add(SankeyChart.class);
			cfg.add(SankeyNode.class);
			cfg.add(SeriesGroup.class);
			cfg.add(VarSeries2D.class);
			cfg.add(VarSeries3D.class);
			cfg.add(FunctionSeries3D.class);
			cfg.add(YAxis.class);
			cfg.add(Chart2DViewPrefs.class);
			cfg.add(Chart3DViewPrefs.class);
			cfg.add(TimeRangeFilterPreference.class);
			cfg.add(AxisViewPrefs.class);
			cfg.add(Series2DViewPrefs.class);
			cfg.add(Characteristic2DSeries.class);
			cfg.add(Characteristic3DSeries.class);
			cfg.add(Timeline.class);
			cfg.add(PhaseType.class);
			cfg.add(RawValuesViewFutureTimeRange.class);
			cfg.add(TimelinePhase.class);
			cfg.add(ViewPerspective.class);
			cfg.add(ViewNode.class);
			cfg.add(Table.class);
			cfg.add(ColumnGroup.class);
			cfg.add(Column.class);
			cfg.add(TableViewPrefs.class);
			cfg.add(Schedule.class);
			cfg.add(ReportTemplate.class);
			cfg.add(ReportProfile.class);
			cfg.add(TableReport.class);
			cfg.add(TableReportConfig.class);
			cfg.add(PhysicalUnitDefinition.class);
			cfg.add(MeasuringUnitDefinition.class);
			cfg.add(LocaleDefinition.class);
			cfg.add(GraphChart.class);
			// Characteristic2D joins to StructureClass, Location, Medium, Specialization and
			// ValuesBounds through many-to-one columns. All of those are registered in this same
			// list, which lets its associations resolve against mapped entities.
			cfg.add(Characteristic2D.class);
			// Characteristic2D maps its instances collection by the characteristic property of
			// this class. That makes this class the owning side, so the two must be registered
			// together.
			cfg.add(Characteristic2DInstance.class);
			cfg.add(Characteristic3D.class);
			cfg.add(Characteristic3DInstance.class);
			cfg.add(ResourceDirectory.class);
			// A new entity class of this bundle is mapped only if it is appended inside this
			// block. Adding it outside the if would hand it to every namespace.
			cfg.add(ExportDataProfile.class);
		}
		// The list is fresh for each call, so a caller may change it without affecting later
		// calls. For a namespace other than default it is empty, never null.
		return cfg;
	}

}
