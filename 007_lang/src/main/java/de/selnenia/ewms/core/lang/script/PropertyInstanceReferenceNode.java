package de.selnenia.ewms.core.lang.script;

import de.selnenia.ewms.core.variable.calculated.PropertyInstanceReference;

import org.antlr.v4.runtime.ParserRuleContext;

/**
 * Parse tree node that represents a property instance reference.
 */
public class PropertyInstanceReferenceNode extends ContentNode<PropertyInstanceReference> {
	/**
	 * toFormula has no special case for this type and converts it through the reference's
	 * toString.
	 */
	public PropertyInstanceReferenceNode(PropertyInstanceReference object, ParserRuleContext ctx) {
		super(object, ctx);
	}
}
