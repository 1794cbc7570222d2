package de.selnenia.ewms.core.lang.script;

import org.antlr.v4.runtime.ParserRuleContext;

/**
 * Parse tree node that represents a constant in a calculation script.
 */
public class ConstantNode extends ContentNode<String> {
	/**
	 * The name is resolved through FormulaInterpreter.getConstantValue in toFormula, not here.
	 */
	public ConstantNode(String constant, ParserRuleContext ctx) {
		super(constant, ctx);
	}
}
