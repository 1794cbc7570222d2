package de.selnenia.ewms.core.lang.script;

import org.antlr.v4.runtime.ParserRuleContext;

/**
 * Parse tree node that represents the root of a calculation expression.
 */
public class CalculationExpressionRootNode extends Node {
	/**
	 * The context may be null. Normalizing a script creates this node with null, so that node has
	 * no tokens.
	 */
	public CalculationExpressionRootNode(ParserRuleContext ctx) {
		super(ctx);
	}

	@Override
	public String toString() {
		return "Calculation Expression Root";
	}
}
