/*
 * Stand-in for the e(fx)clipse 3.x code editor (not served by any package registry): a small editor
 * over a JavaFX text control, written from its callers.
 */
package org.eclipse.fx.code.editor.fx;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javafx.animation.PauseTransition;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.util.Duration;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.fx.code.editor.Input;
import org.eclipse.fx.code.editor.StringInput;
import org.eclipse.fx.code.editor.services.AnnotationModelTypeProvider;
import org.eclipse.fx.code.editor.services.EditingContext;
import org.eclipse.fx.code.editor.services.HoverInformationProvider;
import org.eclipse.fx.code.editor.services.HoverInformationProviderTypeProvider;
import org.eclipse.fx.core.ServiceUtils;
import org.eclipse.fx.core.TypeTypeProviderService;
import org.eclipse.fx.text.hover.AnnotationHoverProvider;
import org.eclipse.fx.text.hover.HoverInfo;
import org.eclipse.fx.text.hover.HtmlString;
import org.eclipse.fx.text.ui.source.SourceViewer;
import org.eclipse.fx.ui.controls.styledtext.StyledTextArea;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationModel;

/**
 * Editor for the {@link Input} of its context, created with injection into the {@link BorderPane}
 * of the context. It puts the {@link IDocument} and the {@link EditingContext} into its context,
 * writes every edit back to a {@link StringInput}, and creates the annotation model and the hover
 * information provider named by the first {@link AnnotationModelTypeProvider} and
 * {@link HoverInformationProviderTypeProvider} services that accept the input. When the mouse rests
 * over the text, the hovers of the annotations and of the text there are shown in a tooltip.
 */
public class TextEditor {

	@Inject
	private IEclipseContext context;

	@Inject
	private Input<?> input;

	private SourceViewer sourceViewer;

	@PostConstruct
	void initUI(BorderPane pane) {
		Object data = this.input.getData();
		IDocument document = new Document(data == null ? "" : data.toString()); //$NON-NLS-1$
		this.context.set(IDocument.class, document);
		this.sourceViewer = new SourceViewer(document);
		StyledTextArea textWidget = this.sourceViewer.getTextWidget();
		this.context.set(EditingContext.class, listener -> textWidget.caretOffsetProperty()
				.addListener((o, oldOffset, newOffset) -> listener.accept(newOffset.intValue())));

		if (this.input instanceof StringInput) {
			StringInput stringInput = (StringInput) this.input;
			document.addDocumentListener(new IDocumentListener() {
				@Override
				public void documentAboutToBeChanged(DocumentEvent event) {
				}

				@Override
				public void documentChanged(DocumentEvent event) {
					stringInput.setData(document.get());
				}
			});
		}

		IAnnotationModel annotationModel = create(AnnotationModelTypeProvider.class);
		if (annotationModel != null) {
			annotationModel.connect(document);
			this.context.set(IAnnotationModel.class, annotationModel);
		}
		HoverInformationProvider hoverProvider = create(HoverInformationProviderTypeProvider.class);
		if (hoverProvider != null) {
			installHover(textWidget, document, annotationModel, hoverProvider);
		}
		pane.setCenter(textWidget);
	}

	public SourceViewer getSourceViewer() {
		return this.sourceViewer;
	}

	private <T, P extends TypeTypeProviderService<Input<?>, T>> T create(Class<P> providerType) {
		for (P provider : ServiceUtils.getServiceList(providerType)) {
			if (provider.test(this.input)) {
				return ContextInjectionFactory.make(provider.getType(this.input), this.context);
			}
		}
		return null;
	}

	private static void installHover(StyledTextArea textWidget, IDocument document, IAnnotationModel annotationModel,
			HoverInformationProvider hoverProvider) {
		Tooltip tooltip = new Tooltip();
		PauseTransition rest = new PauseTransition(Duration.millis(500));
		textWidget.addEventFilter(MouseEvent.MOUSE_MOVED, event -> {
			tooltip.hide();
			rest.setOnFinished(finished -> {
				int offset = textWidget.getOffsetAtPosition(event.getSceneX(), event.getSceneY());
				String text = offset < 0 ? "" : hoverText(document, annotationModel, hoverProvider, offset); //$NON-NLS-1$
				if (!text.isEmpty()) {
					tooltip.setText(text);
					tooltip.show(textWidget, event.getScreenX() + 12, event.getScreenY() + 12);
				}
			});
			rest.playFromStart();
		});
		textWidget.addEventHandler(MouseEvent.MOUSE_EXITED, event -> {
			rest.stop();
			tooltip.hide();
		});
	}

	private static String hoverText(IDocument document, IAnnotationModel annotationModel,
			HoverInformationProvider hoverProvider, int offset) {
		List<HoverInfo> hovers = new ArrayList<>();
		if (annotationModel != null) {
			for (Iterator<Annotation> it = annotationModel.getAnnotationIterator(); it.hasNext();) {
				Annotation annotation = it.next();
				Position position = annotationModel.getPosition(annotation);
				if (position != null && position.includes(offset)) {
					for (AnnotationHoverProvider provider : hoverProvider.getAnnotationHoverProviders()) {
						if (provider.isApplicable(annotation.getClass())) {
							hovers.add(provider.getHoverInfo(annotation));
						}
					}
				}
			}
		}
		if (hoverProvider.getDocumentHoverProvider() != null) {
			hovers.addAll(hoverProvider.getDocumentHoverProvider().getHoverInfo(document, offset));
		}
		return hovers.stream().map(HoverInfo::getHover).filter(Objects::nonNull).map(TextEditor::plainText)
				.collect(Collectors.joining("\n")); //$NON-NLS-1$
	}

	private static String plainText(CharSequence hover) {
		if (!(hover instanceof HtmlString)) {
			return hover.toString();
		}
		return hover.toString().replaceAll("(?i)<br\\s*/?>|</p>", "\n").replaceAll("<[^>]*>", "") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&").trim(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
	}
}
