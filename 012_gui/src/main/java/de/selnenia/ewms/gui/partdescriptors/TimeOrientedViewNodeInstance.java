/*
 * Extends ViewNodeInstance with a second view node and an array of structure objects, both stored
 * as given and returned by their getters. The shorter constructor passes null as the data object.
 * equals and hashCode are inherited, so neither extra field takes part in them.
 */
package de.selnenia.ewms.gui.partdescriptors;

import de.selnenia.ewms.core.dataview.ViewNode;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.time.ITimeRangeFilter;
import de.selnenia.ewms.core.virtualtime.VirtualRaster;

public class TimeOrientedViewNodeInstance extends ViewNodeInstance {
	
	private ViewNode originalNode;
	private StructureObject[] objects;
	
	public TimeOrientedViewNodeInstance(String name, ViewNode node, ViewNode originalNode, StructureObject[] objects, ITimeRangeFilter timeRangeFilter, VirtualRaster virtualRaster) {
		this(name, node, null, originalNode, objects, timeRangeFilter, virtualRaster);
	}
	
	public TimeOrientedViewNodeInstance(String name, ViewNode node, StructureObject dataObject, ViewNode originalNode, StructureObject[] objects, ITimeRangeFilter timeRangeFilter, VirtualRaster virtualRaster) {
		super(name, node, dataObject, timeRangeFilter, virtualRaster);
		
		this.originalNode = originalNode;
		this.objects = objects;
	}
	public ViewNode getOriginalNode() {
		return originalNode;
	}
	
	public StructureObject[] getObjects() {
		return objects;
	}
	
}
