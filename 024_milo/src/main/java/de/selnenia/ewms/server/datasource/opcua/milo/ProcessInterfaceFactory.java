/*
 * The OSGi @Component annotation registers a factory that describes the Milo OPC UA toolbox and
 * creates a process interface, addressed by NodeId, for each data source.
 */
package de.selnenia.ewms.server.datasource.opcua.milo;

import de.selnenia.ewms.core.datasource.IDataSource;
import de.selnenia.ewms.core.datasource.ToolboxDescriptor;
import de.selnenia.ewms.core.datasource.ToolboxProtocol;
import de.selnenia.ewms.server.datasource.IProcessInterface;
import de.selnenia.ewms.server.datasource.IProcessInterfaceFactory;

import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.osgi.service.component.annotations.Component;

@Component
public class ProcessInterfaceFactory implements IProcessInterfaceFactory<NodeId> {
    public static final String ID = "de.selnenia.ewms.server.datasource.opcua.milo.provider";

    @Override
    public ToolboxDescriptor getDescriptor() {
        // A new descriptor is built on each call, with ID, the OPC UA protocol, the name Milo and
        // the license text.
        return new ToolboxDescriptor(ID,
                ToolboxProtocol.OPC_UA,
                "Milo",
                "Eclipse Public License - v 1.0", "");
    }

	@Override
	public IProcessInterface<NodeId> createProcessInterface(IDataSource dataSource) {
		return new ProcessInterface(dataSource);
	}
}
