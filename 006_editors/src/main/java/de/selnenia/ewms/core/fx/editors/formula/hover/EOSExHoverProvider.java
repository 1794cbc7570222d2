/*
 * Builds documentation hovers for the default content type by asking the analysis service about
 * the input's text at the hovered offset. The hovered span comes from whichever document position
 * covers the offset, or is an empty region at that offset. At most one hover is returned.
 */
package de.selnenia.ewms.core.fx.editors.formula.hover;

import de.selnenia.ewms.core.fx.editors.formula.FormulaInput;
import de.selnenia.ewms.core.fx.editors.formula.services.AnalysisService;
import de.selnenia.ewms.core.lang.model.HoverInformation;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;

import javax.inject.Inject;

import org.eclipse.fx.code.editor.Input;
import org.eclipse.fx.text.hover.DefaultHoverInfoType;
import org.eclipse.fx.text.hover.DocumentHoverProvider;
import org.eclipse.fx.text.hover.HoverInfo;
import org.eclipse.fx.text.hover.HtmlString;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.BadPositionCategoryException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.Region;

/**
 * General interface to provide the hover for eosex. This implementation uses the {@link AnalysisService}
 * to resolve the hover documentation.
 *
 */
public class EOSExHoverProvider implements DocumentHoverProvider {
	private final FormulaInput fInput;
	private final AnalysisService analysis;
	
	@Inject
	public EOSExHoverProvider(Input<?> o, AnalysisService analysis) {
		this.fInput = (FormulaInput) o;
		this.analysis = analysis;
	}

	/**
	 * Walks every position category in document order and returns the first position covering the
	 * offset. A failing category lookup is printed and ends the search with an empty result.
	 */
	private Optional<Position> findPosition(IDocument document, int offset) {
		try {
			for (String cat : document.getPositionCategories()) {
				for (Position p : document.getPositions(cat)) {
					// The range is half-open, so a position at offset 4 with length 3 covers 4, 5
					// and 6 but not 7. A zero-length position never matches.
					if(p.getOffset() <= offset && offset < p.getOffset() + p.getLength()) {
						return Optional.of(p);
					}
				}
			}
		} catch (BadPositionCategoryException e) {
			e.printStackTrace();
		}
		return Optional.empty();
	}
	
	/**
	 * Returns an empty set for other content types, for no hovers, for a blank doc string, or when
	 * getPartition rejects the offset.
	 */
	public Set<HoverInfo> getHoverInfo(IDocument document, int offset) {
		try {
			ITypedRegion partition = document.getPartition(offset);
			String contentType = partition.getType();
			
			Optional<Position> position = findPosition(document, offset);
			
			// Fall back to an empty region at the offset if no position is found
			Region region = position.isPresent() ? new Region(position.get().getOffset(), position.get().getLength()) :
				new Region(offset, 0);
			
			// We only handle the default content type
			if(IDocument.DEFAULT_CONTENT_TYPE.equals(contentType)) {
				// Queries the analysis with the input's own text rather than the document's. Only
				// the first returned hover is used.
				HoverInformation[] hovers = this.analysis.getHovers(this.fInput.getData(), offset);
				if(hovers.length > 0) {
					String htmlText = hovers[0].getDoc();
					if(htmlText == null || htmlText.isEmpty()) {
						return Collections.emptySet();
					}
					HtmlString html = new HtmlString(htmlText);
					return Collections.singleton(new HoverInfo(DefaultHoverInfoType.DOCUMENTATION, region, html, null));
				}
			}
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
		return Collections.emptySet();
	}
}
