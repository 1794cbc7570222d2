package de.selnenia.ewms.core.lang.script;

import org.antlr.v4.runtime.ParserRuleContext;

/**
 * Parse tree node that contains function arguments of a calculation expression.
 */
public class FunctionArgumentsNode extends Node {
	/**
	 * The label is used only for tree dumps. toFormula has no case for this node type.
	 */
	public FunctionArgumentsNode(ParserRuleContext ctx) {
		super(ctx);
	}
	
	@Override
	public String toString() {
		return "Function Arguments";
	}
}
