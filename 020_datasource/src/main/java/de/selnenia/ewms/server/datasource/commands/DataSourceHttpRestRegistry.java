/*
 * OSGi component that gives the REST layer the four resource classes of this bundle, as a new
 * array on each call.
 */
package de.selnenia.ewms.server.datasource.commands;

import de.selnenia.ewms.server.http.rest.IEosHttpRestRegistryComponent;

import java.util.LinkedList;
import java.util.List;

import org.osgi.service.component.annotations.Component;

@Component
public class DataSourceHttpRestRegistry implements IEosHttpRestRegistryComponent {

    @Override
    public Class<?>[] getRegistry() {
        List<Class<?>> classes = new LinkedList<>();
        classes.add(DataSourceServerService.class);
    	classes.add(DataSourceService.class);    
    	classes.add(DataGroupService.class);    
    	classes.add(ToolboxService.class);    
        // The generator builds an array sized to the list, here always four entries.
        return classes.toArray(l -> new Class[l]);
    }
    
}
