package de.selnenia.ewms.core.lang.script;

import de.selnenia.ewms.core.variable.calculated.VariableInstanceReference;

import org.antlr.v4.runtime.ParserRuleContext;

/**
 * Parse tree node that represents a variable instance reference.
 */
public class VariableInstanceReferenceNode extends ContentNode<VariableInstanceReference> {
	/**
	 * toFormula converts this through the reference's toString.
	 */
	public VariableInstanceReferenceNode(VariableInstanceReference object, ParserRuleContext ctx) {
		// A reference such as "$K.SGas.p.vc->boiler1" parses to this node.
		super(object, ctx);
	}
}
