package de.selnenia.ewms.core.lang.script;

import org.antlr.v4.runtime.ParserRuleContext;

/**
 * Parse tree node that represents the "Not a Number" constant.
 */
public class NaNNode extends ContentNode<String> {
	/**
	 * The content is always the text NaN, which toFormula passes on as a formula value.
	 */
	public NaNNode(ParserRuleContext ctx) {
		super("NaN", ctx);
	}
}
