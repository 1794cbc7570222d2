package de.selnenia.ewms.core.lang.script;

import de.selnenia.ewms.core.variable.calculated.Characteristic3DReference;

import org.antlr.v4.runtime.ParserRuleContext;

/**
 * Parse tree node that represents a 3D characteristic reference.
 */
public class Characteristic3DReferenceNode extends ContentNode<Characteristic3DReference> {
	/**
	 * toFormula maps this to a Characteristic3DRef named after the search policy, with OutputAxis
	 * from the zw selection.
	 */
	public Characteristic3DReferenceNode(Characteristic3DReference object, ParserRuleContext ctx) {
		super(object, ctx);
	}
}
