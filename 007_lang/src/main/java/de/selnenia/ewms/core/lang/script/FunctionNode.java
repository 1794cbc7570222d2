package de.selnenia.ewms.core.lang.script;

import de.selnenia.ewms.core.variable.calculated.FormulaOperation;

import org.antlr.v4.runtime.ParserRuleContext;

/**
 * Parse tree node that represents a known function inside a calculation
 * expression.
 */
public class FunctionNode extends ContentNode<FormulaOperation> {
	public FunctionNode(FormulaOperation operation, ParserRuleContext ctx) {
		super(operation, ctx);
	}
	
	/**
	 * Prints the enum constant name. Throws when the content is null.
	 */
	@Override
	public String toString() {
		return getContent().name();
	}
}
