/*
 * Wraps a view node for use as a tree element, together with an optional name, data object, time
 * range filter and virtual raster, and derives its icon and label from which of these are set.
 * Every field is final and is set through the five-argument constructor, which the shorter
 * constructors call with nulls. Equality and hashing combine the name, node, data object and the
 * filter's from and to bounds. The raster takes no part.
 */
package de.selnenia.ewms.gui.partdescriptors;

import de.selnenia.ewms.core.dataview.ViewNode;
import de.selnenia.ewms.core.dataview.ViewType;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.time.ITimeRangeFilter;
import de.selnenia.ewms.core.virtualtime.VirtualRaster;
import de.selnenia.ui.model.UIModelElement;

import javafx.scene.Node;
import javafx.scene.image.ImageView;

public class ViewNodeInstance implements UIModelElement {

	private final String name;
	private final ViewNode node;
	private final StructureObject dataObject;
	private final ITimeRangeFilter timeRangeFilter;
	private final VirtualRaster virtualRaster;
	
	public ViewNodeInstance(ViewNode node, StructureObject dataObject) {
		this(null, node, dataObject, null, null);
	}
	
	public ViewNodeInstance(ViewNode node, StructureObject dataObject, ITimeRangeFilter timeRangeFilter, VirtualRaster virtualRaster) {
		this(null, node, dataObject, timeRangeFilter, virtualRaster);
	}
	
	public ViewNodeInstance(String name, ViewNode node, StructureObject dataObject, ITimeRangeFilter timeRangeFilter, VirtualRaster virtualRaster) {
		this.name = name;
		this.node = node;
		this.dataObject = dataObject;
		this.timeRangeFilter = timeRangeFilter;
		this.virtualRaster = virtualRaster;
	}
	
	public ViewNode getViewNode() {
		return this.node;
	}
	
	public StructureObject getDataObject() {
		return this.dataObject;
	}
	
	public ITimeRangeFilter getTimeRangeFilter() {
		return this.timeRangeFilter;
	}

	public VirtualRaster getVirtualRaster() {
		return this.virtualRaster;
	}
	
	/**
	 * Picks the icon in this order. A named instance with a time range filter and a non-Empty view
	 * type gets the auto time range icon. Otherwise a custom icon key selects the node's own
	 * graphic. A node with neither data class nor data object shows the complex view icon for
	 * split and tab containers, and its own graphic for other types. In all remaining cases the
	 * data object's graphic is used.
	 */
	public Node getGraphic() {
		if(this.name != null && this.node.getViewType() != ViewType.Empty && this.timeRangeFilter != null) {
			return new ImageView(ViewNode.AUTO_TIME_RANGE_ICON.toString());
		} else {
			if(this.node.getCustomIconKey() != null && !this.node.getCustomIconKey().isEmpty()) {
				return this.node.getTreeItemGraphic();
			} else {
				if(this.node.getDataClass() == null && this.node.getDataObject() == null) {
					if(this.node.getViewType() == ViewType.SplitContainer || this.node.getViewType() == ViewType.TabContainer) {
						return new ImageView(ViewNode.COMPLEX_VIEW_WITH_CONTENT_ICON.toString());
					} else {
						return this.node.getTreeItemGraphic();
					}
				} else {
					return this.dataObject.getGraphic();
				}
			}
		}
	}
	
	@Override
	public String toString() {
		if(this.name != null) {
			return this.name;
		} else {
			if(this.node.getLocalCustomName() != null && !this.node.getLocalCustomName().isEmpty()) {
				return this.node.getLocalCustomName();
			} else {
				if(this.node.getDataClass() == null && this.node.getDataObject() == null) {
					return this.node.toString();
				} else {
					return this.dataObject.toString();
				}
			}
		}
	}
	
	@Override
	public int hashCode() {
		int code = ViewNodeInstance.class.hashCode();
		if(this.name != null) {
			code += this.name.hashCode();
		}
		if(this.node != null && this.node.getId() != null) {
			code += this.node.hashCode()*7;
		}
		if(this.dataObject != null) {
			code += this.dataObject.hashCode()*7*7;
		}
		if(this.timeRangeFilter != null) {
			code += (this.timeRangeFilter.getFrom().hashCode() + this.timeRangeFilter.getTo().hashCode())*7*7*7;
		}
		return code;
	}

	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof ViewNodeInstance)) {
			return false;
		}
		ViewNodeInstance o = (ViewNodeInstance) obj;
		// Unequal hashes end the check early. Because the hash includes the name, differing names
		// normally make two instances unequal, even though the name is not compared below.
		if(hashCode() != o.hashCode()) {
			return false;
		}
		// node must be available and equal
		if(this.node.getId() != null && !this.node.equals(o.node)) {
			return false;
		}
		// dataobject may not be available and if one is available so must be the other and they must be equal
		if(this.dataObject != null && o.dataObject != null) {
			if(this.dataObject.getId() != null && !this.dataObject.equals(o.dataObject)) {
				return false;
			}
		} else if(this.dataObject != o.dataObject) {
			return false;
		}
		// timeRangeFilter may not be available, both may not be available or both must be available and equal
		if(this.timeRangeFilter != null || o.timeRangeFilter != null) {
			if(this.timeRangeFilter == null || o.timeRangeFilter == null) {
				return false;
			}
			if(!this.timeRangeFilter.getFrom().equals(o.timeRangeFilter.getFrom())) {
				return false;
			}
			if(!this.timeRangeFilter.getTo().equals(o.timeRangeFilter.getTo())) {
				return false;
			}
		}
		return true;
	}
	
}
