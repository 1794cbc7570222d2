/*
 * Stand-in for the e(fx)clipse 3.x source viewer (not served by any package registry).
 */
package org.eclipse.fx.text.ui.source;

import org.eclipse.fx.ui.controls.styledtext.StyledTextArea;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;

/**
 * Shows a document in a {@link StyledTextArea} and keeps both in step: edits in the widget become
 * replacements of the changed range in the document, so positions in the document follow them.
 */
public class SourceViewer {

	private final StyledTextArea textWidget = new StyledTextArea();
	private boolean updating;

	public SourceViewer(IDocument document) {
		this.textWidget.textProperty().set(document.get());
		this.textWidget.textProperty().addListener((o, oldText, newText) -> {
			if (!this.updating) {
				this.updating = true;
				try {
					replaceChange(document, newText == null ? "" : newText);
				} finally {
					this.updating = false;
				}
			}
		});
		document.addDocumentListener(new IDocumentListener() {
			@Override
			public void documentAboutToBeChanged(DocumentEvent event) {
			}

			@Override
			public void documentChanged(DocumentEvent event) {
				if (!SourceViewer.this.updating) {
					SourceViewer.this.updating = true;
					try {
						SourceViewer.this.textWidget.textProperty().set(document.get());
					} finally {
						SourceViewer.this.updating = false;
					}
				}
			}
		});
	}

	public StyledTextArea getTextWidget() {
		return this.textWidget;
	}

	private static void replaceChange(IDocument document, String newText) {
		String oldText = document.get();
		int start = 0;
		int max = Math.min(oldText.length(), newText.length());
		while (start < max && oldText.charAt(start) == newText.charAt(start)) {
			start++;
		}
		int end = 0;
		while (end < max - start
				&& oldText.charAt(oldText.length() - 1 - end) == newText.charAt(newText.length() - 1 - end)) {
			end++;
		}
		try {
			document.replace(start, oldText.length() - start - end, newText.substring(start, newText.length() - end));
		} catch (BadLocationException e) {
			throw new IllegalStateException(e);
		}
	}
}
