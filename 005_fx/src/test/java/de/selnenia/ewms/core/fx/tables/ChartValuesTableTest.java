package de.selnenia.ewms.core.fx.tables;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.selnenia.ewms.core.fx.FxThread;
import de.selnenia.ewms.core.fx.tables.skins.FlatVarValuesRow;
import de.selnenia.ewms.core.units.energy.Energy;
import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.value.IVarValuesCollection;
import de.selnenia.ewms.core.variable.value.ValueSource;
import de.selnenia.ewms.core.variable.value.VarValue;
import de.selnenia.ewms.core.virtualtime.ComplexRaster;
import de.selnenia.ewms.core.virtualtime.VirtualZone;

import java.time.Instant;
import java.time.ZoneOffset;
import java.util.List;

import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableView;

import org.junit.jupiter.api.Test;

/**
 * The values table beside a chart: rows per raster from the columns' values, and the selection
 * shared with the chart.
 */
class ChartValuesTableTest {

	@Test
	@SuppressWarnings("unchecked")
	void rowsFollowTheRastersOfTheValuesAndTheSharedSelection() throws Exception {
		FxThread.run(() -> {
			// the client takes the zone from the server at login
			VirtualZone.INSTANCE.addZoneOffset(Instant.EPOCH, ZoneOffset.UTC, ZoneOffset.UTC);
			Variable variable = new Variable();
			variable.setMeasuringUnit(Energy.KILOWATT_HOUR);
			VariableInstance instance = new VariableInstance();
			instance.setVariable(variable);
			// day2 is the end of the day raster after day1, found from just past day1's end.
			Instant day1 = ComplexRaster.DAY.getRasterEnd(Instant.parse("2024-03-10T12:00:00Z"));
			Instant day2 = ComplexRaster.DAY.getRasterEnd(day1.plusMillis(1));
			// One value per day end: 1 on day1 and 2 on day2.
			VarValuesColumn column = new VarValuesColumn(instance, Energy.KILOWATT_HOUR, "energy", null, ComplexRaster.DAY, false,
					IVarValuesCollection.create(new VarValue(day1.toEpochMilli(), 1, 1, ValueSource.Measured),
							new VarValue(day2.toEpochMilli(), 2, 1, ValueSource.Measured)));

			ChartValuesTable table = new ChartValuesTable("values", List.of(column));
			// The report object is the tree table that holds the raster rows.
			TreeTableView<FlatVarValuesRow> view = (TreeTableView<FlatVarValuesRow>) table.getReportObject();

			// year > month > the two days; the month row holds both values
			TreeItem<FlatVarValuesRow> month = view.getRoot().getChildren().get(0).getChildren().get(0);
			assertEquals(2, month.getChildren().size());
			// The month row's value for the column is the list of both day values.
			assertEquals(2, ((List<?>) month.getValue().getColumnValues().get(column).getObject()).size());

			// Selecting day2 selects its row and sets a data selection ending at day2.
			table.selectData(day2, null);
			assertEquals(day2, view.getSelectionModel().getSelectedItem().getValue().getIntervalEnd());
			assertEquals(day2, table.dataSelectionProperty().getValue().getEndTimestamp());

			// a time without a row leaves the rows selected as they are
			table.selectData(day2.plusSeconds(7 * 24 * 3600), null);
			assertEquals(day2, view.getSelectionModel().getSelectedItem().getValue().getIntervalEnd());

			// the rows go with the last column that holds values in them
			table.getColumns().clear();
			assertTrue(view.getRoot().getChildren().isEmpty());
		});
	}
}
