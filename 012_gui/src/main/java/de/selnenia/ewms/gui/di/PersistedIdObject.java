/*
 * Qualifier for fields and parameters that PersistedIdObjectSupplier fills, first from the context
 * and then from the Memento.
 */
package de.selnenia.ewms.gui.di;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.inject.Qualifier;

@Qualifier
@Documented
@Target({
	ElementType.FIELD, ElementType.PARAMETER,
})
@Retention(value=RetentionPolicy.RUNTIME)
public @interface PersistedIdObject {
}
