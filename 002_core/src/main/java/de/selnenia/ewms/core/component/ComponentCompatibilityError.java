/*
 * Holds one client component that failed the compatibility check, together with the dependencies
 * the server lacks and those whose server version falls outside the required range. As ClientInfo
 * builds it, either array may be empty but not both.
 */
package de.selnenia.ewms.core.component;

public class ComponentCompatibilityError {

  private final ClientComponentBase clientComponent;
  private final ComponentDependency[] missing;
  private final ComponentDependency[] missmatch;

  public ComponentCompatibilityError(ClientComponentBase clientComponent,
      ComponentDependency[] missing,
      ComponentDependency[] missmatch) {
    this.clientComponent = clientComponent;
    this.missing = missing;
    this.missmatch = missmatch;
  }

  public ClientComponentBase getClientComponent() {
    return this.clientComponent;
  }

  public ComponentDependency[] getMissingDependencies() {
    return this.missing;
  }

  public ComponentDependency[] getMissmatchDependencies() {
    return this.missmatch;
  }

}
