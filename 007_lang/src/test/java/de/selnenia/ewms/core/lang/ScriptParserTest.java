/*
 * Tests ScriptParser on operator precedence and associativity, on scripts with var definitions,
 * comments, functions and references, and on error locations. Results are compared through the
 * text that FormulaNode.toString gives.
 */
package de.selnenia.ewms.core.lang;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.selnenia.ewms.core.lang.model.AnalysisError;
import de.selnenia.ewms.core.lang.model.AnalysisErrorSeverity;
import de.selnenia.ewms.core.lang.script.VariableInstanceReferenceNode;
import de.selnenia.ewms.core.structure.SearchPolicy;
import de.selnenia.ewms.core.variable.calculated.FormulaNode;
import de.selnenia.ewms.core.variable.calculated.VariableReference;

import org.junit.jupiter.api.Test;

class ScriptParserTest {

	@Test
	void operatorsBindByPrecedence() {
		// '^' groups to the right, so 3 ^ 2 ^ -1 gives Power( 3.0, Power( 2.0, -1.0 ) ); '+' and
		// '-' group to the left, so the final "-1" wraps everything; numbers print as doubles.
		assertEquals("Diff( Diff( Sum( 1.0, Mult( 2.0, Power( 3.0, Power( 2.0, -1.0 ) ) ), 4.0 ), Div( x, 2.0 ) ), 1.0 )",
				ScriptParser.parseFormula("1 + 2 * 3 ^ 2 ^ -1 + 4 - x / 2-1").toString());
		assertEquals("Or( And( Gt( x, 1.0 ), Le( x, 5.0 ) ), Not( Eq( BitAnd( x, 2.0 ), 2.0 ) ) )",
				ScriptParser.parseFormula("x > 1 && x <= 5 || !((x & 2) == 2)").toString());
		// An if with an else becomes If( condition, then, else ), and the else branch needs no
		// braces.
		assertEquals("If( Lt( x, 0.0 ), 0.0, x )", ScriptParser.parseFormula("if (x < 0) { 0 } else x").toString());
	}

	@Test
	void scriptWithVariablesFunctionsAndReferences() {
		FormulaNode node = ScriptParser.parseFormula("var dv = Delta($K_in.SGas.p_minsky.vc->Auto); // change\r\n"
				+ "var dt = $K_in.SGas.T/p_minsky.vp->Auto * dv;\r\n"
				+ "return ReBound(dt, 0.0006 @ Raster = Hour);");
		// The uses of dt and dv are replaced by their definitions, the comment is gone, and 0.0006
		// prints as 6.0E-4.
		assertEquals("ReBound( Mult( $K_in.SGas.T/p_minsky.vp->Auto, Delta( $K_in.SGas.p_minsky.vc->Auto ) ), 6.0E-4 @ Raster=Hour )",
				node.toString());
		// ReBound's first parameter is the Mult node, and Mult's first parameter is the reference.
		VariableReference reference = node.getParameters().get(0).getParameters().get(0).getNodeValue();
		assertEquals("K_in.SGas.T/p_minsky.vp", reference.getVariableName());
		assertEquals(SearchPolicy.Auto, reference.getSearchPolicy());
		// the evaluator parses the text of cached operations again
		assertEquals(node, ScriptParser.parseFormula(node.toString()));

		FormulaNode extremeLine = ScriptParser.parseFormula("$TC.W.<P,Q>~<R,S>[YoverMinW]->Parent");
		// The bracketed suffix and the angle-bracket part become the operation parameters shown.
		assertEquals("{Minimize=null, OutputAxis=y, ReferenceAxis=w}", extremeLine.getOperationParameters().toString());

		// parse keeps the script tree; with a name rather than Auto after '->', the node is a
		// VariableInstanceReferenceNode.
		Script script = ScriptParser.parse("$K.SGas.p.vc->boiler1");
		assertInstanceOf(VariableInstanceReferenceNode.class, script.getTree().getSubTrees().get(0).getNode());
	}

	@Test
	void syntaxErrorIsReportedWithItsLocation() {
		String text = "Sum(1,\n  2 +)";
		AnalysisError error = ScriptParser.parse(text).getErrors().get(0);
		assertEquals(AnalysisErrorSeverity.ERROR, error.getSeverity());
		assertEquals(2, error.getLocation().getStartLine());
		assertEquals(5, error.getLocation().getStartColumn());
		assertEquals(text.indexOf(')'), error.getLocation().getOffset());
		// parseFormula returns null when the text has a syntax error.
		assertNull(ScriptParser.parseFormula(text));
	}
}
