package de.selnenia.ewms.core.fx.editors.formula.pair;

import de.selnenia.ewms.core.lang.def.EOSExLexer;

import java.util.Arrays;
import java.util.List;

/**
 * The bracket pairs of EOSEx: parentheses of expressions and functions, and the braces of if/else
 * branches.
 */
public class PairTypeProvider {

	public List<PairType> getPairTypes() {
		// Builds a new fixed-size list on each call; square brackets are never paired.
		return Arrays.asList(new PairType(EOSExLexer.LPAREN, EOSExLexer.RPAREN),
				new PairType(EOSExLexer.LBRACE, EOSExLexer.RBRACE));
	}
}
