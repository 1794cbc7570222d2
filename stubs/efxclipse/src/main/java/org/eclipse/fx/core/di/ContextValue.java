/*
 * Stand-in for e(fx)clipse 3.x ContextValue (not served by any package registry).
 */
package org.eclipse.fx.core.di;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.inject.Qualifier;

/**
 * Injects a JavaFX {@code Property} bound to the context value with this name: it follows the
 * value in the injection context, and values set on it are published in the {@link #scope()}.
 * Served by {@link org.eclipse.fx.core.di.context.ContextValueSupplier}.
 */
@Qualifier
@Documented
@Target({ ElementType.FIELD, ElementType.PARAMETER })
@Retention(RetentionPolicy.RUNTIME)
public @interface ContextValue {

	/** The context key. */
	String value();

	ContextScope scope() default ContextScope.DYNAMIC;
}
