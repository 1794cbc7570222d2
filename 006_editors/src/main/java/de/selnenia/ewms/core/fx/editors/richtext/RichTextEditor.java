package de.selnenia.ewms.core.fx.editors.richtext;

import com.gluonhq.richtextarea.RichTextArea;
import com.gluonhq.richtextarea.model.Document;

import org.controlsfx.control.PropertySheet;
import org.controlsfx.property.editor.PropertyEditor;

/**
 * Property sheet editor of a rich text document: a {@link RichTextArea}, reached with
 * {@link #getEditor()}, whose document is the editor's value.
 */
public class RichTextEditor implements PropertyEditor<Document> {

	/**
	 * There is one area per editor, so getEditor always returns the same control and getValue
	 * reads its current document.
	 */
	private final RichTextArea editor = new RichTextArea();

	@Override
	public RichTextArea getEditor() {
		return editor;
	}

	@Override
	public Document getValue() {
		return editor.getDocument();
	}

	/**
	 * The {@link PropertySheet} sets the item's value here; an item without a document keeps the
	 * editor's own one.
	 */
	@Override
	public void setValue(Document value) {
		if (value != null) {
			editor.setDocument(value);
		}
	}
}
