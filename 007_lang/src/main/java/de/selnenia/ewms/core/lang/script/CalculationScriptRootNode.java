package de.selnenia.ewms.core.lang.script;

import org.antlr.v4.runtime.ParserRuleContext;

/**
 * Parse tree node that represents the root of a calculation script.
 */
public class CalculationScriptRootNode extends Node {
	/**
	 * Its children are variable definitions followed by one final result tree. Normalizing depends
	 * on that order.
	 */
	public CalculationScriptRootNode(ParserRuleContext ctx) {
		super(ctx);
	}
	
	@Override
	public String toString() {
		return "Calculation Script Root";
	}
}
