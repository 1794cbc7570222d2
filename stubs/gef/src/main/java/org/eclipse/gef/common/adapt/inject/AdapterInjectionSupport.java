/*
 * Stand-in for Eclipse GEF 5 (org.eclipse.gef.common, not served by any package registry).
 */
package org.eclipse.gef.common.adapt.inject;

import com.google.inject.AbstractModule;
import com.google.inject.Injector;
import com.google.inject.Provider;
import com.google.inject.TypeLiteral;
import com.google.inject.matcher.AbstractMatcher;
import com.google.inject.spi.InjectionListener;
import com.google.inject.spi.TypeEncounter;
import com.google.inject.spi.TypeListener;

import org.eclipse.gef.common.adapt.IAdaptable;

/**
 * Installs the injection of adapter map bindings ({@link AdapterMaps}) into every
 * {@link IAdaptable} that Guice creates or injects members into.
 */
public class AdapterInjectionSupport extends AbstractModule {

	@Override
	protected void configure() {
		bindListener(new AbstractMatcher<TypeLiteral<?>>() {
			@Override
			public boolean matches(TypeLiteral<?> type) {
				return IAdaptable.class.isAssignableFrom(type.getRawType());
			}
		}, new TypeListener() {
			@Override
			public <I> void hear(TypeLiteral<I> type, TypeEncounter<I> encounter) {
				Provider<Injector> injector = encounter.getProvider(Injector.class);
				encounter.register((InjectionListener<I>) adaptable -> AdapterMaps.injectAdapters(injector.get(), (IAdaptable) adaptable));
			}
		});
	}
}
