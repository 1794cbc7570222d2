package de.selnenia.ewms.core.lang.script;

import de.selnenia.ewms.core.variable.calculated.Characteristic3DInstanceReference;

import org.antlr.v4.runtime.ParserRuleContext;

/**
 * Parse tree node that represents a 3D characteristic instance reference.
 */
public class Characteristic3DInstanceReferenceNode extends ContentNode<Characteristic3DInstanceReference> {
	/**
	 * toFormula maps this to a Characteristic3DRef keyed by the structure object key, with
	 * OutputAxis taken from the zw selection.
	 */
	public Characteristic3DInstanceReferenceNode(Characteristic3DInstanceReference object, ParserRuleContext ctx) {
		super(object, ctx);
	}
}
