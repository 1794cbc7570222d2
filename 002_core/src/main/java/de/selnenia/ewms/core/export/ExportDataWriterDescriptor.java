/*
 * Immutable implementation of the writer descriptor contract that holds an id, a display name, a
 * default option string and a description. create copies these four values out of any other
 * implementation, reading each getter once.
 */
package de.selnenia.ewms.core.export;

public final class ExportDataWriterDescriptor implements IExportDataWriterDescriptor {

	private final String id;
	private final String name;
	private final String defaultOptions;
	private final String description;

	public ExportDataWriterDescriptor(
			final String id,
			final String name,
			final String defaultOptions,
			final String description) {
		this.id = id;
		this.name = name;
		this.defaultOptions = defaultOptions;
		this.description = description;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDefaultOptions() {
		return defaultOptions;
	}

	@Override
	public String getDescription() {
		return description;
	}

	/**
	 * Takes a snapshot, so later changes in the source descriptor do not show up in the copy; a
	 * null argument throws NullPointerException on the first getter call.
	 */
	public static ExportDataWriterDescriptor create(
			final IExportDataWriterDescriptor interfaceDescriptor) {
		return new ExportDataWriterDescriptor(
			interfaceDescriptor.getId(),
			interfaceDescriptor.getName(),
			interfaceDescriptor.getDefaultOptions(),
			interfaceDescriptor.getDescription());
	}

	/**
	 * Views that rely on toString show the name; a null name makes this return null.
	 */
	@Override
	public String toString() {
		return getName();
	}
}
