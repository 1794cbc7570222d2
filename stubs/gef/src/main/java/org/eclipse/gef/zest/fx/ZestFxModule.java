/*
 * Stand-in for Eclipse GEF 5 (org.eclipse.gef.zest.fx, not served by any package registry).
 */
package org.eclipse.gef.zest.fx;

import com.google.inject.AbstractModule;
import com.google.inject.multibindings.MapBinder;

import org.eclipse.gef.common.adapt.AdapterKey;
import org.eclipse.gef.common.adapt.inject.AdapterInjectionSupport;
import org.eclipse.gef.common.adapt.inject.AdapterMaps;
import org.eclipse.gef.mvc.fx.domain.Domain;
import org.eclipse.gef.mvc.fx.domain.IDomain;
import org.eclipse.gef.mvc.fx.models.GridModel;
import org.eclipse.gef.mvc.fx.viewer.IViewer;
import org.eclipse.gef.mvc.fx.viewer.InfiniteCanvasViewer;
import org.eclipse.gef.zest.fx.behaviors.GraphLayoutBehavior;
import org.eclipse.gef.zest.fx.models.HidingModel;
import org.eclipse.gef.zest.fx.parts.GraphPart;
import org.eclipse.gef.zest.fx.parts.NodePart;
import org.eclipse.gef.zest.fx.parts.ZestFxContentPartFactory;
import org.eclipse.gef.zest.fx.parts.ZestFxRootPart;

/**
 * Guice module of a Zest graph viewer: {@code injector.getInstance(IDomain.class)} gives a domain
 * whose adapter under {@link IDomain#CONTENT_VIEWER_ROLE} is an {@link InfiniteCanvasViewer} with
 * a root part, a content part factory, a {@link GridModel} and a {@link HidingModel}. Subclasses
 * replace the root part and the factory, and add node part adapters (e.g. click policies), by
 * overriding the bind methods; other adaptable types get adapters through
 * {@link AdapterMaps#getAdapterMapBinder}.
 */
public class ZestFxModule extends AbstractModule {

	@Override
	protected void configure() {
		install(new AdapterInjectionSupport());
		bind(IDomain.class).to(Domain.class);
		AdapterMaps.getAdapterMapBinder(binder(), IDomain.class).addBinding(AdapterKey.role(IDomain.CONTENT_VIEWER_ROLE)).to(IViewer.class);
		bind(IViewer.class).to(InfiniteCanvasViewer.class);
		bindContentViewerAdapters(AdapterMaps.getAdapterMapBinder(binder(), IViewer.class));
		AdapterMaps.getAdapterMapBinder(binder(), GraphPart.class).addBinding(AdapterKey.defaultRole()).to(GraphLayoutBehavior.class);
		bindNodePartAdapters(AdapterMaps.getAdapterMapBinder(binder(), NodePart.class));
	}

	protected void bindContentViewerAdapters(MapBinder<AdapterKey<?>, Object> adapterMapBinder) {
		bindIRootPartAsContentViewerAdapter(adapterMapBinder);
		bindIContentPartFactoryAsContentViewerAdapter(adapterMapBinder);
		adapterMapBinder.addBinding(AdapterKey.defaultRole()).to(GridModel.class);
		adapterMapBinder.addBinding(AdapterKey.defaultRole()).to(HidingModel.class);
	}

	protected void bindIRootPartAsContentViewerAdapter(MapBinder<AdapterKey<?>, Object> adapterMapBinder) {
		adapterMapBinder.addBinding(AdapterKey.defaultRole()).to(ZestFxRootPart.class);
	}

	protected void bindIContentPartFactoryAsContentViewerAdapter(MapBinder<AdapterKey<?>, Object> adapterMapBinder) {
		adapterMapBinder.addBinding(AdapterKey.defaultRole()).to(ZestFxContentPartFactory.class);
	}

	protected void bindNodePartAdapters(MapBinder<AdapterKey<?>, Object> adapterMapBinder) {
	}
}
