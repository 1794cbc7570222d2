package de.selnenia.ewms.core.html;

/**
 * An HTML document to show in a viewer part, with the title and icon of that part.
 */
public class HTMLPage {

	private final String title;
	private final String iconUrl;
	private final String body;

	/**
	 * The values are kept as given, and the body is taken as finished markup.
	 */
	public HTMLPage(String title, String iconUrl, String body) {
		this.title = title;
		this.iconUrl = iconUrl;
		this.body = body;
	}

	public String getTitle() {
		return title;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	/** The HTML markup. */
	public String getBody() {
		return body;
	}
}
