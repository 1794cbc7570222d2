package de.selnenia.ewms.core.fx.editors.formula.hover;

import de.selnenia.ewms.core.fx.editors.formula.FormulaInput;

import org.eclipse.fx.code.editor.Input;
import org.eclipse.fx.code.editor.services.HoverInformationProvider;
import org.eclipse.fx.code.editor.services.HoverInformationProviderTypeProvider;
import org.osgi.service.component.annotations.Component;

/**
 * This class is a type provider for the hover information when in the eclipse context. The provider is used to determine
 * if the hover information provide can provide hover information inside the current input given
 *
 */
@Component
public class EOSExHoverInformationProviderTypeProvider implements HoverInformationProviderTypeProvider {

	@Override
	public Class<? extends HoverInformationProvider> getType(Input<?> s) {
		// The same provider class is returned for every input that passes the test below.
		return EOSExHoverInformationProvider.class;
	}

	@Override
	public boolean test(Input<?> t) {
		// Only formula inputs qualify, which keeps the cast in EOSExHoverInformationProvider from
		// failing.
		return t instanceof FormulaInput;
	}
}
