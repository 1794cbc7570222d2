/*
 * Stand-in for the rich-text-area NodeDecoration type (in no release of com.gluonhq:rich-text-area).
 */
package com.gluonhq.richtextarea.model;

import com.gluonhq.richtextarea.RichTextArea;

import javafx.scene.Node;

/**
 * A decoration that is shown in the text as a node of its own making.
 */
public interface NodeDecoration extends Decoration {

	/** A new node for the decoration; maxWidth is the width the text area offers. */
	Node createNode(RichTextArea textArea, double maxWidth);
}
