/*
 * Holds a parsed calculation script as a tree of Node values with child trees, rewrites it in
 * place, and then converts it into a FormulaNode tree. reduce flattens nested Sum or Mult calls of
 * the same operation. normalize substitutes variable definitions into the final result expression
 * and collects references to undefined names. toFormula then maps each node kind to a FormulaNode.
 * toFormula has no case for a script root and yields null there, so normalize must run first to
 * turn that root into an expression root.
 */
package de.selnenia.ewms.core.lang.script;

import de.selnenia.ewms.core.lang.exceptions.UnknownVariableException;
import de.selnenia.ewms.core.variable.calculated.Characteristic3DExtremeLineInstanceReference;
import de.selnenia.ewms.core.variable.calculated.Characteristic3DExtremeLineReference;
import de.selnenia.ewms.core.variable.calculated.Characteristic3DInstanceReference;
import de.selnenia.ewms.core.variable.calculated.Characteristic3DReference;
import de.selnenia.ewms.core.variable.calculated.FormulaInterpreter;
import de.selnenia.ewms.core.variable.calculated.FormulaNode;
import de.selnenia.ewms.core.variable.calculated.FormulaNodeType;
import de.selnenia.ewms.core.variable.calculated.FormulaOperation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Script tree, that represents the parsed calculation script.
 */
public class ScriptTree {
	/**
	 * Payload of this tree position; toString and toFormula read it without a null check.
	 */
	private Node node;
	/**
	 * Children in source order; stays null until getSubTrees is first called or normalize assigns
	 * a list, and isLeaf treats null and empty alike.
	 */
	private ArrayList<ScriptTree> subTrees;
	
	public Node getNode() {
		return node;
	}
	
	public void setNode(Node node) {
		this.node = node;
	}
	
	/**
	 * Creates the list on first use, so callers can add children directly through the returned
	 * list.
	 */
	public List<ScriptTree> getSubTrees() {
		if (subTrees == null) {
			subTrees = new ArrayList<ScriptTree>();
		}
		return subTrees;
	}
	
	public boolean isLeaf() {
		if (subTrees == null || subTrees.isEmpty()) return true;
		return false;
	}
	
	/**
	 * Flattens nested operations of the same kind in place and returns this same tree. Sum(a,
	 * Sum(b, c)) becomes Sum(a, b, c): the nested child is removed and its children are inserted
	 * at its position, keeping their order. Only a child with the same operation is merged, so
	 * Sum(a, Mult(b, c)) is left as it is.
	 */
	public ScriptTree reduce() {
		if (isLeaf()) return this;

		if (node instanceof FunctionNode) {
			FunctionNode function = (FunctionNode)node;
			boolean tryReduce = false;
			FormulaOperation[] reduceOperations = {FormulaOperation.Sum, FormulaOperation.Mult};
			// Repeats full passes until one merges nothing, because a merge can bring up children
			// that are themselves the same operation, as in Sum(Sum(Sum(a))).
			do {
				tryReduce = false;
				for (FormulaOperation op: reduceOperations) {
					if (function.getContent() == op) {
						for (int i = 0; i < getSubTrees().size(); i++) {
							ScriptTree addend = getSubTrees().get(i);
							if (addend.node instanceof FunctionNode) {
								FunctionNode subFunction = (FunctionNode)addend.node;
								if (subFunction.getContent() == op) {
									// Advancing i for each inserted child moves the scan past the
									// spliced-in items in this pass; the next pass checks them
									// again.
									getSubTrees().remove(i);
									for (ScriptTree subSubTree: addend. getSubTrees()) {
										getSubTrees().add(i++, subSubTree);
									}
									tryReduce = true;
								}
							}
						}		
					}
				}
			} while (tryReduce);
		}

		// Recurses only after flattening, so the merged children are the ones that get reduced.
		getSubTrees().forEach(t -> t.reduce());
		return this;
	}
	
	/**
	 * Treats no outside names as known, so every name not defined in the script is reported.
	 */
	public List<UnknownVariableException> normalize() {
		return normalize(Collections.emptySet());
	}
	
	/**
	 * Starts with an empty definition map; returns null, not an empty list, when every reference
	 * resolves.
	 */
	public List<UnknownVariableException> normalize(Set<String> knownVariableNames) {
		return normalize(knownVariableNames, new HashMap<String, ScriptTree>());
	}

	/**
	 * Resolves variables in place. A leaf naming a defined variable takes over that definition's
	 * node and child list, and a script root is rewritten into an expression root that holds only
	 * its result expression. Each definition is registered only after its own subtree is
	 * normalized, so it is visible only to later siblings.
	 */
	private List<UnknownVariableException> normalize(Set<String> knownVariableNames, Map<String, ScriptTree> varDefs) {
		if (isLeaf()) {
			if (node instanceof VariableNameNode) {
				VariableNameNode varDefNode = (VariableNameNode)node;
				String variableName = varDefNode.getContent();
				if (varDefs.containsKey(variableName)) {
					ScriptTree replacementTree = varDefs.get(variableName);
					// Copies references rather than the subtree, so the leaf and the definition
					// share one child list, and later in-place edits to either show in both.
					this.node = replacementTree.node;
					this.subTrees = replacementTree.subTrees;
				} else if (!knownVariableNames.contains(variableName)) {
					// Reports the position of the name's first token; a name found in
					// knownVariableNames stays as a plain variable leaf.
					return Collections.singletonList(new UnknownVariableException(variableName,
							varDefNode.getStartToken().getLine(), varDefNode.getStartToken().getCharPositionInLine()));
				}
			}
			// null means this leaf produced no exception.
			return null;
		}
		// An expression root counts as already normalized and its children are not visited, so a
		// second normalize on a rewritten script root does nothing.
		if (node instanceof CalculationExpressionRootNode) {
			return null;
		}
		
		if (node instanceof CalculationScriptRootNode) {
			List<UnknownVariableException> exceptions = null;
			int size = this.getSubTrees().size();
			
			// All children but the last are variable definitions and the last holds the result. A
			// leaf definition has no value and is skipped, so its name stays undefined.
			for (int i=0; i<size-1; i++) {
				ScriptTree varDefTree = this.getSubTrees().get(i);
				if (!varDefTree.isLeaf()) {
					exceptions = concatUnknownVariablesExceptions(exceptions, varDefTree.normalize(knownVariableNames, varDefs));
					VariableDefinitionNode varDefNode = (VariableDefinitionNode)varDefTree.node;
					// Maps the name to the definition's first child, its value expression; a
					// repeated name replaces the earlier entry for all later uses.
					varDefs.put(varDefNode.getContent(), varDefTree.getSubTrees().get(0));
				}
			}
			
			ScriptTree resultTree = this.getSubTrees().get(size-1);
			
			exceptions = concatUnknownVariablesExceptions(exceptions, resultTree.normalize(knownVariableNames, varDefs));
			
			// The null context leaves the new root without tokens. For example, a definition of x
			// with value 2 followed by a result using x ends as an expression root whose children
			// are the result's children, with the x leaf now holding the 2 subtree.
			this.node = new CalculationExpressionRootNode(null);
			this.subTrees = new ArrayList<>();
			this.subTrees.addAll(resultTree.getSubTrees());
			return exceptions;
		}
		
		List<UnknownVariableException> exceptions = null;
		for (ScriptTree subTree: this.getSubTrees()) {
			exceptions = concatUnknownVariablesExceptions(exceptions, subTree.normalize(knownVariableNames, varDefs));
		}
		return exceptions;
	}
	
	/**
	 * Creates the list only on the first real exception and returns the input unchanged when the
	 * subtree reported nothing, so null survives when nothing fails.
	 */
	private List<UnknownVariableException> concatUnknownVariablesExceptions(
			List<UnknownVariableException> exceptions,
			List<UnknownVariableException> subTreeExceptions) {
		if (subTreeExceptions != null) {
			if (exceptions == null) {
				exceptions = new ArrayList<>();
			}
			exceptions.addAll(subTreeExceptions);
		}
		return exceptions;
	}
	
	/**
	 * Converts the tree recursively. Node kinds without a case here, such as a script root or a
	 * node without content, yield null.
	 */
	public FormulaNode toFormula() {
		
		if (node instanceof CalculationExpressionRootNode) {
			// Only the first child is converted; any further children are ignored.
			return getSubTrees().get(0).toFormula();
		}
		
		// These checks come before the generic ContentNode branch because constant and text nodes
		// are content nodes too; otherwise they would become plain values, and TextNode.toString
		// would add quotes.
		if (node instanceof ConstantNode) {
			String constantValue = FormulaInterpreter.getConstantValue(
					((ConstantNode)node).getContent());
			return new FormulaNode(constantValue);
		}
		
		if (node instanceof TextNode) {
			String text = ((TextNode)node).getContent();
			return new FormulaNode(FormulaNodeType.Text, text);
		}
		
		if (node instanceof ContentNode) {
			FormulaNode formula;
			if (node instanceof Characteristic3DReferenceNode) {
				Characteristic3DReference c3dr =
						((Characteristic3DReferenceNode)node).getContent();
				// The value text joins the name and search policy, so characteristic K with policy
				// P gives "$K->P"; the instance variants use the structure object key in place of
				// the policy.
				formula = new FormulaNode(FormulaNodeType.Characteristic3DRef,
						String.format("$%s->%s", c3dr.getCharacteristicName(),
								c3dr.getSearchPolicy().name()));
				formula.getOperationParameters().put("OutputAxis", c3dr.getZwSelection());
			} else if (node instanceof Characteristic3DInstanceReferenceNode) {
				Characteristic3DInstanceReference c3dir =
						((Characteristic3DInstanceReferenceNode)node).getContent();
				formula = new FormulaNode(FormulaNodeType.Characteristic3DRef,
						String.format("$%s->%s", c3dir.getCharacteristicName(),
								c3dir.getStructureObjectKey()));
				formula.getOperationParameters().put("OutputAxis", c3dir.getZwSelection());
			} else if (node instanceof Characteristic3DExtremeLineReferenceNode) {
				Characteristic3DExtremeLineReference c3elr =
						((Characteristic3DExtremeLineReferenceNode)node).getContent();
				formula = new FormulaNode(FormulaNodeType.Characteristic3DExtremeLineRef,
						String.format("$%s->%s", c3elr.getCharacteristicName(),
								c3elr.getSearchPolicy().name()));
				// Extreme-line settings become operation parameters: OutputAxis x or y, a Minimize
				// or Maximize flag with no value, and ReferenceAxis z when isOverZ is set,
				// otherwise w.
				formula.getOperationParameters().put("OutputAxis", c3elr.isGetX()? "x" : "y");
				if (c3elr.isSearchForMinumum()) {
				    formula.getOperationParameters().put("Minimize", null);
				} else {
					formula.getOperationParameters().put("Maximize", null);
				}
				formula.getOperationParameters().put("ReferenceAxis", c3elr.isOverZ()? "z" : "w");
			} else if (node instanceof Characteristic3DExtremeLineInstanceReferenceNode) {
				Characteristic3DExtremeLineInstanceReference c3elr =
						((Characteristic3DExtremeLineInstanceReferenceNode)node).getContent();
				formula = new FormulaNode(FormulaNodeType.Characteristic3DExtremeLineRef,
						String.format("$%s->%s", c3elr.getCharacteristicName(),
								c3elr.getStructureObjectKey()));
				formula.getOperationParameters().put("OutputAxis", c3elr.isGetX()? "x" : "y");
				if (c3elr.isSearchForMinumum()) {
				    formula.getOperationParameters().put("Minimize", null);
				} else {
					formula.getOperationParameters().put("Maximize", null);
				}
				formula.getOperationParameters().put("ReferenceAxis", c3elr.isOverZ()? "z" : "w");
			} else {
				// Any other content node uses its content's text; a NumberNode holding 2.5 gives
				// "2.5".
				formula = new FormulaNode(((ContentNode<?>)node).getContent().toString());
			}
			// For functions, a parameters child becomes named operation parameters, while each
			// other child becomes a positional parameter in source order.
			if (node instanceof FunctionNode || node instanceof UnrecodnizedFunctionNode) {
				for (ScriptTree subTree : getSubTrees()) {
					if (subTree.getNode() instanceof FunctionParametersNode) {
						for (ScriptTree paramTree : subTree.getSubTrees()) {
							FunctionParameterNode paramNode = (FunctionParameterNode)paramTree.node;
							// A parameter with no value child is stored as a flag with a null
							// value; otherwise only the first child's value is used.
							if (paramTree.isLeaf()) {
								formula.getOperationParameters().put(paramNode.getContent(), null);
							} else {
								FunctionParameterValue paramValue =
										(FunctionParameterValue)paramTree.getSubTrees().get(0).node;
								formula.getOperationParameters().put(paramNode.getContent(),
										paramValue.getContent());
							}
						}
					} else {
						formula.getParameters().add(subTree.toFormula());
					}
				}
			} else {
				for (ScriptTree subTree : getSubTrees()) {
					formula.getParameters().add(subTree.toFormula());
				}
			}

			return formula;
		}
		
		return null;
	}

	/**
	 * Draws an indented text tree with CRLF line ends. Each child's first line is prefixed with "
	 * |- " and its later lines with three spaces, so root R with child A that holds B prints "R",
	 * " |- A", "    |- B".
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer(node.toString());
		sb.append("\r\n");
		
		if (subTrees == null) return sb.toString();
		
		for (ScriptTree subTree: subTrees) {
			sb.append(" |-");
			String[] parts = subTree.toString().split("\r\n");
			for (int i=0; i<parts.length; i++) {
				if (i == 0) {
					sb.append(" ");
				} else {
					sb.append("   ");
				}
				sb.append(parts[i]);
				sb.append("\r\n");
			}
		}
		
		return sb.toString();
	}
}
