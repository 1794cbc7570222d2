/*
 * Builds a dialog that lists the stored custom raw-values views in a multi-select table and
 * collects removals as pending delete operations, which run only when Apply is pressed. The table
 * shows each view's label, its time span in days, its raster and its RAM and HDD sizes. On Apply,
 * the result converter adds a progress area and starts a background thread that deletes the queued
 * views through the DAO. It then blocks on a ThreadSynchronize condition until that thread
 * releases APPLY on success or CANCEL after a DAO error. The operations list is the state shared
 * by the remove button, the Apply button's enabled state and the background task.
 */
package de.selnenia.ewms.gui.dialogs;

import de.selnenia.ewms.core.client.rawvalues.RawValuesViewDAO;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.rawvalues.RawValuesViewDescriptor;
import de.selnenia.ewms.core.rawvalues.RawValuesViewType;
import de.selnenia.ewms.core.time.Raster;
import de.selnenia.ewms.gui.Messages;
import de.selnenia.ui.formats.TimeFormatType;
import de.selnenia.ui.fx.cells.DataSizeTableCell;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Arrays;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Window;

import org.controlsfx.dialog.ExceptionDialog;
import org.eclipse.fx.core.ThreadSynchronize;
import org.kordamp.ikonli.dashicons.Dashicons;
import org.kordamp.ikonli.javafx.FontIcon;

public class AdjustCustomViewDialog extends Dialog<ButtonType> {

	/**
	 * Pending operations in the order they were queued; the background task walks them in this
	 * order.
	 */
	private final ObservableList<CustomViewOperation> operations = FXCollections.observableArrayList();

	public AdjustCustomViewDialog(Window owner, ThreadSynchronize sync) {

		initOwner(owner);

		final BorderPane pane = new BorderPane();

		// The views are loaded once, here; until Apply, removals change only the table's items,
		// not the store.
		final TableView<RawValuesViewDescriptor> tableView = new TableView<>(
				FXCollections.observableArrayList(RawValuesViewDAO.getViews(RawValuesViewType.CustomView)));
		tableView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

		final TableColumn<RawValuesViewDescriptor, String> nameColumn = new TableColumn<>(
				Messages.dialogs_AdjustCustomViewDialog_view);
		nameColumn.setCellValueFactory(cf -> new ReadOnlyStringWrapper(getViewName(cf.getValue())));

		final TableColumn<RawValuesViewDescriptor, Long> daysColumn = new TableColumn<>(
				Messages.dialogs_AdjustCustomViewDialog_days);
		daysColumn.setCellFactory(column -> new DaysCell());
		// The cell value is the range length in milliseconds (end minus begin), which DaysCell
		// turns into days; a 36-hour range gives 129,600,000.
		daysColumn.setCellValueFactory(cf -> {
			return new ReadOnlyObjectWrapper<>(cf.getValue().getTimeRangeEnd().toEpochMilli()
					- cf.getValue().getTimeRangeBegin().toEpochMilli());
		});

		final TableColumn<RawValuesViewDescriptor, Raster> rasterColumn = new TableColumn<>(
				Messages.dialogs_AdjustCustomViewDialog_raster);
		rasterColumn.setCellValueFactory(cf -> cf.getValue().rasterProperty());

		final TableColumn<RawValuesViewDescriptor, Number> ramSizeColumn = new TableColumn<>(
				Messages.dialogs_AdjustCustomViewDialog_ram);
		ramSizeColumn.setCellValueFactory(cf -> cf.getValue().ramSizeProperty());
		ramSizeColumn.setCellFactory(column -> new DataSizeTableCell<>());

		final TableColumn<RawValuesViewDescriptor, Number> hddSizeColumn = new TableColumn<>(
				Messages.dialogs_AdjustCustomViewDialog_hdd);
		hddSizeColumn.setCellFactory(column -> new DataSizeTableCell<>());
		hddSizeColumn.setCellValueFactory(cf -> cf.getValue().hddSizeProperty());

		tableView.getColumns().addAll(Arrays.asList(nameColumn, daysColumn, rasterColumn, ramSizeColumn, hddSizeColumn));

		pane.setCenter(tableView);

		final Button removeButton = new Button(Messages.dialogs_AdjustCustomViewDialog_remove,
				FontIcon.of(Dashicons.NO, 18, Color.WHITE));
		removeButton.disableProperty().bind(Bindings.isEmpty(tableView.getSelectionModel().getSelectedItems()));
		// A DELETE is queued for every selected view before the rows leave the table, so each
		// removed row has exactly one queued operation and cannot be selected again.
		removeButton.setOnAction(event -> {
			for (RawValuesViewDescriptor valuesView : tableView.getSelectionModel().getSelectedItems())
				operations.add(new CustomViewOperation(valuesView, CustomViewOperationType.DELETE));
			tableView.getItems().removeAll(tableView.getSelectionModel().getSelectedItems());
			// With the selection cleared, the remove button stays disabled through its binding
			// until the user selects again.
			tableView.getSelectionModel().clearSelection();
		});

		final VBox buttons = new VBox(5, removeButton);
		buttons.setPadding(new Insets(5, 0, 0, 10));

		pane.setRight(buttons);

		getDialogPane().setPrefWidth(600);
		getDialogPane().setContent(pane);

		getDialogPane().getButtonTypes().setAll(ButtonType.CANCEL, ButtonType.APPLY);
		// Apply is enabled only once at least one removal has been queued.
		getDialogPane().lookupButton(ButtonType.APPLY).disableProperty().bind(Bindings.isEmpty(operations));

		setResultConverter(btn -> {
			// Cancel or closing the dialog returns at once, so queued deletions are simply
			// dropped.
			if (btn != ButtonType.APPLY)
				return btn;

			final ProgressBar progressBar = new ProgressBar(0);
			progressBar.setPadding(new Insets(3));
			progressBar.setMaxWidth(Double.MAX_VALUE);
			final Label progressLabel = new Label();
			progressLabel.setPadding(new Insets(0, 0, 0, 10));
			final VBox box = new VBox(3, progressBar, progressLabel);
			VBox.setVgrow(progressBar, Priority.ALWAYS);

			// The progress bar and label appear under the table only while the queued operations
			// are being applied.
			pane.setBottom(box);

			// the FX thread waits here until the background task releases the condition with the result
			final ThreadSynchronize.BlockCondition<ButtonType> condition = new ThreadSynchronize.BlockCondition<>();

			final Runnable task = () -> {
				try {
					int i = 0;
					// i counts finished deletions; the fraction is taken before and after each one
					// and copied into final locals for the lambdas. With 4 queued operations, the
					// third deletion is announced at 0.5 and the bar then moves to 0.75.
					for (CustomViewOperation operation : operations) {
						final int index = operation.getValuesView().getId();
						if (operation.getType() == CustomViewOperationType.DELETE) {
							final double progressBefore = (double) i / (double) operations.size();
							Platform.runLater(() -> progressLabel.setText(String.format(
									Messages.dialogs_AdjustCustomViewDialog_removing, operation.getValuesView(),
									progressBefore)));
							// If this throws, the loop stops; views already deleted stay deleted
							// and the rest are skipped.
							RawValuesViewDAO.remove(index);
							++i;
							final double progressAfter = (double) i / (double) operations.size();
							Platform.runLater(() -> progressBar.setProgress(progressAfter));
						}
					}
					// Releasing the condition makes sync.block return APPLY as the dialog result.
					sync.asyncExec(() -> condition.release(ButtonType.APPLY));
				} catch (DAOOperationException e) {
					// The error is reported in its own dialog, and the condition is released with
					// CANCEL, so the caller sees the run as not applied.
					Platform.runLater(() -> {
						final ExceptionDialog excDlg = new ExceptionDialog(e);
						excDlg.initOwner(owner);
						excDlg.show();
					});
					sync.asyncExec(() -> condition.release(ButtonType.CANCEL));
				}
			};

			// The worker starts before the block call, and the block call returns whatever value
			// the worker passes to release.
			new Thread(task).start();
			return sync.block(condition);

		});
	}

	/**
	 * Builds the row label from the optional local name and the view's range in the system time
	 * zone. A null or empty name adds no prefix. A range that begins and ends on the same date
	 * shows that date with both times in parentheses, and any other range shows the two dates.
	 */
	protected static String getViewName(RawValuesViewDescriptor descriptor) {
		final LocalDateTime from = LocalDateTime.ofInstant(descriptor.getTimeRangeBegin(), ZoneOffset.systemDefault());
		final LocalDateTime to = LocalDateTime.ofInstant(descriptor.getTimeRangeEnd(), ZoneOffset.systemDefault());

		final LocalDate fromDate = from.toLocalDate();
		final LocalDate toDate = to.toLocalDate();

		String text = "";

		final String localName = descriptor.getLocalName();
		if (localName != null && !localName.isEmpty())
			text += localName + " - ";

		if (fromDate.equals(toDate))
			text += String.format("%s (%s <-> %s)", TimeFormatType.Date.format(fromDate),
					TimeFormatType.TimeHM.format(from), TimeFormatType.TimeHM.format(to));
		else
			text += String.format("%s <-> %s", TimeFormatType.Date.format(fromDate),
					TimeFormatType.Date.format(toDate));

		return text;
	}

	/**
	 * DELETE is the only kind of queued operation.
	 */
	static enum CustomViewOperationType {
		DELETE
	}

	/**
	 * Immutable pairing of a view with the operation queued for it.
	 */
	static class CustomViewOperation {

		private final RawValuesViewDescriptor valuesView;
		private final CustomViewOperationType type;

		public CustomViewOperation(RawValuesViewDescriptor valuesView, CustomViewOperationType type) {
			super();
			this.valuesView = valuesView;
			this.type = type;
		}

		public RawValuesViewDescriptor getValuesView() {
			return valuesView;
		}

		public CustomViewOperationType getType() {
			return type;
		}

	}

	/**
	 * Shows a millisecond span as a whole number of days, right-aligned.
	 */
	private static final class DaysCell extends TableCell<RawValuesViewDescriptor, Long> {

		public DaysCell() {
			this.setStyle("-fx-alignment: center-right;");
		}

		@Override
		protected void updateItem(Long item, boolean empty) {
			super.updateItem(item, empty);
			// Empty rows carry a null item and show no text.
			if (item == null)
				setText(null);
			else {
				// A day is taken as 24 times Raster.Hour in milliseconds, and longer spans are
				// rounded to the nearest day, so 36 hours (1.5 days) shows as 2.
				final double days = (double) item / (double) (Raster.Hour.toMilli() * 24);
				// ranges shorter than a day are shown as one day
				if (days < 1.0)
					setText("1");
				else
					setText(Long.toString(Math.round(days)));
			}
		}

	}

}
