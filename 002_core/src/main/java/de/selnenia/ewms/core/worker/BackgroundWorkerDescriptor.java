/*
 * Holds a snapshot of an AbstractWorker's identity, state and timing figures as JavaFX properties,
 * for display as a UI model element. The copying constructor reads each worker getter once, so the
 * properties do not follow later changes to the worker; a new descriptor must be built to refresh
 * them. The no-argument constructor leaves every property unset, to be filled through the setters.
 * The icon for an entry comes from its state.
 */
package de.selnenia.ewms.core.worker;

import de.selnenia.ui.model.UIModelElement;

import java.time.Duration;
import java.time.Instant;

import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class BackgroundWorkerDescriptor implements UIModelElement {

	public static final String DAO_NAMESPACE = "background_worker";

	/**
	 * ID des Workers
	 */
	private final StringProperty id = new SimpleStringProperty();

	/**
	 * Name des Workers
	 */
	private final StringProperty name = new SimpleStringProperty();

	/**
	 * Ausführungsstatus des Workers
	 */
	private final ObjectProperty<WorkerState> state = new SimpleObjectProperty<>();

	/**
	 * <code>Instant</code> der letzten Ausführung
	 */
	private final ObjectProperty<Instant> lastExecution = new SimpleObjectProperty<>();

	/**
	 * Dauer der letzten Ausführung
	 */
	private final ObjectProperty<Long> lastExecutionDuration = new SimpleObjectProperty<>();

	/**
	 * Ergebnis der letzten Ausführung
	 */
	private final ObjectProperty<ExecutionResult> lastExecutionResult = new SimpleObjectProperty<>();

	/**
	 * <code>Instant</code> Zeitpunkt der nächsten Ausführung
	 */
	private final ObjectProperty<Instant> nextExecution = new SimpleObjectProperty<>();

	/**
	 * Anzahl der Ausführungen
	 */
	private final LongProperty executionCounter = new SimpleLongProperty();

	/**
	 * Gesamt-Lebensdauer des Workers
	 */
	private final ObjectProperty<Duration> totalAge = new SimpleObjectProperty<>();

	/**
	 * Verbrauchte Zeit für die Arbeit
	 */
	private final ObjectProperty<Duration> totalUtilization = new SimpleObjectProperty<>();

	/**
	 * Leaves every object property null and the counter at 0, so getIconUri returns null until a
	 * state is set.
	 */
	public BackgroundWorkerDescriptor() {
	}

	public BackgroundWorkerDescriptor(AbstractWorker worker) {
		setId(worker.getId());
		setName(worker.getName());
		setState(worker.getState());
		// Worker times are epoch milliseconds; a worker that has not run yet reports 0, which
		// becomes the epoch instant rather than null.
		setLastExecution(Instant.ofEpochMilli(worker.getLastExecution()));
		// Copied unchanged, so the value is in nanoseconds as the worker measured it.
		setLastExecutionDuration(worker.getLastExecutionDuration());
		setLastExecutionResult(worker.getLastExecutionResult());
		// Same conversion as lastExecution; the worker resets this value to 0 on each start.
		setNextExecution(Instant.ofEpochMilli(worker.getNextExecution()));
		setExecutionCounter(worker.getExecutionCounter());
		// The age is computed during this call, so it stays fixed at the moment the descriptor was
		// built.
		setTotalAge(worker.getTotalAge());
		// The worker's running total, which includes time spent in canDoWork.
		setTotalUtilization(worker.getTotalUtilization());
	}

	public StringProperty idProperty() {
		return id;
	}

	public String getId() {
		return idProperty().get();
	}

	public void setId(String id) {
		idProperty().set(id);
	}

	public StringProperty nameProperty() {
		return name;
	}

	public String getName() {
		return nameProperty().get();
	}

	public void setName(String name) {
		nameProperty().set(name);
	}

	public ObjectProperty<WorkerState> stateProperty() {
		return state;
	}

	public WorkerState getState() {
		return stateProperty().get();
	}

	public void setState(WorkerState state) {
		stateProperty().set(state);
	}

	public ObjectProperty<Instant> lastExecutionProperty() {
		return lastExecution;
	}

	public Instant getLastExecution() {
		return lastExecutionProperty().get();
	}

	public void setLastExecution(Instant lastExecution) {
		lastExecutionProperty().set(lastExecution);
	}

	public ObjectProperty<Long> lastExecutionDurationProperty() {
		return lastExecutionDuration;
	}

	/**
	 * Boxed Long, so it is null for a descriptor built empty and never set.
	 */
	public Long getLastExecutionDuration() {
		return lastExecutionDurationProperty().get();
	}

	public void setLastExecutionDuration(Long lastExecutionDuration) {
		lastExecutionDurationProperty().set(lastExecutionDuration);
	}

	public ObjectProperty<ExecutionResult> lastExecutionResultProperty() {
		return lastExecutionResult;
	}

	public ExecutionResult getLastExecutionResult() {
		return lastExecutionResultProperty().get();
	}

	public void setLastExecutionResult(ExecutionResult lastExecutionResult) {
		lastExecutionResultProperty().set(lastExecutionResult);
	}

	public ObjectProperty<Instant> nextExecutionProperty() {
		return nextExecution;
	}

	public Instant getNextExecution() {
		return nextExecutionProperty().get();
	}

	public void setNextExecution(Instant nextExecution) {
		nextExecutionProperty().set(nextExecution);
	}

	public LongProperty executionCounterProperty() {
		return executionCounter;
	}

	public long getExecutionCounter() {
		return executionCounterProperty().get();
	}

	public void setExecutionCounter(long executionCounter) {
		executionCounterProperty().set(executionCounter);
	}

	public ObjectProperty<Duration> totalAgeProperty() {
		return totalAge;
	}

	public Duration getTotalAge() {
		return totalAgeProperty().get();
	}

	public void setTotalAge(Duration totalAge) {
		totalAgeProperty().set(totalAge);
	}

	public ObjectProperty<Duration> totalUtilizationProperty() {
		return totalUtilization;
	}

	public Duration getTotalUtilization() {
		return totalUtilizationProperty().get();
	}

	public void setTotalUtilization(Duration totalUtilizarion) {
		totalUtilizationProperty().set(totalUtilizarion);
	}

	@Override
	public String toString() {
		// Returns null for a descriptor whose name was never set.
		return getName();
	}

	@Override
	public String getIconUri() {

		// Covers the empty-constructor case, where no state has been set yet.
		if (getState() == null) {
			return null;
		}

		return getState().getIconUri();
	}
}
