/*
 * OSGi component that tells the code editor which annotation model to build: test accepts only
 * FormulaInput instances, and getType then names EOSExAnnotationModel, whose constructor depends
 * on that by casting its input.
 */
package de.selnenia.ewms.core.fx.editors.formula.marker;

import de.selnenia.ewms.core.fx.editors.formula.FormulaInput;

import org.eclipse.fx.code.editor.Input;
import org.eclipse.fx.code.editor.services.AnnotationModelTypeProvider;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.osgi.service.component.annotations.Component;

@Component
public class EOSExAnnotationModelTypeProvider implements AnnotationModelTypeProvider {

    /**
     * Any other input yields false, so this provider never supplies a model for it.
     */
    @Override
    public boolean test(Input<?> t) {
        return t instanceof FormulaInput;

    }

    @SuppressWarnings("unchecked")
    @Override
    public Class<? extends IAnnotationModel> getType(Input<?> input) {
        return (Class<? extends IAnnotationModel>) EOSExAnnotationModel.class;
    }

}
