/*
 * Supplies values for injection points marked with the PersistedIdObject qualifier. It first looks
 * in the requester's Eclipse context, by the Named qualifier's value if one is present, otherwise
 * by the requested type. If that yields null, it asks a Memento found in the same context, keyed
 * by the Named value or by the class name. It returns IInjector.NOT_A_VALUE when neither source
 * has a value or when there is no Memento.
 */
package de.selnenia.ewms.gui.components;

import javax.inject.Named;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.IInjector;
import org.eclipse.e4.core.di.suppliers.ExtendedObjectSupplier;
import org.eclipse.e4.core.di.suppliers.IObjectDescriptor;
import org.eclipse.e4.core.di.suppliers.IRequestor;
import org.eclipse.e4.core.internal.contexts.ContextObjectSupplier;
import org.eclipse.e4.core.internal.di.Requestor;
import org.eclipse.fx.core.Memento;
import org.osgi.service.component.annotations.Component;

@Component(
		service=ExtendedObjectSupplier.class,
		property = "dependency.injection.annotation:String=de.selnenia.ewms.gui.di.PersistedIdObject")
public class PersistedIdObjectSupplier extends ExtendedObjectSupplier {

	@Override
	public Object get(IObjectDescriptor descriptor, IRequestor requestor, boolean track, boolean group) {

		// Relies on the internal Requestor type and a ContextObjectSupplier as primary supplier;
		// any other implementation causes a ClassCastException.
		Requestor<?> req= (Requestor<?>) requestor;
		ContextObjectSupplier sub= (ContextObjectSupplier) req.getPrimarySupplier();
		IEclipseContext context= sub.getContext();
		
		// read by requested type
		Object contextValue;
		// Assumes a plain Class; a parameterized desired type would fail this cast.
		Class<?> clazz= (Class<?>) descriptor.getDesiredType();
		Named named= descriptor.getQualifier(Named.class);
		if( named == null ) {
			contextValue= context.get(clazz);
		}
		// read by qualifier
		else {
			contextValue= context.get(named.value());
		}
		
		// value exist in context
		if( contextValue != null ) {
			return contextValue;
		}
		
		// try to read from memento
		Memento memento= context.get(Memento.class);
		if( memento == null ) {
			return IInjector.NOT_A_VALUE;
		}
		
		// read by qualifier
		Object mementoValue;
		if( named != null ) {
			mementoValue= memento.get(named.value(), clazz, null);
		}
		// read by requested type
		else {
			mementoValue= memento.get(clazz.getName(), clazz, null);
		}
		
		return mementoValue != null ? mementoValue : IInjector.NOT_A_VALUE;
	}


}
