/*
 * Provides a JavaFX grid panel where the user picks a time-range mode (realtime values, a stored
 * custom view, or historical values by day interval or by timeline phases) and an auto-update
 * interval; every control writes its choice straight into one shared TimeRangeFilterPreference.
 * The constructor reads the global view range from the server, clamps the preference's year filter
 * to it and then builds the controls. Changes to the timeline or year filter rebuild the range
 * slider through updateRangeSlider, which also normalizes the preference's dates and phases before
 * updateTimeRange refreshes the label. Applying, by button or Enter, turns the preference into an
 * immutable ITimeRangeFilter via createFilter, passes it to the callback and then persists the
 * preference.
 */
package de.selnenia.ewms.gui.toolbar;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.preferences.ServerDAO;
import de.selnenia.ewms.core.client.rawvalues.RawValuesViewDAO;
import de.selnenia.ewms.core.client.rawvalues.RawValuesViewFutureTimeRangeDAO;
import de.selnenia.ewms.core.client.time.TimeRangeFilterPreferenceDAO;
import de.selnenia.ewms.core.client.time.TimelineDAO;
import de.selnenia.ewms.core.client.time.TimelinePhaseDAO;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.rawvalues.RawValuesViewDescriptor;
import de.selnenia.ewms.core.rawvalues.RawValuesViewType;
import de.selnenia.ewms.core.time.ITimeRangeFilter;
import de.selnenia.ewms.core.time.Raster;
import de.selnenia.ewms.core.time.TimeRange;
import de.selnenia.ewms.core.time.TimeRangeFilterPreference;
import de.selnenia.ewms.core.time.TimeRangeFilterType;
import de.selnenia.ewms.core.time.Timeline;
import de.selnenia.ewms.core.time.TimelinePhase;
import de.selnenia.ewms.core.virtualtime.VirtualRaster;
import de.selnenia.ewms.core.virtualtime.VirtualZone;
import de.selnenia.ewms.gui.Messages;
import de.selnenia.ewms.gui.dialogs.AdjustCustomViewDialog;
import de.selnenia.ewms.gui.dialogs.FutureConfigDialog;
import de.selnenia.resources.Resources;
import de.selnenia.ui.fx.cells.uimodel.UIModelListCell;
import de.selnenia.ui.fx.controls.RangeSlider;
import de.selnenia.ui.model.UIModelElement;

import java.net.URL;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

import javafx.beans.InvalidationListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Separator;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Window;
import javafx.util.StringConverter;

import org.controlsfx.control.CheckComboBox;
import org.controlsfx.dialog.ExceptionDialog;
import org.eclipse.fx.core.Callback;
import org.eclipse.fx.core.ThreadSynchronize;
import org.kordamp.ikonli.dashicons.Dashicons;
import org.kordamp.ikonli.javafx.FontIcon;

public class TimeRangeFilterEditor extends GridPane {
	/**
	 * Shared marker item placed first in the timeline combo box; choosing it means a plain day
	 * interval with no timeline, which switches the preference to GlobalView_Date.
	 */
	private static final LocalDateTimeline DAY_TIMELINE = new LocalDateTimeline();
	private final TimeRangeFilterPreference timeRangeFilterPref;
	/**
	 * lowerBound and upperBound are the first and last local days of the global view range in the
	 * virtual zone, and now is the local day of the archive end; all three are null when the
	 * server has no global range.
	 */
	private final LocalDate lowerBound;
	private final LocalDate upperBound;
	private final LocalDate now;
	/**
	 * The global bounds narrowed to the year filter, recomputed by updateRangeSlider; slider
	 * listeners add the slider index to filteredLowerBound to get a date, so both must be current
	 * before the slider is used.
	 */
	private LocalDate filteredLowerBound;
	private LocalDate filteredUpperBound;
	private final Label customViewLabel = new Label();
	private final ComboBox<RawValuesViewDescriptor> customViewCb = new ComboBox<>();
	private final Button adjustCustomViewsBtn = new Button(null, FontIcon.of(Dashicons.ADMIN_GENERIC, 18, Color.WHITE));
	/**
	 * Phases of the selected timeline within the filtered years, refilled by updateRangeSlider; in
	 * timeline mode slider positions are indexes into this list.
	 */
	private final ArrayList<TimelinePhase> actualTimelinePhases = new ArrayList<>();
	private ComboBox<UIModelElement> rangeTypeCb = new ComboBox<>();
	private CheckComboBox<TimelinePhase> phasesCb = new CheckComboBox<>();
	private final Button adjustFutureBtn = new Button(null, FontIcon.of(Dashicons.CHART_LINE, 18, Color.WHITE));
	private final RangeValuesLabel rangeValuesLabel = new RangeValuesLabel(false);
	/**
	 * Its center is replaced by a new RangeSlider on every updateRangeSlider call; the one created
	 * here is only the initial content.
	 */
	private final BorderPane rangeSliderContainer = new BorderPane(new RangeSlider());
	private final VBox intervalPane = new VBox(new BorderPane(rangeSliderContainer, null, adjustFutureBtn, null, null), rangeValuesLabel);
	private final Label rangeLabel = new Label();
	private final VBox rangeContainer = new VBox();
	private final Button applyFilterOptions = new Button(Messages.toolbar_TimeRangeFilterEditor_Apply_Timefilter);
	private final Window rootWindow;
	private final ThreadSynchronize sync;
	private final Callback<ITimeRangeFilter> onApply;

	/**
	 * Callers must pass a non-null preference whenever the server has a global range, because it
	 * is adjusted in place and kept as the editor's state.
	 */
	public TimeRangeFilterEditor(Window rootWindow, ThreadSynchronize sync, TimeRangeFilterPreference timeRangeFilter, Callback<ITimeRangeFilter> onApply) {
		this.setHgap(5);
		this.setVgap(5);
		this.setPrefWidth(600);
		this.setPadding(new Insets(10));
		this.rootWindow = rootWindow;
		this.sync = sync;
		this.onApply = onApply;

		// Without a global range only a message is shown and no listeners or apply handlers are
		// attached, so nothing here reads the null bounds later.
		TimeRange globalViewTimeRange = ServerDAO.getGlobalViewTimeRange();
		if (globalViewTimeRange == null) {
			this.createEmptyUI();
			this.now = null;
			this.upperBound = null;
			this.lowerBound = null;
			this.timeRangeFilterPref = new TimeRangeFilterPreference();
			return;
		}
		// The end of the archive range marks the current day, shown on the date slider as its
		// middle marker.
		Instant globalViewNow = ServerDAO.getGlobalViewArchiveTimeRange().getTo();
		RawValuesViewDescriptor[] customViews = RawValuesViewDAO.getViews(RawValuesViewType.CustomView);
		customViewCb.getItems().setAll(customViews);
		// A stored view id selects the matching view, and if no view matches nothing is selected;
		// without a stored id the first view is preselected.
		if (timeRangeFilter.getCustomViewIndex() != null) {
			Arrays.stream(customViews).filter(v -> v.getId().equals(timeRangeFilter.getCustomViewIndex())).findAny().ifPresent(
					selectedView -> customViewCb.getSelectionModel().select(selectedView));
		} else if (customViews.length > 0) {
			customViewCb.getSelectionModel().select(0);
		}

		// The custom-view radio button is disabled when there are no views, so a stored CustomView
		// type falls back to realtime.
		if (timeRangeFilter.getType() == TimeRangeFilterType.CustomView) {
			if (customViews.length == 0)
				timeRangeFilter.setType(TimeRangeFilterType.RealtimeView);
		}

		OffsetDateTime virtualZoneFrom = VirtualZone.INSTANCE.getOffsetDateTime(globalViewTimeRange.getFrom());
		// The range end is exclusive, so one nanosecond is subtracted: an end exactly at midnight
		// starting day D maps to day D-1 rather than D.
		OffsetDateTime virtualZoneTo = VirtualZone.INSTANCE.getOffsetDateTime(globalViewTimeRange.getTo().minusNanos(1));
		lowerBound = virtualZoneFrom.toLocalDate();
		upperBound = virtualZoneTo.toLocalDate();
		now = VirtualZone.INSTANCE.getOffsetDateTime(globalViewNow.minusNanos(1)).toLocalDate();
		// The year filter is reset to the global years when it lies outside them or is inverted;
		// for example, with global years L..U a stored from-year of U+1 becomes L.
		if (timeRangeFilter.getYearFilterFrom() < lowerBound.getYear() || timeRangeFilter.getYearFilterFrom() > upperBound.getYear() || timeRangeFilter.getYearFilterFrom() > timeRangeFilter.getYearFilterTo())
			timeRangeFilter.setYearFilterFrom(lowerBound.getYear());
		if (timeRangeFilter.getYearFilterTo() > upperBound.getYear() || timeRangeFilter.getYearFilterTo() < lowerBound.getYear() || timeRangeFilter.getYearFilterFrom() > timeRangeFilter.getYearFilterTo())
			timeRangeFilter.setYearFilterTo(upperBound.getYear());
		this.timeRangeFilterPref = timeRangeFilter;

		// An open-ended range (no end date) stretches the year filter to the last global year so
		// the slider reaches the end of the data.
		if (timeRangeFilterPref.getDateTo() == null)
			timeRangeFilterPref.setYearFilterTo(upperBound.getYear());
		// In date mode the year filter is widened to cover the stored dates, otherwise
		// updateRangeSlider would clip them; a dateFrom two years before the from-year moves the
		// from-year back two years.
		if (timeRangeFilterPref.getTimeline() == null) {
			if (timeRangeFilterPref.getDateFrom() != null && timeRangeFilterPref.getYearFilterFrom() > timeRangeFilterPref.getDateFrom().getYear())
				timeRangeFilterPref.setYearFilterFrom(timeRangeFilter.getDateFrom().getYear());
			if (timeRangeFilterPref.getDateTo() != null && timeRangeFilterPref.getYearFilterTo() < timeRangeFilterPref.getDateTo().getYear())
				timeRangeFilterPref.setYearFilterTo(timeRangeFilter.getDateTo().getYear());
		}

		// Handlers are attached only after createUI, which initializes the fields the filter
		// depends on.
		this.createUI();
		this.applyFilterOptions.setOnAction(e -> applyFilter());
		this.setOnKeyPressed(e -> {
			if (KeyCode.ENTER.equals(e.getCode()))
				applyFilter();
		});
	}

	/**
	 * The callback receives the new filter before persistence, so the view updates even if saving
	 * fails; a failed save is rolled back and dropped silently, and the finally block still closes
	 * the transaction after the early return.
	 */
	private void applyFilter() {
		this.onApply.call(TimeRangeFilterEditor.createFilter(this.timeRangeFilterPref));

		Transaction trx = Transactions.begin();
		try {
			TimeRangeFilterPreferenceDAO.saveOrUpdate(trx, this.timeRangeFilterPref);
			Transactions.commitSync(trx);
		} catch (Exception e) {
			Transactions.rollback(trx);
			return;
		} finally {
			Transactions.close(trx);
		}
	}

	/**
	 * Fills the whole panel with one growing cell holding the message.
	 */
	private void createEmptyUI() {
		this.addRow(0, new BorderPane(new Label("Values database not initialized.")));
		this.getRowConstraints().add(new RowConstraints() {
			{
				setVgrow(Priority.ALWAYS);
			}
		});
		this.getColumnConstraints().add(new ColumnConstraints() {
			{
				setHgrow(Priority.ALWAYS);
			}
		});
	}

	/**
	 * Builds four sections, realtime, custom view, historical and common settings, each headed by
	 * a radio button in one toggle group; each section pane is disabled unless its radio button is
	 * selected, and the radio listeners write the filter type into the preference.
	 */
	private void createUI() {
		double minLabelWidth = 95;
		ToggleGroup toggleGroup = new ToggleGroup();
		RadioButton realtimeRb = new RadioButton(Messages.toolbar_Real_Time_Values);
		realtimeRb.setToggleGroup(toggleGroup);
		realtimeRb.selectedProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue)
				this.timeRangeFilterPref.setType(TimeRangeFilterType.RealtimeView);
		});

		GridPane commonPane = new GridPane();
		commonPane.setHgap(5);
		commonPane.setVgap(5);
		commonPane.getColumnConstraints().addAll(new ColumnConstraints() {
			{
				setMinWidth(minLabelWidth);
			}
		}, new ColumnConstraints() {
			{
				setHgrow(Priority.ALWAYS);
			}
		});
		// find maps the stored interval to its option, falling back to the first entry, which
		// means no auto-update.
		ComboBox<AutoUpdateRaster> autoUpdateRaster = new ComboBox<>(FXCollections.observableArrayList(AutoUpdateRaster.RASTERS));
		autoUpdateRaster.setValue(AutoUpdateRaster.find(this.timeRangeFilterPref.getAutoUpdateInterval()));
		// The first option carries a null raster, so picking it stores a null interval.
		autoUpdateRaster.valueProperty().addListener(observable -> this.timeRangeFilterPref.setAutoUpdateInterval(autoUpdateRaster.getValue().getRaster()));
		commonPane.addRow(0, new Label(Messages.toolbar_TimeRangeFilterEditor_Autoupdate), autoUpdateRaster);

		GridPane realtimePane = new GridPane();
		realtimePane.setHgap(5);
		realtimePane.setVgap(5);
		realtimePane.getColumnConstraints().addAll(new ColumnConstraints() {
			{
				setMinWidth(minLabelWidth);
			}
		}, new ColumnConstraints() {
			{
				setHgrow(Priority.ALWAYS);
			}
		});
		realtimePane.disableProperty().bind(javafx.beans.binding.Bindings.not(realtimeRb.selectedProperty()));

		RadioButton customViewRb = new RadioButton(Messages.toolbar_TimeFilterPart_CustomViewValues);
		customViewRb.setToggleGroup(toggleGroup);
		// Besides the type, the current combo selection is copied, because the combo listener
		// fires only when the selection changes, not when this radio is chosen.
		customViewRb.selectedProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue) {
				this.timeRangeFilterPref.setType(TimeRangeFilterType.CustomView);
				if (this.customViewCb.getSelectionModel().getSelectedItem() != null)
					this.timeRangeFilterPref.setCustomViewIndex(this.customViewCb.getSelectionModel().getSelectedItem().getId());
			}
		});
		customViewRb.setDisable(this.customViewCb.getItems().isEmpty());
		GridPane customViewPane = new GridPane();
		customViewPane.setHgap(5);
		customViewPane.setVgap(5);
		customViewPane.getColumnConstraints().addAll(new ColumnConstraints() {
			{
				setMinWidth(minLabelWidth);
			}
		}, new ColumnConstraints() {
			{
				setHgrow(Priority.ALWAYS);
			}
		}, new ColumnConstraints() {
			{
				setHgrow(Priority.NEVER);
			}
		});
		customViewPane.disableProperty().bind(javafx.beans.binding.Bindings.not(customViewRb.selectedProperty()));

		this.customViewLabel.setText(Messages.toolbar_TimeFilterPart_View);
		this.customViewCb.setMaxWidth(Double.MAX_VALUE);

		customViewPane.addRow(0, this.customViewLabel, this.customViewCb, this.adjustCustomViewsBtn);

		// Writes the view id on every selection change, even while another mode is active.
		this.customViewCb.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> this.timeRangeFilterPref.setCustomViewIndex(newValue.getId()));

		this.adjustCustomViewsBtn.setOnAction(e -> {
			AdjustCustomViewDialog dlg = new AdjustCustomViewDialog(this.rootWindow, this.sync);
			dlg.showAndWait();
		});

		RadioButton historicalRb = new RadioButton(Messages.toolbar_TimeRangeFilterEditor_Historical_Values);
		historicalRb.setToggleGroup(toggleGroup);
		// Historical mode is split by the preference's timeline: none gives GlobalView_Date,
		// otherwise GlobalView_Timeline.
		historicalRb.selectedProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue)
				this.timeRangeFilterPref.setType(this.timeRangeFilterPref.getTimeline() == null ? TimeRangeFilterType.GlobalView_Date : TimeRangeFilterType.GlobalView_Timeline);
		});

		// The listeners above are already attached, so this initial selection fires one of them
		// and rewrites the type; for example a stored GlobalView_Timeline without a timeline
		// becomes GlobalView_Date.
		switch (this.timeRangeFilterPref.getType().toRawValueViewType()) {
			case CustomView:

				customViewRb.setSelected(true);

				break;

			case RealtimeView:

				realtimeRb.setSelected(true);

				break;

			case GlobalView:

				historicalRb.setSelected(true);

				break;

			default:
				break;
		}


		GridPane historicalPane = new GridPane();
		historicalPane.setHgap(5);
		historicalPane.setVgap(5);
		historicalPane.getColumnConstraints().addAll(new ColumnConstraints() {
			{
				setMinWidth(minLabelWidth);
			}
		}, new ColumnConstraints() {
			{
				setHgrow(Priority.ALWAYS);
			}
		});
		historicalPane.disableProperty().bind(javafx.beans.binding.Bindings.not(historicalRb.selectedProperty()));
		this.rangeSliderContainer.setPadding(new Insets(0, 10, 0, 0));

		// The transaction is used only to read timelines and is closed without a commit.
		Transaction trx = Transactions.begin();
		try {
			// DAY_TIMELINE goes first so selectFirst below picks date mode.
			ObservableList<UIModelElement> rangeTypes = FXCollections.observableArrayList(DAY_TIMELINE);
			rangeTypes.addAll(TimelineDAO.getAll(trx));
			this.rangeTypeCb.getItems().addAll(rangeTypes);
			this.rangeTypeCb.setButtonCell(new UIModelListCell());
			this.rangeTypeCb.setCellFactory((ListView<UIModelElement> lv) -> new UIModelListCell());
			// A stored timeline missing from the list falls back to the day item; the value
			// listener is added afterwards, so this initial choice does not rewrite the
			// preference.
			if (this.timeRangeFilterPref.getTimeline() == null || !rangeTypes.contains(this.timeRangeFilterPref.getTimeline()))
				this.rangeTypeCb.getSelectionModel().selectFirst();
			else
				this.rangeTypeCb.setValue(this.timeRangeFilterPref.getTimeline());
			// Setting the timeline fires the timeline property listener registered below, which
			// rebuilds the slider for the new mode.
			this.rangeTypeCb.valueProperty().addListener(observable -> {
				if (this.rangeTypeCb.getValue() instanceof Timeline) {
					this.timeRangeFilterPref.setType(TimeRangeFilterType.GlobalView_Timeline);
					this.timeRangeFilterPref.setTimeline(((Timeline) this.rangeTypeCb.getValue()));
				} else {
					this.timeRangeFilterPref.setType(TimeRangeFilterType.GlobalView_Date);
					this.timeRangeFilterPref.setTimeline(null);
				}
			});

		} finally {
			Transactions.close(trx);
		}
		this.timeRangeFilterPref.timelineProperty().addListener((observable, oldValue, newValue) -> updateRangeUI());

		historicalPane.addRow(1, new Label(Messages.toolbar_TimeRangeFilterEditor_Timeline), this.rangeTypeCb);
		// Year slider spanning the global years with one tick per year and snapping, so values
		// land on whole years.
		RangeSlider yearsRs = new RangeSlider();
		yearsRs.setMin(this.lowerBound.getYear());
		yearsRs.setMax(this.upperBound.getYear());
		yearsRs.setShowTickLabels(true);
		yearsRs.setShowTickMarks(true);
		yearsRs.setSnapToTicks(true);
		yearsRs.setLabelFormatter(new StringConverter<Number>() {
			@Override
			public String toString(Number object) {
				return Integer.toString(object.intValue());
			}

			@Override
			public Number fromString(String string) {
				return null;
			}
		});
		yearsRs.setBlockIncrement(1);
		yearsRs.setMajorTickUnit(1);
		yearsRs.setMinorTickCount(0);
		// Slider values are rounded to integer years; the preference's year listeners, registered
		// after the initial values are set, then rebuild the range slider.
		yearsRs.lowValueProperty().addListener((observable, oldValue, newValue) -> this.timeRangeFilterPref.yearFilterFromProperty().set((int) Math.round(newValue.doubleValue())));
		yearsRs.highValueProperty().addListener((observable, oldValue, newValue) -> this.timeRangeFilterPref.yearFilterToProperty().set((int) Math.round(newValue.doubleValue())));
		// Both initial values are clamped into the global years, keeping the slider's year range
		// in bounds even for stale preferences.
		yearsRs.setHighValue(Math.max(this.lowerBound.getYear(), Math.min(this.upperBound.getYear(), this.timeRangeFilterPref.getYearFilterTo())));
		yearsRs.setLowValue(Math.min(this.upperBound.getYear(), Math.max(this.lowerBound.getYear(), this.timeRangeFilterPref.getYearFilterFrom())));
		// Registered after the initial slider values so that positioning does not trigger
		// rebuilds; the single explicit updateRangeUI below does the first build.
		this.timeRangeFilterPref.yearFilterFromProperty().addListener((observable, oldValue, newValue) -> updateRangeUI());
		this.timeRangeFilterPref.yearFilterToProperty().addListener((observable, oldValue, newValue) -> updateRangeUI());

		historicalPane.addRow(2, new Label(Messages.toolbar_TimeRangeFilterEditor_Year_Filter), yearsRs);

		this.rangeValuesLabel.setStyle("-fx-font-weight: bold;");
		// First build of the range slider and label, which needs the bounds and filtered bounds
		// set up.
		updateRangeUI();
		this.rangeLabel.setText(Messages.toolbar_TimeRangeFilterEditor_Range);
		this.rangeContainer.getChildren().setAll(this.intervalPane);
		historicalPane.addRow(3, this.rangeLabel, this.rangeContainer);

		this.adjustFutureBtn.setTooltip(new Tooltip("Forecast"));
		// On OK the forecast configuration is stored and the filter applied at once; a DAO failure
		// is shown in an exception dialog owned by the root window instead of applying.
		this.adjustFutureBtn.setOnAction(e -> {
			FutureConfigDialog dlg = new FutureConfigDialog(this.rootWindow);
			if (dlg.showAndWait().get() == ButtonType.OK) {
				try {
					RawValuesViewFutureTimeRangeDAO.set(dlg.getFuture());
					applyFilter();
				} catch (DAOOperationException e1) {
					ExceptionDialog excDlg = new ExceptionDialog(e1);
					excDlg.initOwner(this.rootWindow);
					excDlg.show();
				}
			}
		});

		GridPane.setHgrow(this.applyFilterOptions, Priority.ALWAYS);
		this.applyFilterOptions.setMaxWidth(Double.MAX_VALUE);

		// Sections are stacked top to bottom, each separated by a horizontal separator, with the
		// apply button last.
		int mRow = 0;
		this.addRow(mRow++, realtimeRb);
		this.addRow(mRow++, realtimePane);
		this.addRow(mRow++, new Separator(Orientation.HORIZONTAL));
		this.addRow(mRow++, customViewRb);
		this.addRow(mRow++, customViewPane);
		this.addRow(mRow++, new Separator(Orientation.HORIZONTAL));
		this.addRow(mRow++, historicalRb);
		this.addRow(mRow++, historicalPane);
		this.addRow(mRow++, new Separator(Orientation.HORIZONTAL));
		this.addRow(mRow++, commonPane);
		this.addRow(mRow++, new Separator(Orientation.HORIZONTAL));
		this.addRow(mRow++, this.applyFilterOptions);
	}

	/**
	 * The slider goes first because it normalizes the preference's dates and phases that
	 * updateTimeRange then reads.
	 */
	private void updateRangeUI() {
		updateRangeSlider();
		updateTimeRange();
	}

	/**
	 * Creates a fresh slider on each call instead of updating the old one, so listeners of the
	 * previous slider are discarded with it.
	 */
	protected void updateRangeSlider() {
		int min = 0;
		RangeSlider rangeSlider = null;
		// The year filter's first and last days are intersected with the global bounds; if the
		// global data start mid-year in the from-year, filteredLowerBound is that start rather
		// than the first day of the year.
		LocalDate filterFrom = LocalDate.of(this.timeRangeFilterPref.getYearFilterFrom(), 1, 1);
		LocalDate filterTo = LocalDate.of(this.timeRangeFilterPref.getYearFilterTo(), 12, 31);
		this.filteredLowerBound = filterFrom.isAfter(this.lowerBound) ? filterFrom : this.lowerBound;
		this.filteredUpperBound = filterTo.isBefore(this.upperBound) ? filterTo : this.upperBound;

		// Timeline mode applies whenever a timeline is set and the type is not GlobalView_Date,
		// including realtime or custom-view types that still hold a timeline.
		if (this.timeRangeFilterPref.getType() != TimeRangeFilterType.GlobalView_Date && this.timeRangeFilterPref.getTimeline() != null) {
			Timeline timeline = this.timeRangeFilterPref.getTimeline();
			Transaction trx = Transactions.begin();
			// Sentinels for phases not found: an unmatched phaseFrom stays at MIN_VALUE and an
			// unmatched phaseTo at MAX_VALUE, which the clamping below turns into the first and
			// last index.
			int lowVal = Integer.MIN_VALUE, highVal = Integer.MAX_VALUE;
			try {
				this.actualTimelinePhases.clear();
				// Phases are read from the filtered lower bound up to the unclamped end of the
				// last filter year.
				this.actualTimelinePhases.addAll(TimelinePhaseDAO.getAll(trx, timeline, this.filteredLowerBound, filterTo));
				for (int i = 0; i < this.actualTimelinePhases.size(); i++) {
					TimelinePhase phase = this.actualTimelinePhases.get(i);
					if (phase.equals(this.timeRangeFilterPref.getPhaseFrom()))
						lowVal = i;
					if (phase.equals(this.timeRangeFilterPref.getPhaseTo()))
						highVal = i;
				}
			} finally {
				Transactions.close(trx);
			}
			// With no phases the previous slider and the preference stay unchanged.
			if (this.actualTimelinePhases.isEmpty())
				return;
			int max = this.actualTimelinePhases.size() - 1;

			// An inverted pair, such as phaseFrom found at index 5 and phaseTo at 2, resets the
			// selection to all phases.
			if (lowVal > highVal) {
				lowVal = min;
				highVal = max;
			}
			lowVal = Math.max(min, lowVal);
			highVal = Math.min(max, highVal);
			TimelinePhase phaseFrom = this.actualTimelinePhases.get(lowVal);
			// The first phase may start before the data do, so the stored start date is clipped to
			// lowerBound.
			LocalDate dateFrom = (phaseFrom.getFrom().isAfter(this.lowerBound) ? phaseFrom.getFrom() : this.lowerBound);
			this.timeRangeFilterPref.setPhaseFrom(phaseFrom);
			this.timeRangeFilterPref.setDateFrom(dateFrom);
			int afterToIndex = highVal + 1;
			// A range ends the day before the next phase starts: with phases starting on days 0,
			// 10 and 20 and highVal 1, dateTo is day 19; for the last phase it is null
			// (open-ended) unless that phase starts after upperBound.
			LocalDate dateTo = afterToIndex < this.actualTimelinePhases.size() ? this.actualTimelinePhases.get(afterToIndex).getFrom().minusDays(1)
					: (this.actualTimelinePhases.get(this.actualTimelinePhases.size() - 1).getFrom().isAfter(this.upperBound) ? this.actualTimelinePhases.get(this.actualTimelinePhases.size() - 1).getFrom() : null);
			this.timeRangeFilterPref.setPhaseTo(this.actualTimelinePhases.get(highVal));
			this.timeRangeFilterPref.setDateTo(dateTo);
			rangeSlider = new RangeSlider(min, max, min, highVal);
			rangeSlider.setLowValue(lowVal);
			rangeSlider.setMajorTickUnit(1);
			rangeSlider.setSnapToTicks(true);
		} else {
			// Date mode: a missing end becomes filteredUpperBound only when the year filter ends
			// before the global data, and the start defaults to or is raised to
			// filteredLowerBound.
			if (this.timeRangeFilterPref.getDateTo() == null) {
				if (this.filteredUpperBound.isBefore(this.upperBound))
					this.timeRangeFilterPref.setDateTo(this.filteredUpperBound);
			}
			if (this.timeRangeFilterPref.getDateFrom() == null) {
				this.timeRangeFilterPref.setDateFrom(this.filteredLowerBound);
			}
			if (this.timeRangeFilterPref.getDateFrom().isBefore(this.filteredLowerBound))
				this.timeRangeFilterPref.setDateFrom(this.filteredLowerBound);
			// The end is lowered to filteredUpperBound, and an end equal to upperBound is stored
			// as null, meaning open-ended.
			if (this.timeRangeFilterPref.getDateTo() != null) {
				if (this.filteredUpperBound.isBefore(this.timeRangeFilterPref.getDateTo()))
					this.timeRangeFilterPref.setDateTo(this.filteredUpperBound);
				if (this.timeRangeFilterPref.getDateTo().equals(this.upperBound)) // Open ended
					this.timeRangeFilterPref.setDateTo(null);
			}

			// Inclusive day count: filtered bounds at epoch days 100 and 464 give 365 days and
			// slider positions 0..364.
			int totalDays = (int) (this.filteredUpperBound.toEpochDay() + 1 - this.filteredLowerBound.toEpochDay());
			// The marker sits in the middle of today's slot; it can lie outside 0..max when today
			// is outside the filtered window.
			double middle = (int) (this.now.toEpochDay() - this.filteredLowerBound.toEpochDay()) + 0.5;
			int max = totalDays - 1;

			if (this.timeRangeFilterPref.getDateFrom() == null) {
				this.timeRangeFilterPref.setDateFrom(this.filteredLowerBound);
			}

			// Slider positions are day offsets from filteredLowerBound; an open-ended range puts
			// the high thumb at max, and a start past the window resets the slider to the full
			// range.
			int lowVal = Math.max(0, (int) (this.timeRangeFilterPref.getDateFrom().toEpochDay() - this.filteredLowerBound.toEpochDay()));
			int highVal = max;

			if (this.timeRangeFilterPref.getDateTo() != null)
				highVal = Math.max(0, Math.min(max, (int) (this.timeRangeFilterPref.getDateTo().toEpochDay() - this.filteredLowerBound.toEpochDay())));
			if (lowVal > max || highVal < 0) {
				lowVal = 0;
				highVal = max;
			}
			rangeSlider = new RangeSlider(min, max, min, highVal);
			rangeSlider.setLowValue(lowVal);
			rangeSlider.setMiddle(middle);
			// Aims at about 50 major ticks: 365 days give a unit of 7; snapping applies only for
			// 50 days or fewer, where every tick is one day.
			rangeSlider.setMajorTickUnit(Math.max(1, totalDays / 50));
			rangeSlider.setSnapToTicks(totalDays <= 50);
		}
		rangeSlider.setShowTickLabels(false);
		rangeSlider.setShowTickMarks(true);
		rangeSlider.setMinorTickCount(0);
		// In date mode the index becomes filteredLowerBound plus that many days; in timeline mode
		// it indexes actualTimelinePhases; for any other type only the label is refreshed.
		rangeSlider.lowValueProperty().addListener((observable, oldValue, newValue) -> {
			if (this.timeRangeFilterPref.getType() == TimeRangeFilterType.GlobalView_Date) {
				LocalDate date = this.filteredLowerBound.plusDays((int) Math.round(newValue.doubleValue()));
				this.timeRangeFilterPref.setDateFrom(date);
			} else if (this.timeRangeFilterPref.getType() == TimeRangeFilterType.GlobalView_Timeline) {
				int index = (int) Math.round(newValue.doubleValue());
				TimelinePhase phaseFrom = this.actualTimelinePhases.get(index);
				LocalDate dateFrom = (phaseFrom.getFrom().isAfter(this.lowerBound) ? phaseFrom.getFrom() : this.lowerBound);
				this.timeRangeFilterPref.setPhaseFrom(phaseFrom);
				this.timeRangeFilterPref.setDateFrom(dateFrom);
			}

			updateTimeRange();
		});
		rangeSlider.highValueProperty().addListener((observable, oldValue, newValue) -> {
			if (this.timeRangeFilterPref.getType() == TimeRangeFilterType.GlobalView_Date) {
				LocalDate date = this.filteredLowerBound.plusDays((int) Math.round(newValue.doubleValue()));
				// A date at or after upperBound is stored as null, keeping the range open-ended so
				// it follows new data.
				this.timeRangeFilterPref.setDateTo(date.isBefore(this.upperBound) ? date : null);
			} else if (this.timeRangeFilterPref.getType() == TimeRangeFilterType.GlobalView_Timeline) {
				int index = (int) Math.round(newValue.doubleValue());
				int afterToIndex = index + 1;
				TimelinePhase phaseTo = this.actualTimelinePhases.get(index);
				// Same end rule as the initial setup: the day before the next phase, or for the
				// last phase null unless it starts after upperBound.
				LocalDate dateTo = afterToIndex < this.actualTimelinePhases.size() ? this.actualTimelinePhases.get(afterToIndex).getFrom().minusDays(1)
						: (phaseTo.getFrom().isAfter(this.upperBound) ? phaseTo.getFrom() : null);
				this.timeRangeFilterPref.setPhaseTo(phaseTo);
				this.timeRangeFilterPref.setDateTo(dateTo);
			}
			updateTimeRange();
		});
		rangeSlider.setBlockIncrement(1);

		// Replaces the previous slider in the layout.
		this.rangeSliderContainer.setCenter(rangeSlider);
	}

	/**
	 * For timelines the label end is computed like the stored dateTo, except that the last phase
	 * falls back to upperBound instead of null, and the start is the phase's own start without
	 * clipping to lowerBound.
	 */
	protected void updateTimeRange() {
		if (this.timeRangeFilterPref.getTimeline() == null) {
			this.rangeValuesLabel.updateLabels(null, this.timeRangeFilterPref.getDateFrom(), null, this.timeRangeFilterPref.getDateTo());
		} else {
			TimelinePhase fromPhase = this.timeRangeFilterPref.getPhaseFrom();
			TimelinePhase toPhase = this.timeRangeFilterPref.getPhaseTo();
			// Before phases have been chosen the label is left as it was.
			if (fromPhase == null || toPhase == null)
				return;
			int afterToIndex = this.actualTimelinePhases.indexOf(toPhase) + 1;
			LocalDate fromDate = fromPhase.getFrom();
			LocalDate toDate = afterToIndex < this.actualTimelinePhases.size() ? this.actualTimelinePhases.get(afterToIndex).getFrom().minusDays(1)
					: (toPhase.getFrom().isAfter(this.upperBound) ? toPhase.getFrom() : this.upperBound);
			this.rangeValuesLabel.updateLabels(fromPhase, fromDate, toPhase, toDate);
		}
	}

	/**
	 * Lets callers react whenever the chosen timeline or the checked phases change.
	 */
	public void addPhasesInvalidationListener(InvalidationListener il) {
		this.rangeTypeCb.valueProperty().addListener(il);
		this.phasesCb.getCheckModel().getCheckedItems().addListener(il);
	}

	/**
	 * Also mutates the preference: a CustomView whose view no longer exists is downgraded to
	 * realtime and its id cleared. Dates become instants from the start of dateFrom to the end of
	 * dateTo; an open end takes the global range end and derives toDate from it as the constructor
	 * does.
	 */
	public static ITimeRangeFilter createFilter(TimeRangeFilterPreference timeRangeFilterPref) {
		RawValuesViewDescriptor customView = null;

		if (timeRangeFilterPref.getType() == TimeRangeFilterType.CustomView) {
			customView = RawValuesViewDAO.getView(RawValuesViewType.CustomView, timeRangeFilterPref.getCustomViewIndex());
			if(customView == null) {
				timeRangeFilterPref.setType(TimeRangeFilterType.RealtimeView);
				timeRangeFilterPref.setCustomViewIndex(null);
			}
		}
		Instant utcFrom = null;
		Instant utcTo = null;
		TimeRangeFilterType type = timeRangeFilterPref.getType();
		Raster autoUpdateInterval = timeRangeFilterPref.getAutoUpdateInterval();
		Integer customViewIndex = timeRangeFilterPref.getCustomViewIndex();
		LocalDate fromDate = timeRangeFilterPref.getDateFrom();
		LocalDate toDate = timeRangeFilterPref.getDateTo();

		utcFrom = VirtualRaster.getDayStart(fromDate);
		if (toDate != null)
			utcTo = VirtualRaster.getDayEnd(toDate);
		else {
			utcTo = ServerDAO.getGlobalViewTimeRange().getTo();
			toDate = VirtualZone.INSTANCE.getOffsetDateTime(utcTo.minusNanos(1)).toLocalDate();
		}
		LinkedHashMap<TimelinePhase, Instant> phases = null;
		// Each type then adjusts the bounds; only the timeline case builds a phase map, so phases
		// stays null for all other types.
		switch (type) {
			// Walks all phases in order; a phase ends one nanosecond before the next phase's
			// start-of-day and is kept if it starts strictly before toDate and ends after utcFrom.
			// With phases A, B, C starting on days 1, 10 and 20 and toDate on day 15, A and B are
			// kept; reaching C stores B, stops the loop, and C is skipped because it does not
			// start before toDate.
			case GlobalView_Timeline:
				phases = new LinkedHashMap<>();
				Transaction trx = Transactions.begin();
				try {
					TimelinePhase[] allPhases = TimelinePhaseDAO.getAll(trx, timeRangeFilterPref.getTimeline());
					TimelinePhase prevPhase = null;
					for (int i = 0; i < allPhases.length; i++) {
						TimelinePhase phase = allPhases[i];
						if (prevPhase != null) {
							Instant prevPhaseEnd = VirtualZone.INSTANCE.getStartOfDay(phase.getFrom()).minusNanos(1);
							if (prevPhase.getFrom().isBefore(toDate) && prevPhaseEnd.isAfter(utcFrom))
								phases.put(prevPhase, prevPhaseEnd);
						}
						prevPhase = phase;
						if (phase.getFrom().isAfter(toDate))
							break;
					}
					// The last phase remembered has no successor here, so its end is utcTo.
					if (prevPhase != null) {
						Instant prevPhaseEnd = utcTo;
						if (prevPhase.getFrom().isBefore(toDate) && prevPhaseEnd.isAfter(utcFrom))
							phases.put(prevPhase, prevPhaseEnd);
					}
				} finally {
					Transactions.close(trx);
				}
				break;
			case GlobalView_Date:
				// An open end is kept as null so TimeRangeFilter.getTo reads the server's current
				// range end at each call.
				if (timeRangeFilterPref.getDateTo() == null)
					utcTo = null;
				break;
			case CustomView:
				// customView is non-null here, since a missing view changed the type to
				// RealtimeView above.
				utcFrom = customView.getTimeRangeBegin();
				utcTo = customView.getTimeRangeEnd();
				break;
			case RealtimeView:
				break;
		}
		return new TimeRangeFilter(type, autoUpdateInterval, customViewIndex, phases, utcFrom, utcTo, timeRangeFilterPref.getPhaseFrom(), timeRangeFilterPref.getPhaseTo());
	}

	/**
	 * Immutable snapshot of the preference at apply time, built only by createFilter.
	 */
	private static class TimeRangeFilter implements ITimeRangeFilter {
		private final TimeRangeFilterType type;
		private final Raster autoUpdateInterval;
		private final Integer customViewIndex;
		private final LinkedHashMap<TimelinePhase, Instant> phases;
		private final Instant from;
		private final Instant to;
		private final TimelinePhase phaseFrom;
		private final TimelinePhase phaseTo;

		public TimeRangeFilter(TimeRangeFilterType type, Raster autoUpdateInterval, Integer customViewIndex, LinkedHashMap<TimelinePhase, Instant> phases, Instant from, Instant to, TimelinePhase phaseFrom,
				TimelinePhase phaseTo) {
			this.type = type;
			this.autoUpdateInterval = autoUpdateInterval;
			this.customViewIndex = customViewIndex;
			this.phases = phases;
			this.from = from;
			this.to = to;
			this.phaseFrom = phaseFrom;
			this.phaseTo = phaseTo;
		}

		@Override
		public TimeRangeFilterType getType() {
			return this.type;
		}

		@Override
		public Raster getAutoUpdateInterval() {
			return this.autoUpdateInterval;
		}

		@Override
		public Integer getCustomViewIndex() {
			return this.customViewIndex;
		}

		public Map<TimelinePhase, Instant> getPhases() {
			return this.phases;
		}

		@Override
		public Instant getFrom() {
			return this.from;
		}

		@Override
		public Instant getTo() {
			// A null end means open-ended, resolved against the server's global range on each
			// call.
			if (this.to == null)
				return ServerDAO.getGlobalViewTimeRange().getTo();
			return this.to;
		}

		@Override
		public TimelinePhase getPhaseFrom() {
			return this.phaseFrom;
		}

		@Override
		public TimelinePhase getPhaseTo() {
			return this.phaseTo;
		}

		/**
		 * Realtime maps to the realtime range; timeline mode with a phase starts one nanosecond
		 * before the phase's start-of-day and ends at the end recorded in the phase map, or at the
		 * filter end for phases outside it; other cases use the overall bounds.
		 */
		@Override
		public TimeRange getTimeRange(TimelinePhase timelinePhase) {
			switch (this.type) {
				case RealtimeView:
					return TimeRange.REALTIME;
				case GlobalView_Date:
					return new TimeRange(getFrom(), getTo());
				case GlobalView_Timeline:
					if (timelinePhase == null)
						return new TimeRange(getFrom(), getTo());
					Instant phaseFrom = VirtualZone.INSTANCE.getStartOfDay(timelinePhase.getFrom()).minusNanos(1);
					Instant phaseTo = this.phases.get(timelinePhase);
					if (phaseTo == null)
						phaseTo = this.to;
					return new TimeRange(phaseFrom, phaseTo);
				default:
					return new TimeRange(getFrom(), getTo());
			}
		}

		@Override
		public String toString() {
			return String.format("%s <-> %s", getFrom(), getTo());
		}
	}

	/**
	 * Marker element for the day-interval choice in the timeline combo box, labeled from messages
	 * and shown with a fixed icon.
	 */
	private static class LocalDateTimeline implements UIModelElement {
		public static final URL DEFAULT_ICON = Resources.getResourceUrl("/icons/16x16/", "eclipse/waiting.gif");

		@Override
		public String toString() {
			return Messages.toolbar_TimeRangeFilterEditor_Day_Interval;
		}

		public String getIconUri() {
			return DEFAULT_ICON.toString();
		}
	}

	private static class AutoUpdateRaster {
		/**
		 * The first entry holds a null raster meaning never; it is followed by each Raster value
		 * of at least 30 seconds, in declaration order.
		 */
		public static final AutoUpdateRaster[] RASTERS = Stream.concat(Stream.of(new AutoUpdateRaster(null)), Arrays.stream(Raster.values()).filter(r -> r.toMilli() >= Raster.Second_30.toMilli()).map(r -> new AutoUpdateRaster(r))).toArray(l -> new AutoUpdateRaster[l]);
		private final Raster raster;

		public AutoUpdateRaster(Raster raster) {
			this.raster = raster;
		}

		public Raster getRaster() {
			return this.raster;
		}

		@Override
		public String toString() {
			return this.raster != null ? this.raster.toString() : Messages.toolbar_TimeRangeFilterEditor_Never;
		}

		/**
		 * Compares by identity, which matches enum constants; an unknown or null raster returns
		 * the first entry.
		 */
		public static AutoUpdateRaster find(Raster raster) {
			for (AutoUpdateRaster aur : RASTERS) {
				if (aur.getRaster() == raster)
					return aur;
			}
			return RASTERS[0];
		}
	}
}
