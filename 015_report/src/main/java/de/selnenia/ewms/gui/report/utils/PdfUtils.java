/*
 * Turns a tree of report entries into PDF bytes by filling a JasperReports template with one
 * compiled sub-report per entry. Table and tree-table views become Jasper tables, and JFreeChart
 * charts become chart elements. When navigation is on, entries with no report object become
 * title-only pages. export returns a CallableTask that finds the template's subreport element
 * whose expression is $P{content}, then wraps the per-entry sub-reports in a generated content
 * report and passes both through the "content" and "contentParams" parameters.
 * createObjectNavigation writes a numbering prefix into each ReportElement, and the later title
 * anchors read it back, so the contents page must be built first. Cell colours are collected while
 * table data is read and only then turned into conditional styles.
 */
package de.selnenia.ewms.gui.report.utils;

import de.selnenia.ewms.core.fx.model.IExportable;
import de.selnenia.ewms.core.fx.tables.VarTableCellData;
import de.selnenia.ewms.core.variable.value.IVarValue;
import de.selnenia.ewms.gui.report.Messages;
import de.selnenia.ewms.gui.report.handlers.ChartDataItemToPixelRatio;
import de.selnenia.ewms.gui.report.model.ExportableReportData;
import de.selnenia.ui.concurrent.CallableTask;
import de.selnenia.ui.formats.TimeFormatType;
import de.selnenia.ui.fx.utils.FXUtils;

import java.awt.Color;
import java.awt.Font;
import java.io.InputStream;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumnBase;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableView;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.BorderPane;
import javafx.scene.paint.Paint;

import net.sf.jasperreports.charts.design.JRDesignCategoryDataset;
import net.sf.jasperreports.charts.design.JRDesignCategorySeries;
import net.sf.jasperreports.charts.design.JRDesignPieDataset;
import net.sf.jasperreports.charts.design.JRDesignPieSeries;
import net.sf.jasperreports.charts.design.JRDesignTimeSeries;
import net.sf.jasperreports.charts.design.JRDesignTimeSeriesDataset;
import net.sf.jasperreports.charts.type.EdgeEnum;
import net.sf.jasperreports.components.table.DesignCell;
import net.sf.jasperreports.components.table.StandardColumn;
import net.sf.jasperreports.components.table.StandardTable;
import net.sf.jasperreports.engine.JRBand;
import net.sf.jasperreports.engine.JRChartDataset;
import net.sf.jasperreports.engine.JRElement;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRSubreport;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.base.JRBaseFont;
import net.sf.jasperreports.engine.component.ComponentKey;
import net.sf.jasperreports.engine.data.JRBeanArrayDataSource;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignBreak;
import net.sf.jasperreports.engine.design.JRDesignChart;
import net.sf.jasperreports.engine.design.JRDesignComponentElement;
import net.sf.jasperreports.engine.design.JRDesignConditionalStyle;
import net.sf.jasperreports.engine.design.JRDesignDataset;
import net.sf.jasperreports.engine.design.JRDesignDatasetRun;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JRDesignSection;
import net.sf.jasperreports.engine.design.JRDesignStaticText;
import net.sf.jasperreports.engine.design.JRDesignStyle;
import net.sf.jasperreports.engine.design.JRDesignSubreport;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.type.BreakTypeEnum;
import net.sf.jasperreports.engine.type.EvaluationTimeEnum;
import net.sf.jasperreports.engine.type.HorizontalTextAlignEnum;
import net.sf.jasperreports.engine.type.HyperlinkTypeEnum;
import net.sf.jasperreports.engine.type.ModeEnum;
import net.sf.jasperreports.engine.type.PositionTypeEnum;
import net.sf.jasperreports.engine.type.StretchTypeEnum;
import net.sf.jasperreports.engine.type.VerticalTextAlignEnum;
import net.sf.jasperreports.engine.util.JRLoader;

import org.controlsfx.dialog.ExceptionDialog;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.RingPlot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.time.Second;

public class PdfUtils {

	/**
	 * Default even-row background for table cells; its Color.toString() text is embedded in the
	 * colour keys that getTableCellRenderingData writes into every cell map.
	 */
	private static final Color WHITE_ROW = Color.WHITE;
	/**
	 * Default background for the alternate rows. Its key carries an extra "-odd" suffix, so it can
	 * never collide with a key built from WHITE_ROW.
	 */
	private static final Color WHITE_ROW_ODD = new Color(230, 230, 230);
	
	/**
	 * Builds the task without running it; all work happens in call(). Progress runs over the
	 * flattened entry count plus one, and the last unit covers compiling, filling and PDF export.
	 * On any exception the task shows an error dialog and returns null instead of bytes, so
	 * callers must treat null as failure.
	 */
	public static CallableTask<byte[]> export(String reportName, InputStream templateIS, List<ReportElement> reportStructure, Map<String, Object> reportParameters) {

		// Font size used for the contents page, empty pages and tables; the row heights below are
		// derived from it.
		final float fontSize = 7f;
		CallableTask<byte[]> task = new CallableTask<>() {

			{
				// Runs at construction, so the task carries its title before it is started.
				updateTitle(String.format(Messages.report_PdfUtils_Exporting, reportName));
			}

			@Override
			public byte[] call() throws Exception {
				try {
					JRSubreport subreport = null;
					JasperReport template = (JasperReport) JRLoader.loadObject(templateIS);

					// Scans every element of every band and keeps the subreport whose expression
					// text is exactly "$P{content}". If several match, the last one found wins.
					// Its width becomes the width of all generated content.
					for (JRBand band : template.getAllBands()) {
                        for (JRElement el : band.getElements()) {
                            if (el instanceof JRSubreport
                                    && "$P{content}".equals(((JRSubreport) el).getExpression().getText())) {
                                subreport = (JRSubreport) el;
                            }

                        }
					}

					// Space left for content on one page: for example, a page height of 842 with
					// margins of 20 and 20, a header of 50 and a footer of 30 leaves
					// 842-20-20-50-30 = 722. This is only used to size charts.
					int maxContentHeight = template.getPageHeight() - template.getTopMargin() - template.getBottomMargin();
					if (template.getPageHeader() != null) {
						maxContentHeight -= template.getPageHeader().getHeight();
					}
					if (template.getPageFooter() != null) {
						maxContentHeight -= template.getPageFooter().getHeight();
					}


					// Wrapper report with no margins whose detail band holds one nested subreport.
					// Each record supplies the compiled sub-report in field "subreport" and its
					// records in field "contentData".
					JasperDesign contentReportDesign = new JasperDesign();
					contentReportDesign.setTopMargin(0);
					contentReportDesign.setRightMargin(0);
					contentReportDesign.setBottomMargin(0);
					contentReportDesign.setLeftMargin(0);
					contentReportDesign.setName(Messages.report_PdfUtils_Content_Report);
					contentReportDesign.setPageWidth(subreport.getWidth());
					JRDesignField field = new JRDesignField();
					field.setName("subreport");
					field.setValueClass(JasperReport.class);
					contentReportDesign.addField(field);
					field = new JRDesignField();
					field.setName("contentData");
					field.setValueClass(List.class);
					contentReportDesign.addField(field);
					// The band height of 20 is only a starting size; the nested subreport
					// stretches with its container.
					JRDesignBand subReportBand = new JRDesignBand();
					subReportBand.setHeight(20);
					JRDesignSubreport subSubReport = new JRDesignSubreport(subreport.getDefaultStyleProvider());
					subSubReport.setExpression(new JRDesignExpression("$F{subreport}"));
					// The nested subreport reads its own records from the record's contentData
					// list. For tables that is one map holding the row list; for charts it is one
					// map holding the chart object and its settings.
					subSubReport.setDataSourceExpression(new JRDesignExpression("new net.sf.jasperreports.engine.data.JRBeanCollectionDataSource($F{contentData})"));
					subSubReport.setStretchType(StretchTypeEnum.CONTAINER_HEIGHT);
					subReportBand.addElement(subSubReport);

					List<ReportElement> flatReportStructure = toFlatStructure(reportStructure);
					// A contents page is added only when more than one entry carries an
					// exportable. With a single exportable, entries without one are dropped from
					// the flat list, and the template's title band height is also taken from the
					// space available to chart content.
					boolean addNavigation = flatReportStructure.stream().filter(e -> e.getExportable() != null).count() > 1;
					if (!addNavigation) {
						flatReportStructure = flatReportStructure.stream().filter(e -> e.getExportable() != null).collect(Collectors.toList());
						if (template.getTitle() != null) {
							maxContentHeight -= template.getTitle().getHeight();
						}
					}

					// Total steps are the entries plus one final step for compile, fill and
					// export.
					updateProgress(0, flatReportStructure.size() + 1);
					int progress = 0;
					List<ExportableReportData> contentParams = new LinkedList<>();

					// Must run before the loop below: it assigns the navigation prefixes that each
					// content sub-report uses for its heading and anchor.
					if (addNavigation) {
						// Inhaltsverzeichnis
						contentParams.add(createObjectNavigation(reportStructure, subreport.getWidth(), fontSize));
					}

					// Entries are visited in flattened pre-order, so sub-reports appear in the
					// same order as the numbered contents list.
					for (ReportElement reportElement : flatReportStructure) {
						String title = reportElement.getTitle();
						if (title != null && !title.isEmpty()) {
							updateMessage(String.format(Messages.report_PdfUtils_Exporting, title));
						}

						Object exportableObject = reportElement.getExportable() != null ? reportElement.getExportable().getReportObject() : null;
						// Dispatches on the runtime type of the report object. Objects of any
						// other type produce no sub-report but still advance the progress.
						if (exportableObject instanceof TableView<?> || exportableObject instanceof TreeTableView<?>) {
							contentParams.add(createTableSubreport(reportElement.getNaviPrefix(), title, (Control) exportableObject, subreport.getWidth(), fontSize));
                        } else if (exportableObject instanceof JFreeChart chart) {
                            // A caller may override the chart data-to-pixel ratio through the
                            // "dataItemToPixelRatio" parameter. A value that is not a Double
                            // raises a ClassCastException, which ends in the error dialog; without
                            // a value, the X_1to8 scale is used.
                            Double dataItemToPixelRatio = reportParameters != null ? (Double) reportParameters.get("dataItemToPixelRatio") : null;
                            contentParams.add(createChartSubreport(reportElement.getNaviPrefix(), title, chart, subreport.getWidth(), maxContentHeight, fontSize,
                                    dataItemToPixelRatio != null ? dataItemToPixelRatio : ChartDataItemToPixelRatio.X_1to8.getScale()));
						} else if (exportableObject == null && addNavigation) {
							contentParams.add(createEmptySubreport(reportElement.getNaviPrefix(), title, subreport.getWidth(), fontSize));
						}
						progress++;
						updateProgress(progress, flatReportStructure.size() + 1);
					}

					updateMessage(Messages.report_PdfUtils_Compile_and_fill_report);

                    ((JRDesignSection) contentReportDesign.getDetailSection()).addBand(subReportBand);
					final JasperReport contentReport = JasperCompileManager.compileReport(contentReportDesign);
					// The caller's parameter map, when given, is modified in place with the two
					// content entries.
					final Map<String, Object> parameters = reportParameters != null ? reportParameters : new HashMap<>();
					parameters.put("content", contentReport);
					parameters.put("contentParams", contentParams);
					// A one-element array holding null gives the template exactly one record, so
					// its detail band is evaluated once.
					JasperPrint print = JasperFillManager.fillReport(template, parameters, new JRBeanArrayDataSource(new Object[1]));

					byte[] bytes = JasperExportManager.exportReportToPdf(print);

					// Clears the status text and marks the progress as complete before handing the
					// bytes back.
					updateMessage(null);
					updateProgress(flatReportStructure.size() + 1, flatReportStructure.size()+ 1);
					return bytes;
				} catch (Exception exc) {
					// The dialog is queued on the JavaFX application thread because call() may run
					// on a worker thread, and JavaFX controls must be created there.
					Platform.runLater(() ->{
						ExceptionDialog dlg = new ExceptionDialog(exc);
						dlg.setHeaderText(Messages.report_PdfUtils_Error);
						dlg.setContentText(Messages.utils_PdfUtils_UnhandledErrorAtCreatingOfReport);
						dlg.show();
					});
				}
				return null;
			}
			
		}; 
				
		return task;
	}





	/**
	 * Depth-first pre-order: a parent comes before its children. For example, A(B, C), D becomes
	 * A, B, C, D.
	 */
	private static List<ReportElement> toFlatStructure(List<ReportElement> hierarchicalStructure) {
		List<ReportElement> flatStructure = new LinkedList<>();
        for (ReportElement element : hierarchicalStructure) {
            flatStructure.add(element);
            flatStructure.addAll(toFlatStructure(element.getChildren()));
        }
		return flatStructure;
	}



	/**
	 * Builds the contents page as a one-record sub-report. With fontSize 7, rowHeight = 2 * ((int)
	 * 8.4 + 1) = 18. The heading sits at x 20, top-level entries are indented to x 40, and each
	 * deeper level adds 20. The band height is the heading plus the heights returned for each root
	 * subtree.
	 */
	private static ExportableReportData createObjectNavigation(List<ReportElement> reportElemenets, int width, float fontSize) throws JRException {
		int rowHeight = 2 * ((int) (fontSize * 1.2) + 1);

		JasperDesign subReport = new JasperDesign();
		subReport.setTopMargin(0);
		subReport.setRightMargin(0);
		subReport.setBottomMargin(0);
		subReport.setLeftMargin(0);
		subReport.setName(Messages.utils_PdfUtils_ObjectNavigation);

		JRDesignBand band = new JRDesignBand();

		JRDesignStaticText info = new JRDesignStaticText();
		info.setText(Messages.report_PdfUtils_Inhaltsverzeichnis);
		info.setX(20);
		info.setY(0);
		info.setBold(true);
		info.setHeight(rowHeight);
		info.setWidth(width - 20);
		band.addElement(info);

		int height = rowHeight;
		int index = 1;
		for (ReportElement rootElement : reportElemenets) {
			height += addObjectNavigationElementsRecursive(band, null, index++, 40, height, rootElement, width, rowHeight);
		}

		band.setHeight(height);
		subReport.setSummary(band);

		// One empty map is passed as the only record, so the summary band prints once.
		return new ExportableReportData(JasperCompileManager.compileReport(subReport), Collections.singletonList(new HashMap<>()));
	}

	/**
	 * Places one contents line and, recursively, its children directly below it. It returns the
	 * height used by this entry and all its descendants, so the caller can move y past the whole
	 * subtree. It also stores the numbering prefix on the element as a side effect.
	 */
	private static int addObjectNavigationElementsRecursive(JRDesignBand band, String prefix, int index, int x, int y, 
			ReportElement reportElement, int width, int rowHeight) {

		int height = rowHeight;
		// Prefixes chain as parent prefix plus index plus a dot: root 2 gives "2.", and its third
		// child gives "2.3.". The dotted prefix is also the anchor suffix the content sub-reports
		// use.
		String naviPrefix = new StringBuilder(prefix != null ? prefix + index : Integer.toString(index)).append(".").toString();
		reportElement.setNaviPrefix(naviPrefix);
		
		JRDesignTextField naviTextField = new JRDesignTextField();
		String title = reportElement.getTitle();
		if (title != null) {
			// Backslashes are doubled before quotes are escaped, so the backslash added for a
			// quote is not doubled again. Line breaks are not escaped here, unlike in
			// escapeExpressionText.
			title = title.replace("\\", "\\\\");
			title = title.replaceAll("\\\"", "\\\\\"");
		}
		naviTextField.setExpression(new JRDesignExpression(String.format("\"%s %s\"", naviPrefix, title)));
		naviTextField.setX(x);
		naviTextField.setY(y);
		naviTextField.setHeight(height);
		naviTextField.setWidth(width - x);
		// The link targets "anchor_" plus the prefix, matching the anchor name set on the heading
		// of the entry's own sub-report.
		naviTextField.setHyperlinkAnchorExpression(new JRDesignExpression(String.format("\"anchor_%s\"", naviPrefix)));
		naviTextField.setHyperlinkType(HyperlinkTypeEnum.LOCAL_ANCHOR);
		band.addElement(naviTextField);

		int childIndex = 1;
		for (ReportElement childElement : reportElement.getChildren()) {
			height += addObjectNavigationElementsRecursive(band, naviPrefix, childIndex++, x + 20, y + height,
					childElement, width, rowHeight);
		}

		return height;
	}

	/**
	 * Produces a title-only page for an entry without a report object. The break at y 0 starts the
	 * entry on a new page. With fontSize 7, rowHeight is 9, so the heading is 17 high, starts at y
	 * 1, and sits in an 18-high band.
	 */
	private static ExportableReportData createEmptySubreport(String naviPrefix, String title, int width, float fontSize) throws JRException {
		int rowHeight = (int) (fontSize * 1.2) + 1;

		JasperDesign subReport = new JasperDesign();
		subReport.setTopMargin(0);
		subReport.setRightMargin(0);
		subReport.setBottomMargin(0);
		subReport.setLeftMargin(0);
		subReport.setName("Name1");

		JRDesignBand band = new JRDesignBand();
		JRDesignBreak breakElement = new JRDesignBreak();
		breakElement.setType(BreakTypeEnum.PAGE);
		breakElement.setX(0);
		breakElement.setY(0);
		breakElement.setHeight(0);
		breakElement.setWidth(width);
		band.addElement(breakElement);

		JRDesignTextField titleText = new JRDesignTextField();
		title = escapeExpressionText(title);
		titleText.setExpression(new JRDesignExpression(String.format("\"%s %s\"", naviPrefix, title)));
		titleText.setX(20);
		titleText.setY(1);
		titleText.setHeight(rowHeight * 2 - 1);
		titleText.setWidth(width - 20);
		titleText.setVerticalTextAlign(VerticalTextAlignEnum.MIDDLE);
		titleText.setBold(true);
		if (naviPrefix != null) {
			titleText.setAnchorNameExpression(new JRDesignExpression(String.format("\"anchor_%s\"", naviPrefix)));
		}
		band.setHeight(titleText.getHeight() + 1);
		band.addElement(titleText);

		subReport.setSummary(band);
		return new ExportableReportData(JasperCompileManager.compileReport(subReport), Collections.singletonList(new HashMap<>()));
	}

	/**
	 * Variant without numbering or heading; the header band then contains only the column
	 * headings.
	 */
	public static ExportableReportData createTableSubreport(Control tableControl, int width, float fontSize) throws JRException {
		return createTableSubreport(null, null, tableControl, width, fontSize);
	}

	/**
	 * Converts a JavaFX table or tree table into a Jasper table sub-report. Each visible leaf
	 * column becomes one Jasper column keyed "column_N". Each row is a map from those keys to the
	 * cell's rendering data. The column headings, including grouped headings, are drawn in the
	 * page header. Background and text colours found through CSS become per-column conditional
	 * styles.
	 */
	public static ExportableReportData createTableSubreport(String naviPrefix, String title, Control tableControl, int width, float fontSize) throws JRException {
		int rowHeight = (int) (fontSize * 1.2) + 1;
		double delta = Math.round((rowHeight - fontSize) / 2.0);

		// Base style for every cell and heading. Blank-when-null lets cells whose text is null
		// stay empty.
		JRDesignStyle reportStyle = new JRDesignStyle();
		reportStyle.setName("RootStyle");
		reportStyle.setFontSize(fontSize);
		reportStyle.setBlankWhenNull(true);
		reportStyle.setFontName("DejaVu Sans");

		JRDesignStyle headerStyle = new JRDesignStyle();
		headerStyle.setName("HeaderStyle");
		headerStyle.setBold(true);
		headerStyle.setHorizontalTextAlign(HorizontalTextAlignEnum.CENTER);
		headerStyle.setVerticalTextAlign(VerticalTextAlignEnum.MIDDLE);
		headerStyle.setBackcolor(Color.LIGHT_GRAY);
		headerStyle.setMode(ModeEnum.OPAQUE);
		headerStyle.getLineBox().getPen().setLineWidth(.5f);

		headerStyle.setParentStyle(reportStyle);


		JasperDesign subReport = new JasperDesign();
		subReport.setTopMargin(0);
		subReport.setRightMargin(0);
		subReport.setBottomMargin(0);
		subReport.setLeftMargin(0);
		subReport.setName("Name1");


		subReport.addStyle(reportStyle);
		subReport.addStyle(headerStyle);

		// Dataset for the table rows. Its fields, one per leaf column, are added after the data
		// has been read.
		JRDesignDataset tableDataset = new JRDesignDataset(false);
		tableDataset.setName("TableDataset");
		subReport.addDataset(tableDataset);

		JRDesignField tableDataSourceField = new JRDesignField();
		tableDataSourceField.setName("tableDatasource");
		tableDataSourceField.setValueClass(List.class);
		subReport.addField(tableDataSourceField);

		JRDesignBand band = new JRDesignBand();
		band.setHeight(rowHeight);


		List<TableColumnBase<?, ?>>rootColumns = new LinkedList<>();
		if (tableControl instanceof TableView<?> tableView) {
			rootColumns.addAll(tableView.getColumns());
		} else {
			rootColumns.addAll(((TreeTableView<?>)tableControl).getColumns());
		}
		// Only visible leaf columns produce data and Jasper columns; group columns only affect the
		// header.
		ArrayList<TableColumnBase<?, ?>> leafColumns = getVisibleLeafColumns(new LinkedList<>(rootColumns));

		StandardTable table = new StandardTable();
		JRDesignDatasetRun datasetRun = new JRDesignDatasetRun();
		datasetRun.setDatasetName(tableDataset.getName());
		datasetRun.setDataSourceExpression(new JRDesignExpression("new net.sf.jasperreports.engine.data.JRBeanCollectionDataSource($F{tableDatasource})"));
		table.setDatasetRun(datasetRun);

		Map<TableColumnBase<?, ?>, String> columnKeys = new HashMap<>();

		int columnCounter = 0;

		// Leaf widths are rescaled to the sub-report width, and the same map sizes both the table
		// columns and the header cells.
		Map<TableColumnBase<?, ?>, Integer> columnWidthes = getColumnWidthes(leafColumns, width);
		subReport.setPageHeader(createHeader(naviPrefix, title, new LinkedList<>(rootColumns), columnWidthes, width, fontSize,
				rowHeight, headerStyle));

		Map<String, Color> backgroundColors = new HashMap<>();
		Map<String, Color> textColors = new HashMap<>();

		ArrayList<Map<String, Map<String, String>>> tableData = new ArrayList<>();


		// A detached Label whose fake ancestors copy the control's styling, so CSS style classes
		// can be resolved for each cell.
		Label tempStylableNode = createLabelInFakeTree(tableControl);

		// Fills the row maps column by column. Row i is created the first time any column reaches
		// index i, and every later column adds its own key to the same map.
		for (TableColumnBase<?, ?> leafColumn : leafColumns) {

			String columnKey = String.format("column_%d", columnCounter++);
			columnKeys.put(leafColumn, columnKey);

			Object[] columnData = getControlItems(tableControl, leafColumn);

			for (int i = 0; i < columnData.length; i++) {

				Map<String, Map<String, String>> row;
				if (tableData.size() <= i) {
					row = new HashMap<>();
					tableData.add(row);
				} else {
					row = tableData.get(i);
				}

				// This call also adds any colour it finds to backgroundColors and textColors. The
				// style loop further down depends on both maps being complete by then.
				Map<String, String> tableCellRenderingData = getTableCellRenderingData(tempStylableNode, columnData[i], backgroundColors, textColors);
				row.put(columnKeys.get(leafColumn), tableCellRenderingData);
			}
		}

		// Declares one Map-typed field per column key, so the table expressions can call get() on
		// the field value.
		for (String key: columnKeys.values()) {
			JRDesignField field = new JRDesignField();
			field.setName(key);
			field.setValueClass(Map.class);
			tableDataset.addField(field);
		}

		
		Map<String, Object> content = new HashMap<>();
		// The single record of this sub-report; its "tableDatasource" entry feeds the table's
		// dataset run.
		content.put(tableDataSourceField.getName(), tableData);


		for (TableColumnBase<?, ?> leafColumn : leafColumns) {
			int appearentWidth = columnWidthes.get(leafColumn);
			String columnKey = columnKeys.get(leafColumn);

			StandardColumn sc = new StandardColumn();
			sc.setWidth(appearentWidth);

			DesignCell cell = new DesignCell();
			cell.setHeight(rowHeight);

			JRDesignTextField cellField = new JRDesignTextField();
			cellField.setWidth(appearentWidth);
			cellField.setHeight(rowHeight);
			cellField.setStretchWithOverflow(true);

			// The cell shows the "text" entry of the column's rendering map.
			cellField.setExpression(new JRDesignExpression(String.format("$F{%s}.get(\"text\")", columnKey)));

			JRDesignConditionalStyle summaryStyle = new JRDesignConditionalStyle();
			// The style string is built as a chain such as "normal-value" or
			// "summary-value-error". A substring test therefore matches summary cells, and the
			// next style matches numeric cells, which are right-aligned.
			summaryStyle.setConditionExpression(new JRDesignExpression(String.format("$F{%s}.get(\"style\").toString().contains(\"summary\")", columnKey)));
			summaryStyle.setBold(true);

			JRDesignConditionalStyle valueStyle = new JRDesignConditionalStyle();
			valueStyle.setConditionExpression(new JRDesignExpression(String.format("$F{%s}.get(\"style\").toString().contains(\"value\")", columnKey)));
			valueStyle.setHorizontalTextAlign(HorizontalTextAlignEnum.RIGHT);


			JRDesignStyle normalCellFieldStyle = new JRDesignStyle();
			// The column key is appended so each column's style gets a distinct name within the
			// design.
			normalCellFieldStyle.setName(new StringBuilder("normal-cell").append(columnKey).toString());
			normalCellFieldStyle.setParentStyle(reportStyle);
			normalCellFieldStyle.addConditionalStyle(summaryStyle);
			normalCellFieldStyle.addConditionalStyle(valueStyle);

			JRDesignConditionalStyle odStyle = new JRDesignConditionalStyle();
			odStyle.setMode(ModeEnum.OPAQUE);
			odStyle.setConditionExpression(new JRDesignExpression("$V{REPORT_COUNT}%2 == 0"));
			odStyle.setBackcolor(new Color(240, 240, 240));


			// For each collected colour, two styles are added. One applies on odd REPORT_COUNT
			// rows (1, 3, …) when the cell's "background-color" key contains the colour key. The
			// other applies on even rows when its "background-color-odd" key does. This way a
			// styled cell keeps its own light and dark stripe.
			for (Map.Entry<String, Color> entry : backgroundColors.entrySet()) {
				JRDesignConditionalStyle backgroundColorStyle = new JRDesignConditionalStyle();
				backgroundColorStyle.setMode(ModeEnum.OPAQUE);
				backgroundColorStyle.setConditionExpression(new JRDesignExpression(String.format("$F{%s}.get(\"background-color\").toString().contains(\"%s\")  && $V{REPORT_COUNT}%%2 == 1", columnKey, entry.getKey())));
				backgroundColorStyle.setBackcolor(entry.getValue());
				normalCellFieldStyle.addConditionalStyle(backgroundColorStyle);

				JRDesignConditionalStyle backgroundColorOddStyle = new JRDesignConditionalStyle();
				backgroundColorOddStyle.setMode(ModeEnum.OPAQUE);
				backgroundColorOddStyle.setConditionExpression(new JRDesignExpression(String.format("$F{%s}.get(\"background-color-odd\").toString().contains(\"%s\") && $V{REPORT_COUNT}%%2 == 0", columnKey, entry.getKey())));
				backgroundColorOddStyle.setBackcolor(entry.getValue());
				normalCellFieldStyle.addConditionalStyle(backgroundColorOddStyle);
			}

			for (Map.Entry<String, Color> entry : textColors.entrySet()) {
				JRDesignConditionalStyle textColorStyle = new JRDesignConditionalStyle();
				textColorStyle.setMode(ModeEnum.OPAQUE);
				// String.valueOf is used because cells without a resolved text fill have no
				// "text-color" entry. The missing value becomes the text "null", which contains no
				// colour key.
				textColorStyle.setConditionExpression(new JRDesignExpression(String.format("String.valueOf($F{%s}.get(\"text-color\")).contains(\"%s\")", columnKey, entry.getKey())));
				textColorStyle.setForecolor(entry.getValue());
				normalCellFieldStyle.addConditionalStyle(textColorStyle);
			}

			subReport.addStyle(normalCellFieldStyle);
			cellField.setStyle(normalCellFieldStyle);

			cell.addElement(cellField);
			sc.setDetailCell(cell);

			table.addColumn(sc);
		}

		JRDesignComponentElement tableDE = new JRDesignComponentElement();
		tableDE.setX(0);
		tableDE.setY(0);
		tableDE.setWidth(width);
		// Starts one row high and grows with the rows; the band's stretch follows the element
		// group.
		tableDE.setHeight(rowHeight);
		tableDE.setComponent(table);
		tableDE.setComponentKey(new ComponentKey("http://jasperreports.sourceforge.net/jasperreports/components", "jr", "table"));
		tableDE.setPositionType(PositionTypeEnum.FIX_RELATIVE_TO_TOP);
		tableDE.setStretchType(StretchTypeEnum.ELEMENT_GROUP_HEIGHT);

		band.addElement(tableDE);



		// Placed in the summary band so the table is printed once, after the single record.
		subReport.setSummary(band);

		return new ExportableReportData(JasperCompileManager.compileReport(subReport), Collections.singletonList(content));
	}

	/**
	 * Returns one cell value per row for the given column. For a TableView, that is getCellData
	 * for every index of its items. For a TreeTableView, it is the valued leaves of the tree in
	 * depth-first order, so every column lines up row by row.
	 */
	private static <S> Object[] getControlItems(Object control, TableColumnBase<?, ?> column) {
		if (control instanceof TableView<?> tableView) {
			Object[] items = new Object[tableView.getItems().size()];
			for (int i = 0; i < items.length; i++) {
				items[i] = column.getCellData(i);
			}
			return items;
		} else {
			@SuppressWarnings("unchecked") 
			TreeTableView<S> treeTableView = (TreeTableView<S>) control; 
			LinkedList<Object> items = new LinkedList<>();
			addLeafItems(treeTableView.getRoot(), items, (TableColumnBase<TreeItem<S>, ?>)column);
			return items.toArray();
		}
	}

	private static<S> void addLeafItems(TreeItem<S> rootItem, LinkedList<Object> leafItems, TableColumnBase<TreeItem<S>, ?> column) {
		// Only leaves that have a value give rows; null cells are kept so every column has one
		// entry per leaf row.
		if (rootItem.getChildren().isEmpty() && rootItem.getValue() != null) {
			Object cellData = column.getCellData(rootItem);
			leafItems.add(cellData);
		}
        for (TreeItem<S> child : rootItem.getChildren()) {
            addLeafItems(child, leafItems, column);
        }
	}


	/**
	 * Builds the heading band. An optional title takes two rows at the top, followed by one row
	 * per level of the column tree, filled breadth-first. For example, with leaf A and group B(B1,
	 * B2) and no title, the height is 2*9 = 18. A is 18 high and spans both levels. B is one row
	 * high and as wide as B1+B2, and B1 and B2 sit in the second row from B's x.
	 */
	private static JRBand createHeader(String naviPrefix, String title, Collection<TableColumnBase<?, ?>> rootColumns, Map<TableColumnBase<?, ?>, Integer> columnWidthes, int width, float fontSize,
			int rowHeight, JRDesignStyle headerStyle) {

		JRDesignBand band = new JRDesignBand();

		int x = 0;
		int y = 0;

		int columnTreeDepth = getColumnTreeDepth(rootColumns);
		int totalHeigh = rowHeight * columnTreeDepth;

		if (title != null && !title.isEmpty()) {
			title = escapeExpressionText(title);
			// The title adds two rows, and heading rows start below it.
			totalHeigh += 2 * rowHeight;

			JRDesignTextField titleText = new JRDesignTextField();
			if (naviPrefix != null) {
				titleText.setExpression(new JRDesignExpression(String.format("\"%s %s\"", naviPrefix, title)));
			} else {
				titleText.setExpression(new JRDesignExpression(String.format("\"%s\"", title)));
			}
			titleText.setX(20);
			titleText.setY(0);
			titleText.setHeight(2 * rowHeight);
			titleText.setWidth(width - 20);
			titleText.setBold(true);
			titleText.setStretchType(StretchTypeEnum.CONTAINER_HEIGHT);
			titleText.setVerticalTextAlign(VerticalTextAlignEnum.MIDDLE);
			if (naviPrefix != null) {
				titleText.setAnchorNameExpression(new JRDesignExpression(String.format("\"anchor_%s\"", naviPrefix)));
			}
			band.addElement(titleText);
			y += 2 * rowHeight;
		}

		band.setHeight(totalHeigh);


		LinkedList<TableColumnBase<?, ?>> headerRow = new LinkedList<>(rootColumns);
		LinkedList<TableColumnBase<?, ?>> nextHeaderRow = new LinkedList<>();
		// Maps the first column of the next row to the x of its group, so children start under
		// their parent even when earlier columns in that row are leaves.
		Map<TableColumnBase<?, ?>, Integer> parentTextXCoordinates = new HashMap<>();

		while (!headerRow.isEmpty()) {

			TableColumnBase<?, ?> column = headerRow.removeFirst();

			Integer parentTextX = parentTextXCoordinates.get(column);
			if (parentTextX != null) {
				x = parentTextX;
			}

			JRDesignStaticText text = new JRDesignStaticText();
			text.setStyle(headerStyle);
			text.setX(x);
			text.setY(y);
			text.setText(column.getText());
			text.setStretchType(StretchTypeEnum.NO_STRETCH);
			// Headings written in square brackets are drawn without bold.
			if (text.getText() != null && text.getText().startsWith("[") && text.getText().endsWith("]")) {
				text.setBold(false);
			}

			// A visible leaf fills the remaining height down to the band bottom, so leaves at
			// shallow levels span all deeper rows.
			if (column.getColumns().isEmpty() && column.isVisible()) {
				text.setWidth(columnWidthes.get(column));
				text.setHeight(totalHeigh - y);
				band.addElement(text);

				x += text.getWidth();
			} else {

				// List of all leafs of that header row element, ordered from left to right
				ArrayList<TableColumnBase<?, ?>> visibleLeafs = getVisibleLeafColumns(new ArrayList<>(column.getColumns()));
				// A group with no visible leaf, or a hidden leaf, draws nothing and queues no
				// children.
				if (!visibleLeafs.isEmpty()) {

					nextHeaderRow.addAll(column.getColumns());

					TableColumnBase<?, ?> leftSubColumn = visibleLeafs.get(0);
					// Walks up from the group's leftmost visible leaf to just below the group,
					// giving every intermediate column the group's x.
					while (leftSubColumn != null && leftSubColumn != column) {
						parentTextXCoordinates.put(leftSubColumn, x);
						leftSubColumn = leftSubColumn.getParentColumn();
					}
					int textWidth = 0;
					for (TableColumnBase<?, ?> leafColumn: visibleLeafs) {
						textWidth += columnWidthes.get(leafColumn);
					}
					text.setWidth(textWidth);
					text.setHeight(rowHeight);
					band.addElement(text);

					x += text.getWidth();
				}
			}


			// When a row is used up, the queued children become the next row, and x and y move to
			// the start of that row.
			if (headerRow.isEmpty()) {
				headerRow.addAll(nextHeaderRow);
				nextHeaderRow.clear();
				x = 0;
				y += rowHeight;
			}
		}

		return band;
	}


	/**
	 * A leaf counts as depth 1 and a group counts as one more than its deepest child. Hidden
	 * columns also count.
	 */
	private static int getColumnTreeDepth(Collection<TableColumnBase<?, ?>> rootColumns) {
		int depth = 0;
		for (TableColumnBase<?, ?> rootColumn: rootColumns) {
			if (rootColumn.getColumns().isEmpty()) {
				depth = Math.max(depth, 1);
			} else {
				depth = Math.max(depth, getColumnTreeDepth(new LinkedList<>(rootColumn.getColumns())) + 1);
			}
		}
		return depth;
	}


	/**
	 * Scales each column to its share of the width still left, then removes it from both totals,
	 * so truncation is carried forward. For example, three columns of 100 into 500 give 166, then
	 * 100*334/200 = 167, then 167, for a total of 500.
	 */
	private static Map<TableColumnBase<?, ?>, Integer> getColumnWidthes(Collection<TableColumnBase<?, ?>> columns, int totalWidth) {

		Map<TableColumnBase<?, ?>, Integer> columnWidthes = new HashMap<>();
		double totalColumnWidth = columns.stream().mapToDouble(c -> c.getWidth()).reduce(0, (s, w) -> s + w);
        for (TableColumnBase<?, ?> column : columns) {
            int appearentWidth = (int) (column.getWidth() * totalWidth / totalColumnWidth);
            columnWidthes.put(column, appearentWidth);
            totalColumnWidth -= column.getWidth();
            totalWidth -= appearentWidth;
        }

		return columnWidthes;
	}

	/**
	 * Returns the map one table cell reads: "text", "style", both background keys, and
	 * "text-color" when CSS sets a text fill. Default colours are registered on every call, so
	 * both maps always hold at least the white stripes. A null value keeps the style "normal" and
	 * the text null.
	 */
	private static Map<String, String> getTableCellRenderingData(Label tempStylableNode, Object value, Map<String, Color> backgroundColors, Map<String, Color> textColors) {
		String text = null;
		String style = "normal";

		String defaultBackgroundColorKey = new StringBuilder("background-color-").append(WHITE_ROW.toString()).toString();
		String defaultOddBackgroundColorKey = new StringBuilder("background-color-").append(WHITE_ROW_ODD.toString()).append("-odd").toString();

		Map<String, String> map = new HashMap<>();
		map.put("background-color", new StringBuilder("background-color-").append(WHITE_ROW.toString()).toString());
		map.put("background-color-odd", new StringBuilder("background-color-").append(WHITE_ROW_ODD.toString()).append("-odd").toString());
		backgroundColors.put(defaultBackgroundColorKey, WHITE_ROW);
		backgroundColors.put(defaultOddBackgroundColorKey, WHITE_ROW_ODD);

		if (value != null) {
			VarTableCellData vtcd = null;
			if (value instanceof VarTableCellData varTableCellData) {
                vtcd = varTableCellData;
                if (vtcd.isSummary()) {
					style = "summary";
				}

				// The variable value takes precedence; the plain object is the fallback.
				value = vtcd.getVarValue();
				if (value == null) {
					value = vtcd.getObject();
				}

				// CSS is resolved only when the cell data carries its own style classes. The
				// label's classes are reset each time, so nothing carries over from the previous
				// cell.
				if (!vtcd.getCellStyleClasses().isEmpty()) {

					tempStylableNode.getStyleClass().setAll("cell");
					if (vtcd.isSummary()) {
						tempStylableNode.getStyleClass().add("summary");
					}
					if (vtcd.getObject() instanceof IVarValue) {
						tempStylableNode.getStyleClass().add("var-value");
					}
					tempStylableNode.getStyleClass().addAll(vtcd.getCellStyleClasses());
					tempStylableNode.applyCss();

					if (tempStylableNode.getBackground() != null && !tempStylableNode.getBackground().getFills().isEmpty()) {
						// The last background fill is the one painted on top, so its colour is
						// used. The alternate-row colour is the same colour at 90% brightness.
						Paint backgroundFill = tempStylableNode.getBackground().getFills().get(tempStylableNode.getBackground().getFills().size()- 1).getFill();
						if (backgroundFill != null && backgroundFill instanceof javafx.scene.paint.Color) {

							Color color = FXUtils.getAwtColor(backgroundFill);
							Color colorOdd = FXUtils.getAwtColor(((javafx.scene.paint.Color)backgroundFill).deriveColor(1, 1, .9, 1));

							String backgroundColorKey = new StringBuilder("background-color-").append(color.toString()).toString();
							String backgroundColorKeyOdd = new StringBuilder("background-color-").append(colorOdd.toString()).append("-odd").toString();

							map.put("background-color", backgroundColorKey);
							map.put("background-color-odd", backgroundColorKeyOdd);
							backgroundColors.put(backgroundColorKey, color);
							backgroundColors.put(backgroundColorKeyOdd, colorOdd);
						}
					}
					Paint textFill = tempStylableNode.getTextFill();
					if (textFill != null && textFill instanceof javafx.scene.paint.Color) {
						Color textColor = FXUtils.getAwtColor(textFill);
						String textColorKey = new StringBuilder("text-color-").append(textColor.toString()).toString();
						map.put("text-color", textColorKey);
						textColors.put(textColorKey, textColor);
					}
				}
			}

			if (value instanceof IVarValue iVal) {
                // Non-finite values such as NaN leave the text null and the style unchanged, so
                // the cell prints blank.
                if (Double.isFinite(iVal.getValue())) {
					style = new StringBuilder(style).append("-value").toString();
					if (vtcd != null) {
						text = vtcd.getDisplayUnit().formatValue(iVal.getValue(), vtcd.getValueUnit(), vtcd.getDisplayUnitFormat(), false);
					} else {
						text = Double.toString(iVal.getValue());
					}

					// Invalid values add "-error" to the style string; only "summary" and "value"
					// are tested by the cell styles.
					if (!iVal.isValid()) {
						style = new StringBuilder(style).append("-error").toString();
					}
				}
			} else if (value instanceof Number) {
				style = new StringBuilder(style).append("-value").toString();
				if (vtcd != null) {
					text = vtcd.getDisplayUnit().formatValue(((Number)value).doubleValue(), vtcd.getValueUnit(), vtcd.getDisplayUnitFormat(), false);
				} else {
					text = value.toString();
				}
			} else if (value instanceof Instant ts) {
                // Instants are shown in the system default time zone.
                ZonedDateTime zdt = ts.atZone(ZoneId.systemDefault());
				text = TimeFormatType.DateTimeHMs.format(zdt);
			} else if (value instanceof LocalDate ld) {
                text = TimeFormatType.Date.format(ld);
			} else if (value instanceof Boolean boolValue) {
                // True prints a check mark. False gives null, which blank-when-null renders as an
                // empty cell.
                text = boolValue ? "\u2714" : null;
			} else if (value != null) {
				text = value.toString();
			}
		}

		map.put("text", text);
		map.put("style", style);
		return map;
	}


	/**
	 * Collects visible leaves from left to right. Only a leaf's own visibility is checked; a
	 * group's flag is not consulted.
	 */
	private static ArrayList<TableColumnBase<?, ?>> getVisibleLeafColumns(Collection<TableColumnBase<?, ?>> rootColumns) {
		ArrayList<TableColumnBase<?, ?>> visibleColumns = new ArrayList<>();

        for (TableColumnBase<?, ?> column : rootColumns) {
            if (column.getColumns().isEmpty()) {
                if (column.isVisible()) {
                    visibleColumns.add(column);
                }
            } else {
                visibleColumns.addAll(getVisibleLeafColumns(new LinkedList<>(column.getColumns())));
            }
        }

		return visibleColumns;
	}

    /**
     * Public variant without heading or numbering, using a 12-point font and the default
     * data-to-pixel ratio.
     */
    public static ExportableReportData createChartSubreport(JFreeChart chart, int width, int maxContentHeight) throws JRException {
        return createChartSubreport(null, null, chart, width, maxContentHeight, 12f, ChartDataItemToPixelRatio.X_1to8.getScale());
    }

    /**
     * Builds a one-page chart sub-report with an optional heading above the chart. The chart fills
     * the rest of the band. The band and page heights are derived from maxContentHeight, so the
     * chart fits within one page of the template.
     */
    private static ExportableReportData createChartSubreport(String naviPrefix, String title, JFreeChart chart, int width, int maxContentHeight, float fontSize, double dataItemToPixelRatio) throws JRException {
		int rowHeight = (int) (fontSize * 1.2) + 1;


		JasperDesign subReport = new JasperDesign();
		subReport.setTopMargin(0);
		subReport.setRightMargin(0);
		subReport.setBottomMargin(0);
		subReport.setLeftMargin(0);
		subReport.setName("Name1");

		JRDesignBand sb = new JRDesignBand();

		int y = 0;
		if (title != null && !title.isEmpty()) {

			title = escapeExpressionText(title);

			JRDesignTextField titleText = new JRDesignTextField();
			if (naviPrefix != null) {
				titleText.setExpression(new JRDesignExpression(String.format("\"%s %s\"", naviPrefix, title)));
			} else {
				titleText.setExpression(new JRDesignExpression(String.format("\"%s\"", title)));
			}
			titleText.setX(20);
			titleText.setY(0);
			titleText.setHeight(2 * rowHeight);
			titleText.setWidth(width - 20);
			titleText.setBold(true);
			titleText.setStretchType(StretchTypeEnum.CONTAINER_HEIGHT);
			titleText.setVerticalTextAlign(VerticalTextAlignEnum.MIDDLE);
			if (naviPrefix != null) {
				titleText.setAnchorNameExpression(new JRDesignExpression(String.format("\"anchor_%s\"", naviPrefix)));
			}
			sb.addElement(titleText);
			y += titleText.getHeight();
		}


		if (naviPrefix == null && title == null) {
			sb.setHeight(maxContentHeight);
		} else {
			// With a heading, three rows are reserved, and a first child (prefix ending ".1.")
			// reserves four more. For example, with fontSize 7 (rowHeight 9), 722 and "2.1." give
			// 722 - 27 - 36 = 659. An empty title with no prefix also takes this branch.
			sb.setHeight(maxContentHeight - 3 * rowHeight - ((naviPrefix != null && naviPrefix.endsWith(".1.")) ? 4 * rowHeight : 0));
		}
		subReport.setPageHeight(sb.getHeight());

		List<Object> contentData = new LinkedList<>();
		JRDesignChart dChart = createFictiveChart(subReport, chart, contentData, dataItemToPixelRatio, width);

		String titleText = chart.getTitle() != null ? chart.getTitle().getText() : null;
		if (titleText != null && !titleText.isEmpty()) {
            dChart.setTitleExpression(new JRDesignExpression(String.format("\"%s\"", escapeExpressionText(titleText))));
            Font titleFont = chart.getTitle().getFont();
            JRBaseFont jrTitleFont = new JRBaseFont();
            jrTitleFont.setBold(titleFont.isBold());
            jrTitleFont.setFontSize((float) titleFont.getSize());
            dChart.setTitleFont(jrTitleFont);
        }

		dChart.setLegendPosition(EdgeEnum.TOP);

		// Evaluated at report end, after the record carrying the chart fields has been read.
		dChart.setEvaluationTime(EvaluationTimeEnum.REPORT);
		sb.addElement(dChart);
		dChart.setX(0);
		dChart.setY(y);
		dChart.setWidth(width);
		dChart.setHeight(sb.getHeight() - y);

		subReport.setSummary(sb);

		return new ExportableReportData(JasperCompileManager.compileReport(subReport), contentData);
	}



	/**
	 * Creates the Jasper chart element for the plot type and registers the fields and record it
	 * reads. The actual JFreeChart, the expected width and the data-to-pixel ratio are passed as
	 * fields of one record added to contentData, and the named customizer class is attached to the
	 * chart. The datasets set here hold only fixed values: one time point with value 5.0, or zero
	 * values.
	 */
	private static JRDesignChart createFictiveChart(JasperDesign subReport, JFreeChart jFreeChart, List<Object> contentData, 
			double dataItemToPixelRatio, int expectedWidth) throws JRException {

		// JasperReports chart type codes
		byte chartType;
		// XYPlot maps to code 16, pie and ring plots map to 9, and category plots map to 3. Any
		// other plot type raises a JRException.
		if (jFreeChart.getPlot() instanceof XYPlot) {
			chartType = 16;
		} else if (jFreeChart.getPlot() instanceof PiePlot || jFreeChart.getPlot() instanceof RingPlot) {
			chartType = 9;
		} else if (jFreeChart.getPlot() instanceof CategoryPlot) {
			chartType = 3;
		} else {
			throw new JRException("Unsupported chart plot type " + jFreeChart.getPlot().getClass()); 
		}

		JRDesignChart dChart = new JRDesignChart(null, chartType);
		dChart.setCustomizerClass("de.selnenia.ewms.gui.report.jasper.JRJFreeChartCopyCustomizer");

		// Simulate fields and contents
		HashMap<String, Object> rootData = new HashMap<>();

		JRDesignField jFreeChartField = new JRDesignField();
		jFreeChartField.setName("jFreeChart");
		jFreeChartField.setValueClass(JFreeChart.class);
		subReport.addField(jFreeChartField);
		rootData.put(jFreeChartField.getName(), jFreeChart);

		JRDesignField jExpectedWidth = new JRDesignField();
		jExpectedWidth.setName("expectedWidth");
		jExpectedWidth.setValueClass(Integer.class);
		subReport.addField(jExpectedWidth);
		rootData.put(jExpectedWidth.getName(), expectedWidth);


		JRDesignField jPixelToItemsRatio = new JRDesignField();
		jPixelToItemsRatio.setName("dataItemToPixelRatio");
		jPixelToItemsRatio.setValueClass(Double.class);
		subReport.addField(jPixelToItemsRatio);
		rootData.put(jPixelToItemsRatio.getName(), dataItemToPixelRatio);


		JRDesignDataset chartValuesDataset = new JRDesignDataset(false);
		chartValuesDataset.setName("yAxisChartValuesDataset");
		subReport.addDataset(chartValuesDataset);

		JRDesignField chartDatasetField = new JRDesignField();
		chartDatasetField.setName("yAxisChartDataset");
		chartDatasetField.setValueClass(List.class);
		subReport.addField(chartDatasetField);

		JRChartDataset ds = dChart.getDataset();


		// register fields and entries for chart
		if (chartType == 16) {
			JRDesignTimeSeriesDataset timeseriesDs = new JRDesignTimeSeriesDataset(ds);
			timeseriesDs.setTimePeriod(Second.class);

			JRDesignTimeSeries jrTimeSeries = new JRDesignTimeSeries();
			String seriesTitle = escapeExpressionText("fictive series");
			String dateKey = String.format("key");
			String valueKey = String.format("value");

			JRDesignField dateField = new JRDesignField();
			dateField.setValueClass(Date.class);
			dateField.setName(dateKey);
			chartValuesDataset.addField(dateField);
			JRDesignField valueField = new JRDesignField();
			valueField.setValueClass(Double.class);
			valueField.setName(valueKey);
			chartValuesDataset.addField(valueField);


			jrTimeSeries.setSeriesExpression(new JRDesignExpression(String.format("\"%s\"", seriesTitle)));
			jrTimeSeries.setTimePeriodExpression(new JRDesignExpression(String.format("$F{%s}", dateKey)));
			jrTimeSeries.setValueExpression(new JRDesignExpression(String.format("$F{%s}", valueKey)));

			// A single row with the current time and 5.0, read through the dataset run below.
			HashMap[] values = new HashMap[1];
			values[0] = new HashMap<>();
			values[0].put(dateKey, Date.from(Instant.now()));
			values[0].put(valueKey, 5.0);

			JRDesignDatasetRun datasetRun = new JRDesignDatasetRun();
			datasetRun.setDatasetName(chartValuesDataset.getName());
			datasetRun.setDataSourceExpression(new JRDesignExpression(String.format("new net.sf.jasperreports.engine.data.JRBeanCollectionDataSource($F{%s})", chartDatasetField.getName())));
			timeseriesDs.setDatasetRun(datasetRun);
			dChart.setDataset(timeseriesDs);

			rootData.put(chartDatasetField.getName(), Arrays.asList(values));

		} else if (chartType == 9) {
			JRDesignField nameField = new JRDesignField();
			nameField.setName("name");
			nameField.setValueClass(String.class);
			subReport.addField(nameField);

			JRDesignField pieValueField = new JRDesignField();
			pieValueField.setName("pieValue");
			pieValueField.setValueClass(Double.class);
			subReport.addField(pieValueField);

			JRDesignPieDataset piDs = new JRDesignPieDataset(ds);
			JRDesignPieSeries dps = new JRDesignPieSeries();

			dps.setKeyExpression(new JRDesignExpression("\"dummy\""));
			dps.setValueExpression(new JRDesignExpression("0"));
			piDs.addPieSeries(dps);
			dChart.setDataset(piDs);

		} else if (chartType == 3) {

			JRDesignField nameField = new JRDesignField();
			nameField.setName("name");
			nameField.setValueClass(String.class);
			subReport.addField(nameField);

			JRDesignField valueField = new JRDesignField();
			valueField.setName("catValue");
			valueField.setValueClass(Double.class);
			subReport.addField(valueField);

			JRDesignCategoryDataset piDs = new JRDesignCategoryDataset(ds);
			JRDesignCategorySeries dps = new JRDesignCategorySeries();

			dps.setCategoryExpression(new JRDesignExpression("0"));
			dps.setValueExpression(new JRDesignExpression("0"));
			dps.setSeriesExpression(new JRDesignExpression("\"dummy\""));
			piDs.addCategorySeries(dps);
			dChart.setDataset(piDs);

		}

		contentData.add(rootData);

		return dChart;
	}

	/**
	 * Makes text usable inside a double-quoted literal of a report expression. Backslashes are
	 * doubled first so the escapes added afterwards are not doubled. Quotes, CR and LF are then
	 * escaped; for example, a"b\c becomes a\"b\\c. Null and empty text are returned unchanged.
	 */
	private static final String escapeExpressionText(String text) {
		if (text != null && !text.isEmpty()) {
			text = text.replace("\\", "\\\\");
			text = text.replaceAll("\\\"", "\\\\\"");
			text = text.replaceAll("\\r", "\\\\r");
			text = text.replaceAll("\\n", "\\\\n");
		}
		return text;
	}

	/**
	 * Wraps the label in one BorderPane per node from the control up to its topmost parent. Each
	 * pane copies that node's inline style, stylesheets and style classes, so CSS selectors that
	 * depend on ancestors still match. The new Scene is needed because applyCss has no effect on a
	 * node outside a scene.
	 */
	private static final Label createLabelInFakeTree(Parent control) {
		Label label = new Label();
		Object o = label;
		while (control != null) {
			BorderPane pane = new BorderPane();
			pane.setStyle(control.getStyle());
			pane.getStylesheets().addAll(control.getStylesheets());
			pane.getStyleClass().addAll(control.getStyleClass());
			pane.setCenter((Node)o);
			o = pane;

			control = control.getParent();
		}

		new Scene((Parent) o);
		return label;
	}



	/**
	 * Node of the report tree passed to export. The title and report object are fixed, while the
	 * children list is returned directly so callers build the tree by adding to it.
	 */
	public static class ReportElement {

		private final String title;
		/**
		 * Holds the prefix for the exported object in the table of contents.
		 */
		private String naviPrefix = null;
		/**
		 * May be null. Such an entry only produces a title page, and only when a contents page is
		 * generated.
		 */
		private final IExportable exportable;
		private final List<ReportElement> children = new LinkedList<>();

		public ReportElement(String title, IExportable exportable) {
			this.title = title;
			this.exportable = exportable;
		}



		public String getTitle() {
			return title;
		}

		public IExportable getExportable() {
			return exportable;
		}

		public List<ReportElement> getChildren() {
			return children;
		}

		public String getNaviPrefix() {
			return naviPrefix;
		}

		public void setNaviPrefix(String naviPrefix) {
			this.naviPrefix = naviPrefix;
		}
	}
}
