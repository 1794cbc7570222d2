/*
 * Records the first and last tokens of the ANTLR rule that produced a parse tree node, so the node
 * can report its source position to the editor as a Location.
 */
package de.selnenia.ewms.core.lang.script;

import de.selnenia.ewms.core.lang.model.Location;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.Token;

/**
 * Base class for all parse tree nodes.
 */
public abstract class Node {
	private final Token startToken;
	private final Token stopToken;
	
	/**
	 * A null context, as for nodes built by later rewriting, leaves both tokens null.
	 */
	public Node(ParserRuleContext ctx) {
		if (ctx != null) {
			this.startToken = ctx.start;
			this.stopToken = ctx.stop;
		} else {
			this.startToken = null;
			this.stopToken = null;
		}
	}
	
	public Token getStartToken() {
		return startToken;
	}

	public Token getStopToken() {
		return stopToken;
	}
	
	/**
	 * Needs a start token, so it cannot be used on nodes built without a context.
	 */
	public Location getStartTokenLocation() {
		Location location = new Location();
		location.setOffset(startToken.getStartIndex());
		// The stop index is inclusive, so a token spanning offsets 10 to 14 gets length 5.
		location.setLength(startToken.getStopIndex() - startToken.getStartIndex() + 1);
		location.setStartLine(startToken.getLine());
		location.setStartColumn(startToken.getCharPositionInLine());
		return location;
	}
}
