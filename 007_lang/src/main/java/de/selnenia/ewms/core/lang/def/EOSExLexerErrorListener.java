/*
 * Turns lexer syntax errors into collected AnalysisError entries instead of logging them, each
 * with severity ERROR and a Location taken from the offending token or the reported position. Each
 * syntaxError call appends one entry, and getErrors returns a read-only view of that list, so
 * errors added later also show through.
 */
package de.selnenia.ewms.core.lang.def;

import de.selnenia.ewms.core.lang.model.AnalysisError;
import de.selnenia.ewms.core.lang.model.AnalysisErrorSeverity;
import de.selnenia.ewms.core.lang.model.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.LexerNoViableAltException;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.Token;

public class EOSExLexerErrorListener extends BaseErrorListener {

	private ArrayList<AnalysisError> errors = new ArrayList<AnalysisError>();

	/**
	 * Lexer calls this method if it encounters an error.
	 * 
	 * Instead of logging the error, an analysis error is created and collected.
	 */
	@Override
	public void syntaxError(
			Recognizer<?, ?> recognizer,
			Object offendingSymbol, 
			int line, int charPositionInLine,		      
			String msg, RecognitionException e) 
	{
		Location location = new Location();
		if (offendingSymbol instanceof Token) {
			Token token = (Token) offendingSymbol;
			// Length counts both end indexes: a token spanning indexes 4 to 6 gives length 3.
			location.setOffset(token.getStartIndex());
			location.setLength(token.getStopIndex() - token.getStartIndex() + 1);
			location.setStartLine(token.getLine());
			location.setStartColumn(token.getCharPositionInLine());
		} else {
			// With no token, offset and length are set only for LexerNoViableAltException, marking
			// one character at its start index; other errors carry just line and column.
			if (e instanceof LexerNoViableAltException) {
				LexerNoViableAltException nve = (LexerNoViableAltException) e;
				location.setOffset(nve.getStartIndex());
				location.setLength(1);
			}
			location.setStartLine(line);
			location.setStartColumn(charPositionInLine);
		}

		AnalysisError error = new AnalysisError();
		error.setLocation(location);
		error.setSeverity(AnalysisErrorSeverity.ERROR);
		error.setMessage(msg);

		errors.add(error);
	}

	/**
	 * Returns a list of errors which occured during the lexical analysis.
	 */
	public List<AnalysisError> getErrors() {
		return Collections.unmodifiableList(errors);
	}
}
