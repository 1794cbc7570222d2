/*
 * Declares an air temperature variable role as an OSGi component. The role is tied to a class role
 * by id and measured in the physical unit looked up under "temperature".
 */
package de.selnenia.ewms.core.variable.roles;

import de.selnenia.ewms.core.units.PhysicalUnit;
import de.selnenia.ewms.core.variable.IVariableRole;

import org.osgi.service.component.annotations.Component;

@Component
public class OpenWeather_T_VariableRole implements IVariableRole {

    public final static String ID = "com.eos.core.roles.variables.OpenWeather_T";

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public String getClassRoleId() {
        return "com.eos.core.roles.classes.OpenWeatherClient";
    }

    @Override
    public PhysicalUnit getPhysicalUnit() {
        return PhysicalUnit.getPhysicalUnit("temperature");
    }

    @Override
    public String getName() {
        return "OpenWather_T - Air Temperature";
    }

    @Override
    public String getDescription() {
        // No description is provided, so callers get null.
        return null;
    }
}
