package de.selnenia.ewms.engin.gui.gef.zest.fx.parts;

import com.google.inject.multibindings.MapBinder;

import de.selnenia.ewms.engin.gui.gef.zest.fx.policies.DoubleClickPolicy;
import de.selnenia.ewms.engin.gui.gef.zest.fx.policies.HideChildrenOnClickPolicy;

import org.eclipse.gef.common.adapt.AdapterKey;
import org.eclipse.gef.common.adapt.inject.AdapterMaps;
import org.eclipse.gef.zest.fx.ZestFxModule;
import org.eclipse.gef.zest.fx.parts.EdgePart;

/**
 * Zest module of the graph views: the application's root part and part factory, a double click on
 * a node toggles the nodes below it, and a click on an edge hides what lies below the nodes under
 * the edge's source.
 */
public class EnginFXModule extends ZestFxModule {

	@Override
	protected void configure() {
		// Zest's default bindings first; the bindings below add to them.
		super.configure();
		// HideChildrenOnClickPolicy starts from its host's anchorages, which only an edge part has.
		AdapterMaps.getAdapterMapBinder(binder(), EdgePart.class).addBinding(AdapterKey.defaultRole()).to(HideChildrenOnClickPolicy.class);
	}

	@Override
	protected void bindIRootPartAsContentViewerAdapter(MapBinder<AdapterKey<?>, Object> adapterMapBinder) {
		// Replaces Zest's root part with the application's own.
		adapterMapBinder.addBinding(AdapterKey.defaultRole()).to(EnginFXRootPart.class);
	}

	@Override
	protected void bindIContentPartFactoryAsContentViewerAdapter(MapBinder<AdapterKey<?>, Object> adapterMapBinder) {
		adapterMapBinder.addBinding(AdapterKey.defaultRole()).to(EnginFxContentPartFactory.class);
	}

	@Override
	protected void bindNodePartAdapters(MapBinder<AdapterKey<?>, Object> adapterMapBinder) {
		super.bindNodePartAdapters(adapterMapBinder);
		// After super, so the double click policy joins Zest's default node adapters.
		adapterMapBinder.addBinding(AdapterKey.defaultRole()).to(DoubleClickPolicy.class);
	}
}
