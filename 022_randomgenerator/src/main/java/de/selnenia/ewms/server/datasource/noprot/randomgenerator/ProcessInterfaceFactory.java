/*
 * OSGi component that describes the random value generator toolbox and creates a ProcessInterface
 * for each data source it is given.
 */
package de.selnenia.ewms.server.datasource.noprot.randomgenerator;

import de.selnenia.ewms.core.datasource.IDataSource;
import de.selnenia.ewms.core.datasource.ToolboxDescriptor;
import de.selnenia.ewms.core.datasource.ToolboxProtocol;
import de.selnenia.ewms.server.datasource.IProcessInterface;
import de.selnenia.ewms.server.datasource.IProcessInterfaceFactory;

import org.osgi.service.component.annotations.Component;

/**
 * Random value generator
 */
@Component
public class ProcessInterfaceFactory implements IProcessInterfaceFactory<String> {

    /**
     * Identifier passed as the first argument of the descriptor built in getDescriptor.
     */
    public static final String ID = "de.selnenia.ewms.server.datasource.noprot.randomgenerator.provider";

    @Override
    public ToolboxDescriptor getDescriptor() {
        // A new descriptor is built on every call and declares no protocol.
        return new ToolboxDescriptor(
                ID,
                ToolboxProtocol.NO_PROTOCOL,
                "Random Value Generator",
                "Apache License 2.0",
                "Desc"
        );
    }

    @Override
    public IProcessInterface<String> createProcessInterface(IDataSource dataSource) {
        // A new instance is created per call, so connection state is never shared between data
        // sources.
        return new ProcessInterface(dataSource);
    }

}
