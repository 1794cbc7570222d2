/*
 * Fills and exports one-row reports whose summary is a time series chart element using
 * JRJFreeChartCopyCustomizer or a subclass. The row's fields carry the shown chart, the expected
 * width and the data item to pixel ratio. The first test counts the items the shown chart's
 * renderer draws on the printed chart and renders the PDF with pdftoppm where it is installed. The
 * second captures the printed chart through PrintedChart and reads its dataset.
 */
package de.selnenia.ewms.gui.report.jasper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.charts.design.JRDesignTimeSeriesDataset;
import net.sf.jasperreports.engine.JRChart;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignChart;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.type.EvaluationTimeEnum;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CrosshairState;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRendererState;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.time.Second;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.xy.XYDataset;
import org.junit.jupiter.api.Test;

class ChartPdfExportTest {

	/** Items the shown chart's renderer draws on the printed chart. */
	private final Map<Comparable<?>, Integer> drawn = new HashMap<>();

	/**
	 * A chart is printed into the PDF as the report export builds it: a time series chart element
	 * whose copy customizer takes the data of the shown chart, thinned to the width times the data
	 * item to pixel ratio.
	 */
	@Test
	void chartOfTheShownChartIsPrintedIntoThePdf() throws Exception {
		TimeSeries series = new TimeSeries("Flow");
		// The 1000 points fall on distinct seconds (i % 60 seconds, i / 60 minutes), so no period
		// is added twice.
		for (int i = 0; i < 1000; i++) {
			series.add(new Second(i % 60, i / 60, 0, 1, 1, 2024), i);
		}
		JFreeChart shown = ChartFactory.createTimeSeriesChart("Flow", null, "m3/h", new TimeSeriesCollection(series));
		((XYPlot) shown.getPlot()).setRenderer(new XYLineAndShapeRenderer(true, false) {
			// Counts items instead of drawing them. The renderer is called for each item in each
			// pass, so counting only pass 0 counts each item once.
			@Override
			public void drawItem(Graphics2D g2, XYItemRendererState state, Rectangle2D dataArea, PlotRenderingInfo info,
					XYPlot plot, ValueAxis domainAxis, ValueAxis rangeAxis, XYDataset dataset, int seriesIndex, int item,
					CrosshairState crosshairState, int pass) {
				if (pass == 0) {
					drawn.merge(dataset.getSeriesKey(seriesIndex), 1, Integer::sum);
				}
			}
		});

		JasperDesign design = new JasperDesign();
		design.setName("chart");
		// Page and column are 400 wide with no side margins, so the 400-wide chart fits.
		design.setPageWidth(400);
		design.setColumnWidth(400);
		design.setLeftMargin(0);
		design.setRightMargin(0);
		Map<String, Object> row = new HashMap<>();
		addField(design, row, "jFreeChart", JFreeChart.class, shown);
		addField(design, row, "expectedWidth", Integer.class, 400);
		addField(design, row, "dataItemToPixelRatio", Double.class, 0.25);
		// The title expression is the Java string literal "Flow".
		addChart(design, JRJFreeChartCopyCustomizer.class).setTitleExpression(new JRDesignExpression("\"Flow\""));

		// The report is filled with no parameters over a data source holding the one row, then
		// exported in memory.
		byte[] pdf = JasperExportManager.exportReportToPdf(JasperFillManager.fillReport(
				JasperCompileManager.compileReport(design), new HashMap<>(), new JRMapCollectionDataSource(List.of(row))));

		assertEquals("%PDF", new String(pdf, 0, 4, "ISO-8859-1"));
		// 400 pixels times the ratio 0.25 gives 100 of the 1000 items, all under the series key
		// Flow.
		assertEquals(Map.of("Flow", 100), drawn);
		rendersWithPdftoppm(pdf);
	}

	/** A chart element set to show no legend still gets the data of the shown chart. */
	@Test
	void chartWithoutLegendIsPrintedWithItsData() throws Exception {
		TimeSeries series = new TimeSeries("Flow");
		for (int i = 0; i < 10; i++) {
			series.add(new Second(i, 0, 0, 1, 1, 2024), i);
		}
		JFreeChart shown = ChartFactory.createTimeSeriesChart("Flow", null, "m3/h", new TimeSeriesCollection(series));
		JasperDesign design = new JasperDesign();
		design.setName("chart");
		Map<String, Object> row = new HashMap<>();
		addField(design, row, "jFreeChart", JFreeChart.class, shown);
		addField(design, row, "expectedWidth", Integer.class, 400);
		addField(design, row, "dataItemToPixelRatio", Double.class, 1.0);
		// Setting showLegend to false makes the theme create the chart without a legend.
		addChart(design, PrintedChart.class).setShowLegend(false);

		// Cleared first so that a chart from an earlier fill cannot pass the check.
		PrintedChart.last = null;
		JasperFillManager.fillReport(JasperCompileManager.compileReport(design), new HashMap<>(),
				new JRMapCollectionDataSource(List.of(row)));

		XYDataset dataset = ((XYPlot) PrintedChart.last.getPlot()).getDataset(0);
		assertEquals("Flow", dataset.getSeriesKey(0));
		// Only that data arrived is checked, not how many items.
		assertTrue(dataset.getItemCount(0) > 0);
	}

	/** The copy customizer, remembering the chart it customized. */
	public static class PrintedChart extends JRJFreeChartCopyCustomizer {
		/**
		 * Static because JasperReports creates the customizer itself from its class name, so the
		 * test holds no reference to the instance.
		 */
		static JFreeChart last;

		@Override
		public void customize(JFreeChart chart, JRChart jasperChart) {
			// The superclass copies first, so last is the finished chart.
			super.customize(chart, jasperChart);
			last = chart;
		}
	}

	/** A 400 by 300 time series chart element with the given customizer, as the report's summary. */
	private static JRDesignChart addChart(JasperDesign design, Class<?> customizer) {
		// A time series chart with no default style provider. Its dataset is replaced by a time
		// series dataset made from the current one.
		JRDesignChart chart = new JRDesignChart(null, JRChart.CHART_TYPE_TIMESERIES);
		chart.setCustomizerClass(customizer.getName());
		chart.setDataset(new JRDesignTimeSeriesDataset(chart.getDataset()));
		// Evaluated at report end, so the chart is made after the one row has been read.
		chart.setEvaluationTime(EvaluationTimeEnum.REPORT);
		chart.setWidth(400);
		chart.setHeight(300);
		JRDesignBand band = new JRDesignBand();
		band.setHeight(300);
		band.addElement(chart);
		design.setSummary(band);
		return chart;
	}

	/**
	 * Declares a field of the given name and type, and puts its value into the row under the same
	 * name, where JRMapCollectionDataSource looks it up.
	 */
	private static void addField(JasperDesign design, Map<String, Object> row, String name, Class<?> type, Object value)
			throws Exception {
		JRDesignField field = new JRDesignField();
		field.setName(name);
		field.setValueClass(type);
		design.addField(field);
		row.put(name, value);
	}

	/** Where poppler's pdftoppm is installed, the PDF must turn into a page image. */
	private static void rendersWithPdftoppm(byte[] pdf) throws Exception {
		// Skipped where pdftoppm is not installed.
		if (!new File("/usr/bin/pdftoppm").canExecute()) {
			return;
		}
		Path dir = Files.createTempDirectory("pdf");
		Files.write(dir.resolve("report.pdf"), pdf);
		Process process = new ProcessBuilder("pdftoppm", "-png", "-r", "30", "report.pdf", "page").directory(dir.toFile())
				.redirectErrorStream(true).start();
		assertEquals(0, process.waitFor());
		// A one-page report yields page-1.png at 30 dpi.
		assertTrue(Files.size(dir.resolve("page-1.png")) > 0);
	}
}
