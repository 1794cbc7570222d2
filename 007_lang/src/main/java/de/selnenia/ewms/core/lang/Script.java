package de.selnenia.ewms.core.lang;

import de.selnenia.ewms.core.lang.model.AnalysisError;
import de.selnenia.ewms.core.lang.script.ScriptTree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A parsed calculation script: its script tree and the errors found while parsing it.
 */
public class Script {
	private final ScriptTree tree;
	private final ArrayList<AnalysisError> errors = new ArrayList<AnalysisError>();
	
	public Script(ScriptTree tree) {
		this.tree = tree;
	}
	
	public ScriptTree getTree() {
		return tree;
	}
	
	public void addLexerErrors(List<AnalysisError> lexerErrors) {
		errors.addAll(lexerErrors);
	}
	
	public void addParserErrors(List<AnalysisError> parserErrors) {
		errors.addAll(parserErrors);
	}
	
	/**
	 * Lexer and parser errors in the order they were added; empty when the script parsed cleanly.
	 */
	public List<AnalysisError> getErrors() {
		// Callers get a read-only view, so errors are added only through the two add methods;
		// later additions show through the view.
		return Collections.unmodifiableList(errors);
	}
}
