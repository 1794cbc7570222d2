/*
 * Offers Calimero-based KNX support as an OSGi Declarative Services component. It describes the
 * toolbox under a fixed ID with the KNX protocol, and it builds a fresh, unconnected
 * ProcessInterface for each data source.
 */
package de.selnenia.ewms.server.datasource.knx.calimero;

import de.selnenia.ewms.core.datasource.IDataSource;
import de.selnenia.ewms.core.datasource.ToolboxDescriptor;
import de.selnenia.ewms.core.datasource.ToolboxProtocol;
import de.selnenia.ewms.server.datasource.IProcessInterface;
import de.selnenia.ewms.server.datasource.IProcessInterfaceFactory;

import org.osgi.service.component.annotations.Component;

import tuwien.auto.calimero.KNXAddress;

@Component
public class ProcessInterfaceFactory implements IProcessInterfaceFactory<KNXAddress> {
	
	/**
	 * This ID is the first argument of the descriptor that getDescriptor returns.
	 */
	public static final String ID = "de.selnenia.ewms.server.datasource.knx.calimero.provider";
	
	@Override
	public ToolboxDescriptor getDescriptor() { 
		return new ToolboxDescriptor(ID, ToolboxProtocol.KNX, "Calimero KNX", "GNU General Public License v2.0", null);
	}

	@Override
	public IProcessInterface<KNXAddress> createProcessInterface(IDataSource dataSource) {
		// Each call returns a new instance that shares no tunnel with other instances; the caller
		// must still call doConnect on it.
		return new ProcessInterface(dataSource);
	}
}
