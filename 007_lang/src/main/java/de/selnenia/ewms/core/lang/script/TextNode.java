package de.selnenia.ewms.core.lang.script;

import org.antlr.v4.runtime.ParserRuleContext;

/**
 * Parse tree node that represents every kind of text in a calculation script.
 */
public class TextNode extends ContentNode<String> {
	public TextNode(String text, ParserRuleContext ctx) {
		super(text, ctx);
	}
	
	/**
	 * The quotes are for display only. toFormula uses the raw text.
	 */
	@Override
	public String toString() {
		return String.format("\"%s\"", getContent());
	}
}
