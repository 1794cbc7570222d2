package de.selnenia.ewms.gui.report;

import static de.selnenia.ewms.client.ClientFixture.answer;
import static de.selnenia.ewms.client.ClientFixture.children;
import static de.selnenia.ewms.client.ClientFixture.commit;
import static de.selnenia.ewms.client.ClientFixture.fx;
import static de.selnenia.ewms.client.ClientFixture.opened;
import static de.selnenia.ewms.client.ClientFixture.popup;
import static de.selnenia.ewms.client.ClientFixture.press;
import static de.selnenia.ewms.client.ClientFixture.save;
import static de.selnenia.ewms.client.ClientFixture.select;
import static de.selnenia.ewms.client.ClientFixture.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.selnenia.ewms.client.ClientFixture;
import de.selnenia.ewms.core.client.measurements.MeasurementsDAO;
import de.selnenia.ewms.core.client.report.ReportProfileDAO;
import de.selnenia.ewms.core.client.report.ReportTemplateDAO;
import de.selnenia.ewms.core.client.report.TableReportConfigDAO;
import de.selnenia.ewms.core.client.report.TableReportDAO;
import de.selnenia.ewms.core.client.resources.ResourceDirectoryDAO;
import de.selnenia.ewms.core.client.structure.StructureClassDAO;
import de.selnenia.ewms.core.client.structure.StructureObjectDAO;
import de.selnenia.ewms.core.client.tables.ColumnDAO;
import de.selnenia.ewms.core.client.tables.TableDAO;
import de.selnenia.ewms.core.client.variable.MediumDAO;
import de.selnenia.ewms.core.client.variable.SourceDAO;
import de.selnenia.ewms.core.client.variable.VariableDAO;
import de.selnenia.ewms.core.client.variable.VariableInstanceDAO;
import de.selnenia.ewms.core.rawvalues.RawValuesViewType;
import de.selnenia.ewms.core.report.ReportProfile;
import de.selnenia.ewms.core.report.ReportTemplate;
import de.selnenia.ewms.core.report.TableReport;
import de.selnenia.ewms.core.resources.ResourceDirectory;
import de.selnenia.ewms.core.resources.ResourceDirectoryType;
import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.tables.Column;
import de.selnenia.ewms.core.tables.ColumnType;
import de.selnenia.ewms.core.tables.Table;
import de.selnenia.ewms.core.time.ITimeRangeFilter;
import de.selnenia.ewms.core.time.Raster;
import de.selnenia.ewms.core.time.TimeRangeFilterType;
import de.selnenia.ewms.core.units.Aggregation;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.variable.Medium;
import de.selnenia.ewms.core.variable.Source;
import de.selnenia.ewms.core.variable.SupplementValueStrategy;
import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.VariableInstanceType;
import de.selnenia.ewms.core.variable.value.MeasuredValue;
import de.selnenia.ewms.core.variable.value.VarInstanceMeasuredValuesMap;
import de.selnenia.ewms.core.virtualtime.ComplexRaster;
import de.selnenia.ewms.core.virtualtime.VirtualRaster;
import de.selnenia.ewms.engin.gui.navi.client.report.parts.ReportProfileEditPart;
import de.selnenia.ewms.engin.gui.navi.client.report.parts.ReportTemplateEditPart;
import de.selnenia.ewms.engin.gui.navi.client.report.parts.TableReportConfigEditPart;
import de.selnenia.ewms.engin.gui.navi.client.report.parts.TableReportEditPart;
import de.selnenia.ewms.gui.partdescriptors.DynamicTimeChartPart;
import de.selnenia.ui.concurrent.CallableTask;
import de.selnenia.ui.fx.utils.TaskUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeTableView;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignParameter;
import net.sf.jasperreports.engine.design.JRDesignSubreport;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.util.JRSaver;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Workbook;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.jfree.chart.fx.ChartViewer;
import org.junit.jupiter.api.Test;

/**
 * Reports from the client's start: report templates, profiles, their table reports and the
 * table report configs the server makes per object, made, changed and deleted through the
 * navigation and the editors; a profile printed into a PDF; the shown chart and its values
 * exported into Excel and PDF files.
 */
class ReportsTest {

	/**
	 * These are the node labels under "Client" in the navigation.
	 */
	private static final String PROFILES = "Report Profiles"; //$NON-NLS-1$
	private static final String TEMPLATES = "Report Templates"; //$NON-NLS-1$

	/** The value of the tables' instances. */
	private static final double VALUE = 321;

	/**
	 * The steps follow the references. The template is made before the profile that uses it, and
	 * the profile before its table report. Deletion runs the other way: table report, then
	 * profile, then template.
	 */
	@Test
	void createEditAndDeleteATemplateAProfileATableReportAndItsConfig() throws Exception {
		Table table = table("Calciner"); //$NON-NLS-1$

		select("Client", TEMPLATES); //$NON-NLS-1$
		popup("Create Template"); //$NON-NLS-1$
		MPart editor = opened(ReportTemplateEditPart.ID);
		set(editor, "Name", "A4 Report"); //$NON-NLS-1$ //$NON-NLS-2$
		set(editor, "Template", template()); //$NON-NLS-1$
		save(editor);
		assertTrue(children("Client", TEMPLATES).contains("A4 Report")); //$NON-NLS-1$ //$NON-NLS-2$
		select("Client", TEMPLATES, "A4 Report"); //$NON-NLS-1$ //$NON-NLS-2$
		editor = opened(ReportTemplateEditPart.ID);
		set(editor, "Desciption", "portrait"); //$NON-NLS-1$ //$NON-NLS-2$
		save(editor);

		select("Client", PROFILES); //$NON-NLS-1$
		popup("New", "Profile"); //$NON-NLS-1$ //$NON-NLS-2$
		editor = opened(ReportProfileEditPart.ID);
		set(editor, "Name", "Calciners"); //$NON-NLS-1$ //$NON-NLS-2$
		set(editor, "Structure Class", "Calciner"); //$NON-NLS-1$ //$NON-NLS-2$
		set(editor, "Template", "A4 Report"); //$NON-NLS-1$ //$NON-NLS-2$
		save(editor);
		assertTrue(children("Client", PROFILES).contains("Calciners")); //$NON-NLS-1$ //$NON-NLS-2$

		select("Client", PROFILES, "Calciners"); //$NON-NLS-1$ //$NON-NLS-2$
		popup("New", "Table Report"); //$NON-NLS-1$ //$NON-NLS-2$
		editor = opened(TableReportEditPart.ID);
		set(editor, "Table", table.getName()); //$NON-NLS-1$
		set(editor, "Raster", VirtualRaster.Hour); //$NON-NLS-1$
		save(editor);
		// the server made the table report's configs of the class's objects
		assertEquals(List.of("Calciner 1", "Calciner 2"), children("Client", PROFILES, "Calciners", table.getName())); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		select("Client", PROFILES, "Calciners", table.getName()); //$NON-NLS-1$ //$NON-NLS-2$
		editor = opened(TableReportEditPart.ID);
		set(editor, "Raster", VirtualRaster.Day); //$NON-NLS-1$
		save(editor);

		// the config shows the table; its column widths are kept
		select("Client", PROFILES, "Calciners", table.getName(), "Calciner 1"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		editor = opened(TableReportConfigEditPart.ID);
		Node pane = (Node) editor.getWidget();
		fx(() -> {
			@SuppressWarnings("unchecked")
			TableView<Object> view = (TableView<Object>) pane.lookup(".table-view"); //$NON-NLS-1$
			// Widening the first column by 40 makes the editor dirty, so there is something to
			// save.
			return view.resizeColumn(view.getColumns().get(0), 40);
		});
		assertTrue(editor.isDirty());
		save(editor);
		// the other object's table is left out of the report
		select("Client", PROFILES, "Calciners", table.getName(), "Calciner 2"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		popup("New", "Disable"); //$NON-NLS-1$ //$NON-NLS-2$
		// The database is read only after the client is idle, once the disable has been stored.
		ClientFixture.idle();
		// Only configs with a saved layout or a disabled flag are kept. After the steps above
		// these are exactly Calciner 1 and Calciner 2, and sorting gives a fixed order.
		assertEquals(List.of("Calciner 1 layout", "Calciner 2 disabled"), commit(trx -> Arrays.stream( //$NON-NLS-1$ //$NON-NLS-2$
				TableReportConfigDAO.getByTableReport(trx, TableReportDAO.getByProfile(trx, profile(trx, "Calciners"))[0])) //$NON-NLS-1$
				.filter(c -> c.getConfig() != null || !c.isEnabled())
				.map(c -> StructureObjectDAO.get(trx, c.getStructureObject().getId()) + (c.isEnabled() ? " layout" : " disabled")) //$NON-NLS-1$ //$NON-NLS-2$
				.sorted().collect(Collectors.toList())));

		select("Client", PROFILES, "Calciners"); //$NON-NLS-1$ //$NON-NLS-2$
		editor = opened(ReportProfileEditPart.ID);
		set(editor, "Name", "Rotary Calciners"); //$NON-NLS-1$ //$NON-NLS-2$
		save(editor);
		assertTrue(children("Client", PROFILES).contains("Rotary Calciners")); //$NON-NLS-1$ //$NON-NLS-2$
		// "portrait" shows that the template's second save was stored. "Day" shows that the table
		// report's raster change was stored under the renamed profile.
		assertEquals(List.of("portrait", "Day"), commit(trx -> List.of( //$NON-NLS-1$ //$NON-NLS-2$
				Arrays.stream(ReportTemplateDAO.getAll(trx)).filter(t -> "A4 Report".equals(t.toString())).findFirst().orElseThrow() //$NON-NLS-1$
						.getDescription(),
				TableReportDAO.getByProfile(trx, profile(trx, "Rotary Calciners"))[0].getVirtualRaster().name()))); //$NON-NLS-1$

		select("Client", PROFILES, "Rotary Calciners", table.getName()); //$NON-NLS-1$ //$NON-NLS-2$
		popup("Report Profile Delete"); //$NON-NLS-1$
		// The confirmation is found by the table's name. The table report is deleted before its
		// profile.
		answer(table.getName(), ButtonType.OK);
		assertEquals(List.of(), children("Client", PROFILES, "Rotary Calciners")); //$NON-NLS-1$ //$NON-NLS-2$
		select("Client", PROFILES, "Rotary Calciners"); //$NON-NLS-1$ //$NON-NLS-2$
		popup("Report Profile Delete"); //$NON-NLS-1$
		answer("Rotary Calciners", ButtonType.OK); //$NON-NLS-1$
		assertFalse(children("Client", PROFILES).contains("Rotary Calciners")); //$NON-NLS-1$ //$NON-NLS-2$

		select("Client", TEMPLATES, "A4 Report"); //$NON-NLS-1$ //$NON-NLS-2$
		popup("Template Delete"); //$NON-NLS-1$
		answer("A4 Report", ButtonType.OK); //$NON-NLS-1$
		assertFalse(children("Client", TEMPLATES).contains("A4 Report")); //$NON-NLS-1$ //$NON-NLS-2$
		// Both profiles and templates are read back, to check the deletions in the database as
		// well as in the tree.
		List<String> left = commit(trx -> Stream.concat(Arrays.stream(ReportProfileDAO.getAll(trx)),
				Arrays.stream(ReportTemplateDAO.getAll(trx))).map(String::valueOf).collect(Collectors.toList()));
		assertFalse(left.contains("Rotary Calciners") || left.contains("A4 Report"), left.toString()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Reports ▸ (profile) prints the profile's table of each object of its class into a PDF
	 * through its template; the PDF is saved into a server folder chosen in the export dialog.
	 */
	@Test
	void exportAProfileIntoAPdf() throws Exception {
		Table table = table("Smelter"); //$NON-NLS-1$
		// The server folder's initial directory is this local path, so the written files are read
		// straight from it.
		File folder = Files.createTempDirectory("reports").toFile(); //$NON-NLS-1$
		commit(trx -> {
			ReportTemplate template = new ReportTemplate();
			template.setName("Smelter Template"); //$NON-NLS-1$
			template.setData(template());
			ReportProfile profile = new ReportProfile();
			profile.setName("Smelter Report"); //$NON-NLS-1$
			profile.setStructureClass(table.getStructureClass());
			// The profile refers to the template through what saveOrUpdate returns. The table
			// report below refers to the profile the same way.
			profile.setTemplate(new ReportTemplate(ReportTemplateDAO.saveOrUpdate(trx, template)));
			TableReport report = new TableReport();
			report.setProfile(new ReportProfile(ReportProfileDAO.saveOrUpdate(trx, profile)));
			report.setTable(table);
			report.setVirtualRaster(VirtualRaster.Hour);
			TableReportDAO.saveOrUpdate(trx, report);
			return serverFolder(trx, "Smelter Folder", folder); //$NON-NLS-1$
		});

		// The Reports menu lists the profile by its name.
		ClientFixture.mainMenu("Reports", "Smelter Report"); //$NON-NLS-1$ //$NON-NLS-2$
		File pdf = savePdf("Smelter Folder", folder); //$NON-NLS-1$
		// The PDF is named after the profile.
		assertEquals("Smelter Report.pdf", pdf.getName()); //$NON-NLS-1$
		String text = text(pdf);
		// the table of contents, each object with its table of the values
		assertTrue(text.contains("Table of contents") && text.contains("Smelter 2") && text.contains("Temperature") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				&& text.indexOf("321.000") >= 0 && text.indexOf("321.000") != text.lastIndexOf("321.000"), text); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		// the profile is deleted with its table report and configs
		select("Client", PROFILES, "Smelter Report"); //$NON-NLS-1$ //$NON-NLS-2$
		popup("Report Profile Delete"); //$NON-NLS-1$
		answer("Smelter Report", ButtonType.OK); //$NON-NLS-1$
		assertFalse(children("Client", PROFILES).contains("Smelter Report")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * A time chart of an instance opened from the variables tree, with its values table shown,
	 * is exported through Reports ▸ Export to Excel (the table) and ▸ Export to PDF (the chart
	 * and the table) into files in a server folder.
	 */
	@Test
	void exportAChartIntoExcelAndPdf() throws Exception {
		table("Autoclave"); //$NON-NLS-1$
		File folder = Files.createTempDirectory("reports").toFile(); //$NON-NLS-1$
		commit(trx -> {
			ReportTemplate template = new ReportTemplate();
			template.setName("Autoclave Template"); //$NON-NLS-1$
			template.setData(template());
			ReportTemplateDAO.saveOrUpdate(trx, template);
			return serverFolder(trx, "Autoclave Folder", folder); //$NON-NLS-1$
		});
		// The variable's node label is read from the tree instead of being written out here.
		String variable = children("Server", "Variables and Instances", "Autoclave").get(0); //$NON-NLS-1$ //$NON-NLS-2$
		select("Server", "Variables and Instances", "Autoclave", variable, "Autoclave 1 [key: autoclave1]"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		popup("Create New Chart"); //$NON-NLS-1$
		MPart chart = opened(DynamicTimeChartPart.ID);
		// the chart's context menu (on the chart's viewer)
		ContextMenu menu = ClientFixture.await(() -> ClientFixture.nodes((Node) chart.getWidget(), ChartViewer.class).stream()
				.map(ChartViewer::getContextMenu).findFirst().orElse(null));
		// a click on the check item checks it, then fires it
		fx(() -> {
			menu.getItems().stream().filter(i -> "Values".equals(i.getText())).map(CheckMenuItem.class::cast).findFirst() //$NON-NLS-1$
					.orElseThrow().setSelected(true);
			return null;
		});
		ClientFixture.menu(menu, "Values"); //$NON-NLS-1$
		// the values table shows the server's values
		ClientFixture.await(() -> ClientFixture.nodes((Node) chart.getWidget(), TreeTableView.class).stream()
				.anyMatch(t -> t.getRoot() != null && !t.getRoot().getChildren().isEmpty()) ? Boolean.TRUE : null);

		// These are the tasks from before the export, so that afterwards only the ones the export
		// added are removed.
		List<CallableTask<?>> tasks = fx(() -> new ArrayList<>(TaskUtils.getUITasks()));
		ClientFixture.mainMenu("Reports", "Export to Excel"); //$NON-NLS-1$ //$NON-NLS-2$
		DialogPane choice = ClientFixture.await(() -> ClientFixture.dialog("Save to")); //$NON-NLS-1$
		fx(() -> {
			@SuppressWarnings("unchecked")
			ComboBox<Object> directories = (ComboBox<Object>) choice.lookup(".combo-box"); //$NON-NLS-1$
			directories.setValue(directories.getItems().stream().filter(d -> "Autoclave Folder".equals(String.valueOf(d))) //$NON-NLS-1$
					.findFirst().orElseThrow());
			return null;
		});
		press(fx(() -> (ButtonBase) choice.lookupButton(ButtonType.OK)));
		// The directory browser is told apart from the "Save to" choice by being another pane that
		// has a text field.
		DialogPane browser = ClientFixture.await(() -> {
			DialogPane pane = ClientFixture.dialog(null);
			return pane != null && pane != choice && pane.lookup(".text-field") != null ? pane : null; //$NON-NLS-1$
		});
		File xls = saved(browser, folder, "The file was exported successfully"); //$NON-NLS-1$
		// the finished export stays in the task view until the user takes it out there
		fx(() -> TaskUtils.getUITasks().removeIf(task -> !tasks.contains(task)));
		try (Workbook workbook = new HSSFWorkbook(new FileInputStream(xls))) {
			List<Double> values = new ArrayList<>();
			workbook.getSheetAt(0).forEach(row -> row.forEach(cell -> {
				// Only numeric cells are collected; the text cells are skipped.
				if (cell.getCellType() == CellType.NUMERIC) {
					values.add(cell.getNumericCellValue());
				}
			}));
			// VALUE is boxed to 321.0 and found only if a cell holds exactly that number.
			assertTrue(values.contains(VALUE), values.toString());
		}

		ClientFixture.mainMenu("Reports", "Export to PDF"); //$NON-NLS-1$ //$NON-NLS-2$
		String text = text(savePdf("Autoclave Folder", folder)); //$NON-NLS-1$
		// Only "321" is checked here, not its decimal places.
		assertTrue(text.contains("Autoclave 1") && text.contains("321"), text); //$NON-NLS-1$ //$NON-NLS-2$
		ClientFixture.idle();
	}

	/** A folder of the server for the exports: a resource directory with the name. */
	private static Integer serverFolder(de.selnenia.ewms.core.db.Transaction trx, String name, File folder) throws Exception {
		// A SERVER_FS directory whose initial directory is the given local path; saveOrUpdate's
		// result is returned.
		ResourceDirectory directory = new ResourceDirectory(ResourceDirectoryType.SERVER_FS, name);
		directory.setInitialDirectory(folder.getPath());
		return ResourceDirectoryDAO.saveOrUpdate(trx, directory);
	}

	/**
	 * Saves the PDF of the PDF export dialog shown into the server folder of the resource
	 * directory under the name the dialog proposes, as a user does; the file once it is written.
	 */
	private static File savePdf(String directory, File folder) throws Exception {
		DialogPane dialog = ClientFixture.await(() -> ClientFixture.dialog("Save to")); //$NON-NLS-1$
		set(dialog, "Save to", directory); //$NON-NLS-1$
		press(fx(() -> (ButtonBase) dialog.lookupButton(ButtonType.NEXT)));
		return saved(dialog, folder, "The PDF file has been exported."); //$NON-NLS-1$
	}

	/** Presses OK in the dialog's resource directory browser; the file written into the folder. */
	private static File saved(DialogPane dialog, File folder, String message) throws Exception {
		TextField fileName = ClientFixture.await(() -> (TextField) dialog.lookup(".text-field")); //$NON-NLS-1$
		// The file name is read before OK is pressed. It is the name the dialog proposes, and the
		// file is expected under it in the folder.
		File file = new File(folder, fx(fileName::getText));
		press(fx(() -> (ButtonBase) dialog.lookupButton(ButtonType.OK)));
		// The message dialog that confirms the export is closed by its text.
		ClientFixture.close(message);
		assertTrue(file.isFile(), file.toString());
		return file;
	}

	/** The text of the PDF's pages. */
	private static String text(File pdf) throws Exception {
		PdfReader reader = new PdfReader(pdf.getPath());
		PdfTextExtractor extractor = new PdfTextExtractor(reader);
		String text = ""; //$NON-NLS-1$
		// PdfReader numbers pages from 1 to getNumberOfPages inclusive.
		for (int page = 1; page <= reader.getNumberOfPages(); page++) {
			text += extractor.getTextFromPage(page);
		}
		return text;
	}

	/**
	 * The profile with the name; it throws if there is none.
	 */
	private static ReportProfile profile(de.selnenia.ewms.core.db.Transaction trx, String name) {
		return Arrays.stream(ReportProfileDAO.getAll(trx)).filter(p -> name.equals(p.getName())).findFirst().orElseThrow();
	}

	/**
	 * A class with two objects whose PLC variable's instances are shown by a time table of the
	 * class (the interval's begin, the variable's value); the instances get the value {@link #VALUE}
	 * for the last minutes, which the server's realtime view serves, and the time filter of the
	 * real-time values is applied (the client may have started before the server's views had any
	 * values, and then has none).
	 */
	private static Table table(String name) throws Exception {
		Table table = commit(trx -> {
			StructureClass structureClass = new StructureClass();
			structureClass.setName(name);
			structureClass.setToken(name.toLowerCase());
			// From here on the class is referred to through what saveOrUpdate returns.
			structureClass = new StructureClass(StructureClassDAO.saveOrUpdate(trx, structureClass));
			List<StructureObject> objects = new ArrayList<>();
			// Two objects, "<name> 1" and "<name> 2", with keys "<lowercase name>1" and "2". The
			// tests rely on these, e.g. "Calciner 1" and "Autoclave 1 [key: autoclave1]".
			for (int i = 1; i <= 2; i++) {
				StructureObject object = new StructureObject();
				object.setName(name + " " + i); //$NON-NLS-1$
				object.setKey(name.toLowerCase() + i);
				object.setStructureClass(structureClass);
				objects.add(new StructureObject(StructureObjectDAO.saveOrUpdate(trx, object)));
			}
			Variable variable = new Variable(structureClass, null,
					new Medium(MediumDAO.saveOrUpdate(trx, new Medium(name.toLowerCase(), name))),
					MeasuringUnit.getMeasuringUnit("temperature / kelvin"), null, //$NON-NLS-1$
					new Source(SourceDAO.saveOrUpdate(trx, new Source(name.toLowerCase(), name))));
			// Average aggregation of identical values keeps them at 321, which is what the Excel
			// and PDF checks look for.
			variable.setPlcRawValueAggregation(Aggregation.Avg);
			variable.setAggregation(Aggregation.Avg);
			variable = new Variable(VariableDAO.saveOrUpdate(trx, variable));
			for (StructureObject object : objects) {
				VariableInstanceDAO.saveOrUpdate(trx,
						new VariableInstance(VariableInstanceType.PLC, SupplementValueStrategy.Rasterized, variable, object));
			}
			Table values = new Table();
			values.setName(name + " Values"); //$NON-NLS-1$
			values.setStructureClass(structureClass);
			values = new Table(TableDAO.saveOrUpdate(trx, values));
			Column time = new Column();
			time.setTable(values);
			time.setName("Time"); //$NON-NLS-1$
			// The interval's begin comes first at visual position 0, and the value column comes
			// second.
			time.setType(ColumnType.TimeBegin);
			time.setVisualOrderPosition(0);
			ColumnDAO.saveOrUpdate(trx, time);
			Column value = new Column();
			value.setTable(values);
			value.setName("Temperature"); //$NON-NLS-1$
			value.setVariable(variable);
			value.setVisualOrderPosition(1);
			ColumnDAO.saveOrUpdate(trx, value);
			// The table is returned as it is read back after its columns were saved.
			return TableDAO.get(trx, values.getId());
		});
		// Index 0 is the only variable of the class, the one made above.
		VariableInstance[] instances = commit(trx -> VariableInstanceDAO.getAll(trx,
				VariableDAO.getByClass(trx, table.getStructureClass())[0]));
		// The begin of the current minute; the ten values end there. For example, at 10:07:42 "to"
		// is 10:07:00, and the values cover 09:57 to 10:07.
		long to = Raster.Minute_1.getRasterBegin(System.currentTimeMillis());
		VarInstanceMeasuredValuesMap map = new VarInstanceMeasuredValuesMap();
		for (VariableInstance instance : instances) {
			MeasuredValue[] values = new MeasuredValue[10];
			for (int i = 0; i < values.length; i++) {
				// Value i covers one minute from to - (10 - i) min to to - (9 - i) min, so i = 0
				// starts at to - 600 000 ms and i = 9 ends at "to". The minutes are consecutive,
				// with no gap or overlap.
				values[i] = new MeasuredValue(to - (values.length - i) * 60_000L, to - (values.length - i - 1) * 60_000L, VALUE, 1);
			}
			map.put(new VariableInstance(instance.getId()), values);
		}
		MeasurementsDAO.appendMeasuredValues(map, true);
		// the realtime view serves them once its writer has stored them (every 10 s)
		ClientFixture.await(() -> Arrays.stream(instances).allMatch(instance -> VariableInstanceDAO.getVarValues(
				RawValuesViewType.RealtimeView, null, instance.getId(), Instant.ofEpochMilli(to - 600_000L), Instant.ofEpochMilli(to),
				ComplexRaster.OVERALL, Aggregation.Avg).getFirst().getValue() == VALUE) ? Boolean.TRUE : null);
		MApplication app = ClientFixture.application();
		ITimeRangeFilter filter = fx(() -> app.getContext().get(ITimeRangeFilter.class));
		// The filter is switched only if it is missing or is not the real-time one, so a filter
		// already in place is kept.
		if (filter == null || filter.getType() != TimeRangeFilterType.RealtimeView) {
			ClientFixture.timeFilter("Real-time values"); //$NON-NLS-1$
		}
		return table;
	}

	/** A compiled A4 template whose summary holds the content subreport, as PdfUtils expects. */
	private static byte[] template() throws Exception {
		JasperDesign design = new JasperDesign();
		design.setName("Template"); //$NON-NLS-1$
		JRDesignParameter content = new JRDesignParameter();
		content.setName("content"); //$NON-NLS-1$
		content.setValueClass(JasperReport.class);
		design.addParameter(content);
		JRDesignParameter contentParams = new JRDesignParameter();
		contentParams.setName("contentParams"); //$NON-NLS-1$
		contentParams.setValueClass(List.class);
		design.addParameter(contentParams);
		JRDesignSubreport subreport = new JRDesignSubreport(design);
		// The expression names must match the parameters "content" and "contentParams" added
		// above.
		subreport.setExpression(new JRDesignExpression("$P{content}")); //$NON-NLS-1$
		subreport.setDataSourceExpression(new JRDesignExpression(
				"new net.sf.jasperreports.engine.data.JRBeanCollectionDataSource($P{contentParams})")); //$NON-NLS-1$
		// The subreport is as wide as the page's column, so it fits the column.
		subreport.setWidth(design.getColumnWidth());
		// The subreport is no taller than its summary band, which is also 20.
		subreport.setHeight(20);
		JRDesignBand band = new JRDesignBand();
		band.setHeight(20);
		band.addElement(subreport);
		design.setSummary(band);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The report is compiled, then serialized; these bytes become the template's data.
		JRSaver.saveObject(JasperCompileManager.compileReport(design), bytes);
		return bytes.toByteArray();
	}
}
