package de.selnenia.ewms.core.fx.editors.formula.pair;

import de.selnenia.ewms.core.lang.def.EOSExLexer;

import java.util.List;
import java.util.Optional;

import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.Token;
import org.eclipse.fx.code.editor.services.EditingContext;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Region;

/**
 * Finds the bracket pair at the caret of a formula document. The text is split with the EOSEx
 * lexer, so brackets inside comments and texts do not count.
 */
public class PairManager {

	private final IDocument document;
	private final PairTypeProvider pairTypeProvider;

	/**
	 * The editing context is the one whose caret the caller follows; the pairs are read from the
	 * document alone.
	 */
	public PairManager(IDocument document, EditingContext editingContext, PairTypeProvider pairTypeProvider) {
		this.document = document;
		this.pairTypeProvider = pairTypeProvider;
	}

	/**
	 * Returns the pair of the bracket just before the caret, else of the bracket just after it;
	 * empty if neither is a bracket with a matching partner.
	 */
	public Optional<PairType.Pair> getHighlightPair(int caretOffset) {
		EOSExLexer lexer = new EOSExLexer(CharStreams.fromString(document.get()));
		// Drops ANTLR's console listener, so text the lexer cannot read prints nothing on each
		// call.
		lexer.removeErrorListeners();
		List<? extends Token> tokens = lexer.getAllTokens();

		// The bracket left of the caret wins: in ")|(" the ')' is paired.
		Optional<PairType.Pair> pair = findPair(tokens, caretOffset - 1);
		return pair.isPresent() ? pair : findPair(tokens, caretOffset);
	}

	private Optional<PairType.Pair> findPair(List<? extends Token> tokens, int offset) {
		for (int i = 0; i < tokens.size(); i++) {
			Token token = tokens.get(i);
			// Only a token starting exactly at the offset counts; an offset of -1 matches none.
			if (token.getStartIndex() != offset) {
				continue;
			}
			for (PairType type : pairTypeProvider.getPairTypes()) {
				int match = -1;
				if (token.getType() == type.getOpenTokenType()) {
					match = findMatch(tokens, i, 1, type);
				} else if (token.getType() == type.getCloseTokenType()) {
					match = findMatch(tokens, i, -1, type);
				}
				if (match >= 0) {
					Token opposite = tokens.get(match);
					return Optional.of(PairType.Pair.of(new Region(token.getStartIndex(), 1),
							new Region(opposite.getStartIndex(), 1)));
				}
			}
			// The token at the offset is no bracket, or it has no partner.
			return Optional.empty();
		}
		return Optional.empty();
	}

	/**
	 * Walks from the bracket at {@code start} in the given direction, counting nested brackets of
	 * the same type, and returns the index of the partner or -1.
	 */
	private static int findMatch(List<? extends Token> tokens, int start, int direction, PairType type) {
		int depth = 0;
		// The start bracket raises depth to 1, and the partner is the bracket that brings it back
		// to 0. In "(()" starting from index 0, no bracket does that, so the result is -1.
		for (int i = start; i >= 0 && i < tokens.size(); i += direction) {
			int tokenType = tokens.get(i).getType();
			int opening = direction > 0 ? type.getOpenTokenType() : type.getCloseTokenType();
			int closing = direction > 0 ? type.getCloseTokenType() : type.getOpenTokenType();
			if (tokenType == opening) {
				depth++;
			} else if (tokenType == closing && --depth == 0) {
				return i;
			}
		}
		return -1;
	}
}
