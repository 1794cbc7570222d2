package de.selnenia.ewms.core.fx.editors.formula.e4;

import de.selnenia.ewms.core.fx.editors.formula.VariableFormulaInput;
import de.selnenia.ewms.core.fx.editors.formula.services.VariableInputTypeProvider;
import de.selnenia.ewms.core.variable.Variable;

import java.util.Map;

import org.eclipse.e4.core.contexts.IContextFunction;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.fx.code.editor.Input;
import org.eclipse.fx.core.di.context.TypeProviderContextFunction;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.osgi.service.component.annotations.ReferencePolicyOption;

/**
 * Context function that looks up {@link VariableFormulaInput} and provides it in the eclipse context.
 *
 */
 @Component(service = IContextFunction.class, property = {"service.context.key=de.selnenia.ewms.core.fx.editors.formula.VariableFormulaInput"})
public class VariableFormulaInputContextFunction extends TypeProviderContextFunction<Variable,VariableFormulaInput, VariableInputTypeProvider> {

	public VariableFormulaInputContextFunction() {
		// Instances are created from the Variable found in the context under this class name.
		super(Variable.class.getName());
	}
	
	// Dynamic, greedy and multiple: type providers may come and go at runtime, and each new one is
	// bound at once.
	@Override
	@Reference(cardinality=ReferenceCardinality.MULTIPLE, policy=ReferencePolicy.DYNAMIC, policyOption=ReferencePolicyOption.GREEDY)
	public void registerService(VariableInputTypeProvider service, Map<String, Object> properties) {
		super.registerService(service, properties);
	}

	@Override
	public void unregisterService(VariableInputTypeProvider service) {
		super.unregisterService(service);
	}	

	/**
	 * The instance creation factory method gives us the opportunity to add the created instance
	 * to the eclipse context so that further injections can use it.
	 */
	@Override
	protected void postInstanceCreation(VariableFormulaInput input, IEclipseContext context) {
		// Input is registered in the same context, so hover providers and other services that
		// inject Input<?> receive this formula input.
		super.postInstanceCreation(input, context);
		
		// Make the input available in the eclipse context
		context.set(Input.class, input);
	}
}
