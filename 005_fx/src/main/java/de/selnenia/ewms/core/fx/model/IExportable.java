package de.selnenia.ewms.core.fx.model;

/**
 * A view whose content can be exported into a report (PDF, Excel).
 */
public interface IExportable {

	/** The title of the exported content. */
	String getReportLabel();

	/** The exported content, e.g. a JFreeChart or a TableView. */
	Object getReportObject();
}
