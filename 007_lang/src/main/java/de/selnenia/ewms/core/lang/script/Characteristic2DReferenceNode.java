package de.selnenia.ewms.core.lang.script;

import de.selnenia.ewms.core.variable.calculated.Characteristic2DReference;

import org.antlr.v4.runtime.ParserRuleContext;

/**
 * Parse tree node that represents a 2D characteristic reference.
 */
public class Characteristic2DReferenceNode extends ContentNode<Characteristic2DReference> {
	/**
	 * toFormula has no special case for 2D references and falls back to the content's toString.
	 */
	public Characteristic2DReferenceNode(Characteristic2DReference object, ParserRuleContext ctx) {
		super(object, ctx);
	}
}
