/*
 * Event-broker topic strings for pinned-state changes, plus the attribute name used in the event
 * data.
 */
package de.selnenia.ewms.gui;

public interface UIEvents {

	public static interface Pinnable {

		public static final String TOPIC_ALL = "org/eclipse/e4/ui/model/ui/Pinnable/*";

		/**
		 * The trailing wildcard matches every subtopic under pinned, so a subscriber receives all
		 * kinds of change to that attribute.
		 */
		public static final String TOPIC_PINNED = "org/eclipse/e4/ui/model/ui/Pinnable/pinned/*";
		public static final String PINNED = "pinned";
	}

}
