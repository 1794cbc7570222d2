/*
 * Registers an OSGi component that describes this connector under ID with the PROFINET_TCP
 * protocol and creates a ProcessInterface for a data source. Each call returns a new instance, so
 * connection and sequence state are never shared between data sources.
 */
package de.selnenia.ewms.server.datasource.profinet.s7connector;

import de.selnenia.ewms.core.datasource.IDataSource;
import de.selnenia.ewms.core.datasource.ToolboxDescriptor;
import de.selnenia.ewms.core.datasource.ToolboxProtocol;
import de.selnenia.ewms.server.datasource.IProcessInterface;
import de.selnenia.ewms.server.datasource.IProcessInterfaceFactory;

import org.osgi.service.component.annotations.Component;

@Component
public class ProcessInterfaceFactory implements IProcessInterfaceFactory<S7SignalId> {

	public static final String ID = "de.selnenia.ewms.server.datasource.profinet.s7connector.provider";
	
	@Override
	public ToolboxDescriptor getDescriptor() {
		return new ToolboxDescriptor(ID, ToolboxProtocol.PROFINET_TCP, "github",
				"Apache License Version 2.0", null);
	}

	@Override
	public IProcessInterface<S7SignalId> createProcessInterface(IDataSource dataSource) {
		return new ProcessInterface(dataSource);
	}

}
