package de.selnenia.ewms.core.lang.script;

import org.antlr.v4.runtime.ParserRuleContext;

/**
 * Parse tree node that represents a return statement within a calculation
 * script.
 */
public class ReturnNode extends Node {
	/**
	 * This is not a content node, so toFormula returns null for it.
	 */
	public ReturnNode(ParserRuleContext ctx) {
		super(ctx);
	}

	@Override
	public String toString() {
		return "Return";
	}
}
