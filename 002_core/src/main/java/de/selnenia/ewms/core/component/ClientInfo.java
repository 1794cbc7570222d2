/*
 * Describes the running client product and its client components, and checks them against a
 * ServerInfo. checkCompatibility walks each client component's server dependencies and looks each
 * one up by id in the server info. It sorts the failures into missing and version-mismatched
 * lists. All problems are gathered before a single CompatibilityException is thrown, so the caller
 * sees every failing component at once.
 */
package de.selnenia.ewms.core.component;

import java.util.ArrayList;
import java.util.Arrays;

import org.osgi.framework.Version;

/**
 * Client informations
 */
public class ClientInfo extends ProductInfo {

  private final ClientComponentBase[] components;

  public ClientInfo(String productName, String productId, Version productVersion, String javaVersion, ClientComponentBase[] components) {
    super(productName, productId, productVersion, javaVersion);
    this.components = components;
  }

  public ClientComponentBase[] getComponents() {
    return this.components;
  }

  /**
   * Linear search by id that returns null when nothing matches; with duplicate ids, any one of
   * them may be returned.
   */
  public ClientComponentBase getComponent(String id) {
    return Arrays.stream(this.components)
        .filter(c -> c.getId().equals(id))
        .findAny().orElse(null);
  }

  public ClientComponentBase getCoreComponent() {
    return getComponent(EOSCoreComponent.ID);
  }

  public void checkCompatibility(ServerInfo serverInfo) throws CompatibilityException {
    ArrayList<ComponentCompatibilityError> errors = new ArrayList<>();

    for (ClientComponentBase clientComponent : this.components) {
      ArrayList<ComponentDependency> missingDependencies = new ArrayList<>();
      ArrayList<ComponentDependency> missmatchDependencies = new ArrayList<>();

      for (ComponentDependency depenency : clientComponent.getServerDependencies()) {
        // A null serverInfo makes every dependency count as missing instead of raising an
        // exception.
        ComponentBase serverComponent = (serverInfo != null ? serverInfo.getComponent(depenency.getId()) : null);

        if (serverComponent == null) {
          missingDependencies.add(depenency);
        } else {
          boolean versionMatch = depenency.matchNoQualifier(serverComponent.getVersion());
          if (!versionMatch) {
            missmatchDependencies.add(depenency);
          }
        }
      }

      // Only components with at least one problem get an error entry; if none have one, the method
      // returns normally.
      if (!missingDependencies.isEmpty() || !missmatchDependencies.isEmpty()) {
        errors.add(new ComponentCompatibilityError(
            clientComponent,
            missingDependencies.toArray((size) -> new ComponentDependency[size]),
            missmatchDependencies.toArray((size) -> new ComponentDependency[size])));
      }
    }

    if (!errors.isEmpty()) {
      throw new CompatibilityException(errors.toArray((size) -> new ComponentCompatibilityError[size]));
    }
  }
}
