package de.selnenia.ewms.core.lang.def;

import de.selnenia.ewms.core.lang.model.AnalysisError;
import de.selnenia.ewms.core.lang.model.AnalysisErrorSeverity;
import de.selnenia.ewms.core.lang.model.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.antlr.v4.runtime.DefaultErrorStrategy;
import org.antlr.v4.runtime.FailedPredicateException;
import org.antlr.v4.runtime.InputMismatchException;
import org.antlr.v4.runtime.NoViableAltException;
import org.antlr.v4.runtime.Parser;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.TokenStream;

/**
 * Collects parser syntax errors as AnalysisError objects instead of notifying error listeners.
 * Errors accumulate for the lifetime of the instance, and reset does not clear them.
 */
public class EOSExErrorStrategy extends DefaultErrorStrategy {

	private ArrayList<AnalysisError> errors = new ArrayList<AnalysisError>();

	/**
	 * This method is called to report a syntax error.<br>
	 * <br>
	 * Instead of notifying the error listeners, the error is collected as an
	 * analysis error with an EOS Location object built from the offending token.
	 */
	@Override
	public void reportError(Parser recognizer, RecognitionException e) {
		// if we've already reported an error and have not matched a token
		// yet successfully, don't report any errors.
		if (inErrorRecoveryMode(recognizer)) {
			return; // don't report spurious errors
		}
		// Entering the error condition makes inErrorRecoveryMode true until a token matches, so
		// any further errors raised during recovery are dropped instead of collected.
		beginErrorCondition(recognizer);
		Token offendingToken = e.getOffendingToken();

		String msg;
		if (e instanceof NoViableAltException) {
			NoViableAltException nve = (NoViableAltException)e;
			TokenStream tokens = recognizer.getInputStream();
			String input;
			if (tokens != null) {
				if (nve.getStartToken().getType() == Token.EOF) {
					input = "<EOF>";
				} else {
					// The quoted text runs from the token where the decision began up to the
					// offending token, so it can span several tokens.
					input = tokens.getText(nve.getStartToken(), e.getOffendingToken());
				}
			} else {
				input = "<unknown input>";
			}
			msg = "no viable alternative at input " + escapeWSAndQuote(input);
		} else if (e instanceof InputMismatchException) {
			msg = "mismatched input "
					+ getTokenErrorDisplay(e.getOffendingToken())
					+ " expecting "
					+ e.getExpectedTokens().toString(recognizer.getVocabulary());
		} else if (e instanceof FailedPredicateException) {
			// The rule name is taken from the context active when the error is reported.
			String ruleName = recognizer.getRuleNames()[recognizer.getRuleContext().getRuleIndex()];
			msg = "rule " + ruleName + " " + e.getMessage();
		} else { 
			// unknown error
			msg = "unknown recognition error type: " + e.getClass().getName();
		}
		addError(offendingToken, msg);
	}

	
	public List<AnalysisError> getErrors() {
		// Callers get a read-only view that still shows errors added later.
		return Collections.unmodifiableList(errors);
	}

	/**
	 * Collects an extraneous token error instead of notifying the error listeners.
	 */
	@Override
	protected void reportUnwantedToken(Parser recognizer) {
		if (inErrorRecoveryMode(recognizer)) {
			return;
		}
		beginErrorCondition(recognizer);
		Token t = recognizer.getCurrentToken();
		String msg = "extraneous input " + getTokenErrorDisplay(t)
				+ " expecting " + getExpectedTokens(recognizer).toString(recognizer.getVocabulary());
		addError(t, msg);
	}

	/**
	 * Collects a missing token error instead of notifying the error listeners.
	 */
	@Override
	protected void reportMissingToken(Parser recognizer) {
		if (inErrorRecoveryMode(recognizer)) {
			return;
		}
		beginErrorCondition(recognizer);
		Token t = recognizer.getCurrentToken();
		String msg = "missing " + getExpectedTokens(recognizer).toString(recognizer.getVocabulary())
				+ " at " + getTokenErrorDisplay(t);
		addError(t, msg);
	}

	private void addError(Token token, String msg) {
		Location location = new Location();
		location.setOffset(token.getStartIndex());
		// The stop index is inclusive, so a token spanning indices 5 to 7 gets length 3.
		location.setLength(token.getStopIndex() - token.getStartIndex() + 1);
		location.setStartLine(token.getLine());
		location.setStartColumn(token.getCharPositionInLine());
		AnalysisError error = new AnalysisError();
		error.setLocation(location);
		error.setSeverity(AnalysisErrorSeverity.ERROR);
		error.setMessage(msg);
		errors.add(error);
	}

	/**
	 * Delegates to the default implementation.
	 */
	@Override
	protected void reportNoViableAlternative(Parser recognizer, NoViableAltException e) {
		super.reportNoViableAlternative(recognizer, e);
	}

	/**
	 * Delegates to the default implementation.
	 */
	@Override
	protected void reportInputMismatch(Parser recognizer, InputMismatchException e) {
		super.reportInputMismatch(recognizer, e);
	}

	/**
	 * Delegates to the default implementation.
	 */
	@Override
	protected void reportFailedPredicate(Parser recognizer, FailedPredicateException e) {
		super.reportFailedPredicate(recognizer, e);
	}

	/**
	 * Delegates to the default implementation.
	 */
	@Override
	public void reset(Parser recognizer) {
		super.reset(recognizer);
	}

}
