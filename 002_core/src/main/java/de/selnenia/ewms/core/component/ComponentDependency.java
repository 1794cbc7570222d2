/*
 * Requirement that a server component with a given id exists in a version range, checked by
 * matchNoQualifier with qualifiers ignored. The three constructors give an exact version (min
 * equals max, max included), a range with max excluded, or a range with explicit max inclusion.
 */
package de.selnenia.ewms.core.component;

import de.selnenia.resources.Resources;
import de.selnenia.ui.model.UIModelElement;

import java.net.URL;

import org.osgi.framework.Version;

/**
 * Dependency of server component from client
 */
public class ComponentDependency implements UIModelElement {

  public static final URL DEFAULT_ICON = Resources.getResourceUrl("/icons/16x16/", "eclipse/frgmt_obj.png");
  public static final URL MISSING_ICON = Resources.getResourceUrl("/icons/16x16/", "eclipse/frgmt_dis_obj.png");

  private final String id;
  private final Version minVersion;
  private final Version maxVersion;
  /**
   * When false the accepted range is [min, max); when true it is [min, max].
   */
  private final boolean includeMaxVersion;

  public ComponentDependency(String id, Version exactVersion) {
    this.id = id;
    this.minVersion = exactVersion;
    this.maxVersion = exactVersion;
    this.includeMaxVersion = true;
  }

  public ComponentDependency(String id, Version minVersion, Version maxVersion) {
    this.id = id;
    this.minVersion = minVersion;
    this.maxVersion = maxVersion;
    this.includeMaxVersion = false;
  }

  public ComponentDependency(String id, Version minVersion, Version maxVersion, boolean includeMaxVersion) {
    this.id = id;
    this.minVersion = minVersion;
    this.maxVersion = maxVersion;
    this.includeMaxVersion = includeMaxVersion;
  }

  public String getId() {
    return this.id;
  }

  public Version getMinVersion() {
    return this.minVersion;
  }

  public Version getMaxVersion() {
    return this.maxVersion;
  }

  public boolean isIncludeMaxVersion() {
    return this.includeMaxVersion;
  }

  /**
   * The lower bound is always inclusive. Example with min 1.3.0 and max 2.0.0: a version 2.0.0.x
   * is stripped to 2.0.0, so it fails when max is excluded and passes when max is included; 1.2.9
   * fails either way.
   */
  public boolean matchNoQualifier(Version version) {
    version = VersionUtils.noQualifier(version);
    Version minVersion = VersionUtils.noQualifier(this.minVersion);
    Version maxVersion = VersionUtils.noQualifier(this.maxVersion);

    if (minVersion.compareTo(version) > 0) {
      return false;
    }

    if (this.includeMaxVersion) {
      if (maxVersion.compareTo(version) < 0) {
        return false;
      }
    } else if (maxVersion.compareTo(version) <= 0) {
      return false;
    }

    return true;
  }

  @Override
  public String getIconUri() {
    return DEFAULT_ICON.toString();
  }
}
