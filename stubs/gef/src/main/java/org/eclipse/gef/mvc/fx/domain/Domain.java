/*
 * Stand-in for Eclipse GEF 5 (org.eclipse.gef.mvc.fx, not served by any package registry).
 */
package org.eclipse.gef.mvc.fx.domain;

import java.util.Map;

import org.eclipse.gef.common.adapt.AdaptableSupport;
import org.eclipse.gef.common.adapt.AdapterKey;
import org.eclipse.gef.mvc.fx.viewer.IViewer;

/**
 * The domain: activating it activates its viewers.
 */
public class Domain implements IDomain {

	private final AdaptableSupport<IDomain> ads = new AdaptableSupport<>(this);
	private boolean active;

	@Override
	public void activate() {
		if (active)
			return;
		active = true;
		// Only viewer adapters are activated here, unlike the GEF domain.
		for (IViewer viewer : getAdapters(IViewer.class).values())
			viewer.activate();
	}

	@Override
	public <T> T getAdapter(AdapterKey<T> key) {
		return ads.getAdapter(key);
	}

	@Override
	public <T> T getAdapter(Class<T> key) {
		return ads.getAdapter(key);
	}

	@Override
	public <T> Map<AdapterKey<? extends T>, T> getAdapters(Class<T> key) {
		return ads.getAdapters(key);
	}

	@Override
	public <T> void setAdapter(T adapter, String role) {
		ads.setAdapter(adapter, role);
	}
}
