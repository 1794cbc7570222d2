/*
 * Lets the user edit a 2D characteristic function as a two-column table of points shown in the X
 * and Y axis display units. The constructor copies the function's points into the table list,
 * converting each value from the function's units into the axis units. When a cell edit finishes,
 * the listener drops rows with a missing value and sorts the rest by input. It then rewrites the
 * function from the table in display units and commits it. The function therefore changes on each
 * finished edit, before Apply is pressed.
 */
package de.selnenia.ewms.core.fx.charts.addons;

import de.selnenia.ewms.core.characteristic.Characteristic2DFunction;
import de.selnenia.ewms.core.charts.viewprefs.AxisViewPrefs;
import de.selnenia.ewms.core.units.MeasuringUnit;
import de.selnenia.ewms.core.units.MeasuringUnitValue;
import de.selnenia.ui.formats.NumberFormats;
import de.selnenia.ui.fx.cells.editable.DoubleFieldTableCell;

import java.util.ArrayList;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.stage.Window;

public class Characteristic2DAdjustCurveDialog extends Dialog<ButtonType> {

	private final ObservableList<Point> points = FXCollections.observableArrayList();

	public Characteristic2DAdjustCurveDialog(Window window, Characteristic2DFunction function, String xAxisTitle, AxisViewPrefs xAxisPrefs, String yAxisTitle, AxisViewPrefs yAxisPrefs) {
		initOwner(window);
		
		// The values read and written through the table are in these axis units, not in the
		// function's own units.
		MeasuringUnit inputDisplayMU = xAxisPrefs.getMeasuringUnit();
		MeasuringUnit outputDisplayMU = yAxisPrefs.getMeasuringUnit();

		// X axis column

		TableColumn<Point,?> xHeaderColumn = new TableColumn<>(xAxisTitle);

		TableColumn<Point,Double> xColumn = new TableColumn<>(xAxisPrefs.getMeasuringUnit().getDisplayUnitText());
		xColumn.setPrefWidth(150);
		xHeaderColumn.getColumns().add(xColumn);
		xColumn.setCellValueFactory(cf -> cf.getValue().input);
		xColumn.setCellFactory(column -> new DoubleFieldTableCell(NumberFormats.F0_000));
		
		// Y axis column
		
		TableColumn<Point,?> yHeaderColumn = new TableColumn<>(yAxisTitle);

		TableColumn<Point,Double> yColumn = new TableColumn<>(yAxisPrefs.getMeasuringUnit().getDisplayUnitText());
		yColumn.setPrefWidth(150);
		yHeaderColumn.getColumns().add(yColumn);
		yColumn.setCellValueFactory(cf -> cf.getValue().output);
		yColumn.setCellFactory(column -> new DoubleFieldTableCell(NumberFormats.F0_000));

		// prepare view points

		points.addAll(
				function.getPoints().stream().map(
						p -> new Point(inputDisplayMU.convert(p.getInput(), function.getInputMU()),
								outputDisplayMU.convert(p.getOutput(), function.getOutputMU()))).toArray(Point[]::new));

		// table view

		TableView<Point> tableView = new TableView<>(points);
		tableView.setEditable(true);
		tableView.getColumns().addAll(xHeaderColumn, yHeaderColumn);

		// dialog content
		
		getDialogPane().setContent(tableView);
		getDialogPane().setPrefWidth(500);

		getDialogPane().getButtonTypes().setAll(ButtonType.APPLY, ButtonType.CANCEL);
		// Apply stays disabled until the first finished cell edit has written the table back into
		// the function.
		getDialogPane().lookupButton(ButtonType.APPLY).setDisable(true);

		tableView.editingCellProperty().addListener((ChangeListener<TablePosition<Point, ?>>) (o, ov, nv) -> {

			// Only the change from a cell being edited to no cell being edited counts as a
			// finished edit; starting an edit or moving straight to another editing cell is
			// ignored.
			if (ov == null || nv != null)
				return;

			// Rows with a null input or output are dropped before sorting, so the unboxing in the
			// comparator never meets null.
			ArrayList<Point> list = new ArrayList<>(points.filtered(p -> p.input.get() != null && p.output.get() != null));
			// Points are sorted by ascending input before the function is rebuilt, so inputs
			// entered as 5, 2, 8 are stored as 2, 5, 8.
			list.sort((p1,p2) -> Double.compare(p1.input.get(), p2.input.get()));
			points.setAll(list);
			// The function is emptied and refilled from the sorted table, so deleted or reordered
			// rows leave no stale points behind.
			function.clear();
			for (Point point : points)
			{
				final MeasuringUnitValue inputMV = new MeasuringUnitValue(xAxisPrefs.getMeasuringUnit(),
						point.input.get());
				final MeasuringUnitValue outputMV = new MeasuringUnitValue(yAxisPrefs.getMeasuringUnit(),
						point.output.get());
				function.addPoint(inputMV, outputMV);
			}
			function.commitChanges();

			getDialogPane().lookupButton(ButtonType.APPLY).setDisable(false);
		});
		setResizable(true);
	}

	/**
	 * One table row; the nullable Double properties are what the cell value factories bind to, so
	 * a cell edit writes straight into the row.
	 */
	private static class Point {
		private final ObjectProperty<Double> input = new SimpleObjectProperty<Double>();
		private final ObjectProperty<Double> output = new SimpleObjectProperty<Double>();

		public Point(Double input, Double output) {
			this.input.set(input);
			this.output.set(output);
		}
	}
}
