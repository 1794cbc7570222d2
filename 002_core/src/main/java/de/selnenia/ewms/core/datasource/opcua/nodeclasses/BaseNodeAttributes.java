/*
 * Holds the attributes shared by every OPC UA node kind: node id, node class, browse and display
 * names, description, the two write masks, and a list of extra name/value properties for display.
 * Subclasses run this constructor first and then add their own attributes and node class. The
 * namespace index and identifier are not stored separately; they are read from the current NodeId
 * on each call. The properties list is handed out and taken in by reference, so the node and its
 * callers share one list.
 */
package de.selnenia.ewms.core.datasource.opcua.nodeclasses;

import de.selnenia.ewms.core.datasource.opcua.NodeClass;
import de.selnenia.ewms.core.datasource.opcua.datatypes.LocalizedText;
import de.selnenia.ewms.core.datasource.opcua.datatypes.NodeId;
import de.selnenia.ewms.core.datasource.opcua.datatypes.QualifiedName;
import de.selnenia.ewms.core.primitivetypes.UInteger;
import de.selnenia.resources.Resources;
import de.selnenia.ui.model.UIModelElement;

import java.net.URL;
import java.util.ArrayList;

public class BaseNodeAttributes implements UIModelElement{

	/**
	 * Each icon URL is resolved once, when the class is first loaded, from the 16x16 icon folder
	 * through Resources.
	 */
	public static final URL FOLDER_ICON = Resources.getResourceUrl("/icons/16x16/", "eclipse/fldr_obj.png");
	public static final URL DATA_READ_ICON = Resources.getResourceUrl("/icons/16x16/", "eclipse/read_obj.gif");
	public static final URL DATA_READWRITE_ICON = Resources.getResourceUrl("/icons/16x16/", "eclipse/readwrite_obj.gif");
	public static final URL DATA_WRITE_ICON = Resources.getResourceUrl("/icons/16x16/", "eclipse/write_obj.gif");
	public static final URL NO_ACCESS_ICON = Resources.getResourceUrl("/icons/16x16/", "eclipse/error_co.png");
	public static final URL OTHER_ICON = Resources.getResourceUrl("/icons/16x16/", "eclipse/datasheet.gif");
	public static final URL UNKNOWN_ICON = Resources.getResourceUrl("/icons/16x16/", "eclipse/unknown_obj.gif");
	
	private NodeId nodeId;
	private NodeClass nodeClass;
	private QualifiedName browseName;
	private LocalizedText displayName;
	private LocalizedText description;
	private UInteger writeMask;
	private UInteger userWriteMask;
	/**
	 * Starts as an empty list, not null, so callers can add to it at once through getProperties.
	 */
	private ArrayList<BaseNodeProperty> properties = new ArrayList<BaseNodeProperty>();

	/**
	 * Every attribute starts as a fresh default object (empty id, names and description, class
	 * Unspecified, both masks 0), so getters return non-null until a setter stores null.
	 */
	public BaseNodeAttributes() {
		nodeId = new NodeId();
		nodeClass = NodeClass.Unspecified;
		browseName = new QualifiedName();
		displayName = new LocalizedText();
		description = new LocalizedText();
		writeMask = UInteger.valueOf(0);
		userWriteMask = UInteger.valueOf(0);
	}
	
	public NodeId getNodeId() {
		return nodeId;
	}

	public void setNodeId(NodeId nodeId) {
		this.nodeId = nodeId;
	}

	/**
	 * Delegates to the stored NodeId, as getIdentifier does; both throw NullPointerException if
	 * setNodeId was given null.
	 */
	public int getNamespaceIndex() {
		return nodeId.getNameSpaceIndex();
	}

	public Object getIdentifier() {
		return nodeId.getIdentifier();
	}

	public NodeClass getNodeClass() {
		return nodeClass;
	}

	public void setNodeClass(NodeClass nodeClass) {
		this.nodeClass = nodeClass;
	}


	public QualifiedName getBrowseName() {
		return browseName;
	}

	public void setBrowseName(QualifiedName browseName) {
		this.browseName = browseName;
	}

	

	public LocalizedText getDisplayName() {
		return displayName;
	}

	public void setDisplayName(LocalizedText displayName) {
		this.displayName = displayName;
	}

	public LocalizedText getDescription() {
		return description;
	}

	public void setDescription(LocalizedText description) {
		this.description = description;
	}

	public UInteger getWriteMask() {
		return writeMask;
	}

	public void setWriteMask(UInteger writeMask) {
		this.writeMask = writeMask;
	}

	
	public UInteger getUserWriteMask() {
		return userWriteMask;
	}

	public void setUserWriteMask(UInteger userWriteMask) {
		this.userWriteMask = userWriteMask;
	}

	public ArrayList<BaseNodeProperty> getProperties() {
		return properties;
	}

	/**
	 * Stores the given list itself, so later changes the caller makes to it show up in this node.
	 */
	public void setProperties(ArrayList<BaseNodeProperty> properties) {
		this.properties = properties;
	}
	
	
}
