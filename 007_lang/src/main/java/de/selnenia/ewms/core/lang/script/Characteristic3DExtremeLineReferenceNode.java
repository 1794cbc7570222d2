package de.selnenia.ewms.core.lang.script;

import de.selnenia.ewms.core.variable.calculated.Characteristic3DExtremeLineReference;

import org.antlr.v4.runtime.ParserRuleContext;

/**
 * Parse tree node that represents an extreme line 3D characteristic reference.
 */
public class Characteristic3DExtremeLineReferenceNode extends ContentNode<Characteristic3DExtremeLineReference> {
	/**
	 * toFormula emits a Characteristic3DExtremeLineRef with the search policy name, the axes and a
	 * Minimize or Maximize flag.
	 */
	public Characteristic3DExtremeLineReferenceNode(Characteristic3DExtremeLineReference object, ParserRuleContext ctx) {
		super(object, ctx);
	}
}
