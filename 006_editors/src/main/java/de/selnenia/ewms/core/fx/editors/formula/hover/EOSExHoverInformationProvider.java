package de.selnenia.ewms.core.fx.editors.formula.hover;

import de.selnenia.ewms.core.fx.editors.formula.FormulaInput;
import de.selnenia.ewms.core.fx.editors.formula.services.AnalysisService;
import de.selnenia.ewms.core.lang.model.HoverInformation;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;

import org.eclipse.fx.code.editor.Input;
import org.eclipse.fx.code.editor.services.HoverInformationProvider;
import org.eclipse.fx.text.hover.AnnotationHoverProvider;
import org.eclipse.fx.text.hover.DocumentHoverProvider;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;

/**
 * This handler works on the source editor for EOSEx. It provides the hover documentation by checking
 * for compile errors and hover information provided by the {@link AnalysisService}.
 *
 */
public class EOSExHoverInformationProvider implements HoverInformationProvider {

	private AnalysisService analysis;
	private FormulaInput fInput;
	private Set<AnnotationHoverProvider> ap = new HashSet<>();
	private DocumentHoverProvider dp;
	
	@Inject
	public EOSExHoverInformationProvider(Input<?> o, AnalysisService analysis) {
		// The cast fails for any input that is not a FormulaInput; the type providers only select
		// this class for such inputs.
		fInput = (FormulaInput) o;	
		this.analysis = analysis;
		
		
		// Hovers over document text are delegated to this provider, which uses the same input and
		// analysis service.
		this.dp = new EOSExHoverProvider(o, analysis);
		
		this.ap.add(new EOSExMarkerAnnotationHoverProvider());
	}

	public CharSequence getHoverInformation(String contentType, IRegion region) {
		// For default content, get the hover information from the analysis service
		if(IDocument.DEFAULT_CONTENT_TYPE.equals(contentType)) {
			// The analysis runs on the whole current formula text, and only the first hover result
			// is used.
			HoverInformation[] hovers = this.analysis.getHovers(this.fInput.getData(), region.getOffset());
			return hovers.length > 0 ? hovers[0].getDoc() : "";
		}
		// Other content types return null, while default content with no hover returns an empty
		// string.
		return null;
	}

	/**
	 * The region is always empty at the offset and never spans a token.
	 */
	public IRegion getHoverRegion(String contentType, int offset) {
		// Hovering works only on the content type of the document. Annotations might be hovered
		// due to the marker annotation hover provider.
		return new Region(offset, 0);
	}

	public Set<AnnotationHoverProvider> getAnnotationHoverProviders() {
		return this.ap;
	}

	public DocumentHoverProvider getDocumentHoverProvider() {
		return this.dp;
	}
}
