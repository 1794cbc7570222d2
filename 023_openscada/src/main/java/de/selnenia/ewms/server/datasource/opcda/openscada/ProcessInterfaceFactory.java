/*
 * An OSGi declarative-services component that offers the OpenSCADA OPC DA toolbox. getDescriptor
 * reports it under ID with protocol OPC_DA, its name and its license, and createProcessInterface
 * builds a new, unconnected ProcessInterface for each data source.
 */
package de.selnenia.ewms.server.datasource.opcda.openscada;

import de.selnenia.ewms.core.datasource.IDataSource;
import de.selnenia.ewms.core.datasource.ToolboxDescriptor;
import de.selnenia.ewms.core.datasource.ToolboxProtocol;
import de.selnenia.ewms.server.datasource.IProcessInterface;
import de.selnenia.ewms.server.datasource.IProcessInterfaceFactory;

import org.openscada.opc.lib.da.Item;
import org.osgi.service.component.annotations.Component;

@Component
public class ProcessInterfaceFactory implements IProcessInterfaceFactory<Item> {	
	public static final String ID = "de.selnenia.ewms.server.datasource.opcda.openscada.provider";

	@Override
	public ToolboxDescriptor getDescriptor() {
		return new ToolboxDescriptor(ID, ToolboxProtocol.OPC_DA, 
				"OpenSCADA", "Eclipse Public License - v 1.0", "");
	}

	@Override
	public IProcessInterface<Item> createProcessInterface(IDataSource dataSource) {
		return new ProcessInterface(dataSource);
	}
}
