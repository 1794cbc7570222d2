/*
 * Non-persistent annotation of a fixed breakpoint type with empty text, carrying a mutable active
 * flag that starts as false.
 */
package de.selnenia.ewms.core.fx.editors.formula.marker;

import org.eclipse.jface.text.source.Annotation;

public class EOSExBreakpointAnnotation extends Annotation {

	private boolean active = false;

	public EOSExBreakpointAnnotation() {
		super("eos.ex.annotation.breakpoint", false, "");
	}

	@Override
	public String toString() {
		return "EOSExBreakpointAnnotation(" + getType() + ")";
	}

	public boolean isActive() {
		return active;
	}

	/**
	 * The flag only changes through this setter; nothing here reacts to the change.
	 */
	public void setActive(boolean active) {
		this.active = active;
	}

}
