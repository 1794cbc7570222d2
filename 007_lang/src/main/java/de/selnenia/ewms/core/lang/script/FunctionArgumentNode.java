package de.selnenia.ewms.core.lang.script;

import org.antlr.v4.runtime.ParserRuleContext;

/**
 * Parse tree node that represents a function argument in a calculation
 * expression.
 */
public class FunctionArgumentNode extends Node {
	/**
	 * The label is used only for tree dumps. toFormula has no case for this node type.
	 */
	public FunctionArgumentNode(ParserRuleContext ctx) {
		super(ctx);
	}
	
	@Override
	public String toString() {
		return "Formula Argument";
	}
}
