/*
 * Manual check that reads the formula.txt resource beside this class with the platform default
 * charset, parses it into a formula node and prints that node's string form.
 */
package de.selnenia.ewms.server.calculated;

import de.selnenia.ewms.core.lang.ScriptParser;
import de.selnenia.ewms.core.variable.calculated.FormulaNode;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;

import org.apache.commons.io.FileUtils;

class FormulaInterpreterTest {
	
	public static void main(String[] args) throws IOException, URISyntaxException {
        String text = FileUtils.readFileToString(new File(FormulaInterpreterTest.class.getResource("formula.txt").toURI()));
        FormulaNode node = ScriptParser.parseFormula(text);
        System.out.println(node.toString());
    }

}
