/*
 * Stand-in for the e(fx)clipse 3.x supplier of @ContextValue (not served by any package registry).
 */
package org.eclipse.fx.core.di.context;

import javafx.beans.InvalidationListener;
import javafx.beans.property.SimpleObjectProperty;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.contexts.RunAndTrack;
import org.eclipse.e4.core.di.suppliers.ExtendedObjectSupplier;
import org.eclipse.e4.core.di.suppliers.IObjectDescriptor;
import org.eclipse.e4.core.di.suppliers.IRequestor;
import org.eclipse.e4.core.internal.contexts.ContextObjectSupplier;
import org.eclipse.e4.core.internal.di.Requestor;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.fx.core.di.ContextScope;
import org.eclipse.fx.core.di.ContextValue;

/**
 * Extended object supplier for {@link ContextValue} (listed in
 * META-INF/services/org.eclipse.e4.core.di.suppliers.ExtendedObjectSupplier): supplies a
 * {@code Property} that follows the named value in the requestor's context while the requestor
 * lives, and publishes values set on it in the scope of the annotation.
 */
public class ContextValueSupplier extends ExtendedObjectSupplier {

	@Override
	public Object get(IObjectDescriptor descriptor, IRequestor requestor, boolean track, boolean group) {
		ContextValue contextValue = descriptor.getQualifier(ContextValue.class);
		IEclipseContext context = ((ContextObjectSupplier) ((Requestor<?>) requestor).getPrimarySupplier()).getContext();
		return new ContextBoundProperty(context, contextValue.value(), contextValue.scope(), track ? requestor : null);
	}

	private static final class ContextBoundProperty extends SimpleObjectProperty<Object> {

		private boolean updating;

		ContextBoundProperty(IEclipseContext context, String key, ContextScope scope, IRequestor requestor) {
			if (requestor == null) {
				set(context.get(key));
			} else {
				context.runAndTrack(new RunAndTrack() {
					@Override
					public boolean changed(IEclipseContext c) {
						if (!requestor.isValid()) {
							return false;
						}
						Object value = c.get(key);
						// listeners of the property run untracked
						runExternalCode(() -> {
							ContextBoundProperty.this.updating = true;
							try {
								set(value);
							} finally {
								ContextBoundProperty.this.updating = false;
							}
						});
						return true;
					}
				});
			}
			// an invalidation listener, so that setting another but equal object publishes it too;
			// get() validates the property, so that the next set fires again
			get();
			addListener((InvalidationListener) o -> {
				Object value = get();
				if (!this.updating) {
					publish(context, key, scope, value);
				}
			});
		}

		private static void publish(IEclipseContext context, String key, ContextScope scope, Object value) {
			switch (scope) {
			case LOCAL:
				context.set(key, value);
				break;
			case DYNAMIC:
				context.modify(key, value);
				break;
			default:
				MApplication application = context.get(MApplication.class);
				IEclipseContext target = context;
				if (application != null) {
					target = application.getContext();
				} else {
					while (target.getParent() != null) {
						target = target.getParent();
					}
				}
				target.set(key, value);
			}
		}
	}
}
