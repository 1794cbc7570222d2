/*
 * Reacts to new current values by checking every observed event's fire-when expression against
 * each changed instance it watches. Events without active actions are skipped. For the others, the
 * expression is evaluated once per changed instance with that value bound as "x" over one realtime
 * raster period. If any instance fires, the event's active actions run asynchronously on a shared
 * thread pool, each receiving the same map of fired instances and their values.
 */
package de.selnenia.ewms.server.events;

import de.selnenia.ewms.core.events.Event;
import de.selnenia.ewms.core.events.EventAction;
import de.selnenia.ewms.core.lang.ScriptParser;
import de.selnenia.ewms.core.time.Raster;
import de.selnenia.ewms.core.time.TsInterval;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.calculated.FormulaNode;
import de.selnenia.ewms.core.variable.value.IVarValue;
import de.selnenia.ewms.core.variable.value.IVarValuesCollection;
import de.selnenia.ewms.server.Server;
import de.selnenia.ewms.server.bundle.Activator;
import de.selnenia.ewms.server.cache.EventsCache;
import de.selnenia.ewms.server.calculated.FormulaEvaluator;
import de.selnenia.ewms.server.model.IEventActionJob;
import de.selnenia.ewms.server.model.ILastValuesChangedListener;
import de.selnenia.ui.thread.NamedThreadFactory;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.eclipse.fx.core.log.Logger;

public class CurrentValuesChangeListener implements
		ILastValuesChangedListener {

	private static final Logger logger = Activator.getLoggerFactory()
			.createLogger(CurrentValuesChangeListener.class.getName());
	
	/**
	 * A cached pool grows threads on demand, so slow actions do not block the caller of
	 * valuesChanged.
	 */
	private final ExecutorService executor = Executors.newCachedThreadPool(new NamedThreadFactory("current-values-change-job-executor-"));

	public CurrentValuesChangeListener() {
		// Loads the observed instances up front
		EventsCache.getObservedInstances();
	}

	@Override
	public void valuesChanged(Map<VariableInstance, IVarValue> changes) {

		Raster raster = Server.getConfig().getRealtimeViewRaster();
		for(Map.Entry<Event, Collection<VariableInstance>> eventInstances: EventsCache.getObservedInstances().entrySet()) {

			Event event = eventInstances.getKey();

			// Collected before evaluation so that events with nothing to run skip the formula
			// parsing and evaluation below.
			List<EventAction> activeActions = event.getEventActions().stream().filter(ea -> ea.isActive()).collect(Collectors.toList()); 
			
			if(activeActions.isEmpty()) {
				continue;
			}
			
			Collection<VariableInstance> instances = eventInstances.getValue();
			// The expression is parsed on every call, once per event rather than once per
			// instance.
			FormulaNode operationTree = ScriptParser.parseFormula(event.getFireWhenExpression());
			
			// A TreeMap requires VariableInstance keys to be comparable, and it hands the jobs the
			// fired instances in sorted order.
			Map<VariableInstance, IVarValue> firedInstances= new TreeMap<>();
			HashMap<String, List<IVarValuesCollection>> parameters = new HashMap<>();
			
			for(VariableInstance instance: instances) {

				IVarValue value = changes.get(instance);

				if(value == null) {
					continue;
				}

				// Evaluates over the single raster period that ends at the raster end containing
				// the value's end timestamp.
				long intervalEnd = raster.getRasterEnd(value.getEndTimestamp());
				TsInterval interval = new TsInterval(intervalEnd -raster.toMilli(), intervalEnd);

				List<IVarValuesCollection> valueArrayList = Collections.singletonList(IVarValuesCollection.create(value));

				// The same parameter map is reused across instances, so "x" is simply overwritten
				// for each one.
				parameters.put("x", valueArrayList);
				try {

					// An instance fires only when the result is valid and non-zero. Any exception
					// during evaluation counts as not fired for that instance only.
					IVarValue result = FormulaEvaluator.compute(operationTree, interval, parameters, raster).getFirst();

					if(result.isValid() && result.getValue()!=0) {
						firedInstances.put(instance, value);
					}
				} catch (Exception e) {
					//Ignore failed compute
				}
			}
			
			if(!firedInstances.isEmpty()) {
				// firedInstances is complete before the task is submitted and is shared read-only
				// by all actions. An action whose job id has no registered job is silently
				// skipped.
				executor.execute(() -> activeActions.parallelStream().forEach(ea -> {
					IEventActionJob job = EventActionJobs.getJob(ea.getJobId());
					if(job==null) {
						return;
					}
					
					job.run(ea, firedInstances);
				}));
			}
		}
	}
}
