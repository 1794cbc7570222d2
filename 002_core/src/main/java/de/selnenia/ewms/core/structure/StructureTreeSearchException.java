/*
 * A checked exception that carries only a message and no cause.
 */
package de.selnenia.ewms.core.structure;

public class StructureTreeSearchException extends Exception {
	private static final long serialVersionUID = 7923371467223073324L;

	public StructureTreeSearchException(String message) {
		super(message);
	}
}
