/*
 * Appends four one-second values of a new PLC instance to the server, then drives the client's
 * File menu to export them to MS Access and JSON, overwrite them on the server, and import them
 * back. The static fields instanceId, from and to are set once in the @BeforeAll method, and
 * values(), read() and overwrite() all depend on them. Each round trip follows the same order:
 * export, check the export, overwrite with 0 to 3, import, and check that 300 to 303 are back.
 * Both tests share that one instance and its range.
 */
package de.selnenia.ewms.gui.menu.handler;

import static de.selnenia.ewms.client.ClientFixture.commit;
import static de.selnenia.ewms.client.ClientFixture.chooseFile;
import static de.selnenia.ewms.client.ClientFixture.close;
import static de.selnenia.ewms.client.ClientFixture.dialog;
import static de.selnenia.ewms.client.ClientFixture.fx;
import static de.selnenia.ewms.client.ClientFixture.mainMenu;
import static de.selnenia.ewms.client.ClientFixture.nodes;
import static de.selnenia.ewms.client.ClientFixture.press;
import static de.selnenia.ewms.client.ClientFixture.set;
import static de.selnenia.ewms.client.ClientFixture.windows;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.healthmarketscience.jackcess.Database;
import com.healthmarketscience.jackcess.DatabaseBuilder;
import com.healthmarketscience.jackcess.Row;

import de.selnenia.ewms.client.ClientFixture;
import de.selnenia.ewms.core.client.measurements.MeasurementsDAO;
import de.selnenia.ewms.core.client.structure.StructureClassDAO;
import de.selnenia.ewms.core.client.structure.StructureObjectDAO;
import de.selnenia.ewms.core.client.variable.MediumDAO;
import de.selnenia.ewms.core.client.variable.SourceDAO;
import de.selnenia.ewms.core.client.variable.VariableDAO;
import de.selnenia.ewms.core.client.variable.VariableInstanceDAO;
import de.selnenia.ewms.core.rawvalues.RawValuesViewType;
import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.time.ITimeRangeFilter;
import de.selnenia.ewms.core.time.Raster;
import de.selnenia.ewms.core.time.TimeRangeFilterPreference;
import de.selnenia.ewms.core.time.TimeRangeFilterType;
import de.selnenia.ewms.core.units.Aggregation;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.variable.Medium;
import de.selnenia.ewms.core.variable.Source;
import de.selnenia.ewms.core.variable.SupplementValueStrategy;
import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.VariableInstanceType;
import de.selnenia.ewms.core.variable.value.IVarValue;
import de.selnenia.ewms.core.variable.value.MeasuredValue;
import de.selnenia.ewms.core.variable.value.SupplementValue;
import de.selnenia.ewms.core.variable.value.VarInstanceMeasuredValuesMap;
import de.selnenia.ewms.core.virtualtime.ComplexRaster;
import de.selnenia.ewms.core.virtualtime.VirtualZone;
import de.selnenia.ewms.engin.gui.db.handlers.VariableInstanceValuesJsonSerializer;
import de.selnenia.ewms.gui.toolbar.TimeRangeFilterEditor;
import de.selnenia.ui.fx.utils.TaskUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TreeItem;

import org.controlsfx.control.CheckComboBox;
import org.controlsfx.control.CheckTreeView;
import org.eclipse.e4.ui.model.application.MApplication;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * File > Export MS Access Database, Import MS Access Variable Values and Supplement Values, and
 * Export and Import JSON Database, on the values of a PLC instance appended to the server, the
 * time filter on the realtime view.
 */
class AccessAndJsonTest {

	/**
	 * Id of the instance saved in the setup transaction; the generated values, the reads and the
	 * Access import's tree selection are all keyed on it.
	 */
	private static int instanceId;

	/**
	 * Start of the value range in epoch milliseconds, exactly four seconds before to.
	 */
	private static long from;

	/**
	 * End of the value range: the start of the second in which the setup ran.
	 */
	private static long to;

	@BeforeAll
	static void values() throws Exception {
		// The id that the lambda returns from the instance's saveOrUpdate becomes instanceId.
		instanceId = commit(trx -> {
			StructureClass heater = new StructureClass();
			heater.setName("Heater"); //$NON-NLS-1$
			heater.setToken("heater"); //$NON-NLS-1$
			// The class is rebuilt from what saveOrUpdate returns, so the object and variable
			// below refer to the stored class.
			heater = new StructureClass(StructureClassDAO.saveOrUpdate(trx, heater));
			StructureObject object = new StructureObject();
			object.setName("Heater 1"); //$NON-NLS-1$
			object.setKey("heater1"); //$NON-NLS-1$
			object.setStructureClass(heater);
			object = new StructureObject(StructureObjectDAO.saveOrUpdate(trx, object));
			// The medium and source are saved in the same transaction before the variable that
			// refers to them.
			Variable variable = new Variable(heater, null, new Medium(MediumDAO.saveOrUpdate(trx, new Medium("hotwater", "Hot Water"))), //$NON-NLS-1$ //$NON-NLS-2$
					MeasuringUnit.getMeasuringUnit("temperature / kelvin"), null, //$NON-NLS-1$
					new Source(SourceDAO.saveOrUpdate(trx, new Source("plc", "PLC")))); //$NON-NLS-1$ //$NON-NLS-2$
			// With average aggregation and one value per second, reading back at a one-second
			// raster returns each value unchanged.
			variable.setPlcRawValueAggregation(Aggregation.Avg);
			variable.setAggregation(Aggregation.Avg);
			variable = new Variable(VariableDAO.saveOrUpdate(trx, variable));
			return VariableInstanceDAO.saveOrUpdate(trx,
					new VariableInstance(VariableInstanceType.PLC, SupplementValueStrategy.Rasterized, variable, object));
		});
		// Example: at 7_400 ms past some second boundary, to becomes 7_000 and from becomes 3_000,
		// giving the intervals 3_000–4_000 through 6_000–7_000.
		to = Raster.Second_1.getRasterBegin(System.currentTimeMillis());
		from = to - 4 * Raster.Second_1.toMilli();
		// values(300) gives 300, 301, 302 and 303 over those four intervals.
		MeasurementsDAO.appendMeasuredValues(values(300), true);
		// Polls until the realtime view serves the first interval; until then read() yields NaN
		// there and the lambda returns null, which keeps await waiting.
		ClientFixture.await(() -> Double.isNaN(read()[0]) ? null : Boolean.TRUE);
		assertArrayEquals(new double[] { 300, 301, 302, 303 }, read());

		// the time filter on the realtime view, as the time filter's editor applies it
		TimeRangeFilterPreference days = new TimeRangeFilterPreference();
		days.setType(TimeRangeFilterType.RealtimeView);
		// The dates come from VirtualZone, so the filter's days match the client's time zone;
		// across midnight they differ.
		days.setDateFrom(VirtualZone.INSTANCE.getOffsetDateTime(Instant.ofEpochMilli(from)).toLocalDate());
		days.setDateTo(VirtualZone.INSTANCE.getOffsetDateTime(Instant.ofEpochMilli(to)).toLocalDate());
		MApplication application = ClientFixture.application();
		fx(() -> {
			// The filter is built the way TimeRangeFilterEditor builds it and set on the FX thread
			// as the application context's ITimeRangeFilter.
			application.getContext().set(ITimeRangeFilter.class, TimeRangeFilterEditor.createFilter(days));
			return null;
		});
	}

	/** Other values over the instance's values, as an import would write them. */
	private static void overwrite() throws Exception {
		// The import writes 0 to 3 over the same four intervals, so a later read of 300 to 303 can
		// only come from the client's import.
		MeasurementsDAO.importMeasuredValues(values(0));
		assertArrayEquals(new double[] { 0, 1, 2, 3 }, read());
	}

	/** Second values of the instance over the range, counting up from the first. */
	private static VarInstanceMeasuredValuesMap values(double first) {
		// i = 0 gives from..from+1_000 with value first; i = 3 ends at from+4_000, which is to.
		MeasuredValue[] values = new MeasuredValue[4];
		for (int i = 0; i < values.length; i++) {
			values[i] = new MeasuredValue(from + i * 1_000, from + (i + 1) * 1_000, first + i, 1);
		}
		VarInstanceMeasuredValuesMap map = new VarInstanceMeasuredValuesMap();
		// The key is an instance that carries only the id.
		map.put(new VariableInstance(instanceId), values);
		return map;
	}

	/** The instance's values in the realtime view. */
	private static double[] read() {
		// Realtime view, range from..to, one-second raster, average: four values in interval
		// order.
		return VariableInstanceDAO.getVarValues(RawValuesViewType.RealtimeView, null, instanceId, Instant.ofEpochMilli(from),
				Instant.ofEpochMilli(to), ComplexRaster.of(Raster.Second_1), Aggregation.Avg).stream().mapToDouble(IVarValue::getValue)
				.toArray();
	}

	/**
	 * The values exported with the instances of the class into an Access file, overwritten on the
	 * server, and imported from the file again.
	 */
	@Test
	void accessRoundTrip(@TempDir Path folder) throws Exception {
		// The file lives in JUnit's temporary folder, which is removed after the test.
		Path file = folder.resolve("Values.accdb"); //$NON-NLS-1$
		mainMenu("File", "Export MS Access Database"); //$NON-NLS-1$ //$NON-NLS-2$
		DialogPane export = ClientFixture.await(() -> dialog("Export values")); //$NON-NLS-1$
		fx(() -> {
			CheckComboBox<?> classes = nodes(export, CheckComboBox.class).get(0);
			// Checks the entry whose text is Heater, so only that class's instances are exported.
			classes.getCheckModel().check(classes.getItems().stream().map(String::valueOf).collect(Collectors.toList()).indexOf("Heater")); //$NON-NLS-1$
			return null;
		});
		set(export, "Export values", true); //$NON-NLS-1$
		// The file is chosen before OK, because pressing OK is what asks for it.
		chooseFile(file);
		press(fx(() -> (ButtonBase) export.lookupButton(ButtonType.OK)));
		// The export counts as done once the dialog has left its scene or its window no longer
		// shows.
		ClientFixture.await(() -> export.getScene() == null || !export.getScene().getWindow().isShowing() ? Boolean.TRUE : null);
		assertTrue(Files.size(file) > 0);

		overwrite();
		chooseFile(file);
		mainMenu("File", "Import MS Access Variable Values"); //$NON-NLS-1$ //$NON-NLS-2$
		// The values import dialog is found as the first open window whose root is a DialogPane
		// holding a CheckTreeView.
		DialogPane values = ClientFixture.await(() -> windows().stream().map(w -> w.getScene().getRoot())
				.filter(r -> r instanceof DialogPane && !nodes(r, CheckTreeView.class).isEmpty()).map(DialogPane.class::cast).findFirst()
				.orElse(null));
		fx(() -> {
			CheckTreeView<?> tree = nodes(values, CheckTreeView.class).get(0);
			// The tree holds variables and, under each, their instances; only this test's instance
			// stays selected, so no other instance is imported.
			for (TreeItem<?> variable : tree.getRoot().getChildren()) {
				for (TreeItem<?> instance : variable.getChildren()) {
					((CheckBoxTreeItem<?>) instance).setSelected(((VariableInstance) instance.getValue()).getId() == instanceId);
				}
			}
			return null;
		});
		press(fx(() -> (ButtonBase) values.lookupButton(ButtonType.OK)));
		close("Success import of Values.accdb"); //$NON-NLS-1$
		assertArrayEquals(new double[] { 300, 301, 302, 303 }, read());

		// a supplement value of the last quarter hour entered into the file's import table
		long end = Raster.Minute_15.getRasterBegin(System.currentTimeMillis());
		// try-with-resources closes the Access file before the client opens it for the supplement
		// import.
		try (Database db = DatabaseBuilder.open(file.toFile())) {
			// The Config row with EOS_ID equal to instanceId supplies the Key that the import
			// table uses for this instance.
			Row config = db.getTable("Config").getDefaultCursor().newIterable().addMatchPattern("EOS_ID", instanceId).iterator() //$NON-NLS-1$ //$NON-NLS-2$
					.next();
			// The row holds key, begin, end and value. Example: at 10:07, end is 10:00 and begin
			// is 09:45, both written as UTC local times.
			db.getTable("Import Supplement Values").addRow(config.getString("Key"), utc(end - Raster.Minute_15.toMilli()), utc(end), 42.0); //$NON-NLS-1$ //$NON-NLS-2$
		}
		chooseFile(file);
		mainMenu("File", "Import MS Access Supplement Values"); //$NON-NLS-1$ //$NON-NLS-2$
		close("Export finished."); //$NON-NLS-1$
		// Exactly one supplement is expected: 42, ending at the quarter-hour boundary.
		SupplementValue[] supplements = VariableInstanceDAO.getOriginalSupplementValues(instanceId);
		assertEquals(1, supplements.length);
		assertEquals(42, supplements[0].getValue());
		assertEquals(end, supplements[0].getEndTimestamp());
	}

	/**
	 * The archive values of the instances exported as JSON files, one a PLC instance, in the folder
	 * of the view, overwritten on the server, and imported from the folder again.
	 */
	@Test
	void jsonRoundTrip(@TempDir Path folder) throws Exception {
		// The folder is chosen before the export asks for a target.
		chooseFile(folder);
		mainMenu("File", "Export JSON Database"); //$NON-NLS-1$ //$NON-NLS-2$
		ready("Exporting Databases"); //$NON-NLS-1$
		VariableInstanceValuesJsonSerializer values = null;
		// The export writes one file per instance under RealtimeView; the last file whose instance
		// id matches is kept.
		try (Stream<Path> paths = Files.list(folder.resolve("RealtimeView"))) { //$NON-NLS-1$
			for (Path path : (Iterable<Path>) paths::iterator) {
				VariableInstanceValuesJsonSerializer file = VariableInstanceValuesJsonSerializer.parse(Files.readString(path));
				values = file.getInstanceId() == instanceId ? file : values;
			}
		}
		// Only intervals ending inside (from, to] with finite values count, so archive values
		// outside the appended range are left out; distinct collapses repeats.
		assertArrayEquals(new double[] { 300, 301, 302, 303 }, Arrays.stream(values.getValues())
				.filter(v -> v.getEndTimestamp() > from && v.getEndTimestamp() <= to && Double.isFinite(v.getValue()))
				.mapToDouble(IVarValue::getValue).distinct().toArray());

		// The same overwrite as in the Access test, so the JSON import has to restore the values.
		overwrite();
		chooseFile(folder);
		mainMenu("File", "Import JSON Database"); //$NON-NLS-1$ //$NON-NLS-2$
		ready("Importing Databases"); //$NON-NLS-1$
		assertArrayEquals(new double[] { 300, 301, 302, 303 }, read());
	}

	/** Waits until the task of the title is ready, and takes it out of the task view, where the JSON handlers leave it. */
	private static void ready(String title) throws Exception {
		// Waits for the task with this title and the message Ready!; removing it keeps a later
		// wait with the same title from matching this finished task at once.
		TaskUtils.removeTaskFromView(ClientFixture.await(() -> TaskUtils.getUITasks().stream()
				.filter(t -> title.equals(t.getTitle()) && "Ready!".equals(t.getMessage())).findFirst().orElse(null))); //$NON-NLS-1$
	}

	/**
	 * The Access import table takes local date-times, so epoch milliseconds are written as UTC.
	 */
	private static LocalDateTime utc(long ts) {
		return LocalDateTime.ofInstant(Instant.ofEpochMilli(ts), ZoneOffset.UTC);
	}
}
