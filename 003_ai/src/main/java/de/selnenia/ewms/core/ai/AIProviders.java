/*
 * Collects every AIProvider service once, when the class is initialised, and hands out the first
 * one found.
 */
package de.selnenia.ewms.core.ai;

import java.util.LinkedList;

import org.eclipse.fx.core.ServiceUtils;

public class AIProviders {

	private static final LinkedList<AIProvider> PROVIDERS = new LinkedList<>();

	static {
		for (final AIProvider provider : ServiceUtils.getServiceList(AIProvider.class)) {
			PROVIDERS.add(provider);
		}
	}

	public static AIProvider getFirst() {
		// Returns null instead of throwing when no provider service was found.
		if (PROVIDERS.isEmpty()) {
			return null;
		}
		return PROVIDERS.getFirst();
	}
}
