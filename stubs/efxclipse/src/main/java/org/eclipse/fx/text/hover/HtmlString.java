/*
 * Stand-in for the e(fx)clipse 3.x text hover API (not served by any package registry).
 */
package org.eclipse.fx.text.hover;

/**
 * Hover text written in HTML.
 */
public final class HtmlString implements CharSequence {

	private final String html;

	public HtmlString(String html) {
		this.html = html;
	}

	@Override
	public int length() {
		return this.html.length();
	}

	@Override
	public char charAt(int index) {
		return this.html.charAt(index);
	}

	@Override
	public CharSequence subSequence(int start, int end) {
		return this.html.subSequence(start, end);
	}

	@Override
	public String toString() {
		return this.html;
	}
}
