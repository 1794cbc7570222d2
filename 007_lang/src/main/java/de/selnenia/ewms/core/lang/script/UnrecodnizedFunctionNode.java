package de.selnenia.ewms.core.lang.script;

import org.antlr.v4.runtime.ParserRuleContext;

/**
 * Parse tree node that represents a function that cannot be recognized
 * within a calculation expression.
 */
public class UnrecodnizedFunctionNode extends ContentNode<String> {
	/**
	 * toFormula treats this like a known function and collects both its named parameters and its
	 * arguments.
	 */
	public UnrecodnizedFunctionNode(String functionName, ParserRuleContext ctx) {
		super(functionName, ctx);
	}
}
