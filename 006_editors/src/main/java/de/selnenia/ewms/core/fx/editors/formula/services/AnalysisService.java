package de.selnenia.ewms.core.fx.editors.formula.services;

import de.selnenia.ewms.core.lang.Script;
import de.selnenia.ewms.core.lang.ScriptParser;
import de.selnenia.ewms.core.lang.def.EOSExLexer;
import de.selnenia.ewms.core.lang.model.AnalysisError;
import de.selnenia.ewms.core.lang.model.HoverInformation;
import de.selnenia.ewms.core.variable.calculated.FormulaOperation;

import java.util.Arrays;

import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.Token;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * Analyses formula texts for the formula editor: the syntax errors of a formula, and the
 * documentation of the function named at an offset. Created by injection wherever the editor's
 * parts ask for it.
 */
@Creatable
public class AnalysisService {

	/**
	 * The lexer and parser errors of the formula; none for an empty formula.
	 */
	public AnalysisError[] getErrors(String formula) {
		Script script = ScriptParser.parse(formula);
		// A null script yields no errors.
		return script == null ? new AnalysisError[0] : script.getErrors().toArray(new AnalysisError[0]);
	}

	/**
	 * The documentation of the function whose name covers the offset, or none.
	 */
	public HoverInformation[] getHovers(String formula, int offset) {
		if (formula == null) {
			return new HoverInformation[0];
		}
		EOSExLexer lexer = new EOSExLexer(CharStreams.fromString(formula));
		// Keeps lexer errors off the console; hovers are still sought in the tokens that were
		// read.
		lexer.removeErrorListeners();
		for (Token token : lexer.getAllTokens()) {
			// Only UW tokens are looked at. Start and stop indexes are inclusive, so an offset
			// right after the name finds none.
			if (token.getType() == EOSExLexer.UW && token.getStartIndex() <= offset && offset <= token.getStopIndex()) {
				// A name that is no FormulaOperation yields an empty array; the search ends at the
				// first token covering the offset.
				return Arrays.stream(FormulaOperation.values()).filter(o -> o.name().equals(token.getText()))
						.map(o -> createHover(o, token)).toArray(HoverInformation[]::new);
			}
		}
		return new HoverInformation[0];
	}

	private static HoverInformation createHover(FormulaOperation operation, Token token) {
		StringBuilder doc = new StringBuilder("<b>").append(operation.name()).append("</b>: ") //$NON-NLS-1$ //$NON-NLS-2$
				.append(operation.getDescription());
		if (operation.getParams().length > 0) {
			doc.append("<br/>").append(FormulaOperation.OPTIONAL_PARAMS).append(": ") //$NON-NLS-1$ //$NON-NLS-2$
					.append(String.join(", ", operation.getParams())); //$NON-NLS-1$
		}
		HoverInformation hover = new HoverInformation();
		hover.setOffset(token.getStartIndex());
		// The stop index is inclusive: a name at 4..6 gives length 3.
		hover.setLength(token.getStopIndex() - token.getStartIndex() + 1);
		hover.setDoc(doc.toString());
		return hover;
	}
}
