/*
 * Immutable description of a component, holding its id, name, version and change-log link, used in
 * both client and server component lists and matched by id during compatibility checks. As a
 * UIModelElement it shows the same feature icon for every instance, and its toString returns the
 * id.
 */
package de.selnenia.ewms.core.component;

import de.selnenia.resources.Resources;
import de.selnenia.ui.model.UIModelElement;

import java.net.URL;

import org.osgi.framework.Version;

/**
 * Base class for components
 */
public class ComponentBase implements UIModelElement {

  public static final URL DEFAULT_ICON = Resources.getResourceUrl("/icons/16x16/", "eclipse/feature_obj.png");

  protected final String id;
  protected final String name;
  protected final Version version;
  protected final URL changeLogUrl;

  public ComponentBase(String id, String name, Version version, URL changeLogUrl) {
    this.id = id;
    this.name = name;
    this.version = version;
    this.changeLogUrl = changeLogUrl;
  }

  public String getId() {
    return this.id;
  }

  public String getName() {
    return this.name;
  }

  public Version getVersion() {
    return this.version;
  }

  public URL getChangeLogUrl() {
    return this.changeLogUrl;
  }

  @Override
  public String getIconUri() {
    return DEFAULT_ICON.toString();
  }

  @Override
  public String toString() {
    return getId();
  }
}
