/*
 * Lists the kinds of data view. Each kind has a fixed sort order, which is passed to its
 * constructor and returned by getSortOrder. getGraphic picks an icon from the icon URL constant of
 * the matching model class. It builds a new ImageView on each call, so each caller gets its own
 * node for the scene graph.
 */
package de.selnenia.ewms.core.dataview;

import de.selnenia.ewms.core.notes.Note;
import de.selnenia.ewms.core.structure.PropertyGroup;
import de.selnenia.resources.Icons;
import de.selnenia.ui.model.ComparableEnum;
import de.selnenia.ui.model.UILabeledElement;

import javafx.scene.Node;
import javafx.scene.image.ImageView;

/**
 * Enum for DataView Types (nodes, tables, charts, ...)
 */
public enum ViewType implements UILabeledElement, ComparableEnum {

	/** Junction without special functionality */
	Empty(0),

	/**
	 * Sort orders run from 0 to 12 without repeats, but not in declaration order, so ordinal() and
	 * getSortOrder() differ; Chart3D is declared last but sorts at 5.
	 */
	TabContainer(1),
	SplitContainer(2),
	Table(3),
	Chart2D(4),
	SankeyChart(6),
	ChartGroup(10),

	/** A report object. */
	Report(12),

	ObjectProperties(9),
	GraphChart(7),

	/** Represents a part view. */
	Part(11),

	Notes(8),
	Chart3D(5);

	/** Defines the order of the view type in lists, selection and display */
	private final int sortOrder;

	/** Constructor */
	private ViewType(int sortOrder) {
		this.sortOrder = sortOrder;
	}

	@Override
	public Node getGraphic() {

		// Stays null for a constant that has no case; Report has none, so it gets null.
		ImageView icon = null;
		switch (this) {
		case Empty:
			icon = new ImageView(Icons.FOLDER_ITEM_URL.toString());
			break;
		case TabContainer:
			icon = new ImageView(ViewNode.TAB_CONTAINER_ICON.toString());
			break;
		case SplitContainer:
			icon = new ImageView(ViewNode.SPLIT_CONTAINER_VER_ICON.toString());
			break;
		case Table:
			// Fully qualified because inside this enum the simple name Table means the enum
			// constant, not the class; the same holds for the chart and graph types below.
			icon = new ImageView(de.selnenia.ewms.core.tables.Table.DEFAULT_ICON.toString());
			break;
		case Chart2D:
			icon = new ImageView(de.selnenia.ewms.core.charts.Chart2D.XY_CHART_ICON.toString());
			break;
		case SankeyChart:
			icon = new ImageView(de.selnenia.ewms.core.charts.SankeyChart.DEFAULT_ICON.toString());
			break;
		case ChartGroup:
			icon = new ImageView(de.selnenia.ewms.core.charts.ChartGroup.DEFAULT_ICON.toString());
			break;
		case ObjectProperties:
			icon = new ImageView(PropertyGroup.DEFAULT_ICON.toString());
			break;
		case GraphChart:
			icon = new ImageView(de.selnenia.ewms.core.graph.GraphChart.DEFAULT_ICON.toString());
			break;
		case Part:
			icon = new ImageView(ViewNode.COMPLEX_VIEW_WITH_CONTENT_ICON.toString());
			break;
		case Notes:
			icon = new ImageView(Note.DEFAULT_ICON.toString());
			break;
		case Chart3D:
			icon = new ImageView(de.selnenia.ewms.core.charts.Chart3D.DEFAULT_ICON.toString());
			break;
		default:
		}

		return icon;
	}

	/** Defines the order oft the view type in lists, selection and display */
	public int getSortOrder() {
		return sortOrder;
	}
}
