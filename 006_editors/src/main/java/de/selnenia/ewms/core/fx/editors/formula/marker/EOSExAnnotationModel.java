/*
 * Annotation model for formula inputs that keeps two kinds of annotation in step with the editor:
 * analysis errors and the active pair highlight. The input's initial data, and then each change of
 * its formula text, trigger updateErrors. That method asks the analysis service for errors on the
 * UI thread and swaps all existing EOSExAnnotations for fresh ones in one replaceAnnotations call.
 * On each caret move the PairManager finds the pair at the caret, and the region of its opposite
 * member gets a single ActivePairAnnotation that replaces the previous one.
 */
package de.selnenia.ewms.core.fx.editors.formula.marker;

import de.selnenia.ewms.core.fx.editors.formula.FormulaInput;
import de.selnenia.ewms.core.fx.editors.formula.pair.PairManager;
import de.selnenia.ewms.core.fx.editors.formula.pair.PairType;
import de.selnenia.ewms.core.fx.editors.formula.pair.PairTypeProvider;
import de.selnenia.ewms.core.fx.editors.formula.services.AnalysisService;
import de.selnenia.ewms.core.lang.model.AnalysisError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.inject.Inject;

import org.eclipse.fx.code.editor.Input;
import org.eclipse.fx.code.editor.services.EditingContext;
import org.eclipse.fx.core.ThreadSynchronize;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.AnnotationModel;

public class EOSExAnnotationModel extends AnnotationModel {

    private final ThreadSynchronize synchronize;

    private final EditingContext editingContext;

    private final IDocument document;

    private final FormulaInput input;

    private final PairManager pairManager;

    private final AnalysisService analysis;

    /**
     * Last pair highlight that was added; it is null until the caret first lands on a pair.
     */
    private ActivePairAnnotation activePairAnnotation = null;

    @Inject
    public EOSExAnnotationModel(IDocument document, EditingContext editingContext, Input<?> input,
            ThreadSynchronize synchronize, AnalysisService analysis) {
        this.synchronize = synchronize;
        this.document = document;
        this.editingContext = editingContext;
        // The input must be a FormulaInput, or this cast throws; EOSExAnnotationModelTypeProvider
        // selects this model only for such inputs.
        this.input = (FormulaInput) input;
        this.analysis = analysis;

        pairManager = new PairManager(document, editingContext, new PairTypeProvider());

        // The listener passes the new text, so every edit re-runs analysis on the whole formula.
        this.input.formulaTextProperty().addListener((obs, oV, nV) -> updateErrors(nV));
        // This first run covers text that was already present before any change event fired.
        updateErrors(this.input.getData());

        this.editingContext.registerOnCaretOffsetChanged(this::onCaretOffsetChanged);
    }

    /**
     * The old highlight is always removed first; an empty region therefore leaves no highlight,
     * which clears it when the caret leaves a pair.
     */
    private void setActivePairAnnotation(Optional<IRegion> region) {
        if (activePairAnnotation != null) {
            removeAnnotation(activePairAnnotation);
        }
        if (region.isPresent()) {
            activePairAnnotation = new ActivePairAnnotation();
            addAnnotation(activePairAnnotation,
                    region.map(r -> new Position(r.getOffset(), r.getLength())).get());
        }

    }

    /**
     * If no pair is at the caret, each Optional in the chain stays empty and the highlight clears;
     * otherwise it marks the opposite member, not the one at the caret.
     */
    private void onCaretOffsetChanged(int caretOffset) {
        Optional<PairType.Pair> caretPair = pairManager.getHighlightPair(caretOffset);
        Optional<PairType.Pair> opposite = caretPair.map(p -> p.getOpposite());
        Optional<IRegion> oppositeRegion = opposite.map(p -> p.getRegion());
        setActivePairAnnotation(oppositeRegion);
    }

    private void updateErrors(String formula) {
        // Analysis and the swap run later on the UI thread, using the formula string captured when
        // the change arrived.
        synchronize.asyncExec(() -> {
            AnalysisError[] errors = analysis.getErrors(formula);

            // The iterator only collects error annotations into a list, so pair highlights and
            // other types stay, and nothing is removed while iterating.
            final Iterator<?> annotationIterator = getAnnotationIterator();
            final List<Annotation> removed = new ArrayList<>();
            while (annotationIterator.hasNext()) {
                final Object next = annotationIterator.next();
                if (next instanceof EOSExAnnotation) {
                    removed.add((Annotation) next);
                }
            }

            // Each error's location offset and length become its position; with no errors the map
            // is empty and the call below only clears old ones.
            final Map<Annotation, Position> added = new HashMap<>();
            for (final AnalysisError e : errors) {
                added.put(new EOSExAnnotation(e), new Position(e.getLocation().getOffset(),
                        e.getLocation().getLength()));
            }

            // Removing stale errors and adding new ones happen in one replace call.
            replaceAnnotations(removed.toArray(new Annotation[] {}), added);
        });
    }

}
