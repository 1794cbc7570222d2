/*
 * Runs the ANTLR tool on the EOSEx.g4 grammar next to this class, generating Java lexer, parser
 * and visitor sources.
 */
package de.selnenia.ewms.core.lang.def;

import java.net.URL;

import org.antlr.v4.Tool;

public class EOSExCodeGenerator {

	public static void main(String[] args) {
		URL url = EOSExCodeGenerator.class.getResource("EOSEx.g4");
		
		System.out.println("Starting ...");
		// Encoded spaces are restored so grammar paths containing spaces resolve.
		Tool.main(new String[] {
				"-Dlanguage=Java",
				"-o", "src/de/selnenia/ewms/core/lang/def",
				"-package", "de.selnenia.ewms.core.lang.def",
				"-visitor",
				url.getPath().replaceAll("\\%20", " ")
				});
		System.out.println("... finished");
	}
}
