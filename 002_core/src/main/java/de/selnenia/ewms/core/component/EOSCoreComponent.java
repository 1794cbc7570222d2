/*
 * OSGi component, registered as both ComponentBase and ClientComponentBase, that describes the
 * core bundle with that bundle's version. It requires the server component with the same ID in a
 * version from 1.3.0 up to and including this bundle version.
 */
package de.selnenia.ewms.core.component;

import de.selnenia.ewms.core.changelog.ChangeLogUtils;

import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.Version;
import org.osgi.service.component.annotations.Component;

@Component(service = { ComponentBase.class, ClientComponentBase.class })
public class EOSCoreComponent extends ClientComponentBase {

  public static final String ID = "com.eos.core";

  public EOSCoreComponent() {
    super(ID,
        "EOS Core",
        FrameworkUtil.getBundle(EOSCoreComponent.class).getVersion(),
        ChangeLogUtils.getCoreChangeLogURL(),
        new ComponentDependency(ID, Version.parseVersion("1.3.0"), FrameworkUtil.getBundle(EOSCoreComponent.class).getVersion(), true));
  }

}
