/*
 * Checked exception carrying one ComponentCompatibilityError per failing client component, as
 * gathered by ClientInfo.checkCompatibility; toString turns these errors into readable warning
 * text.
 */
package de.selnenia.ewms.core.component;

public class CompatibilityException extends Exception {

  private static final long serialVersionUID = 6192639726121411997L;

  private final ComponentCompatibilityError[] errors;

  public CompatibilityException(ComponentCompatibilityError[] errors) {
    this.errors = errors;
  }

  public ComponentCompatibilityError[] getErrors() {
    return this.errors;
  }

  @Override
  public String toString() {
    String versionWarning = "";

    // The text is built by plain concatenation: a heading per component, followed by tab-prefixed
    // entries for each missing and each mismatched dependency.
    for (ComponentCompatibilityError error : this.errors) {
      versionWarning += String.format("Client component %s (id: %s) errors:", error.getClientComponent().getName(), error.getClientComponent().getId());
      for (ComponentDependency missingDependency : error.getMissingDependencies()) {
        versionWarning += String.format("\tMissing required server component (id: %s)", missingDependency.getId());
      }

      for (ComponentDependency missmatchDependency : error.getMissmatchDependencies()) {
        // The range prints as [min] when min equals max, e.g. [1.3.0], and otherwise as [min,
        // max), e.g. [1.3.0, 2.0.0).
        versionWarning += String.format("\tMissmatching component version (id: %s) %s",
            missmatchDependency.getId(),
            missmatchDependency.getMinVersion().equals(missmatchDependency.getMaxVersion())
                ? String.format("[%s]", missmatchDependency.getMinVersion())
                : String.format("[%s, %s)", missmatchDependency.getMinVersion(), missmatchDependency.getMaxVersion()));
      }
    }

    return versionWarning;
  }
}
