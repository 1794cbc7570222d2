/*
 * Persists one series of a 2D chart, linking a Chart2D, the y axis it is drawn against, the
 * Characteristic2D it shows, an optional localized title and a default colour. Property access
 * makes JPA read and write through the annotated getters, while the JavaFX properties let UI code
 * bind to the same values. The row's key is taken from the chart via @MapsId, so a chart has at
 * most one such series row. getResultTitle picks the text to display, and toString returns that
 * result.
 */
package de.selnenia.ewms.core.charts;

import de.selnenia.ewms.core.characteristic.Characteristic2D;
import de.selnenia.ui.model.IdObject;
import de.selnenia.ui.model.UIModelElement;
import de.selnenia.ui.text.LocaleText;
import de.selnenia.ui.utils.TextUtils;

import java.net.URL;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.paint.Color;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MapsId;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name="ewms_charts_characteristic2d_series")
@Access(AccessType.PROPERTY)
public class Characteristic2DSeries implements UIModelElement, IdObject {
	public static final String DAO_NAMESPACE = "charts/characteristic2d_series";

	public static final URL DEFAULT_ICON =
		Characteristic2D.DEFAULT_ICON;

	/**
	 * A plain int, so an unset id stays 0 and getId never returns null.
	 */
	private int id;
	private final ObjectProperty<Chart2D> chart = new SimpleObjectProperty<>();
	private final StringProperty title = new SimpleStringProperty();
	private final ObjectProperty<YAxis> yAxis = new SimpleObjectProperty<>();
	private final ObjectProperty<Characteristic2D> characteristic = new SimpleObjectProperty<>();
	private final ObjectProperty<Color> defaultColor = new SimpleObjectProperty<>();

	public Characteristic2DSeries() {
	}

	public Characteristic2DSeries(int id) {
		setId(id);
	}

	@Override
	@Id
	public Integer getId() {
		return id;
	}
	protected void setId(int id) {
		this.id = id;
	}

	/**
	 * Lazy, so the chart is loaded on first access; orphanRemoval=false leaves the chart row in
	 * place when this link is dropped.
	 */
	@OneToOne(fetch = FetchType.LAZY, orphanRemoval = false)
	@MapsId
	public Chart2D getChart() {
		return chart.get();
	}
	public void setChart(Chart2D chart) {
		this.chart.set(chart);
	}
	public final ObjectProperty<Chart2D> chartProperty() {
		return chart;
	}

	/**
	 * nullable=false makes the y axis mandatory for a stored series.
	 */
	@ManyToOne
	@JoinColumn(name="y_axis", nullable=false)
	public YAxis getYAxis() {
		return yAxis.get();
	}

	public void setYAxis(YAxis yAxis) {
		this.yAxis.set(yAxis);
	}

	public final ObjectProperty<YAxis> yAxisProperty() {
		return yAxis;
	}

	/**
	 * Mandatory in the database, yet getResultTitle still copes with a null characteristic on an
	 * object that has not been stored.
	 */
	@ManyToOne
	@JoinColumn(name="characteristic", nullable = false)
	public Characteristic2D getCharacteristic() {
		return characteristic.get();
	}

	public void setCharacteristic(Characteristic2D characteristic) {
		this.characteristic.set(characteristic);
	}

	public final ObjectProperty<Characteristic2D> characteristicProperty() {
		return characteristic;
	}

	@Column(name="title", columnDefinition="TEXT")
	public String getTitle() {
		return title.get();
	}

	/**
	 * Not stored; it returns the text that LocaleText yields for the raw title column, or its
	 * default.
	 */
	@Transient
	public final String getLocalTitle() {
		return LocaleText.tryParse(getTitle()).getTextOrDefault();
	}

	public void setTitle(String title) {
		this.title.set(title);
	}

	public final StringProperty titleProperty() {
		return title;
	}

	@Transient
	public final String getResultTitle() {
		// Fallback order: a non-empty local title wins. Otherwise, a characteristic with
		// description "Flow\nmore" gives the first line from TextUtils.getFirstLine with 50 as
		// limit, and one with no description gives its toString. With neither a title nor a
		// characteristic, the result is null.
		String title = getLocalTitle();
		if ((title == null) || (title.isEmpty())) {
			if (getCharacteristic() != null) {
				if ((getCharacteristic().getDescription() == null) || (getCharacteristic().getDescription().isEmpty()))
					return getCharacteristic().toString();
				else
					return TextUtils.getFirstLine(getCharacteristic().getDescription(), 50);
			} else {
				return null;
			}
		} else {
			return title;
		}
	}

	@Column(name="default_color")
	public Color getDefaultColor() {
		return defaultColor.get();
	}

	public void setDefaultColor(Color color) {
		this.defaultColor.set(color);
	}

	public final ObjectProperty<Color> defaultColorProperty() {
		return defaultColor;
	}

	@Override
	public String toString() {
		// Can return null when there is neither a title nor a characteristic.
		return getResultTitle();
	}

	/**
	 * Always the 2D characteristic icon, the same URL as DEFAULT_ICON, whatever the series holds.
	 */
	@Transient
	public String getIconUri() {
		return Characteristic2D.DEFAULT_ICON.toString();
	}


}
