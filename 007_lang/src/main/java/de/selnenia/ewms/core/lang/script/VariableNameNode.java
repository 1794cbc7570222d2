package de.selnenia.ewms.core.lang.script;

import org.antlr.v4.runtime.ParserRuleContext;

/**
 * Parse tree node that represents the use of a script variable, which normalizing replaces by
 * the variable's definition.
 */
public class VariableNameNode extends ContentNode<String> {
	public VariableNameNode(String variableName, ParserRuleContext ctx) {
		// The content is the name as written, for example "dv" in "... * dv".
		super(variableName, ctx);
	}
}
