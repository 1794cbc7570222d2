/*
 * Holds a replacement function together with the begin instant it replaces and the begin it should
 * take from now on; once both an old and a new begin are set, setNewBegin has no further effect.
 */
package de.selnenia.ewms.core.characteristic;

import java.time.Instant;

public class Characteristic3DFunctionChange {
	private final Instant oldBegin;
	private Instant newBegin;
	
	private final Characteristic3DFunction newFunction;
	
	public Characteristic3DFunctionChange(Instant oldBegin, Instant newBegin, Characteristic3DFunction newFunction) {
		this.oldBegin = oldBegin;
		this.newBegin = newBegin;
		this.newFunction = newFunction;
	}
	
	public Instant getOldBegin() {
		return oldBegin;
	}
	
	public void setNewBegin(Instant newBegin) {
		// only applied if there is no old begin or no new begin set yet
		if(oldBegin == null || this.newBegin == null) {
			this.newBegin = newBegin;
		}
	}
	
	public Instant getNewBegin() {
		return newBegin;
	}
	
	/**
	 * True only when neither begin is set; a change with just one of the two begins counts as
	 * timed.
	 */
	public boolean isWithoutTimes() {
		if(newBegin == null && oldBegin == null) {
			return true;
		}
		return false;
	}
	
	public Characteristic3DFunction getFunction() {
		return newFunction;
	}
}
