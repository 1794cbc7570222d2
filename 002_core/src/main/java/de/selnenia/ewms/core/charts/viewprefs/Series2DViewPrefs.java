/*
 * Holds the display settings of one 2D chart series for a given chart view-preferences row,
 * variable instance and optional timeline phase, persisted via JPA property access. The values
 * live in JavaFX properties. When a new instance is built from a series, its colour, line, shape,
 * bounds and visibility are taken from the series defaults, and clone carries the customized
 * values over to another preferences row and instance. getGraphic returns a legend node that
 * rebuilds itself when the colour, line type or shape type changes. Equality and hashing rely on
 * the database id once it exists, and on object identity before that.
 */
package de.selnenia.ewms.core.charts.viewprefs;

import de.selnenia.ewms.core.charts.LineType;
import de.selnenia.ewms.core.charts.ShapeType;
import de.selnenia.ewms.core.charts.VarSeries2D;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.time.TimelinePhase;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ui.fx.utils.FXUtils;
import de.selnenia.ui.model.IdObject;
import de.selnenia.ui.model.UIModelElement;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.paint.Color;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;

/**
 * The unique constraint lets each chart view-preferences row hold at most one entry per series,
 * variable instance and timeline phase combination.
 */
@Entity
@Table(
        name = "ewms_charts_viewprefs_series",
        uniqueConstraints = @UniqueConstraint(columnNames = {"chart_view_prefs", "var_series", "variable_instance", "timeline_phase"})
)
@Access(AccessType.PROPERTY)
public class Series2DViewPrefs implements UIModelElement, IdObject {

    public static final String DAO_NAMESPACE = "charts/chart2d/var_series_view_prefs";

    private final ObjectProperty<Integer> id = new SimpleObjectProperty<>();

    private final ObjectProperty<Chart2DViewPrefs> chartViewPrefs = new SimpleObjectProperty<>();
    private final ObjectProperty<VarSeries2D> series = new SimpleObjectProperty<>();

    private final ObjectProperty<StructureObject> customDataStructureObject = new SimpleObjectProperty<>();
    private final ObjectProperty<VariableInstance> variableInstance = new SimpleObjectProperty<>();
    private final ObjectProperty<TimelinePhase> timelinePhase = new SimpleObjectProperty<>();

    // These initial values (visible, solid line, no shape, bounds hidden) only last for the
    // default and id-only constructors; the full constructor overwrites them from the series.
    private final BooleanProperty isVisible = new SimpleBooleanProperty(true);
    private final ObjectProperty<LineType> lineType = new SimpleObjectProperty<>(LineType.Solid);
    private final ObjectProperty<Integer> lineWidth = new SimpleObjectProperty<>();
    private final ObjectProperty<Color> color = new SimpleObjectProperty<>();
    private final ObjectProperty<ShapeType> shapeType = new SimpleObjectProperty<>(ShapeType.None);
    private final ObjectProperty<Integer> shapeSize = new SimpleObjectProperty<>();

    private final BooleanProperty showValuesBounds = new SimpleBooleanProperty(false);

    private final ObjectProperty<Integer> visualOrderPosition = new SimpleObjectProperty<>();

    // Remembers the listener that getGraphic attached most recently, so the next call can detach
    // it before adding a new one. It is marked transient and has no getter, so it is never
    // persisted.
    private transient ChangeListener<Object> listener;

    /**
     * Default constructor.
     */
    public Series2DViewPrefs () {}

    public Series2DViewPrefs (int id) {
        setId(id);
    }

    public Series2DViewPrefs (Chart2DViewPrefs chartViewPrefs,
        VarSeries2D series, VariableInstance instance) {
        // Delegates with a null phase, giving preferences that are not tied to a timeline phase.
        this(chartViewPrefs, series, instance, null);
    }

    public Series2DViewPrefs (Chart2DViewPrefs chartViewPrefs,
        VarSeries2D series, VariableInstance instance, TimelinePhase phase) {
        setChartViewPrefs(chartViewPrefs);
        setSeries(series);
        setVariableInstance(instance);
        setTimelinePhase(phase);
        // The series is dereferenced here to copy its defaults, so it must be non-null, and these
        // copied values replace the field initializers above.
        setColor(series.getDefaultColor());
        setLineType(series.getLineType());
        setLineWidth(series.getLineWidth());
        setShapeType(series.getShapeType());
        setShapeSize(series.getShapeSize());
        setShowValuesBounds(series.isShowValuesBounds());
        setVisible(series.isVisible());
    }

    @Override
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "ewms_charts_viewprefs_series_sequence")
    @SequenceGenerator(name = "ewms_charts_viewprefs_series_sequence", sequenceName = "ewms_charts_viewprefs_series_sequence")
    public Integer getId() {
        return id.get();
    }

    public void setId (int id) {
        this.id.set(id);
    }

    @ManyToOne
    @JoinColumn(name = "chart_view_prefs", nullable = false)
    public Chart2DViewPrefs getChartViewPrefs () {
        return chartViewPrefs.get();
    }

    public void setChartViewPrefs (Chart2DViewPrefs prefs) {
        chartViewPrefs.set(prefs);
    }

    @ManyToOne
    @JoinColumn(name = "var_series", nullable = false)
    public VarSeries2D getSeries () {
        return series.get();
    }

    public void setSeries (VarSeries2D series) {
        this.series.set(series);
    }

    @ManyToOne
    @JoinColumn(name = "variable_instance", nullable = false)
    public VariableInstance getVariableInstance () {
        return variableInstance.get();
    }

    public void setVariableInstance (VariableInstance instance) {
        variableInstance.set(instance);
    }

    /**
     * Returns a structure object specified for custom data series. Otherwise returns null.
     *
     * @return Corresponding structure object in the case of a custom data series, null - otherwise.
     */
    @Transient
    public StructureObject getCustomDataStructureObject() {
        // The @Transient getter keeps this value in memory only, so it is not restored when the
        // entity is loaded again.
        return customDataStructureObject.get();
    }

    public void setCustomDataStructureObject(StructureObject customDataStructureObject) {
        this.customDataStructureObject.set(customDataStructureObject);
    }

    @ManyToOne
    @JoinColumn(name = "timeline_phase", nullable = true)
    public TimelinePhase getTimelinePhase () {
        return timelinePhase.get();
    }

    public void setTimelinePhase (TimelinePhase phase) {
        timelinePhase.set(phase);
    }

    @Column(name = "is_visible", nullable = false)
    public boolean isVisible () {
        return isVisible.get();
    }

    public void setVisible (boolean isVisible) {
        this.isVisible.set(isVisible);
    }

    @Transient
    public final BooleanProperty isVisibleProperty() {
        return isVisible;
    }

    @Column(name = "line_type")
    public LineType getLineType () {
        return lineType.get();
    }

    public void setLineType (LineType lineType) {
        this.lineType.set(lineType);
    }

    public final ObjectProperty<LineType> lineTypeProperty() {
        return lineType;
    }

    @Column(name = "line_width")
    public Integer getLineWidth () {
        return lineWidth.get();
    }

    public void setLineWidth (Integer lineWidth) {
        this.lineWidth.set(lineWidth);
    }

    public final ObjectProperty<Integer> lineWidthProperty() {
        return lineWidth;
    }

    @Column(name = "color")
    public Color getColor () {
        return color.get();
    }

    public void setColor (Color pain) {
        color.set(pain);
    }

    public final ObjectProperty<Color> colorProperty() {
        return color;
    }

    @Transient
    public java.awt.Color getAwtColor() {
        // Converts the stored JavaFX colour into its AWT counterpart through FXUtils, for code
        // that draws with AWT.
        return FXUtils.getAwtColor(getColor());
    }

    @Column(name = "shape_type")
    public ShapeType getShapeType () {
        return shapeType.get();
    }

    public void setShapeType (ShapeType shapeType) {
        this.shapeType.set(shapeType);
    }

    public final ObjectProperty<ShapeType> shapeTypeProperty() {
        return shapeType;
    }

    @Column(name = "shape_size")
    public Integer getShapeSize () {
        return shapeSize.get();
    }

    public void setShapeSize (Integer shapeSize) {
        this.shapeSize.set(shapeSize);
    }

    public final ObjectProperty<Integer> shapeSizeProperty() {
        return shapeSize;
    }

    @Column(name = "show_values_bounds", nullable = false, columnDefinition = "BOOLEAN DEFAULT FALSE")
    public boolean isShowValuesBounds () {
        return showValuesBounds.get();
    }

    public void setShowValuesBounds (boolean showValuesBounds) {
        this.showValuesBounds.set(showValuesBounds);
    }

    public final BooleanProperty showValuesBoundsProperty() {
        return showValuesBounds;
    }

    @Override
    @Column(name = "visual_order_position")
    public Integer getVisualOrderPosition() {
        return visualOrderPosition.get();
    }

    public void setVisualOrderPosition (Integer visualOrderPosition) {
        this.visualOrderPosition.set(visualOrderPosition);
    }

    public final ObjectProperty<Integer> visualOrderPositionProperty() {
        return visualOrderPosition;
    }

    @Override
    @Transient
    @SuppressWarnings("unchecked")
    public Node getGraphic () {
        // The graphic sits inside a Group so the listener can swap its children later while
        // callers keep holding the same node.
        Group container = new Group();
        Node c = VarSeries2D.createGraphic(
                getColor(), getLineType(), getShapeType());
        // When the series helper returns no graphic for the current style, the container starts
        // empty.
        if (c != null) {
            container.getChildren().add(c);
        }
        // Detaching the previous listener keeps one listener per instance; only the Group returned
        // by the latest call keeps updating, and earlier containers freeze at their last look.
        if (listener != null) {
            lineType.removeListener(listener);
            shapeType.removeListener(listener);
            color.removeListener(listener);
        }
        listener = (o, ov, nv) -> {
            // This compares references, so setting a value equal to the current one does not
            // trigger a rebuild.
            if (ov != nv) {
                final Node graphic = VarSeries2D.createGraphic(
                        getColor(), getLineType(), getShapeType());
                // The graphic is rebuilt from all three current values, not just the one that
                // changed, and replaces whatever the container held.
                container.getChildren().setAll(graphic);
            }
        };
        lineType.addListener(listener);
        shapeType.addListener(listener);
        color.addListener(listener);
        return container;
    }

    @Override
    public String toString() {
        // The series is dereferenced without a check, so a series must be set. Example: title
        // "Load" with phase label "Plan" gives "Load (Plan)". A null or empty title with a phase
        // gives just "Plan", and with no phase the title is returned as is, even when null.
        String resultTitle = getSeries().getResultTitle();
        if (getTimelinePhase() == null) {
            return resultTitle;
        } else {
            if (resultTitle == null || resultTitle.isEmpty()) {
                return getTimelinePhase().getLocalLabel();
            } else {
                return String.format("%s (%s)", resultTitle, getTimelinePhase().getLocalLabel());
            }
        }
    }

    // Combines the display title with the variable instance's string form, for example "[Load
    // (Plan) - x]" when the instance prints as x. This tells apart series that share a title but
    // belong to different instances.
    @Transient
    public String getAltId() {
        return String.format("[%s - %s]", toString(), getVariableInstance());
    }

    public Series2DViewPrefs clone (Chart2DViewPrefs prefs, VariableInstance instance) {
        // The constructor first copies the series defaults. The setters that follow then overwrite
        // them with this object's possibly customized values. The id, visual order position and
        // custom-data structure object are not copied.
        Series2DViewPrefs clone = new Series2DViewPrefs(prefs,
                getSeries(), instance, getTimelinePhase());
        clone.setVisible(isVisible());
        clone.setLineType(getLineType());
        clone.setLineWidth(getLineWidth());
        clone.setColor(getColor());
        clone.setShapeType(getShapeType());
        clone.setShapeSize(getShapeSize());
        clone.setShowValuesBounds(isShowValuesBounds());
        return clone;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Series2DViewPrefs) {
            // A preferences object that is not yet persisted is equal only to itself. Once it has
            // an id, it equals any other instance with the same id, and an instance whose id is
            // still null never matches it.
            if (this.getId() == null) {
                return super.equals(obj);
            }
            if (this.getId().equals(((Series2DViewPrefs) obj).getId())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        if (this.getId() == null) {
            return super.hashCode();
        }
        // This stays consistent with equals: identity hash before an id exists, otherwise a
        // class-based constant plus 17 times the id. For example, id 3 adds 51, and int overflow
        // simply wraps around.
        return Series2DViewPrefs.class.hashCode() + 17 * this.getId();
    }
}
