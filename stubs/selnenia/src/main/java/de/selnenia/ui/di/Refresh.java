/*
 * Stand-in for the maker's e4 UI library (not served by any package registry).
 */
package de.selnenia.ui.di;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method of a part that reloads what the part shows.
 * {@link de.selnenia.ui.utils.e4.PartUtils#refreshParts} calls it when objects of one of the
 * refresh classes (or of a subclass) have changed, or objects of any class when it lists none; {@link de.selnenia.ui.utils.e4.PartUtils#refreshPart}
 * calls it whatever the classes.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Refresh {

	/** The classes whose changes make the method run. */
	Class<?>[] refreshClasses() default {};
}
