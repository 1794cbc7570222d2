/*
 * Represents one node of a parsed formula tree: a name, an ordered list of child nodes, and a
 * sorted map of operation parameters such as Width=5. getType infers the node's kind from the
 * format of the name. getNodeObject turns the name into a typed value: a number, text, an
 * operation constant or a reference object. Both results are cached after the first call. Tree
 * queries recurse through the children to collect parameter names, text constants, operations or
 * parameter values. The string form is also cached and drives equals and hashCode, so operation
 * parameters should be set before the first toString, getNodeObject or hashing call.
 */
package de.selnenia.ewms.core.variable.calculated;

import de.selnenia.ewms.core.structure.Property;
import de.selnenia.ewms.core.structure.PropertyGroup;
import de.selnenia.ewms.core.structure.SearchPolicy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class FormulaNode {

	/**
	 * Instantiates a new formula node.
	 *
	 * @param name the name
	 */
	public FormulaNode(String name) {
		// A node built without a type leaves the field null, so getType derives the type from the
		// name on its first call.
		this(null, name, new ArrayList<FormulaNode>());
	}

	/**
	 * Instantiates a new formula node.
	 *
	 * @param type the type
	 * @param name the name
	 */
	public FormulaNode(FormulaNodeType type, String name) {
		this(type, name, new ArrayList<FormulaNode>());
	}

	/**
	 * Instantiates a new formula node.
	 *
	 * @param name       the name
	 * @param parameters the parameters
	 */
	public FormulaNode(String name, ArrayList<FormulaNode> parameters) {
		this(null, name, parameters);
	}

	/**
	 * Instantiates a new formula node.
	 *
	 * @param type       the type
	 * @param name       the name
	 * @param parameters the parameters
	 */
	public FormulaNode(FormulaNodeType type, String name, ArrayList<FormulaNode> parameters) {
		this.type = type;
		this.name = name;
		// The children list is stored as given, so later edits to that list, or to the list
		// returned by getParameters, change this tree.
		this.parameters = parameters;
	}

	/**
	 * Gets the type.
	 *
	 * @return the type
	 */
	public synchronized FormulaNodeType getType() {
		// A type given to the constructor is kept as is. This is the only way to get
		// Characteristic3DExtremeLineRef, because the inference below never yields it.
		if (type != null)
			return type;

		// determine type from name and format of the formula string
		if (name == null) {
			type = FormulaNodeType.Empty;
		} else if (name.startsWith("$")) {
			// References start with "$". The 3D marker ">~<" is checked before the plain "~"
			// because it contains it. Otherwise the dot count decides: "$A.B.C.D->x" splits into
			// four pieces and becomes VariableRef, while "$Grp.Prop->x" has two and becomes
			// PropertyRef.
			if (name.contains(">~<"))
				type = FormulaNodeType.Characteristic3DRef;
			else if (name.contains("~"))
				type = FormulaNodeType.Characteristic2DRef;
			else if (name.split("\\.").length == 4)
				type = FormulaNodeType.VariableRef;
			else
				type = FormulaNodeType.PropertyRef;
		} else {
			// Non-reference names are tried as a number first (e.g. "2.5" or "1e3"), then as an
			// exact, case-sensitive FormulaOperation constant name, then as quoted text. Anything
			// left is a Parameter.
			try {
				if ("NaN".equals(name))
					type = FormulaNodeType.Constant;
				else if ("RASTER".equals(name))
					type = FormulaNodeType.Constant;
				else {
					Double.parseDouble(name);
					type = FormulaNodeType.Constant;
				}
			} catch (Exception e) {
				try {
					FormulaOperation.valueOf(name);
					type = FormulaNodeType.Operation;
				} catch (Exception e2) {
					if (name != null && name.startsWith("\"") && name.endsWith("\""))
						type = FormulaNodeType.Text;
					else
						type = (name != null) ? FormulaNodeType.Parameter : FormulaNodeType.Empty;
				}
			}
		}
		return type;
	}

	/**
	 * Gets the node object representation.
	 *
	 * @return the node object
	 */
	public synchronized Object getNodeObject() {
		// A null result is not cached, so a reference name that failed to parse is examined again
		// on each call.
		if (nodeObject != null)
			return nodeObject;

		// Reference cases that cannot be parsed break out of the switch and fall through to the
		// constant, operation and plain-name handling below. Constant and unlisted types go there
		// directly.
		switch (getType()) {
		case Constant:
		default:
			break;

		case Characteristic2DRef:
			try {
				// The leading "$" is dropped and the rest is split at "->". The left side names
				// the target. The right side is a SearchPolicy constant name or, if valueOf
				// rejects it, an instance name; e.g. "$T~U->Inst" gives target "T~U" and instance
				// "Inst".
				final String[] parts = name.substring(1).split("->");
				if (parts.length != 2)
					break;

				try {
					final SearchPolicy policy = SearchPolicy.valueOf(parts[1]);
					nodeObject = new Characteristic2DReference(parts[0], policy);
					return nodeObject;
				} catch (Exception e) {
					// not a search policy: treat as instance name
				}

				nodeObject = new Characteristic2DInstanceReference(parts[0], parts[1]);
				return nodeObject;
			} catch (Exception e) {
				break;
			}

		case Characteristic3DRef:
			try {
				final String[] parts = name.substring(1).split("->");
				if (parts.length != 2)
					break;

				// A missing or blank OutputAxis selects "z". The value is read once here and fixed
				// in the cached object.
				String zwSelection = getOperationParameters().get(FormulaParameters.PARAM_OUTPUT_AXIS);
				if (zwSelection == null || zwSelection.isBlank()) {
					zwSelection = "z";
				}

				try {
					final SearchPolicy policy = SearchPolicy.valueOf(parts[1]);
					nodeObject = new Characteristic3DReference(parts[0], policy, zwSelection);
					return nodeObject;
				} catch (Exception e) {
					// not a search policy: treat as instance name
				}

				nodeObject = new Characteristic3DInstanceReference(parts[0], parts[1], zwSelection);
				return nodeObject;
			} catch (Exception e) {
				break;
			}

		case Characteristic3DExtremeLineRef:
			try {
				final String[] parts = name.substring(1).split("->");
				if (parts.length != 2)
					break;

				// Output axis xy (default) or yx
				boolean getX = true; // get x at peak
				final String xySelector = getOperationParameters().get(FormulaParameters.PARAM_OUTPUT_AXIS);
				if (xySelector != null && xySelector.equals("y"))
					getX = false;

				// Minimize counts whenever the key is present, even with no value, since a bare
				// "Minimize" maps to null.
				boolean searchForMinumum = getOperationParameters().containsKey(FormulaParameters.PARAM_MINIMIZE);

				// Reference axis zw (default) or wz
				boolean overZ = true; // Z is x-axis
				final String zwSelector = getOperationParameters().get(FormulaParameters.PARAM_REFERENCE_AXIS);
				// Only the exact value "w" makes W the reference axis.
				if (zwSelector != null && zwSelector.equals("w"))
					overZ = false; // W is x-axis

				try {
					final SearchPolicy policy = SearchPolicy.valueOf(parts[1]);
					nodeObject = new Characteristic3DExtremeLineReference(parts[0], policy, getX, searchForMinumum,
							overZ);
					return nodeObject;
				} catch (Exception e) {
					// not a search policy: treat as instance name
				}

				nodeObject = new Characteristic3DExtremeLineInstanceReference(parts[0], parts[1], getX,
						searchForMinumum, overZ);
				return nodeObject;
			} catch (Exception e) {
				break;
			}

		case PropertyRef:
			try {
				final String[] parts = name.substring(1).split("->");
				// Unlike the characteristic cases, a name without exactly one "->" returns null
				// here instead of falling back to plain-name handling.
				if (parts.length != 2)
					return null;
				try {
					final SearchPolicy policy = SearchPolicy.valueOf(parts[1]);
					// The target must read "Group.Property": "Heat.Flow" gives group Heat and
					// property Flow. A target without a dot throws in both attempts and ends in
					// the outer catch, so the node falls back to plain-name handling.
					final String[] propNameParts = parts[0].split("\\.");
					nodeObject = new PropertyReference(new Property(new PropertyGroup(null, propNameParts[0]),
							propNameParts[1], null), policy);
					return nodeObject;
				} catch (Exception e) {
					// not a search policy: treat as instance name
				}

				final String[] propNameParts = parts[0].split("\\.");
				nodeObject = new PropertyInstanceReference(new Property(new PropertyGroup(null, propNameParts[0]),
						propNameParts[1], null), parts[1]);
				return nodeObject;
			} catch (Exception e) {
				break;
			}

		case VariableRef:
			try {
				final String[] parts = name.substring(1).split("->");
				if (parts.length != 2)
					return null;
				try {
					final SearchPolicy policy = SearchPolicy.valueOf(parts[1]);
					nodeObject = new VariableReference(parts[0], policy);
					return nodeObject;
				} catch (Exception e) {
					// not a search policy: treat as instance name
				}

				nodeObject = new VariableInstanceReference(parts[0], parts[1]);
				return nodeObject;
			} catch (Exception e) {
				break;
			}
		}
		// try to parse the constant first
		try {
			// Quoted text keeps its content without the surrounding quotes, e.g. "\"kWh\"" yields
			// kWh.
			if (name != null && name.startsWith("\"") && name.endsWith("\"")) {
				nodeObject = name.substring(1, name.length() - 1);
				return nodeObject;
			}
			if ("NaN".equals(name)) {
				nodeObject = Double.NaN;
				return nodeObject;
			}
			// RASTER is kept as the marker string itself rather than a number.
			if ("RASTER".equals(name)) {
				nodeObject = "RASTER";
				return nodeObject;
			}
			final Double constant = Double.parseDouble(name);
			nodeObject = constant;
			return nodeObject;
		} catch (Exception e) {
			// Names that are neither text nor numbers resolve to their FormulaOperation constant
			// when one matches exactly.
			try {
				final FormulaOperation operation = FormulaOperation.valueOf(name);
				nodeObject = operation;
				return nodeObject;
			} catch (Exception e2) {
			}

			// parameter nodes use their trimmed name as node object
			nodeObject = (name != null) ? name.trim() : null;
			return nodeObject;
		}
	}

	public <T> T getNodeValue() {
		// The cast is unchecked, so a mismatch with the caller's expected type shows up as a
		// ClassCastException where the caller uses the value.
		return (T) getNodeObject();
	}

	/**
	 * Sets the operation parameters.
	 *
	 * @param operationParameters the operation parameters
	 */
	public void setOperationParameters(TreeMap<String, String> operationParameters) {
		// Replaces the map instance outright instead of copying entries, so the caller's map
		// becomes this node's map.
		this.operationParameters = operationParameters;
	}

	public Collection<String> getLeafParameters() {
		// Collects the names of Parameter nodes anywhere in the subtree, sorted and without
		// duplicates. Unlike getAllArgs, it keeps descending below a Parameter node.
		final TreeSet<String> leafParameters = new TreeSet<>();

		if (getType() == FormulaNodeType.Parameter)
			leafParameters.add(name);
		for (FormulaNode param : getParameters())
			leafParameters.addAll(param.getLeafParameters());

		return leafParameters;
	}

	/**
	 * Sets the operation parameters.
	 *
	 * @param parameters the new operation parameters
	 */
	public void setOperationParameters(String parameters) {
		// Clears the current map in place, so a map handed to the other setter is emptied too.
		// Entries are comma-separated: "Width=5, Centered" gives {Centered=null, Width=5}. Only
		// the whole entry is trimmed, so spaces around "=" stay in the key and value, and "a=b=c"
		// is rejected.
		operationParameters.clear();
		for (String parameter : parameters.split(",")) {
			final String[] parameterParts = parameter.trim().split("=");
			if (parameterParts.length == 1) {
				operationParameters.put(parameterParts[0], null);
			} else if (parameterParts.length == 2) {
				operationParameters.put(parameterParts[0], parameterParts[1]);
			} else
				throw new IllegalArgumentException("Illegal parameters format");
		}
	}

	/**
	 * Gets the child parameter nodes.
	 *
	 * @return the parameters
	 */
	public ArrayList<FormulaNode> getParameters() {
		return parameters;
	}

	/**
	 * Gets the operation parameters.
	 *
	 * @return the parameters
	 */
	public TreeMap<String, String> getOperationParameters() {
		return operationParameters;
	}

	/**
	 * Gets the name.
	 *
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	public Collection<String> getAllArgs() {
		final Set<String> args = new TreeSet<>();

		// A Parameter node contributes its own name and its children are ignored. Every other node
		// only passes up its children's names.
		if (getType() != FormulaNodeType.Parameter) {
			for (FormulaNode param : getParameters()) {
				args.addAll(param.getAllArgs());
			}
		} else {
			args.add(name);
		}

		return args;
	}

	public Collection<String> getAllTextConstants() {
		final Set<String> args = new TreeSet<>();

		if (getType() != FormulaNodeType.Text) {
			for (FormulaNode param : getParameters()) {
				args.addAll(param.getAllTextConstants());
			}
		} else {
			// Text nodes contribute their unquoted content via getNodeObject.
			args.add(getNodeObject().toString());
		}

		return args;
	}

	public boolean containsParameter(String parameter) {
		// Matches the raw name of any node in the subtree, operations and constants included. The
		// argument must not be null, because equals is called on it.
		if (parameter.equals(name))
			return true;
		if (parameters != null)
			for (FormulaNode parameterNode : parameters)
				if (parameterNode.containsParameter(parameter))
					return true;

		return false;
	}

	public boolean containsOperation(FormulaOperation operation) {
		if (operation.name().equals(name))
			return true;
		if (parameters != null)
			for (FormulaNode parameterNode : parameters)
				if (parameterNode.containsOperation(operation))
					return true;

		return false;
	}

	public synchronized boolean containsCumulativeOperation() {
		// Computed once and cached, so later changes to the tree are not reflected.
		if (conatainsCumulativeOperation == null)
			conatainsCumulativeOperation = containsOperation(FormulaOperation.IntegralKum)
					|| containsOperation(FormulaOperation.ReBound) || containsOperation(FormulaOperation.SumKum)
					|| containsOperation(FormulaOperation.WindowCounter);
		return conatainsCumulativeOperation;
	}

	/**
	 * searches nodes of a specific Operation type
	 * 
	 * @param operations to identify the correct node
	 * @return all FormulaNodes which contain a specific operation object
	 */
	public Collection<FormulaNode> findNodes(FormulaOperation... operations) {
		// Nodes are matched by identity of their node object with the enum constant. The HashSet
		// relies on the string-based equals, so identical subtrees appearing twice count once.
		// With no operations given, the result is empty.
		final Collection<FormulaNode> nodes = new HashSet<FormulaNode>();

		for (FormulaOperation operation : operations) {
			if (getNodeObject() == operation) {
				nodes.add(this);
			}
			for (FormulaNode childNode : getParameters()) {
				nodes.addAll(childNode.findNodes(operations));
			}
		}

		return nodes;
	}

	public Collection<FormulaNode> findNodes(FormulaNodeType type) {
		final Collection<FormulaNode> nodes = new HashSet<FormulaNode>();

		if (getType() == type) {
			nodes.add(this);
		}
		for (FormulaNode childNode : getParameters()) {
			nodes.addAll(childNode.findNodes(type));
		}

		return nodes;
	}

	public boolean containsOperationParameter(FormulaOperation operation, String operationParameter) {
		// The key only has to be present on a node named after the operation; its value may be
		// null.
		if (operation.name().equals(name))
			if (operationParameters.containsKey(operationParameter))
				return true;

		if (parameters != null)
			for (FormulaNode parameterNode : parameters)
				if (parameterNode.containsOperationParameter(operation, operationParameter))
					return true;

		return false;
	}

	public Double getMaxOperationParameter(FormulaOperation operation, String parameter) {
		Double value = null;

		if (operation.name().equals(name)) {
			// The value is parsed as a double, so a non-numeric entry throws
			// NumberFormatException. E.g. a MovingAverage with Width=3 containing another with
			// Width=7 yields 7.0. The result is null when no matching node has the key.
			final String parameterValue = operationParameters.get(parameter);
			if (parameterValue != null) {
				Double val = Double.parseDouble(parameterValue);
				if (value == null)
					value = val;
				value = Math.max(value, val);
			}
		}

		if (parameters != null) {
			for (FormulaNode parameterNode : parameters) {
				final Double maxParameterValue = parameterNode.getMaxOperationParameter(operation, parameter);
				if (maxParameterValue != null) {
					if (value == null)
						value = maxParameterValue;
					value = Double.max(value, maxParameterValue);
				}
			}
			return value;
		} else
			return value;
	}

	@Override
	public synchronized String toString() {
		// Cached on first call. Children are rendered through their own cached toString when
		// concatenated.
		if (stringRepresentation != null)
			return stringRepresentation;

		String result = name;
		if (!parameters.isEmpty()) {
			result += "( ";
			for (int i = 0; i < parameters.size(); i++) {
				result += parameters.get(i);
				if (i < parameters.size() - 1)
					result += ", ";
			}

			// Operation parameters are printed only inside the parenthesis block, so a node
			// without children shows just its name. E.g. MovingAverage with child x and Width=5
			// renders "MovingAverage( x @ Width=5 )", and a key with a null value prints without
			// "=".
			if (operationParameters.size() > 0)
				result += " @ ";
			int c = 0;
			for (Map.Entry<String, String> opParameter : operationParameters.entrySet()) {
				if (c++ > 0)
					result += ", ";
				result += opParameter.getKey();
				if (opParameter.getValue() != null)
					result += "=" + opParameter.getValue();
			}
			result += " )";
		}
		stringRepresentation = result;
		return result;
	}

	@Override
	public int hashCode() {
		// Hash and equality both rest on the string form, so two nodes with the same rendering are
		// equal even if their stored types differ.
		return FormulaNode.class.hashCode() + 17 * toString().hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof FormulaNode)
			return toString().equals(obj.toString());
		else
			return false;
	}

	/** The name. */
	private final String name;

	/** The parameters. */
	private final ArrayList<FormulaNode> parameters;

	/** The operation parameters. */
	private TreeMap<String, String> operationParameters = new TreeMap<String, String>();

	/** The type. */
	private FormulaNodeType type;
	/** cached node object representation */
	private Object nodeObject;
	/** the string representation */
	private String stringRepresentation = null;
	/** contains a cumulative operation node? */
	private Boolean conatainsCumulativeOperation = null;
}
