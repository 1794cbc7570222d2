/*
 * Pairs a compiled Jasper subreport with the rows it is filled from; both are fixed in the
 * constructor and returned as given.
 */
package de.selnenia.ewms.gui.report.model;

import java.util.List;

import net.sf.jasperreports.engine.JasperReport;

public class ExportableReportData {
	private final JasperReport subreport;
	private final List<?> data;

	public ExportableReportData(JasperReport subreport, List<?> data) {
		this.subreport = subreport;
		this.data = data;
	}

	public JasperReport getSubreport() {
		return subreport;
	}

	public List<?> getContentData() {
		return data;
	}

}
