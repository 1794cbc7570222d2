/*
 * Keeps a static registry of export data writers, keyed by their descriptor id and filled once,
 * when the class is initialized, from the services ServiceUtils returns for IExportDataWriter.
 */
package de.selnenia.ewms.server.export;

import de.selnenia.ewms.core.export.ExportDataWriterDescriptor;
import de.selnenia.ewms.server.export.bundle.Activator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.fx.core.ServiceUtils;
import org.eclipse.fx.core.log.Logger;

public class ExportDataWriters {

	private static final Logger logger = Activator.getLoggerFactory().createLogger(ExportDataWriters.class.getName());

	private static final Map<String, IExportDataWriter<?>> dataWriters = new HashMap<String, IExportDataWriter<?>>();

	static {
		List<IExportDataWriter> writers = ServiceUtils.getServiceList(IExportDataWriter.class);
		
		for(IExportDataWriter<?> dataWriter : writers) {
			// On a duplicate id the first writer found is kept; later ones are logged and dropped.
			if (dataWriters.containsKey(dataWriter.getDescriptor().getId())) {
				logger.error("Duplicate data writer for id: " + dataWriter.getDescriptor().getId());
			}
			else
				dataWriters.put(dataWriter.getDescriptor().getId(), dataWriter);
		}
	}
	
	public static IExportDataWriter<?> get(String id) {
		// An unknown id yields null.
		return dataWriters.get(id);
	}
	
	public static ExportDataWriterDescriptor[] getDescriptors() {
		// The array order follows HashMap iteration and is not fixed; each descriptor is wrapped
		// through ExportDataWriterDescriptor.create.
		return dataWriters.values().stream().map(w -> ExportDataWriterDescriptor.create(w.getDescriptor())).toArray(l -> new ExportDataWriterDescriptor[l]);
	}
}
