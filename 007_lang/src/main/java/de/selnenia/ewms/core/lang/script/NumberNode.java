package de.selnenia.ewms.core.lang.script;

import org.antlr.v4.runtime.ParserRuleContext;

/**
 * Parse tree node that represents a number in a calculation script.
 */
public class NumberNode extends ContentNode<Double> {
	/**
	 * toFormula passes the Double's text form, so an input of 2 becomes 2.0.
	 */
	public NumberNode(Double value, ParserRuleContext ctx) {
		super(value, ctx);
	}
}
