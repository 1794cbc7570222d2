/*
 * Tests the formula editor in two ways. One test builds a TextEditor through Eclipse context
 * injection and checks that the editor's syntax error annotation follows edits to the text, and
 * that edits write back to the bound string property. The other test calls PairManager directly on
 * a JFace document. Editor work runs through onFX, which queues the call on the JavaFX thread and
 * waits for its result.
 */
package de.selnenia.ewms.core.fx.editors.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import de.selnenia.ewms.core.fx.editors.formula.marker.EOSExAnnotation;
import de.selnenia.ewms.core.fx.editors.formula.pair.PairManager;
import de.selnenia.ewms.core.fx.editors.formula.pair.PairType;
import de.selnenia.ewms.core.fx.editors.formula.pair.PairTypeProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.layout.BorderPane;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.fx.code.editor.Input;
import org.eclipse.fx.code.editor.fx.TextEditor;
import org.eclipse.fx.core.ThreadSynchronize;
import org.eclipse.fx.ui.services.sync.JavaFXUISynchronize;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FormulaEditorTest {

	/**
	 * Platform.startup may run only once per JVM and throws IllegalStateException after that, so
	 * several test classes can share one toolkit.
	 */
	@BeforeAll
	static void startFX() {
		try {
			Platform.startup(() -> {
			});
		} catch (IllegalStateException alreadyStarted) {
			// started by another test
		}
	}

	/** A syntax error is marked where it is, and goes away when the text in the editor is mended. */
	@Test
	void syntaxErrorIsAnnotatedInTheEditor() throws Exception {
		// The '+' has no right operand, so the single error lands on the ')' at offset 12.
		String text = "Sum(1,\n  2 +)";
		StringProperty formula = new SimpleStringProperty(text);

		// the editor is made as FormulaPropertyEditor makes it
		IEclipseContext parent = EclipseContextFactory.create();
		// Set on the parent, so the child context made next finds it by lookup, as it finds the
		// BorderPane.
		parent.set(ThreadSynchronize.class, new JavaFXUISynchronize());
		IEclipseContext context = parent.createChild("TextEditor");
		// The editor reads and writes the formula through this input, which is why formula.get()
		// must show the edited text later.
		context.set(Input.class, new FormulaInput(formula));
		parent.set(BorderPane.class, new BorderPane());
		// Made on the FX thread because the editor builds JavaFX controls.
		TextEditor editor = onFX(() -> ContextInjectionFactory.make(TextEditor.class, context));
		// Looked up only after the editor exists.
		IAnnotationModel model = context.get(IAnnotationModel.class);

		// Going through onFX lets FX work queued while the editor was made, such as the analysis,
		// run first.
		List<EOSExAnnotation> errors = onFX(() -> errors(model));
		assertEquals(1, errors.size());
		assertEquals(text.indexOf(')'), model.getPosition(errors.get(0)).getOffset());

		onFX(() -> {
			// Replacing the whole text drops the '+', which leaves a valid formula.
			editor.getSourceViewer().getTextWidget().textProperty().set("Sum(1,\n  2)");
			return null;
		});
		assertEquals("Sum(1,\n  2)", formula.get());
		// An empty list means the old annotation was removed rather than kept beside a new state.
		assertEquals(List.of(), onFX(() -> errors(model)));
	}

	/** Brackets in comments and texts are not counted when the partner of a bracket is sought. */
	@Test
	void bracketPartnerSkipsCommentsAndTexts() {
		// Offsets: the '(' of If is at 2, the '(' of Sum at 9, the quoted '(' at 11, the ')' of
		// Sum at 16, the ')' of If at 20, and the commented ')' at 25.
		String text = "If(x, Sum(\"(\", 1), 0) // )";
		PairManager pairs = new PairManager(new Document(text), null, new PairTypeProvider());

		// The caret is at 10, so the '(' at 9 is found first; the '(' inside the quotes is part of
		// a text token, so Sum's partner is the ')' at 16.
		Optional<PairType.Pair> pair = pairs.getHighlightPair(text.indexOf("Sum(") + 4);
		assertEquals(text.indexOf("), 0"), pair.get().getOpposite().getRegion().getOffset());
		// Caret 3 finds the '(' at 2, whose partner is the ')' at 20, not the one at 25 in the
		// comment.
		assertEquals(text.lastIndexOf(')', text.indexOf("//")), pairs.getHighlightPair(3).get().getOpposite().getRegion().getOffset());
		// Caret 26 checks offsets 25 and 26, but no bracket token starts there.
		assertFalse(pairs.getHighlightPair(text.length()).isPresent());
	}

	/**
	 * Keeps only EOSExAnnotation instances; any other annotation in the model is ignored.
	 */
	private static List<EOSExAnnotation> errors(IAnnotationModel model) {
		List<EOSExAnnotation> errors = new ArrayList<>();
		for (Iterator<Annotation> it = model.getAnnotationIterator(); it.hasNext();) {
			Annotation annotation = it.next();
			if (annotation instanceof EOSExAnnotation) {
				errors.add((EOSExAnnotation) annotation);
			}
		}
		return errors;
	}

	/** Runs the call on the FX thread after the FX work queued so far (such as the analysis). */
	private static <T> T onFX(java.util.concurrent.Callable<T> call) throws Exception {
		CompletableFuture<T> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				result.complete(call.call());
			} catch (Throwable t) {
				result.completeExceptionally(t);
			}
		});
		// Waits at most 30 seconds; an exception thrown by the call comes back wrapped in an
		// ExecutionException.
		return result.get(30, TimeUnit.SECONDS);
	}
}
