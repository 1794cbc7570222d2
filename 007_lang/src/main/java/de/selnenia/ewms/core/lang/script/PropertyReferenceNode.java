package de.selnenia.ewms.core.lang.script;

import de.selnenia.ewms.core.variable.calculated.PropertyReference;

import org.antlr.v4.runtime.ParserRuleContext;

/**
 * Parse tree node that represents a property reference.
 */
public class PropertyReferenceNode extends ContentNode<PropertyReference> {
	/**
	 * toFormula converts this through the reference's toString.
	 */
	public PropertyReferenceNode(PropertyReference object, ParserRuleContext ctx) {
		super(object, ctx);
	}
}
