/*
 * Places a Node, taken from the context under the name GENERIC_CONTENT, in the center of the
 * part's BorderPane, so any prepared content can be shown as a part.
 */
package de.selnenia.ewms.gui.partdescriptors;

import javafx.scene.Node;
import javafx.scene.layout.BorderPane;

import javax.annotation.PostConstruct;
import javax.inject.Named;

public class GenericFXContentPart {

	public static final String ID = "de.selnenia.ewms.gui.partdescriptor.genericcontent";
	public static final String GENERIC_CONTENT = "generic-content-node";

	@PostConstruct
	public void postConstruct(BorderPane parent, @Named(GENERIC_CONTENT) Node content) {
		parent.setCenter(content);
	}
}
