/*
 * Stand-in for Eclipse GEF 5 (org.eclipse.gef.mvc.fx, not served by any package registry).
 */
package org.eclipse.gef.mvc.fx.domain;

import org.eclipse.gef.common.adapt.IAdaptable;

/**
 * The domain holds the viewers as adapters; the content viewer under
 * {@link #CONTENT_VIEWER_ROLE}.
 */
public interface IDomain extends IAdaptable {

	String CONTENT_VIEWER_ROLE = "contentViewer";

	void activate();
}
