/*
 * Client-side component description that adds to the base id, name, version and change-log link
 * the server components it requires, which ClientInfo.checkCompatibility reads for each component.
 */
package de.selnenia.ewms.core.component;

import java.net.URL;

import org.osgi.framework.Version;

/**
 * Client component informations and dependencies.
 */
public class ClientComponentBase extends ComponentBase {

  protected final ComponentDependency[] serverDependencies;

  public ClientComponentBase(String id, String name, Version version, URL changeLogUrl, ComponentDependency... dependencies) {
    super(id, name, version, changeLogUrl);
    this.serverDependencies = dependencies;
  }

  public ComponentDependency[] getServerDependencies() {
    return this.serverDependencies;
  }

}
