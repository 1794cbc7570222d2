/*
 * Asks for a count, then on a background thread resolves every instance of two role variables and
 * loops over the newest raster slices. Each pass generates sine-shaped values for the slice and
 * appends them, imports predicted values for the following 48 hours, reads the slice back and
 * prints any invalid value. Pass durations go into a 2 ms histogram that is printed every 20
 * counted passes.
 */
package de.selnenia.ewms.engin.gui.tools.handlers.test;

import de.selnenia.ewms.core.client.Transactions;
import de.selnenia.ewms.core.client.measurements.MeasurementsDAO;
import de.selnenia.ewms.core.client.variable.VariableInstanceDAO;
import de.selnenia.ewms.core.client.variable.VariableRoleDAO;
import de.selnenia.ewms.core.db.DAOOperationException;
import de.selnenia.ewms.core.db.Transaction;
import de.selnenia.ewms.core.exceptions.IllegalConfigException;
import de.selnenia.ewms.core.rawvalues.RawValuesViewType;
import de.selnenia.ewms.core.time.Raster;
import de.selnenia.ewms.core.variable.Variable;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.value.GetValuesRequest;
import de.selnenia.ewms.core.variable.value.IVarValue;
import de.selnenia.ewms.core.variable.value.IVarValuesCollection;
import de.selnenia.ewms.core.variable.value.MeasuredValue;
import de.selnenia.ewms.core.variable.value.VarInstanceMeasuredValuesMap;
import de.selnenia.ewms.core.variable.value.VarInstanceValuesCollectionMap;
import de.selnenia.ewms.core.virtualtime.ComplexRaster;

import java.time.Instant;
import java.util.Arrays;
import java.util.Optional;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.TextInputDialog;

import lombok.SneakyThrows;

import org.controlsfx.dialog.ExceptionDialog;
import org.eclipse.e4.core.di.annotations.Execute;

// Test script: repeatedly generates, appends and reads back example U/I measured values.
public class ImportExampleData {
	@Execute
	public void execute() throws DAOOperationException {
		TextInputDialog dialog = new TextInputDialog("Count");
		dialog.setTitle("Instances");
		dialog.setHeaderText("Instances");

		Optional<String> result = dialog.showAndWait();
		// Cancelling the dialog gives an empty result and returns before any thread starts.
		if (!result.isPresent())
			return;

		result.ifPresent(name -> System.out.println("Nodes count: " + name));

		// The load loop runs off the FX thread, so it cannot block the UI; dialogs from it go
		// through Platform.runLater.
		Thread t = new Thread(() -> {
			// Histogram of pass durations: index = execTime / 2, so 37 ms lands in slot 18, and
			// slot 100 collects everything from 200 ms up.
			int[] timeArray = new int[101];
			long totalGenerateMs = 0;
			long totalImportMs = 0;
			int counter = 0;
			// Load all instances of U and I.
			VariableInstance[] instancesU;
			VariableInstance[] instancesI;

			// The transaction only serves the variable and instance lookups, and finally closes it
			// whether they succeed or fail, before the loop begins.
			Transaction trx = Transactions.begin();

			try {

				Variable varU = VariableRoleDAO.getUniqueVariable(trx, "com.eos.guwplus.core.roles.variables.NX_U");
				Variable varI = VariableRoleDAO.getUniqueVariable(trx, "com.eos.guwplus.core.roles.variables.NX_I");

				instancesU = VariableInstanceDAO.getAll(trx, varU);
				instancesI = VariableInstanceDAO.getAll(trx, varI);

				VariableRoleDAO.getVariableInstance(trx, "com.eos.guwplus.core.roles.variables.NX_U", "nd11");

			} catch (IllegalConfigException exc) {
				// A configuration error is shown on the FX thread and ends the thread without
				// running the loop.
				Platform.runLater(() -> {
					ExceptionDialog dlg = new ExceptionDialog(exc);
					dlg.show();
				});
				return;
			} finally {
				Transactions.close(trx);
			}

			Raster raster = Raster.Milli_200;

			long now = Instant.now().toEpochMilli();
			long from = raster.getRasterBegin(now - Raster.Hour.toMilli() * 2);
			long to = raster.getRasterEnd(now);

			System.err.println("Init Done");

			// The first slice starts one Milli_200 step before now, aligned to the raster begin.
			long fromTs = raster.getRasterBegin(Instant.now().toEpochMilli() - Raster.Milli_200.toMilli());
			// counter grows only on passes that reach the statistics step, so waiting or failing
			// passes do not count toward the 3000001 passes.
			while (counter <= 3000000) {
				try {
					Raster rasterStep = raster;

					long startTs = Instant.now().toEpochMilli();

					long toTs = raster.getRasterEnd(startTs);

					// Retries in 1 ms steps until the raster end of the current time moves past
					// fromTs, so the slice holds at least one step.
					if (fromTs == toTs) {
						// Der Zeitbereich ist noch zu schmal
						Thread.sleep(1);
						continue;
					}

					// Values use the loop raster as step, one per step ending in (fromTs, toTs];
					// fromTs=1000, toTs=1400 with a 200 ms step gives 1000–1200 and 1200–1400.
					Object request = createMVAppendRequest(rasterStep, fromTs, toTs, instancesU, instancesI);

					long ts = Instant.now().toEpochMilli();
					totalGenerateMs += ts - startTs;

					if (request instanceof VarInstanceMeasuredValuesMap)
						MeasurementsDAO.appendMeasuredValues((VarInstanceMeasuredValuesMap) request, true);
					else
						MeasurementsDAO.appendMeasuredValues((VarInstanceValuesCollectionMap) request, true);

					// Predicted values start at toTs and span 48 Raster.Hour units in Second_10
					// steps, and they are re-imported on every pass.
					VarInstanceMeasuredValuesMap futureImportRequest = createMVAppendRequest(Raster.Second_10, toTs, toTs + Raster.Hour.toMilli() * 48, instancesU, instancesI);
					MeasurementsDAO.importPredictedMeasuredValues(futureImportRequest);

					// Read the values to raster
					GetValuesRequest readRequest = new GetValuesRequest(RawValuesViewType.RealtimeView, null, fromTs, toTs, ComplexRaster.of(raster));

					Arrays.stream(instancesU).forEach(u -> readRequest.addInstance(u.getId()));
					Arrays.stream(instancesI).forEach(i -> readRequest.addInstance(i.getId()));

					IVarValuesCollection[] resultValues = VariableInstanceDAO.getVarValues(readRequest);

					// Only invalid values are reported; the read result is otherwise dropped.
					for (IVarValuesCollection collection : resultValues) {
						for (IVarValue val : collection) {
							if (!val.isValid()) {
								System.err.println("Error: " + val);
							}
						}
					}

					VariableInstanceDAO.getDVals(readRequest);

					// execTime spans the append, the predicted import and both reads, but not
					// generation.
					long endTs = Instant.now().toEpochMilli();

					long execTime = (endTs - ts);
					totalImportMs += execTime;

					// The next slice begins at the later of toTs and 500 ms before now, so a slow
					// pass skips old slots instead of replaying them: toTs=10000, endTs=11200
					// gives max(10000, 10700) = 10700 before alignment.
					fromTs = raster.getRasterBegin(Math.max(toTs, endTs - Raster.Milli_500.toMilli()));

					int timeArrayIndex = Math.min((int) (execTime / 2), timeArray.length - 1);
					timeArray[timeArrayIndex]++;

					// Sleeps until the end of the current raster slot, raised to 1 ms when that is
					// zero.
					long sleepMs = raster.getRasterEnd(endTs) - endTs;

					if (sleepMs == 0)
						sleepMs = 1;

					counter++;
					if (counter % 20 == 0) {

						StringBuilder text = new StringBuilder("\r\n");
						// Averages use integer division over counted passes only.
						text.append(String.format("Avg execution Time: %dms. Avg generate Time: %dms\r\n", (int) (totalImportMs / counter), (int) (totalGenerateMs / counter)));
						text.append(String.format("Timespread for %d iterations:\r\n", counter));

						// Trailing empty buckets are trimmed, so columns stop at the slowest
						// duration seen.
						int contentLength = timeArray.length;
						for (int i = timeArray.length - 1; i >= 0; i--) {
							if (timeArray[i] != 0)
								break;
							contentLength--;
						}

						for (int i = 0; i < contentLength; i++) {
							// Column i is labelled with its upper bound (i + 1) * 2 ms; only slot
							// 100 gets the overflow label.
							if (i < 100)
								text.append(String.format("\t%dms", (i + 1) * 2));
							else
								text.append("\t> 200ms");
						}
						text.append("\r\n");

						for (int i = 0; i < contentLength; i++) {
							text.append(String.format("\t%d", timeArray[i]));
						}

						System.out.println(text);
					}

					Thread.sleep(sleepMs);
				}

				catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Completion is shown on the FX thread once counter exceeds 3000000.
			Platform.runLater(() -> {
				Alert alert = new Alert(Alert.AlertType.INFORMATION);
				alert.setContentText("Done");
				alert.showAndWait();
			});
		});

		t.start();
	}

	@SneakyThrows
	private VarInstanceMeasuredValuesMap createMVAppendRequest(Raster stepRaster, long from, long to, VariableInstance[] instancesU, VariableInstance[] instancesI) throws DAOOperationException, InterruptedException {
		VarInstanceMeasuredValuesMap request = new VarInstanceMeasuredValuesMap();

		for (int i = 0; i < instancesU.length; i++) {
			VariableInstance instanceU = instancesU[i];
			VariableInstance instanceI = instancesI[i];

			long step = stepRaster.toMilli();
			try (IVarValuesCollection values = new IVarValuesCollection()) {

				double valU = 220;
				for (long endTs = from + step; endTs <= to; endTs += step) {
					// With 10 minutes as 600000 ms, i=1 and endTs % 600000 = 150000 give 30 +
					// 150000·360/600000 = 120 degrees.
					double angle = (i * 30 + (endTs % (Raster.Minute_1.toMilli() * 10)) * 360.0 / (Raster.Minute_1.toMilli() * 10));
					double mvVal = valU + Math.sin(angle * Math.PI / 180.) * 10.0 + Math.random() - .5;
					MeasuredValue mv = new MeasuredValue(endTs - step, endTs, mvVal, 1.0);
					values.add(mv);
				}

				values.close();
				// The request keeps a new MeasuredValue array built from the stream, not the
				// collection itself.
				request.put(instanceU, values.stream().toArray(l -> new MeasuredValue[l]));
			}

			try (IVarValuesCollection values = new IVarValuesCollection()) {
				double valI = 300;
				for (long endTs = from + step; endTs <= to; endTs += step) {
					double angle = (i * 23 + (endTs % (Raster.Minute_1.toMilli() * 27)) * 360.0 / (Raster.Minute_1.toMilli() * 27));
					double mvVal = valI + Math.sin(angle * Math.PI / 180.) * 50.0 + Math.random() - .5;
					MeasuredValue mv = new MeasuredValue(endTs - step, endTs, mvVal, 1.0);
					values.add(mv);
				}

				values.close();
				request.put(instanceI, values.stream().toArray(l -> new MeasuredValue[l]));
			}
		}

		return request;
	}

	/**
	 * Builds the same series as createMVAppendRequest, but maps each instance to its
	 * IVarValuesCollection instead of an array.
	 */
	@SneakyThrows
	private VarInstanceValuesCollectionMap createVCAppendRequest(Raster stepRaster, long from, long to, VariableInstance[] instancesU, VariableInstance[] instancesI) {
		VarInstanceValuesCollectionMap request = new VarInstanceValuesCollectionMap();

		for (int i = 0; i < instancesU.length; i++) {
			VariableInstance instanceU = instancesU[i];
			VariableInstance instanceI = instancesI[i];

			long step = stepRaster.toMilli();
			try (IVarValuesCollection values = new IVarValuesCollection()) {

				double valU = 220;
				for (long endTs = from + step; endTs <= to; endTs += step) {
					double angle = (i * 30 + (endTs % (Raster.Minute_1.toMilli() * 10)) * 360.0 / (Raster.Minute_1.toMilli() * 10));
					double mvVal = valU + Math.sin(angle * Math.PI / 180.) * 10.0 + Math.random() - .5;
					MeasuredValue mv = new MeasuredValue(endTs - step, endTs, mvVal, 1.0);
					values.add(mv);
				}

				request.put(instanceU, values);
			}

			try (IVarValuesCollection values = new IVarValuesCollection()) {
				double valI = 300;
				for (long endTs = from + step; endTs <= to; endTs += step) {
					double angle = (i * 23 + (endTs % (Raster.Minute_1.toMilli() * 27)) * 360.0 / (Raster.Minute_1.toMilli() * 27));
					double mvVal = valI + Math.sin(angle * Math.PI / 180.) * 50.0 + Math.random() - .5;
					MeasuredValue mv = new MeasuredValue(endTs - step, endTs, mvVal, 1.0);
					values.add(mv);
				}

				request.put(instanceI, values);
			}
		}

		return request;
	}

}
