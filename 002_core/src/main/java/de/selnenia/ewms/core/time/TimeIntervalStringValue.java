/*
 * Time interval carrying a String value. in clips the interval to a window, and equals and
 * hashCode compare the bounds and the value, with a null value allowed.
 */
package de.selnenia.ewms.core.time;

public final class TimeIntervalStringValue extends TimeIntervalValue<String> {

	public TimeIntervalStringValue(long fromTs, long toTs, String value) {
		super(fromTs, toTs, value);
	}

	@Override
	public TimeIntervalStringValue in(long fromTs, long toTs) {
		// A window that covers the whole interval returns this same instance; otherwise the result
		// is clipped. For [100,200], in(150,300) gives [150,200], and in(300,400) gives [300,200],
		// because the bounds are not checked against each other.
		if(fromTs <= this.getFromTs() && toTs >= this.getToTs()) {
			return this;
		}
		return new TimeIntervalStringValue(Math.max(fromTs, this.getFromTs()), Math.min(toTs, this.getToTs()), this.getValue());
	}

	@Override
	public int hashCode() {
		// Sums the class hash, fromTs and toTs*17 as a long, appends the value's hash (or 0 for
		// null) as decimal text, and hashes the resulting string.
		return ("" + (TimeIntervalStringValue.class.hashCode() + this.getFromTs() + this.getToTs() * 17) + (this.getValue() != null ? this.getValue().hashCode() : 0)).hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof TimeIntervalStringValue)) {
			return false;
		}
		TimeIntervalStringValue v = (TimeIntervalStringValue)obj;
		if(this.getFromTs() == v.getFromTs() && this.getToTs() == v.getToTs() && (this.getValue() != null ? this.getValue().equals(v.getValue()) : v.getValue() == null)) {
			return true;
		}
		return false;
	}
}
