/*
 * Puts a toolbar toggle button that opens a time-range filter pop-over, and publishes the chosen
 * ITimeRangeFilter into the application context. The pop-over, button and label are static, so
 * every instance of this part shares them. Opening the pop-over loads the user's stored filter
 * preferences and builds a TimeRangeFilterEditor whose callback is applyFilter. applyFilter stores
 * the filter in the context, and the injected updateLabels method then redraws the button label. A
 * Timeline can re-read the preferences on a fixed interval and publish a fresh filter, which
 * drives the same label refresh.
 */
package de.selnenia.ewms.gui.toolbar;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.preferences.ServerDAO;
import de.selnenia.ewms.core.client.rawvalues.RawValuesViewDAO;
import de.selnenia.ewms.core.client.time.TimeRangeFilterPreferenceDAO;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.rawvalues.RawValuesViewDescriptor;
import de.selnenia.ewms.core.rawvalues.RawValuesViewType;
import de.selnenia.ewms.core.time.ITimeRangeFilter;
import de.selnenia.ewms.core.time.TimeRangeFilterPreference;
import de.selnenia.ewms.core.time.TimeRangeFilterType;
import de.selnenia.ewms.core.virtualtime.VirtualZone;
import de.selnenia.ewms.gui.Messages;

import java.time.OffsetDateTime;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.util.Duration;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.controlsfx.control.PopOver;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.fx.core.ThreadSynchronize;

public class TimeFilterPart {

	private final static PopOver popOverFilter = TimeFilterPart.createPopOver();

	private final static RangeValuesLabel rangeValuesLabel = new RangeValuesLabel(true);

	private final static Region toggleButtonGraphic = new Region();

	private final static Node toggleButtonNode = new HBox(5, TimeFilterPart.toggleButtonGraphic, TimeFilterPart.rangeValuesLabel);

	private final static ToggleButton showFilterButton = new ToggleButton(null, TimeFilterPart.toggleButtonNode);

	@Inject
	private MApplication app;

	/**
	 * Periodic auto-update timer for this instance; null while no auto-update runs.
	 */
	private Timeline timeline;

	@PostConstruct
	public void createGui(Group group, Scene scene, ThreadSynchronize sync) {

		TimeFilterPart.toggleButtonGraphic.getStyleClass().add("toggle-button-imageview");
		TimeFilterPart.toggleButtonNode.getStyleClass().add("toggle-button-content");

		HBox hbox = new HBox(10);
		hbox.getChildren().addAll(TimeFilterPart.showFilterButton);

		// The isShowing checks stop this listener and the showing listener below from
		// re-triggering each other when one updates the other.
		TimeFilterPart.showFilterButton.selectedProperty().addListener((v, o, n) -> {
			if (n && !TimeFilterPart.popOverFilter.isShowing())
				TimeFilterPart.popOverFilter.show(TimeFilterPart.showFilterButton);
			else if (!n && TimeFilterPart.popOverFilter.isShowing())
				TimeFilterPart.popOverFilter.hide();
		});

		TimeFilterPart.popOverFilter.showingProperty().addListener((v, o, n) -> TimeFilterPart.showFilterButton.setSelected(n));

		// Losing focus on the hosting group closes the pop-over, and the showing listener then
		// deselects the button.
		group.focusedProperty().addListener((v, o, n) -> {
			if (!n)
				TimeFilterPart.popOverFilter.hide();
		});

		group.getChildren().add(hbox);

		// The editor is rebuilt on every opening, so it always starts from the preferences
		// currently stored.
		TimeFilterPart.popOverFilter.setOnShowing(eh -> {

			Transaction trx = Transactions.begin();
			TimeRangeFilterPreference timeRangeFilterPrefs = null;
			try {
				timeRangeFilterPrefs = TimeRangeFilterPreferenceDAO.getUserPreferences(trx);
			} finally {
				Transactions.close(trx);
			}

			// If no preferences are stored yet, the editor starts from a default
			// TimeRangeFilterPreference.
			if (timeRangeFilterPrefs == null)
				timeRangeFilterPrefs = new TimeRangeFilterPreference();

			TimeFilterPart.popOverFilter.setContentNode(
					new TimeRangeFilterEditor(scene.getWindow(), sync, timeRangeFilterPrefs, this::applyFilter));

		});

	}

	// setzt den Filter und startet ggf. die automatische Aktualisierung
	private void applyFilter(ITimeRangeFilter timeRangeFilter) {

		// Any running auto-update is stopped first, so at most one timeline refreshes the context.
		if (this.timeline != null) {
			this.timeline.stop();
			this.timeline = null;
		}

		// CustomView filters never auto-update, even when they carry an interval.
		if (timeRangeFilter.getType() != TimeRangeFilterType.CustomView && timeRangeFilter.getAutoUpdateInterval() != null) {
			this.initAutoUpdateTimeline(timeRangeFilter);
		}

		// pushe an context das ITimeRangeFilter => filter
		this.app.getContext().set(ITimeRangeFilter.class, timeRangeFilter);

	}

	private void initAutoUpdateTimeline(ITimeRangeFilter timeRangeFilter) {
		if (this.timeline != null) {
			this.timeline.stop();
		}

		// Each tick reloads the preferences in its own transaction and publishes a new filter
		// built from them, rather than reusing the captured filter. For example, an interval of 30
		// seconds gives a KeyFrame of 30000 ms.
		this.timeline = new Timeline(new KeyFrame(Duration.millis(timeRangeFilter.getAutoUpdateInterval().toMilli()), ae -> {

			if (timeRangeFilter.getType() == TimeRangeFilterType.CustomView)
				return;

			Transaction trx = Transactions.begin();
			try {
				this.app.getContext().set(ITimeRangeFilter.class,
						TimeRangeFilterEditor.createFilter(TimeRangeFilterPreferenceDAO.getUserPreferences(trx)));
			} finally {
				Transactions.close(trx);
			}

		}));
		// With INDEFINITE the frame repeats until applyFilter stops the timeline.
		this.timeline.setCycleCount(Animation.INDEFINITE);
		this.timeline.play();
	}

	@Inject
	private void updateLabels(@Optional ITimeRangeFilter timeRangeFilter) {

		if (timeRangeFilter == null) {
			TimeFilterPart.rangeValuesLabel.updateLabels("Select Time");
			return;
		}

		TimeRangeFilterType type = timeRangeFilter.getType();
		Integer customViewIndex = timeRangeFilter.getCustomViewIndex();

		switch (type) {

		case RealtimeView:
			TimeFilterPart.rangeValuesLabel.updateLabels(Messages.toolbar_Real_Time_Values);
			break;

		case GlobalView_Date:
		case GlobalView_Timeline:

			OffsetDateTime from = VirtualZone.INSTANCE.getOffsetDateTime(timeRangeFilter.getFrom());

			OffsetDateTime to;
			if (timeRangeFilter.getTo() != null)
				to = VirtualZone.INSTANCE.getOffsetDateTime(timeRangeFilter.getTo()).minusNanos(1);
			else
				to = VirtualZone.INSTANCE.getOffsetDateTime(ServerDAO.getGlobalViewTimeRange().getTo().minusNanos(1));

			if (type == TimeRangeFilterType.GlobalView_Date)
				TimeFilterPart.rangeValuesLabel.updateLabels(from.toLocalDate(), to.toLocalDate());
			else
				TimeFilterPart.rangeValuesLabel.updateLabels(timeRangeFilter.getPhaseFrom(), from.toLocalDate(),
						timeRangeFilter.getPhaseTo(), to.toLocalDate());
			break;

		case CustomView:
			// Bezeichnung der Custom View per customViewIndex holen
			RawValuesViewDescriptor customView = RawValuesViewDAO.getView(RawValuesViewType.CustomView, customViewIndex);
			TimeFilterPart.rangeValuesLabel.updateLabels(customView.toString());
			break;
		}

		// A RealtimeView filter with an interval that reaches the context while no timeline runs
		// starts auto-update here as well.
		if (this.timeline == null && timeRangeFilter.getType() == TimeRangeFilterType.RealtimeView
				&& timeRangeFilter.getAutoUpdateInterval() != null) {
			this.initAutoUpdateTimeline(timeRangeFilter);
		}
	}

	/**
	 * The pop-over can be detached, closes on Escape, hides automatically and points its arrow
	 * from the top right.
	 */
	private static PopOver createPopOver() {
		PopOver popOverFilter = new PopOver();
		popOverFilter.setTitle(Messages.toolbar_TimeFilterPart_Filteroptions); // title

		popOverFilter.setDetachable(true);

		popOverFilter.setHideOnEscape(true);

		popOverFilter.setArrowLocation(PopOver.ArrowLocation.TOP_RIGHT);

		popOverFilter.setAutoHide(true);

		return popOverFilter;
	}

}
