/*
 * Turns formula script text into a Script carrying lexer and parser errors, and into a normalized,
 * reduced FormulaNode that is cached per text. parse runs an ANTLR lexer and parser whose error
 * listeners and error strategy collect problems instead of printing them, then visits the parse
 * tree into a ScriptTree. parseFormula trims the text, checks a shared synchronized map, and
 * parses only on a miss. A text with an ERROR-severity problem is logged with a caret marker and
 * cached as a sentinel, so later calls return null without parsing.
 */
package de.selnenia.ewms.core.lang;

import de.selnenia.ewms.core.lang.bundle.Activator;
import de.selnenia.ewms.core.lang.def.EOSExErrorStrategy;
import de.selnenia.ewms.core.lang.def.EOSExLexer;
import de.selnenia.ewms.core.lang.def.EOSExLexerErrorListener;
import de.selnenia.ewms.core.lang.def.EOSExParser;
import de.selnenia.ewms.core.lang.def.EOSExScriptVisitor;
import de.selnenia.ewms.core.lang.def.EOSExVisitor;
import de.selnenia.ewms.core.lang.model.AnalysisError;
import de.selnenia.ewms.core.lang.model.AnalysisErrorSeverity;
import de.selnenia.ewms.core.lang.script.ScriptTree;
import de.selnenia.ewms.core.variable.calculated.FormulaNode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.eclipse.fx.core.log.Logger;

/**
 * Parser für Formelskript
 */
public class ScriptParser {

	/**
	 * Set once when the class is initialized, so it stays null unless Activator.start ran before
	 * ScriptParser was first used.
	 */
	public static Logger logger;
	static {
		if(Activator.getLoggerFactory() != null){
			logger = Activator.getLoggerFactory().createLogger(ScriptParser.class.getName());
		} else {
			logger = null;
		}
	}
	
	/**
	 * Returns null for null or blank text; otherwise a Script is returned even when the text has
	 * errors, since errors are attached rather than thrown.
	 */
	public static Script parse(String script) {
		if (script != null && !script.trim().isEmpty()) {
			CharStream stream = CharStreams.fromString(script);
			EOSExLexer lexer = new EOSExLexer(stream);
			EOSExLexerErrorListener lexerErrorListener = new EOSExLexerErrorListener();
			// Dropping the default listeners keeps errors out of the console and only in the
			// collecting listener.
			lexer.removeErrorListeners();
			lexer.addErrorListener(lexerErrorListener);

			CommonTokenStream tokens = new CommonTokenStream(lexer);
			EOSExParser parser = new EOSExParser(tokens);
			EOSExLexerErrorListener parserErrorListener = new EOSExLexerErrorListener();
			parser.removeErrorListeners();
			parser.addErrorListener(parserErrorListener);
			EOSExErrorStrategy errorStrategy = new EOSExErrorStrategy();
			parser.setErrorHandler(errorStrategy);

			EOSExVisitor<ScriptTree> visitor = new EOSExScriptVisitor();
			// calculationScript is the start rule, so the whole text must match it.
			EOSExParser.CalculationScriptContext context = parser.calculationScript();
			ScriptTree tree = visitor.visit(context);
			Script script2 = new Script(tree);
			script2.addLexerErrors(lexerErrorListener.getErrors());
			script2.addParserErrors(parserErrorListener.getErrors());
			// The error strategy collects recovery errors separately, so both sources are merged
			// as parser errors.
			script2.addParserErrors(errorStrategy.getErrors());
			return script2;
		} else {
			return null;
		}
	}

	/**
	 * Keyed by trimmed script text, and the shown code only adds entries.
	 */
	private static final Map<String, FormulaNode> CACHE = new HashMap<String, FormulaNode>();
	
	// cached for scripts that failed to parse, so they are not parsed again
	private static final FormulaNode ERROR_NODE = new FormulaNode(null);
	
	public static FormulaNode parseFormula(String script) {
		if(script == null || script.trim().isEmpty()) {
			return null;
		}

		// Texts that differ only in surrounding whitespace share one cache entry.
		script = script.trim();
		
		// Only the lookup and put are locked; two threads may parse the same text at once, and the
		// last put wins.
		synchronized(CACHE){
			FormulaNode node = CACHE.get(script);
			if(node != null){
				if(node == ERROR_NODE){
					return null;
				}
				return node;
			}
		}
		
		try {
			Script actualScript = parse(script);
			List<AnalysisError> errors = actualScript.getErrors();
			// Only the first ERROR-severity entry is reported; lower severities are ignored.
			for (AnalysisError analysisError : errors) {
				if(analysisError.getSeverity() == AnalysisErrorSeverity.ERROR) {
					StringBuilder errorMessageBuilder = new StringBuilder();
					errorMessageBuilder.append("Error parsing calculation script:\r\n");
					String[] lines = script.split("\\r?\\n");
					for(int i=0;i<lines.length;i++) {
						String line = lines[i];
						errorMessageBuilder.append(line);
						// Counts tabs except trailing ones, which split drops; e.g. "\ta\tb"
						// splits into three parts, giving 2.
						int numIdent = line.split("\\t").length-1;
						// Start lines are 1-based, hence i+1.
						if(analysisError.getLocation().getStartLine() == i+1) {
							errorMessageBuilder.append("\r\n");
							if(numIdent > 0) {
								for(int j=0;j<numIdent;j++) {
									// Each tab is drawn as seven dashes; e.g. one tab and start
									// column 3 give 7+3 dashes before "^ - ".
									errorMessageBuilder.append("-------");
								}
							}
							for(int j=0;j<analysisError.getLocation().getStartColumn();j++) {
								errorMessageBuilder.append('-');
							}
							errorMessageBuilder.append("^ - ");
							errorMessageBuilder.append(analysisError.getMessage());
						}
						errorMessageBuilder.append("\r\n");
					}
					logger.error(errorMessageBuilder.toString());
					synchronized(CACHE){
						CACHE.put(script, ERROR_NODE);
					}
					return null;
				}
			}
			
			ScriptTree tree = actualScript.getTree();
			// normalize runs before reduce, and both run before toFormula.
			tree.normalize();
			tree.reduce();
			FormulaNode node = tree.toFormula();
			synchronized(CACHE){
				CACHE.put(script, node);
			}
			return node;
		} catch(Exception e){
			return null;
		}
	}
	
	/**
	 * Manual demo that parses sample scripts and prints their errors, formulas and
	 * cumulative-operation flag.
	 */
	public static void main(String[] args) {
		String s = "var dv = Delta($K_in.SGas.p_minsky.vc->Auto); //Druckänderung (Kavernen-Innendruck) innerhalb der Zeitfensters\r\n" + 
				"var dt_dv = $K_in.SGas.T/p_minsky.vp->Auto; //Temperaturveränderung pro [bar] (Konstantwert)\r\n" + 
				"var dt = dt_dv * dv; //Temperaturveränderung\r\n" + 
				"return ReBound(dt, 0.0006 @ Raster = Hour);";
		
		System.out.println("\nNow testing: " + s + "\n");
		Script script = parse(s);
		System.err.println(script.getErrors());
		FormulaNode parsedFormula = parseFormula(s);
		System.out.println(parsedFormula);
		System.out.println(parsedFormula.containsCumulativeOperation());

		s = "-1E-10 - Sum(1, 2E-10 + 2)";
		script = parse(s);
		System.err.println(script.getErrors());
		parsedFormula = parseFormula(s);
		System.out.println(parsedFormula);
		System.out.println(parsedFormula.containsCumulativeOperation());

		s = "EndTimestamp(1)";
		parsedFormula = parseFormula(s);
		System.out.println(parsedFormula);
	}
}
