/*
 * Stand-in for e(fx)clipse 3.x TypeProviderContextFunction (not served by any package registry):
 * the members the project calls, written from its callers.
 */
package org.eclipse.fx.core.di.context;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.eclipse.e4.core.contexts.ContextFunction;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.fx.core.TypeTypeProviderService;

/**
 * Context function that creates its value from the input found in the context under the input key:
 * the first registered type provider (highest {@code service.ranking} first) that accepts the
 * input names the class, which is then created with injection in the requesting context.
 *
 * @param <S> the input
 * @param <T> the value created
 * @param <P> the type provider service
 */
public abstract class TypeProviderContextFunction<S, T, P extends TypeTypeProviderService<S, ? extends T>>
		extends ContextFunction {

	private static final String SERVICE_RANKING = "service.ranking"; //$NON-NLS-1$

	private final String inputKey;
	private final List<Ranked<P>> providers = new ArrayList<>();

	protected TypeProviderContextFunction(String inputKey) {
		this.inputKey = inputKey;
	}

	public void registerService(P service, Map<String, Object> properties) {
		Object ranking = properties != null ? properties.get(SERVICE_RANKING) : null;
		synchronized (this.providers) {
			this.providers.add(new Ranked<>(service, ranking instanceof Integer ? (Integer) ranking : 0));
			this.providers.sort(Comparator.comparingInt((Ranked<P> r) -> r.ranking).reversed());
		}
	}

	public void unregisterService(P service) {
		synchronized (this.providers) {
			this.providers.removeIf(r -> r.service == service);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object compute(IEclipseContext context, String contextKey) {
		S input = (S) context.get(this.inputKey);
		if (input == null) {
			return null;
		}
		P provider;
		synchronized (this.providers) {
			provider = this.providers.stream().map(r -> r.service).filter(p -> p.test(input)).findFirst().orElse(null);
		}
		if (provider == null) {
			return null;
		}
		T instance = ContextInjectionFactory.make(provider.getType(input), context);
		postInstanceCreation(instance, context);
		return instance;
	}

	/** Called with each created instance, before it is returned. */
	protected void postInstanceCreation(T instance, IEclipseContext context) {
	}

	private static final class Ranked<P> {
		final P service;
		final int ranking;

		Ranked(P service, int ranking) {
			this.service = service;
			this.ranking = ranking;
		}
	}
}
