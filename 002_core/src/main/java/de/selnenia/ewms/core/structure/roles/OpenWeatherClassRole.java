/*
 * Offers an OSGi component that supplies a structure class role with a constant id, a fixed
 * display name and no description.
 */
package de.selnenia.ewms.core.structure.roles;

import de.selnenia.ewms.core.structure.IStructureClassRole;

import org.osgi.service.component.annotations.Component;

@Component
public class OpenWeatherClassRole implements IStructureClassRole
{


  /**
   * getId returns this constant, so it identifies the role.
   */
  public static final String ID = "com.eos.core.roles.classes.OpenWeatherClient";

  @Override
  public String getId()
  {
    return ID;
  }

  @Override
  public String getName()
  {
    return "OpenWeather - OpenWeather Client Class ";
  }

  @Override
  public String getDescription()
  {
    // No description is set, so callers get null.
    return null;
  }

}
