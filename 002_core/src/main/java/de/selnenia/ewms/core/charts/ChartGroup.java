/*
 * Persists a named group of 2D charts as a JPA entity with property access, so the JPA provider
 * reads and writes each column through the getters and setters. Those accessors are backed by
 * JavaFX properties, so UI bindings see values loaded from the database. Equality and hashing use
 * object identity until an id exists and use the id after that. compareTo places groups before
 * Chart2D items, then orders them by visual order position and falls back to the localized name.
 */
package de.selnenia.ewms.core.charts;

import de.selnenia.resources.Icons;
import de.selnenia.ui.model.IdObject;
import de.selnenia.ui.model.UIModelElement;
import de.selnenia.ui.text.LocaleText;

import java.net.URL;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name = "ewms_charts_chart_group")
@Access(AccessType.PROPERTY)
public class ChartGroup implements UIModelElement, IdObject
{
	public static final String DAO_NAMESPACE = "charts/chart2d/group";
	public static final URL DEFAULT_ICON = Icons.FOLDER_ITEM_URL;
	public static final String ICONS_FOLDER = "ewms/icons/svg/charts/chart2d/group";
	
	/**
	 * Each persisted value lives in a JavaFX property, so changes made through the setters,
	 * including those made by JPA during loading, reach any bound listener.
	 */
	private final ObjectProperty<Integer> id = new SimpleObjectProperty<>();
	private final StringProperty name = new SimpleStringProperty();
	private final StringProperty iconKey = new SimpleStringProperty();
	private final ObjectProperty<Integer> visualOrderPosition = new SimpleObjectProperty<>();

	/**
	 * This is the inverse side, because mappedBy hands ownership of the join column to the
	 * chartGroup mapping in Chart2D; changing only this set does not change the stored relation.
	 */
	private Set<Chart2D> charts = new HashSet<>();

	public ChartGroup()
	{
	}

	/**
	 * Builds a group with a known id, so equals and hashCode compare it by that id straight away.
	 */
	public ChartGroup(int id)
	{
		this();
		setId(id);
	}

	@Override
	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "ewms_charts_chart_group_sequence")
	@SequenceGenerator(name = "ewms_charts_chart_group_sequence", sequenceName = "ewms_charts_chart_group_sequence")
	public Integer getId()
	{
		return this.id.get();
	}

	/**
	 * The parameter is a primitive int, so this setter can never reset the id back to null.
	 */
	protected void setId(int id)
	{
		this.id.set(id);
	}

	public final ObjectProperty<Integer> idProperty()
	{
		return this.id;
	}

	@Column(name = "name", nullable = false, columnDefinition = "TEXT")
	public String getName()
	{
		return this.name.get();
	}

	@Transient
	public final String getLocalName()
	{
		return LocaleText.tryParse(getName()).getTextOrDefault();
	}

	public void setName(String displayName)
	{
		this.name.set(displayName);
	}

	public final StringProperty nameProperty()
	{
		return this.name;
	}
	
	@Column(name = "icon_key")
	public String getIconKey()
	{
		return this.iconKey.get();
	}

	public void setIconKey(String iconKey)
	{
		this.iconKey.set(iconKey);
	}

	public final StringProperty iconKeyProperty()
	{
		return this.iconKey;
	}

	@Override
	@Column(name = "visual_order_position")
	public Integer getVisualOrderPosition()
	{
		return this.visualOrderPosition.get();
	}

	public void setVisualOrderPosition(Integer visualOrderPosition)
	{
		this.visualOrderPosition.set(visualOrderPosition);
	}

	public final ObjectProperty<Integer> visualOrderPositionProperty()
	{
		return this.visualOrderPosition;
	}

	@OneToMany(mappedBy = "chartGroup")
	public Set<Chart2D> getCharts()
	{
		return this.charts;
	}

	protected void setCharts(Set<Chart2D> charts)
	{
		this.charts = charts;
	}

	/**
	 * Uses the JVM default locale explicitly; compareTo relies on this text when it orders groups
	 * by name.
	 */
	@Override
	public String toString()
	{
		return LocaleText.tryParse(getName()).getTextOrDefault(Locale.getDefault());
	}

	/**
	 * Without an id this falls back to Object identity. With an id, any ChartGroup with an equal
	 * id is equal whatever its other fields hold, and a group whose id is null is never equal to
	 * this one.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof ChartGroup)
		{
			if (getId() == null)
			{
				return super.equals(obj);
			}
			if (getId().equals(((ChartGroup) obj).getId()))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Matches equals: identity hash before an id exists, id-based hash after it. For example, id 5
	 * gives ChartGroup.class.hashCode() + 85.
	 */
	@Override
	public int hashCode()
	{
		if (getId() == null)
		{
			return super.hashCode();
		}
		else
		{
			return ChartGroup.class.hashCode() + 17 * this.id.get();
		}
	}

	/**
	 * A null argument sorts first, and a Chart2D always sorts after this group. For two groups,
	 * differing positions that are both non-null decide the order numerically, so 2 comes before
	 * 5. If the positions are equal or either one is null, the localized names decide the order.
	 */
	@Override
	public int compareTo(Object o)
	{
		if (o == null)
			return 1;

		if (o instanceof Chart2D)
			return -1;

		if (!(o instanceof ChartGroup))
			return toString().compareTo(o.toString());

		ChartGroup chartGroup = (ChartGroup) o;

		if (!Objects.equals(getVisualOrderPosition(), chartGroup.getVisualOrderPosition()) && getVisualOrderPosition() != null
				&& chartGroup.getVisualOrderPosition() != null)
		{
			return getVisualOrderPosition().compareTo(chartGroup.getVisualOrderPosition());
		}

		if (toString() == null)
			return -1;

		return toString().compareTo(chartGroup.toString());
	}

	/**
	 * Always returns DEFAULT_ICON, whatever iconKey holds.
	 */
	@Transient
	public String getIconUri()
	{
		return DEFAULT_ICON.toString();
	}
}
