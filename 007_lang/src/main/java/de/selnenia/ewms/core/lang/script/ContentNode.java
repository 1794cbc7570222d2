package de.selnenia.ewms.core.lang.script;

import org.antlr.v4.runtime.ParserRuleContext;

/**
 * Parse tree node that contains an item of information.
 * @param <T> item type
 */
public abstract class ContentNode <T> extends Node {
	private final T object;
	
	/**
	 * Content is stored as given and may be null.
	 */
	public ContentNode(T object, ParserRuleContext ctx) {
		super(ctx);
		this.object = object;
	}
	
	public T getContent() {
		return object;
	}
	
	/**
	 * Throws NullPointerException when the content is null.
	 */
	public String toString() {
		return getContent().toString();
	}
}
