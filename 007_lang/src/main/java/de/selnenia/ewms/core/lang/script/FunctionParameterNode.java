package de.selnenia.ewms.core.lang.script;

import org.antlr.v4.runtime.ParserRuleContext;

/**
 * Parse tree node that represents a function parameter inside a calculation
 * expression.
 */
public class FunctionParameterNode extends ContentNode<String> {
	/**
	 * In toFormula this becomes a key in the operation parameters. A leaf maps to null; otherwise
	 * it maps to its first child's value.
	 */
	public FunctionParameterNode(String parameterName, ParserRuleContext ctx) {
		super(parameterName, ctx);
	}
}
