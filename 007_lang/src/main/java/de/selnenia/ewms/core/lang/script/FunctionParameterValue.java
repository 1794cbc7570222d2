package de.selnenia.ewms.core.lang.script;

import org.antlr.v4.runtime.ParserRuleContext;

/**
 * Parse tree node that represents a function parameter value inside a
 * calculation expression.
 */
public class FunctionParameterValue extends ContentNode<String> {
	/**
	 * toFormula reads only the first child of a parameter node as that parameter's value.
	 */
	public FunctionParameterValue(String value, ParserRuleContext ctx) {
		super(value, ctx);
	}
}
