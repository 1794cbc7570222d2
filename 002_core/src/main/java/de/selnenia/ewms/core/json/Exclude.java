/*
 * Marker annotation allowed only on fields and retained at runtime, so reflection can check for
 * it.
 */
package de.selnenia.ewms.core.json;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD })
public @interface Exclude {
}
