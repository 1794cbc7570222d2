package de.selnenia.ewms.core.lang.script;

import org.antlr.v4.runtime.ParserRuleContext;

/**
 * Parse tree node that contains function parameter definitions inside a
 * calculation expression.
 */
public class FunctionParametersNode extends Node {
	public FunctionParametersNode(ParserRuleContext ctx) {
		super(ctx);
	}

	/**
	 * toFormula treats this child's subtrees as named options, not as positional arguments.
	 */
	@Override
	public String toString() {
		return "@Params";
	}
}
