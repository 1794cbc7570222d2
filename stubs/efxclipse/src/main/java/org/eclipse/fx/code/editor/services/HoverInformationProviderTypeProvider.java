/*
 * Stand-in for the e(fx)clipse 3.x code editor API (not served by any package registry).
 */
package org.eclipse.fx.code.editor.services;

import org.eclipse.fx.code.editor.Input;
import org.eclipse.fx.core.TypeTypeProviderService;

/**
 * Service naming the hover information provider an editor creates for the inputs it accepts.
 */
public interface HoverInformationProviderTypeProvider extends TypeTypeProviderService<Input<?>, HoverInformationProvider> {
}
