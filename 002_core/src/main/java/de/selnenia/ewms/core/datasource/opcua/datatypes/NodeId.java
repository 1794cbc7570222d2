/*
 * Mutable node address made of a namespace index, an identifier kind and an identifier whose Java
 * type depends on that kind. toString() writes NodeId{identifierType=..., identifier=...,
 * nameSpaceIndex=...} through Guava's toStringHelper, and parse() reads that layout back,
 * converting the identifier according to the kind that precedes it.
 */
package de.selnenia.ewms.core.datasource.opcua.datatypes;

import com.google.common.base.MoreObjects;

import de.selnenia.ewms.core.datasource.opcua.IdentifierType;
import de.selnenia.ewms.core.primitivetypes.ByteString;

import java.util.Arrays;
import java.util.UUID;

public class NodeId {
    
	private int nameSpaceIndex;
	private IdentifierType identifierType;
	private Object identifier;

	public NodeId() {
		nameSpaceIndex = 0;
		identifierType = IdentifierType.Numeric;
		identifier = Integer.valueOf(0);
	}
	
	public NodeId(int nameSpaceIndex, IdentifierType identifierType, Object identifier) {
		this.nameSpaceIndex = nameSpaceIndex;
		this.identifierType = identifierType;
		this.identifier = identifier;
	}

	/**
	 * Maps the integer code through IdentifierType.from, so a null or unknown code leaves the kind
	 * null.
	 */
	public NodeId(int nameSpaceIndex, Integer identifierType, Object identifier) {
		this(nameSpaceIndex, IdentifierType.from(identifierType), identifier);
	}

	public int getNameSpaceIndex() {
		return nameSpaceIndex;
	}

	public void setNameSpaceIndex(int nameSpaceIndex) {
		this.nameSpaceIndex = nameSpaceIndex;
	}

	public IdentifierType getIdentifierType() {
		return identifierType;
	}

	public void setIdentifierType(IdentifierType identifierType) {
		this.identifierType = identifierType;
	}

	public Object getIdentifier() {
		return identifier;
	}

	public void setIdentifier(Object identifier) {
		this.identifier = identifier;
	}

	/**
	 * Both identifierType and identifier are dereferenced, so both must be non-null for this to
	 * return.
	 */
	public String toString() {    	
    	String txt = MoreObjects.toStringHelper(this)
    	        .add("identifierType", identifierType.toString())
    	        .add("identifier", identifier.toString())
    	        .add("nameSpaceIndex", nameSpaceIndex)
    	        .toString();
    	
    	return txt;
    }

    /**
     * Null input, or input not starting with NodeId{, yields a String-kind NodeId with an empty
     * identifier and index 0. Errors from valueOf and Integer.decode are not caught and reach the
     * caller.
     */
    public static NodeId parse(String s) {    	
    	NodeId nid = new NodeId(0, IdentifierType.String, "");
    	IdentifierType identifierType = IdentifierType.String;
    	Object id = "";
    	Integer index = 0;
    	
    	if (s != null) {

			String[] parts1 = s.split("\\{");
    		if ((parts1.length > 1) && parts1[0].equals("NodeId")) {
				parts1 = parts1[1].split(",");
				if (parts1.length > 3) {
					// commas inside the identifier: rejoin everything between the first and last part
					parts1 = new String[] { parts1[0],
							String.join(",", Arrays.copyOfRange(parts1, 1, parts1.length - 1)),
							parts1[parts1.length - 1] };
				}
	    		// For NodeId{identifierType=String, identifier=abc, nameSpaceIndex=2}, the three
	    		// comma parts give kind String, identifier abc, and 2} which becomes index 2.
	    		String[] parts2 = parts1[0].split("=");
	    		if (parts2.length > 1) {
	    			identifierType = IdentifierType.valueOf(parts2[1]);
	    			nid.identifierType = identifierType;
	    		}
	    		parts2 = parts1[1].split("=", 2);
	    		if (parts2.length > 1) {
	    			String ids = parts2[1];
	    			// Without a kind part, the local kind stays String and the identifier is kept
	    			// as text. Numeric goes through Integer.decode, which also accepts forms such
	    			// as 0x1F; Guid needs a UUID string; Opaque is wrapped in a ByteString.
	    			switch(identifierType) {
	        			case Numeric:
	        				id = Integer.decode(ids);
	        				break;
	        			case String:
	        				id = ids;
	        				break;
	        			case Guid:
	        				id = UUID.fromString(ids);
	        				break;
	        			case Opaque:
	        				id = new ByteString(ids);
	        				break;
	        			default:
	        				break;
	    			}
	    			nid.identifier = id;
	    		}
	    		parts2 = parts1[2].split("=");
	    		if (parts2.length > 1) {
	    			// drop the closing brace
	    			index = Integer.decode(parts2[1].substring(0, parts2[1].length()-1));
	    			nid.nameSpaceIndex = index;
	    		}				
    		}

    	}
    	
        return nid;
    	
    }

}
