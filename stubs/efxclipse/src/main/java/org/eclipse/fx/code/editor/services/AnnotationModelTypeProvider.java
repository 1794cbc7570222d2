/*
 * Stand-in for the e(fx)clipse 3.x code editor API (not served by any package registry).
 */
package org.eclipse.fx.code.editor.services;

import org.eclipse.fx.code.editor.Input;
import org.eclipse.fx.core.TypeTypeProviderService;
import org.eclipse.jface.text.source.IAnnotationModel;

/**
 * Service naming the annotation model an editor creates for the inputs it accepts.
 */
public interface AnnotationModelTypeProvider extends TypeTypeProviderService<Input<?>, IAnnotationModel> {
}
