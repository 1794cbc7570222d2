/*
 * Base overlay with no fields; its text shows only the identity hash.
 */
package de.selnenia.ewms.core.fx.editors.formula.model;

public class Overlay {
	@Override
	public String toString() {
		return "Overlay@" + hashCode() + "[]";
	}
}
