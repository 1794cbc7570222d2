package de.selnenia.ewms.core.lang.script;

import de.selnenia.ewms.core.variable.calculated.VariableReference;

import org.antlr.v4.runtime.ParserRuleContext;

/**
 * Parse tree node that represents a variable reference.
 */
public class VariableReferenceNode extends ContentNode<VariableReference> {
	/**
	 * toFormula converts this through the reference's toString.
	 */
	public VariableReferenceNode(VariableReference object, ParserRuleContext ctx) {
		// For "$K_in.SGas.T/p_minsky.vp->Auto" the reference holds that name with search policy
		// Auto.
		super(object, ctx);
	}
}
