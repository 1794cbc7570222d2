/*
 * Immutable message holding a Level priority, an optional source name and the text. All three
 * fields are final and set once in the constructor.
 */
package de.selnenia.ewms.core.messages;

public class Message {

	private final Level priority;
	private final String sourceName;
	private final String messageText;

	/**
	 * Leaves the source name null, so getSourceName may return null.
	 */
	public Message(Level priority, String messageText) {
		this(priority, null, messageText);
	}

	public Message(Level priority, String sourceName, String messageText) {
		super();
		this.priority = priority;
		this.sourceName = sourceName;
		this.messageText = messageText;
	}

	public Level getPriority() {
		return priority;
	}

	public String getSourceName() {
		return sourceName;
	}

	public String getMessageText() {
		return messageText;
	}

}
