/*
 * Stand-in for the e(fx)clipse 3.x logging API (not served by any package registry).
 */
package org.eclipse.fx.core.log;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.inject.Qualifier;

/**
 * Marks an injected {@link Logger}, created by the host stand-in for the requesting class.
 */
@Qualifier
@Documented
@Target({ ElementType.FIELD, ElementType.PARAMETER })
@Retention(RetentionPolicy.RUNTIME)
public @interface Log {
}
