package de.selnenia.ewms.core.fx.charts.addons;

import de.selnenia.ewms.core.characteristic.Characteristic2D;
import de.selnenia.ewms.core.characteristic.Characteristic2DFunction;
import de.selnenia.ewms.core.characteristic.Characteristic2DFunctionChange;
import de.selnenia.ewms.core.characteristic.Characteristic2DInstance;
import de.selnenia.ewms.core.charts.Chart2D;
import de.selnenia.ewms.core.charts.viewprefs.AxisViewPrefs;
import de.selnenia.ewms.core.charts.viewprefs.Chart2DViewPrefs;
import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.characteristic.Characteristic2DDAO;
import de.selnenia.ewms.core.client.characteristic.Characteristic2DInstanceDAO;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.fx.Messages;
import de.selnenia.ewms.core.fx.charts.Chart2DView;
import de.selnenia.ewms.core.fx.charts.IChartViewAddon;
import de.selnenia.ewms.core.fx.charts.skins.Characteristic2DAddonSkin;
import de.selnenia.ewms.core.fx.charts.skins.Chart2DDrawData;
import de.selnenia.ewms.core.fx.charts.skins.XYChartViewSkin;
import de.selnenia.ewms.core.structure.StructureObject;
import de.selnenia.ewms.core.time.ITimeRangeFilter;
import de.selnenia.ui.formats.TimeFormatType;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Collection;
import java.util.Optional;
import java.util.TreeSet;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ObservableBooleanValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.image.ImageView;

import javax.inject.Inject;

/**
 * Addon to display characteristic curves onto a chart.
 */
public class Chart2DCharacteristicAddon implements IChartViewAddon<Characteristic2DDrawData> {

	private final Chart2DView chartView;

	/**
	 * store temporary changes here until saved. contains {@link Characteristic2DFunctionChange}s
	 */
	private final ObservableList<Characteristic2DFunctionChange> characteristicCurveChanges = FXCollections.observableArrayList();

	/**
	 * true while there are unsaved curve changes.
	 */
	private final ObservableBooleanValue hasChanges = Bindings.isNotEmpty(characteristicCurveChanges);

	/**
	 * the characteristic in the current model state.
	 */
	private Characteristic2DInstance characteristic2dInstance = null;

	/**
	 * the timestamp of the {@link Characteristic2DFunction} in {@link #characteristic2dInstance} to use for the current
	 * view.
	 */
	private Instant characteristicReferenceTimestamp = null;

	/**
	 * the last time range preferences sent to addon by
	 * {@link #loadDrawData(Chart2DViewPrefs, ITimeRangeFilter)}.
	 */
	private ITimeRangeFilter lastTimeRangePrefs = null;

	/**
	 * Create addon.
	 */
	@Inject
	public Chart2DCharacteristicAddon(final Chart2DView chartView) {
		// store controller
		this.chartView = chartView;
	}

	/**
	 * @return the {@link #characteristic2dInstance}
	 */
	public Characteristic2DInstance getCharacteristic2dInstance() {
		return characteristic2dInstance;
	}

	/**
	 * @return the characteristicCurveChanges
	 */
	public Collection<Characteristic2DFunctionChange> getCharacteristicCurveChanges() {
		return characteristicCurveChanges;
	}

	/**
	 * Add a characteristic curve change to {@link #characteristicCurveChanges}. If a change for same reference begin
	 * exists, it will be overwritten.
	 * 
	 * @param change the change.
	 */
	public void addCharacteristicCurveChange(final Characteristic2DFunctionChange change) {
		// replace old changes with identical reference begin
		for (int i = 0; i < characteristicCurveChanges.size(); i++) {
			final Characteristic2DFunctionChange oldChange = characteristicCurveChanges.get(i);
			
			// Matching is on the new begin of the stored change against the new begin of the
			// incoming one, so a later edit of the same curve replaces the earlier entry and only
			// one change per target begin is kept.
			if (oldChange.getNewBegin() != null && oldChange.getNewBegin().equals(change.getNewBegin())) {
				characteristicCurveChanges.set(i, new Characteristic2DFunctionChange(oldChange.getOldBegin(), change.getNewBegin(), change.getFunction()));
				
				// apply change so it will be in current instance
				if (!change.getFunction().isEmpty()) {
					// On replacement the instance is updated at once, so the view shows the newest
					// state without waiting for the save.
					characteristic2dInstance.putFunction(change.getNewBegin(), change.getFunction());
				} else {
					// An empty function marks a removal; on replacement the curve is removed at
					// the begin the old change had moved it to, not at the incoming change's old
					// begin.
					characteristic2dInstance.removeFunction(oldChange.getNewBegin());
				}
				
				return;
			}
		}
		
		// apply change so it will be in current instance
		characteristicCurveChanges.add(change);
		
		// Same rule as the replacement branch: a non-empty function is put at the new begin, an
		// empty one removes the curve at its old begin.
		if (!change.getFunction().isEmpty()) {
			characteristic2dInstance.putFunction(change.getNewBegin(), change.getFunction());
		} else {
			// A removal change carries a null new begin, so it cannot match an existing entry
			// above and is always appended here.
			characteristic2dInstance.removeFunction(change.getOldBegin());
		}
	}

	@Override
	public void installMenuItems(final ContextMenu contextMenu) {
		// create menu with characteristic series options (while model is not loaded, we dont't create this menu)
		final Menu characteristicMenu;
		if (getCharacteristic2dInstance() != null) {
			final Characteristic2D characteristic2D = getCharacteristic2dInstance().getCharacteristic();
			characteristicMenu =
					new Menu(chartView.getConfig().getCharacteristic2DSeries().getResultTitle(), new ImageView(Characteristic2D.DEFAULT_ICON.toString()));
			characteristicMenu.getItems().add(new MenuItem("<empty>"));
			// Items are rebuilt each time the menu opens, because the curves and the selected
			// timestamp can change between openings; the placeholder item is there only so the
			// submenu can be opened.
			characteristicMenu.setOnShowing(e -> {
				// clear the menu as all will change
				characteristicMenu.getItems().clear();

				// remembers whether one of the curves is the currently shown one
				Instant selectedCharacteristicTimestamp = null;

				// create a checkable item per single characteristic curve
				final TreeSet<Instant> beginTimestamps = new TreeSet<>(getCharacteristic2dInstance().getFunctionsBeginTimestamps());
				for (final Instant beginTs : beginTimestamps) {
					// ceiling of beginTs plus one nanosecond is the next strictly later begin, so
					// each curve is labelled with the range up to its successor; the last curve
					// has none and gets the open-ended "from" label.
					final Instant nextBeginTs = beginTimestamps.ceiling(beginTs.plusNanos(1));
					final String text = nextBeginTs != null
							? String.format(
									Messages.chart_addons_Characteristic2DAddon_curvetimerange,
									TimeFormatType.DateTimeHM.format(LocalDateTime.ofInstant(beginTs, ZoneId.systemDefault()))
									, TimeFormatType.DateTimeHM.format(LocalDateTime.ofInstant(nextBeginTs, ZoneId.systemDefault())))
							: String.format(
									Messages.chart_addons_Characteristic2DAddon_curvefrom,
									TimeFormatType.DateTimeHM.format(LocalDateTime.ofInstant(beginTs, ZoneId.systemDefault())));
					final CheckMenuItem item = new CheckMenuItem(text, new ImageView(Characteristic2DInstance.ENABLED_ICON.toString()));
					// The shown curve gets no action, since choosing it again would only reload
					// the same data.
					if (beginTs.equals(characteristicReferenceTimestamp)) {
						item.setSelected(true);
						selectedCharacteristicTimestamp = characteristicReferenceTimestamp;
					} else {
						item.setOnAction(event -> {
							characteristicReferenceTimestamp = beginTs;

							// reload data for the selected curve
							chartView.reloadData();
						});
					}
					characteristicMenu.getItems().add(item);
				}

				// add entry
				final MenuItem adjustPoints = new MenuItem(Messages.chart_addons_Characteristic2DAddon_adjustPoints);
				characteristicMenu.getItems().addAll(new SeparatorMenuItem(), adjustPoints);
				adjustPoints.setOnAction(event -> {
					// get current function and copy (because live manipulation would
					// permanently apply changes to draw data)
					Characteristic2DFunction function = getCharacteristic2dInstance().getFunction(characteristicReferenceTimestamp);
					if (function == null) {
						// No curve exists at the reference timestamp yet, so the dialog starts
						// from an empty function with the characteristic's units and the
						// instance's result bounds.
						function = new Characteristic2DFunction(characteristic2D.getInputMeasuringUnit()
								, characteristic2D.getOutputMeasuringUnit(), characteristic2dInstance.getResultInputValuesBounds()
								, characteristic2dInstance.getResultOutputValuesBounds());
					}
					// The dialog edits a copy because the original function is the one held by the
					// draw data; edits are applied only on APPLY.
					final Characteristic2DFunction functionCopy = function.copy();

					// get shown chart viewprefs for XAxis and YAxis of this
					// characteristic series to create dialog with same view settings
					final AxisViewPrefs xAxisPrefs = chartView.getViewPrefs().getXAxisViewPrefs();
					final AxisViewPrefs yAxisPrefs = chartView.getViewPrefs().getYAxisViewPrefs(chartView.getConfig().getCharacteristic2DSeries().getYAxis());

					// create a copy of curve and let user adjust it applying to
					// chart if he clicks "apply changes"
					// - also give native titles of axes
					final String xAxisTitle = chartView.getConfig().getLocalXAxisTitle();
					final String yAxisTitle = chartView.getConfig().getYAxes().stream()
							.filter(y -> y.equals(chartView.getConfig().getCharacteristic2DSeries().getYAxis())).findAny().get().getLocalTitle();
					final Characteristic2DAdjustCurveDialog dialog = new Characteristic2DAdjustCurveDialog(
							chartView.getScene().getWindow(), functionCopy, xAxisTitle, xAxisPrefs, yAxisTitle, yAxisPrefs);
					if (dialog.showAndWait().orElse(ButtonType.CANCEL) == ButtonType.APPLY) {
						final Chart2DDrawData drawData = chartView.getChartDrawData();
						final Characteristic2DDrawData c2ddd = new Characteristic2DDrawData();
						// Draw data is replaced before draw() so the adjusted curve appears
						// without a reload.
						c2ddd.setCharacteristic2DFunction(characteristicReferenceTimestamp, functionCopy);
						drawData.putAddonDrawData(this, c2ddd);

						// save change
						addCharacteristicCurveChange(new Characteristic2DFunctionChange(characteristicReferenceTimestamp, characteristicReferenceTimestamp, functionCopy));

						chartView.draw();
					}
				});

				// add entry
				final MenuItem newPoints = new MenuItem(Messages.chart_addons_Characteristic2DAddon_newcurve);
				characteristicMenu.getItems().addAll(new SeparatorMenuItem(), newPoints);
				newPoints.setOnAction(event -> {
					// let him choose timestamp
					final CharacteristicCurveBeginTimestampDialog referenceTimestampDialog = new CharacteristicCurveBeginTimestampDialog(
							chartView.getScene().getWindow()
							, getCharacteristic2dInstance().getFunctionsBeginTimestamps()
							, lastTimeRangePrefs.getTo()
							, lastTimeRangePrefs);
					if (referenceTimestampDialog.showAndWait().get() == ButtonType.OK) {
						characteristicReferenceTimestamp = referenceTimestampDialog.getBegin();

						// create new curve
						final Chart2DDrawData drawData = chartView.getChartDrawData();
						final Characteristic2DDrawData c2ddd = new Characteristic2DDrawData();
						// A new curve only changes the draw data and the reference timestamp;
						// nothing is added to the change list until the user adjusts and applies
						// points.
						c2ddd.setCharacteristic2DFunction(characteristicReferenceTimestamp
								, new Characteristic2DFunction(characteristic2D.getInputMeasuringUnit()
										, characteristic2D.getOutputMeasuringUnit(), characteristic2dInstance.getResultInputValuesBounds()
										, characteristic2dInstance.getResultOutputValuesBounds()));
						drawData.putAddonDrawData(this, c2ddd);
						chartView.draw();
					}
				});

				// add entry if a characteristic is selected
				if (selectedCharacteristicTimestamp != null) {
					final MenuItem changeTimestampItem =
							new MenuItem(Messages.chart_addons_Characteristic2DAddon_changebegin);
					characteristicMenu.getItems().add(changeTimestampItem);
					changeTimestampItem.setOnAction(event -> {
						// let him choose timestamp
						final CharacteristicCurveBeginTimestampDialog referenceTimestampDialog = new CharacteristicCurveBeginTimestampDialog(
								chartView.getScene().getWindow()
								, getCharacteristic2dInstance().getFunctionsBeginTimestamps()
								, characteristicReferenceTimestamp
								, lastTimeRangePrefs);
						if (referenceTimestampDialog.showAndWait().get() == ButtonType.OK) {
							// The function is read before removeFunction below, because afterwards
							// it is no longer found at the old begin.
							final Characteristic2DFunction function = getCharacteristic2dInstance().getFunction(characteristicReferenceTimestamp);

							// update change
							addCharacteristicCurveChange(new Characteristic2DFunctionChange(characteristicReferenceTimestamp
									, referenceTimestampDialog.getBegin(), function));

							// change instance
							getCharacteristic2dInstance().removeFunction(characteristicReferenceTimestamp);
							characteristicReferenceTimestamp = referenceTimestampDialog.getBegin();

							// update drawdata to reflect changes
							final Chart2DDrawData drawData = chartView.getChartDrawData();
							final Characteristic2DDrawData c2ddd = new Characteristic2DDrawData();
							c2ddd.setCharacteristic2DFunction(characteristicReferenceTimestamp, function);
							drawData.putAddonDrawData(this, c2ddd);
							chartView.draw();
						}
					});

					// removing a curve
					final MenuItem removeItem =
							new MenuItem(Messages.chart_addons_Characteristic2DAddon_removecurve);
					characteristicMenu.getItems().add(removeItem);
					removeItem.setOnAction(event -> {
						// ask user...
						final Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
						alert.initOwner(chartView.getScene().getWindow());
						alert.setContentText(Messages.chart_addons_Characteristic2DAddon_removeAlertText);
						if (alert.showAndWait().get() == ButtonType.OK) {
							// store change
							addCharacteristicCurveChange(new Characteristic2DFunctionChange(characteristicReferenceTimestamp, null
									, new Characteristic2DFunction(characteristic2D.getInputMeasuringUnit()
											, characteristic2D.getOutputMeasuringUnit(), characteristic2dInstance.getResultInputValuesBounds()
											, characteristic2dInstance.getResultOutputValuesBounds())));
							// The reference timestamp still names the removed curve here, since
							// the next-curve search below needs it as the lower bound.
							getCharacteristic2dInstance().removeFunction(characteristicReferenceTimestamp);

							// get next timestamp...
							final Instant nextTimestamp = getCharacteristic2dInstance().getFunctionsBeginTimestamps().stream()
									.filter(ts -> ts.isAfter(characteristicReferenceTimestamp)).findFirst().orElse(null);

							// ...and show it
							characteristicReferenceTimestamp = nextTimestamp != null ? nextTimestamp : lastTimeRangePrefs.getTo();
							
							// update drawdata to reflect changes
							final Chart2DDrawData drawData = chartView.getChartDrawData();
							final Characteristic2DDrawData c2ddd = new Characteristic2DDrawData();
							c2ddd.setCharacteristic2DFunction(characteristicReferenceTimestamp
									, nextTimestamp != null ? getCharacteristic2dInstance().getFunction(nextTimestamp)
											: new Characteristic2DFunction(characteristic2D.getInputMeasuringUnit()
													, characteristic2D.getOutputMeasuringUnit()
													, characteristic2dInstance.getResultInputValuesBounds()
													, characteristic2dInstance.getResultOutputValuesBounds()));
							drawData.putAddonDrawData(this, c2ddd);
							chartView.draw();
						}
					});
				}
			});
		} else {
			characteristicMenu = null;
		}

		// add menu items in context menu, if items created
		if (characteristicMenu != null) {
			// install characteristic menu items after the menu item to clear
			// local preferences
			final Optional<MenuItem> clearPreferencesItem = contextMenu.getItems().stream()
					.filter(i -> "chart.menuitem.clearpreferences".equals(i.getId())).findAny();
			clearPreferencesItem.ifPresent(cpi -> {
				final int index = contextMenu.getItems().indexOf(cpi);
				// Separator and menu go straight after the clear-preferences item, in that order.
				contextMenu.getItems().add(index + 1, new SeparatorMenuItem());
				contextMenu.getItems().add(index + 2, characteristicMenu);
			});
		}
	}

	@Override
	public void loadStaticModel(final Transaction trx, final Chart2D config, final StructureObject structureObject) {
		// Without a characteristic series the instance stays null, and loadDrawData then returns
		// empty draw data.
		if (config.getCharacteristic2DSeries() != null) {
			// store current characteristic instance
			characteristic2dInstance = Characteristic2DInstanceDAO.get(trx
					, config.getCharacteristic2DSeries().getCharacteristic(), structureObject);

			// when loaded, set characteristic from config
			if (characteristic2dInstance != null) {
				// The characteristic from the configuration is attached to the loaded instance;
				// loadDrawData later replaces it with a fresh copy from the database.
				characteristic2dInstance.setCharacteristic(config.getCharacteristic2DSeries().getCharacteristic());
			}
		}
	}

	@Override
	public Characteristic2DDrawData loadDrawData(final Chart2DViewPrefs chartViewPrefs, final ITimeRangeFilter timeRangeFilter) {
		// default behaviour
		final Characteristic2DDrawData dd = new Characteristic2DDrawData();
		if (characteristic2dInstance != null) {
			// initialize with reference timestamp = end of the time range
			if (characteristicReferenceTimestamp == null) {
				// Set only once; afterwards the user's choice in the menu is kept across reloads.
				// Example: a range ending at 12:00 with curves beginning at 08:00 and 14:00
				// selects the 08:00 curve if getCurrentFunctionTimestamp returns the latest begin
				// at or before 12:00.
				characteristicReferenceTimestamp = timeRangeFilter.getTo();
			}

			// reload instance with functions to modify them or change the whole instance and save
			// later.
			final Transaction trx = Transactions.begin();
			try {
				// reload instance (unless unsaved changes are pending) and its characteristic
				if (characteristicCurveChanges.isEmpty()) {
					characteristic2dInstance = Characteristic2DInstanceDAO.get(trx, characteristic2dInstance.getId().intValue());
				}
				characteristic2dInstance.setCharacteristic(Characteristic2DDAO.get(trx, characteristic2dInstance.getCharacteristic().getId()));
				
				// store drawdata
				final Instant originalTimestamp = characteristic2dInstance.getCurrentFunctionTimestamp(characteristicReferenceTimestamp);
				if (originalTimestamp != null) {
					dd.setCharacteristic2DFunction(originalTimestamp, characteristic2dInstance.getFunction(originalTimestamp));
					characteristicReferenceTimestamp = originalTimestamp;
				} else {
					// no curve valid at the reference timestamp: use empty function with
					// same measuring units and the instance's result bounds.
					final Characteristic2D characteristic2D = characteristic2dInstance.getCharacteristic();
					// The reference timestamp keeps its value here, so a new curve created for
					// this view starts at the end of the time range.
					dd.setCharacteristic2DFunction(characteristicReferenceTimestamp, new Characteristic2DFunction(characteristic2D.getInputMeasuringUnit()
							, characteristic2D.getOutputMeasuringUnit(), characteristic2dInstance.getResultInputValuesBounds()
							, characteristic2dInstance.getResultOutputValuesBounds()));
				}
				
				// store last time range prefs for the dialogs
				lastTimeRangePrefs = timeRangeFilter;
			} finally {
				// close transaction
				Transactions.close(trx);
			}
		}
		return dd;
	}

	/**
	 * @return property bound to changes.
	 */
	@Override
	public ObservableBooleanValue hasChangedProperty() {
		return hasChanges;
	}

	@Override
	public void saveChanges(final Transaction trx) throws DAOOperationException {
		// save only if there are changes to save
		if (characteristic2dInstance != null && !characteristicCurveChanges.isEmpty()) {
			Characteristic2DInstanceDAO.applyCurveValuesChanges(trx, characteristic2dInstance, characteristicCurveChanges.toArray(new Characteristic2DFunctionChange[0]));
		}
	}

	@Override
	public void resetChanges() {
		// Clearing the list makes hasChanges false; curves already applied to the instance stay
		// until the next reload.
		characteristicCurveChanges.clear();
	}

	@Override
	public Characteristic2DAddonSkin createSkin(final XYChartViewSkin chartViewSkin) {
		return new Characteristic2DAddonSkin(this, chartViewSkin);
	}

}
