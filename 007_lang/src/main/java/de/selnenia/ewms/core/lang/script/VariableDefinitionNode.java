package de.selnenia.ewms.core.lang.script;

import org.antlr.v4.runtime.ParserRuleContext;

/**
 * Parse tree node that represents a variable definition within a calculation script. Its only
 * subtree is the defining expression.
 */
public class VariableDefinitionNode extends ContentNode<String> {
	public VariableDefinitionNode(String variableName, ParserRuleContext ctx) {
		// Keeps the defined name as content, for example "dv" for "var dv = ...".
		super(variableName, ctx);
	}
}
