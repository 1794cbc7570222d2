package de.selnenia.ewms.core.auth;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.ws.rs.NameBinding;

/**
 * Marks REST resources and methods that need a logged-in user; the authentication filter bound to
 * this name checks the session. The value names the roles allowed (none: any active user).
 */
@NameBinding
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD })
public @interface Secured {

	// RUNTIME retention keeps these roles readable by reflection when a request is handled.
	String[] value() default {};
}
