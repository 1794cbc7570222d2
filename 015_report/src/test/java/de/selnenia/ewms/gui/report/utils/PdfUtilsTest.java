/*
 * Exports report elements to PDF through PdfUtils.export, using a template compiled in the test
 * that places the content in a subreport. One test exports an object with a table and a chart plus
 * a parameter map, then checks the page count and renders the pages with pdftoppm where it is
 * installed. The other exports a single chart with no parameter map.
 */
package de.selnenia.ewms.gui.report.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.selnenia.ewms.core.fx.model.IExportable;
import de.selnenia.ewms.gui.report.utils.PdfUtils.ReportElement;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.FXCollections;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignParameter;
import net.sf.jasperreports.engine.design.JRDesignSubreport;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.util.JRSaver;

import org.jfree.chart.ChartFactory;
import org.jfree.data.time.Second;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PdfUtilsTest {

	/**
	 * The table view and its columns are JavaFX controls, which need the toolkit started.
	 */
	@BeforeAll
	static void startFX() {
		Platform.startup(() -> {
		});
	}

	/**
	 * A profile of an object with a table and a chart is exported into one PDF (table of contents,
	 * the object's heading, the table and the chart) through a template that takes the content in
	 * its "$P{content}" subreport.
	 */
	@Test
	void profileIsExportedIntoOnePdf() throws Exception {
		// There are three rows, 1, 2 and 3. The name column shows, for example, "Row 2", and the
		// value column shows the row times 1.5, so 1.5, 3.0 and 4.5.
		TableView<Integer> table = new TableView<>(FXCollections.observableArrayList(1, 2, 3));
		TableColumn<Integer, String> name = new TableColumn<>("Name");
		name.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>("Row " + c.getValue()));
		TableColumn<Integer, Number> value = new TableColumn<>("Value");
		value.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue() * 1.5));
		table.getColumns().add(name);
		table.getColumns().add(value);
		TimeSeries series = new TimeSeries("Flow");
		for (int i = 0; i < 100; i++) {
			// Second takes second, minute, hour, day, month and year, so i = 75 gives minute 1,
			// second 15. The 100 points thus fall on distinct consecutive seconds, since a
			// TimeSeries rejects a period added twice.
			series.add(new Second(i % 60, i / 60, 0, 1, 1, 2024), i);
		}

		// The object has no report object of its own, only the table and the chart as its
		// children.
		ReportElement object = new ReportElement("Boiler 1", null);
		object.getChildren().add(new ReportElement("Values", exportable(table)));
		object.getChildren().add(new ReportElement("Flow",
				exportable(ChartFactory.createTimeSeriesChart("Flow", null, "m3/h", new TimeSeriesCollection(series)))));
		Map<String, Object> parameters = new HashMap<>();
		parameters.put("dataItemToPixelRatio", 1.0);

		// export returns a task; call runs it on the test thread and yields the PDF bytes.
		byte[] pdf = PdfUtils.export("Profile", new ByteArrayInputStream(template()), List.of(object), parameters).call();

		assertNotNull(pdf);
		// ISO-8859-1 maps each byte to one char, so the binary PDF can be searched as text.
		String text = new String(pdf, "ISO-8859-1");
		assertTrue(text.startsWith("%PDF"));
		// the table of contents, the object with its table, and the chart on a page of its own
		assertTrue(text.contains("/Count 3"));
		// The rendering check runs only where pdftoppm is installed.
		if (new File("/usr/bin/pdftoppm").canExecute()) {
			Path dir = Files.createTempDirectory("pdf");
			Files.write(dir.resolve("report.pdf"), pdf);
			// At 30 dpi, pdftoppm writes one page-N.png per page into the temporary folder, so
			// page-3.png exists only if there is a third page.
			Process process = new ProcessBuilder("pdftoppm", "-png", "-r", "30", "report.pdf", "page").directory(dir.toFile())
					.redirectErrorStream(true).start();
			assertEquals(0, process.waitFor());
			assertTrue(Files.exists(dir.resolve("page-3.png")));
		}
	}

	/** A chart is exported without a parameter map, at the default data item to pixel ratio. */
	@Test
	void chartIsExportedWithoutParameters() throws Exception {
		TimeSeries series = new TimeSeries("Flow");
		for (int i = 0; i < 10; i++) {
			series.add(new Second(i, 0, 0, 1, 1, 2024), i);
		}
		ReportElement chart = new ReportElement("Flow",
				exportable(ChartFactory.createTimeSeriesChart("Flow", null, "m3/h", new TimeSeriesCollection(series))));

		// A null parameter map must be accepted.
		byte[] pdf = PdfUtils.export("Chart", new ByteArrayInputStream(template()), List.of(chart), null).call();

		assertNotNull(pdf);
		assertTrue(new String(pdf, "ISO-8859-1").startsWith("%PDF"));
	}

	/**
	 * The report label is null, so only the report object is offered.
	 */
	private static IExportable exportable(Object reportObject) {
		return new IExportable() {
			@Override
			public String getReportLabel() {
				return null;
			}

			@Override
			public Object getReportObject() {
				return reportObject;
			}
		};
	}

	/** A compiled A4 template whose page holds the content subreport. */
	private static byte[] template() throws Exception {
		// The template declares content, a compiled JasperReport, and contentParams, a list. The
		// subreport runs the report given as content over the list's elements as beans, inside a
		// 20 pixel summary band as wide as the column.
		JasperDesign design = new JasperDesign();
		design.setName("Template");
		JRDesignParameter content = new JRDesignParameter();
		content.setName("content");
		content.setValueClass(JasperReport.class);
		design.addParameter(content);
		JRDesignParameter contentParams = new JRDesignParameter();
		contentParams.setName("contentParams");
		contentParams.setValueClass(List.class);
		design.addParameter(contentParams);
		JRDesignSubreport subreport = new JRDesignSubreport(design);
		subreport.setExpression(new JRDesignExpression("$P{content}"));
		subreport.setDataSourceExpression(new JRDesignExpression(
				"new net.sf.jasperreports.engine.data.JRBeanCollectionDataSource($P{contentParams})"));
		subreport.setWidth(design.getColumnWidth());
		subreport.setHeight(20);
		JRDesignBand band = new JRDesignBand();
		band.setHeight(20);
		band.addElement(subreport);
		design.setSummary(band);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The template is compiled and serialized, because export reads it from a stream.
		JRSaver.saveObject(JasperCompileManager.compileReport(design), bytes);
		return bytes.toByteArray();
	}
}
