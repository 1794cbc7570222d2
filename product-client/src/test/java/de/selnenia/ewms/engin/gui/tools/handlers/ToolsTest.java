/*
 * Runs Tools menu items against the server. timeRange drives the dialog with the "From" and "To"
 * fields, reads the text of the answer dialog and waits until the dialog is gone; two tests use
 * it. The copy test seeds a class with two objects, a variable and one PLC instance per object,
 * and writes three measured values to the first instance. Once they are stored as raw values, it
 * copies them with the "Copy Measured Values" dialog and polls the second instance until the same
 * values appear.
 */
package de.selnenia.ewms.engin.gui.tools.handlers;

import static de.selnenia.ewms.client.ClientFixture.await;
import static de.selnenia.ewms.client.ClientFixture.commit;
import static de.selnenia.ewms.client.ClientFixture.dialog;
import static de.selnenia.ewms.client.ClientFixture.fx;
import static de.selnenia.ewms.client.ClientFixture.mainMenu;
import static de.selnenia.ewms.client.ClientFixture.nodes;
import static de.selnenia.ewms.client.ClientFixture.press;
import static de.selnenia.ewms.client.ClientFixture.set;
import static de.selnenia.ewms.client.ClientFixture.windows;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.selnenia.ewms.core.client.measurements.MeasurementsDAO;
import de.selnenia.ewms.core.client.rawvalues.RawValuesDBDAO;
import de.selnenia.ewms.core.client.structure.StructureClassDAO;
import de.selnenia.ewms.core.client.structure.StructureObjectDAO;
import de.selnenia.ewms.core.client.variable.MediumDAO;
import de.selnenia.ewms.core.client.variable.SourceDAO;
import de.selnenia.ewms.core.client.variable.VariableDAO;
import de.selnenia.ewms.core.client.variable.VariableInstanceDAO;
import de.selnenia.ewms.core.rawvalues.GetRawValuesRequest;
import de.selnenia.ewms.core.rawvalues.RawValuesViewType;
import de.selnenia.ewms.core.structure.StructureClass;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.time.Raster;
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
import de.selnenia.ewms.core.variable.value.VarInstanceMeasuredValuesMap;
import de.selnenia.ewms.core.virtualtime.ComplexRaster;

import java.time.Instant;
import java.time.LocalDateTime;

import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextArea;

import org.junit.jupiter.api.Test;

/**
 * Tools > Import Historical Values and Synchronize Archives with Raw Values over the last hour, and
 * Copy Measured Values from one object to another of its class, reach the server.
 */
class ToolsTest {

	/** Runs the tool over the last hour; the message the server answered. */
	private static String timeRange(String tool) throws Exception {
		// The time range covers the hour up to the moment the dialog is filled.
		mainMenu("Tools", tool); //$NON-NLS-1$
		// The dialog is found by its "From" field once it shows.
		DialogPane range = await(() -> dialog("From")); //$NON-NLS-1$
		set(range, "From", LocalDateTime.now().minusHours(1)); //$NON-NLS-1$
		set(range, "To", LocalDateTime.now()); //$NON-NLS-1$
		press(fx(() -> (ButtonBase) range.lookupButton(ButtonType.OK)));
		// The answer is the first open window whose root is a DialogPane that contains a TextArea.
		// The time range dialog itself has none, so it is not picked up.
		DialogPane success = await(() -> windows().stream().map(w -> w.getScene().getRoot())
				.filter(r -> r instanceof DialogPane && !nodes(r, TextArea.class).isEmpty()).map(DialogPane.class::cast).findFirst()
				.orElse(null));
		// The message is the text area's text, which for the synchronize test is null.
		String message = fx(() -> nodes(success, TextArea.class).get(0).getText());
		press(fx(() -> (ButtonBase) success.lookupButton(ButtonType.OK)));
		// The wait lasts until the time range dialog has left its scene or its window no longer
		// shows, so a later test starts with no dialog from this one.
		await(() -> range.getScene() == null || !range.getScene().getWindow().isShowing() ? Boolean.TRUE : null);
		return message;
	}

	/** No data source has historical values. */
	@Test
	void importHistoricalValues() throws Exception {
		// The test database has no data source with historical values, so the import answers with
		// this message.
		assertEquals("No historical data found", timeRange("Import Historical Values")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	void synchronizeArchives() throws Exception {
		// the server's success has no message
		assertNull(timeRange("Synchronize Archives with Raw Values")); //$NON-NLS-1$
	}

	@Test
	void copyMeasuredValues() throws Exception {
		// One transaction makes the class, its two objects, the variable and one instance per
		// object. It returns the instances' IDs, source first.
		int[] ids = commit(trx -> {
			StructureClass compressor = new StructureClass();
			compressor.setName("Compressor"); //$NON-NLS-1$
			compressor.setToken("compressor"); //$NON-NLS-1$
			// The class is rebuilt from what its save returned, so both objects and the variable
			// refer to the stored class.
			compressor = new StructureClass(StructureClassDAO.saveOrUpdate(trx, compressor));
			StructureObject[] objects = new StructureObject[2];
			for (int i = 0; i < 2; i++) {
				StructureObject object = new StructureObject();
				object.setName("Compressor " + (i + 1)); //$NON-NLS-1$
				object.setKey("compressor" + (i + 1)); //$NON-NLS-1$
				object.setStructureClass(compressor);
				objects[i] = new StructureObject(StructureObjectDAO.saveOrUpdate(trx, object));
			}
			// The variable uses the medium "air", the kelvin unit and the source "sensor", each
			// rebuilt from its save.
			Variable variable = new Variable(compressor, null, new Medium(MediumDAO.saveOrUpdate(trx, new Medium("air", "Air"))), //$NON-NLS-1$ //$NON-NLS-2$
					MeasuringUnit.getMeasuringUnit("temperature / kelvin"), null, //$NON-NLS-1$
					new Source(SourceDAO.saveOrUpdate(trx, new Source("sensor", "Sensor")))); //$NON-NLS-1$ //$NON-NLS-2$
			variable.setPlcRawValueAggregation(Aggregation.Avg);
			variable.setAggregation(Aggregation.Avg);
			variable = new Variable(VariableDAO.saveOrUpdate(trx, variable));
			int[] instances = new int[2];
			// Each object gets a PLC instance with rasterized supplement values, and instances[i]
			// belongs to "Compressor " + (i + 1).
			for (int i = 0; i < 2; i++) {
				instances[i] = VariableInstanceDAO.saveOrUpdate(trx,
						new VariableInstance(VariableInstanceType.PLC, SupplementValueStrategy.Rasterized, variable, objects[i]));
			}
			return instances;
		});
		// to is the start of the current second, and from lies three seconds before it, so the
		// values fill three full one-second rasters.
		long to = Raster.Second_1.getRasterBegin(System.currentTimeMillis());
		long from = to - 3_000;
		MeasuredValue[] values = new MeasuredValue[3];
		for (int i = 0; i < values.length; i++) {
			// Value i covers [from + i·1000, from + (i+1)·1000) and holds 10 + i. The last one,
			// 12, ends at to.
			values[i] = new MeasuredValue(from + i * 1_000, from + (i + 1) * 1_000, 10 + i, 1);
		}
		VarInstanceMeasuredValuesMap map = new VarInstanceMeasuredValuesMap();
		// Only the source instance, ids[0], gets values; the copy must bring them to ids[1].
		map.put(new VariableInstance(ids[0]), values);
		MeasurementsDAO.appendMeasuredValues(map, true);

		// the copy reads the raw values, once they are stored
		await(() -> RawValuesDBDAO.getRawVarValues(new GetRawValuesRequest(Instant.ofEpochMilli(from), Instant.ofEpochMilli(to),
				new VariableInstance(ids[0]))).getBackingMap().values().stream().mapToInt(c -> c.size()).sum() == 3 ? Boolean.TRUE : null);
		// Stored means the three raw values of the source instance, summed over the backing map's
		// collections, can be read back.
		mainMenu("Tools", "Copy Measured Values"); //$NON-NLS-1$ //$NON-NLS-2$
		// The dialog is found by its "Src Object" field once it shows.
		DialogPane copy = await(() -> dialog("Src Object")); //$NON-NLS-1$
		set(copy, "Structure Class", "Compressor"); //$NON-NLS-1$ //$NON-NLS-2$
		set(copy, "Src Object", "Compressor 1"); //$NON-NLS-1$ //$NON-NLS-2$
		set(copy, "Dst Object", "Compressor 2"); //$NON-NLS-1$ //$NON-NLS-2$
		set(copy, "From", LocalDateTime.now().minusHours(1)); //$NON-NLS-1$
		// APPLY starts the copy.
		press(fx(() -> (ButtonBase) copy.lookupButton(ButtonType.APPLY)));
		// The destination is read at the one-second raster with Avg, which gives one value per
		// second in the range. A NaN in the first raster means the copy has not arrived yet, so
		// the supplier answers null and the wait goes on.
		assertArrayEquals(new double[] { 10, 11, 12 }, await(() -> {
			double[] read = VariableInstanceDAO.getVarValues(RawValuesViewType.RealtimeView, null, ids[1], Instant.ofEpochMilli(from),
					Instant.ofEpochMilli(to), ComplexRaster.of(Raster.Second_1), Aggregation.Avg).stream().mapToDouble(IVarValue::getValue)
					.toArray();
			return Double.isNaN(read[0]) ? null : read;
		}));
	}
}
