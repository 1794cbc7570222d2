/*
 * Read-only contract for an export writer's id, name, default options and description.
 */
package de.selnenia.ewms.core.export;

public interface IExportDataWriterDescriptor {
	public String getId();

	public String getName();

	public String getDefaultOptions();

	public String getDescription();
}
