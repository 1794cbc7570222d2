package de.selnenia.ewms.core.lang.script;

import de.selnenia.ewms.core.variable.calculated.Characteristic2DInstanceReference;

import org.antlr.v4.runtime.ParserRuleContext;

/**
 * Parse tree node that represents a 2D characteristic instance reference.
 */
public class Characteristic2DInstanceReferenceNode extends ContentNode<Characteristic2DInstanceReference> {
	/**
	 * toFormula has no special case for this type, so it converts the reference through its
	 * toString.
	 */
	public Characteristic2DInstanceReferenceNode(Characteristic2DInstanceReference object, ParserRuleContext ctx) {
		super(object, ctx);
	}
}
