/*
 * Stand-in for the e(fx)clipse 3.x text hover API (not served by any package registry).
 */
package org.eclipse.fx.text.hover;

import org.eclipse.jface.text.IRegion;

/**
 * One hover: its kind, the text region it belongs to and its text (plain, or an
 * {@link HtmlString}).
 */
public class HoverInfo {

	private final HoverInfoType type;
	private final IRegion region;
	private final CharSequence hover;

	/**
	 * @param data
	 *            further data for whoever shows the hover; may be null, and this editor shows none
	 */
	public HoverInfo(HoverInfoType type, IRegion region, CharSequence hover, Object data) {
		this.type = type;
		this.region = region;
		this.hover = hover;
	}

	public HoverInfoType getType() {
		return this.type;
	}

	public IRegion getRegion() {
		return this.region;
	}

	public CharSequence getHover() {
		return this.hover;
	}
}
