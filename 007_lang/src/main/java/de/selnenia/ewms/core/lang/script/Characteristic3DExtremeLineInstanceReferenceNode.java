package de.selnenia.ewms.core.lang.script;

import de.selnenia.ewms.core.variable.calculated.Characteristic3DExtremeLineInstanceReference;

import org.antlr.v4.runtime.ParserRuleContext;

/**
 * Parse tree node that represents an extreme line 3D characteristic instance reference.
 */
public class Characteristic3DExtremeLineInstanceReferenceNode
		extends ContentNode<Characteristic3DExtremeLineInstanceReference> {

	/**
	 * toFormula turns this into a Characteristic3DExtremeLineRef keyed by the structure object key
	 * instead of a search policy.
	 */
	public Characteristic3DExtremeLineInstanceReferenceNode(Characteristic3DExtremeLineInstanceReference object,
			ParserRuleContext ctx) {
		super(object, ctx);
	}
}
