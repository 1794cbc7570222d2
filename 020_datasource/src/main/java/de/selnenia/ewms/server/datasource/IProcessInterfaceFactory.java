package de.selnenia.ewms.server.datasource;

import de.selnenia.ewms.core.datasource.IDataSource;
import de.selnenia.ewms.core.datasource.ToolboxDescriptor;

/**
 * A factory to create dynamic process interfaces.
 *
 * @param <N> The expected node type for the process interface.
 */
public interface IProcessInterfaceFactory<N> {

	/**
	 * The id of the extension point.
	 */
	public static final String EXTENSION_POINT_ID = "de.selnenia.ewms.server.datasource.processinterface";

	/**
	 * Gets the {@link ToolboxDescriptor} for this factory.
	 * @return The descriptor.
	 */
	public ToolboxDescriptor getDescriptor();

	/**
	 * Create a new {@link IProcessInterface} instance.
	 * @param dataSource The data source to connect to.
	 * @return The created process interface.
	 */
	public IProcessInterface<N> createProcessInterface(IDataSource dataSource);

}
