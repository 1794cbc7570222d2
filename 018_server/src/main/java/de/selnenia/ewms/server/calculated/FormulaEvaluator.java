/*
 * Computes the time series of a calculated variable instance by parsing its formula into a node
 * tree, loading the values that the formula's references resolve to, and evaluating the tree from
 * the leaves up. evaluate drives the path: it checks that the bounds lie on the raster,
 * short-circuits a formula that is a lone constant, reads start values for cumulative operations
 * from a per-evaluator cache, widens the interval with getNeedInterval, loads inputs with
 * loadParameterValues, and recurses through compute. compute dispatches on node type and memoizes
 * each subtree's series in a map shared by the whole recursion. Afterwards the results of
 * cumulative operations are pushed back into the cache, and the root series is trimmed to the
 * requested interval and its size checked. getDependentInterval does the inverse widening: it maps
 * a changed range of a dependency onto the range of this instance that must be recomputed.
 */
package de.selnenia.ewms.server.calculated;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import de.selnenia.ewms.core.characteristic.Characteristic2DFunctions;
import de.selnenia.ewms.core.characteristic.Characteristic3DFunctions;
import de.selnenia.ewms.core.lang.ScriptParser;
import de.selnenia.ewms.core.structure.PropertyValue;
import de.selnenia.ewms.core.time.Raster;
import de.selnenia.ewms.core.time.TsInterval;
import de.selnenia.ewms.core.units.MeasuringUnitValue;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.calculated.FormulaNode;
import de.selnenia.ewms.core.variable.calculated.FormulaNodeType;
import de.selnenia.ewms.core.variable.calculated.FormulaOperation;
import de.selnenia.ewms.core.variable.calculated.dependencies.PropertyReferenceDependencyKey;
import de.selnenia.ewms.core.variable.calculated.dependencies.VariableInstanceExplicitDependency;
import de.selnenia.ewms.core.variable.calculated.dependencies.VariableReferenceDependencyKey;
import de.selnenia.ewms.core.variable.value.FastIVarValuesArrayIterable;
import de.selnenia.ewms.core.variable.value.IVarValue;
import de.selnenia.ewms.core.variable.value.IVarValueValidator;
import de.selnenia.ewms.core.variable.value.IVarValuesCollection;
import de.selnenia.ewms.core.variable.value.Plausibility;
import de.selnenia.ewms.core.variable.value.ValueSource;
import de.selnenia.ewms.core.variable.value.VarValue;
import de.selnenia.ewms.server.Server;
import de.selnenia.ewms.server.bundle.Activator;
import de.selnenia.ewms.server.cache.ORMCache;
import de.selnenia.ewms.server.model.IComputationBounds;
import de.selnenia.ewms.server.model.VariableInstanceValuesValidator;
import de.selnenia.ewms.server.rasterizedvalues.IVarValuesCache;
import de.selnenia.ewms.server.rasterizedvalues.RasterizedValues;
import de.selnenia.ewms.server.statistics.Statistics;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import javafx.util.Pair;

import org.eclipse.fx.core.log.Logger;

/**
 * Holds one raster together with the value source and the cumulative cache built for it; evaluate
 * and getNeedInterval use this state, while the compute methods are static and work only on the
 * maps passed to them.
 */
public class FormulaEvaluator {

	private final Logger logger = Activator.getLoggerFactory().createLogger(FormulaEvaluator.class.getName());

	/**
	 * Taken from varValues, so every interval handled here is counted in steps of this raster's
	 * length in milliseconds.
	 */
	private final Raster raster;

	private final RasterizedValues varValues;

	/**
	 * Keyed by instance and operation string; putToComutationResultCache writes it and
	 * getCumulativeValues reads it, so a cumulative operation can pick up where an earlier
	 * evaluation on the same evaluator stopped.
	 */
	private final IVarValuesCache cumulativeValuesCache;

	public FormulaEvaluator(RasterizedValues varValues) {
		this.raster = varValues.getRaster();
		this.varValues = varValues;
		cumulativeValuesCache = Server.getVarValuesCacheFactory().create(this.raster);
	}

	public IVarValuesCache getCumulativeValuesCache() {
		return cumulativeValuesCache;
	}

	/**
	 * Group key in loadParameterValues for explicit dependencies that carry no key; an operation
	 * without child nodes consumes these along with every other group.
	 */
	static final String WILDCARD = "WILDCARD";

	/**
	 * A constant node whose object equals this string stands for the raster length in milliseconds
	 * rather than a Double.
	 */
	static final String RASTER = "RASTER";

	/**
	 * Returns one value per raster step, each ending in (fromTs, toTs], or null when the formula
	 * is unparsable or a parameter or calculation exception occurs; any other exception, including
	 * the size check below, reaches the caller. Example: a raster of 900000 ms, fromTs 0 and toTs
	 * 3600000 give 4 values ending at 900000, 1800000, 2700000 and 3600000.
	 */
	public IVarValuesCollection evaluate(VariableInstance instance, long fromTs, long toTs,
			IVarValueValidator validator) throws Exception {

		// Unaligned bounds would make the step count and the value timestamps disagree with the
		// raster, so they are rejected before any work.
		if (fromTs % raster.toMilli() != 0 || toTs % raster.toMilli() != 0)
			throw new IllegalArgumentException("Illegal interval bounds");

		int size = (int) ((toTs - fromTs) / raster.toMilli());
		// A size of zero or less is only logged; evaluation goes on and the final size check
		// compares against the same count.
		if (size <= 0) {
			logger.error("Expected array calcualtion result array size is 0 or negative.");
		}

		try {
			String formula = instance.getResultCalculationFormula();

			if (formula == null || formula.isEmpty())
				throw new EmptyFormulaException();

			FormulaNode operationTree = ScriptParser.parseFormula(formula);
			if (operationTree == null)
				throw new FormulaSyntaxFormatException();

			// A tree that is just one constant needs no inputs and no widening, so the series is
			// built directly over the requested interval.
			if (operationTree.getParameters().size() == 0 && operationTree.getType() == FormulaNodeType.Constant) {
				double value = FormulaEvaluator.RASTER.equals(operationTree.getNodeObject()) ? raster.toMilli()
						: (Double) operationTree.getNodeObject();
				// Timestamps mark the end of a step, so the first value sits one raster after
				// fromTs and createCollectionFromSingleValue adds size steps from there.
				long firstTimestamp = fromTs + raster.toMilli();
				IVarValue firstValue;
				// Only NaN becomes a nan value here; computeConstantValues also turns infinite
				// constants into nan values.
				if (Double.isNaN(value))
					firstValue = VarValue.nan(firstTimestamp);
				else
					firstValue = new VarValue(firstTimestamp, value, 1.0, ValueSource.Calculated);

				return createCollectionFromSingleValue(firstValue, size, raster.toMilli(), validator);
			}

			// Memo of every evaluated node, keyed by the node's string form for operations and by
			// name for leaf references; it also feeds the cache write and the diagnostic dump.
			Map<String, IVarValuesCollection> computationResult = new HashMap<>();

			boolean containsCumulativeOperation = operationTree.containsCumulativeOperation();

			// Stays null without a cumulative operation, which makes
			// computeFunctionOperationValues pass no start values at all.
			Map<String, IVarValue> startValues = null;
			if (containsCumulativeOperation)
				startValues = getCumulativeValues(instance, fromTs);

			// May start before fromTs and end after toTs so moving windows and neighbour lookups
			// have data at the edges; the surplus is cut off below.
			TsInterval needInterval = getNeedInterval(instance, fromTs, toTs);
			TsInterval resultInterval = new TsInterval(fromTs, toTs);

			Map<String, List<IVarValuesCollection>> parametersValues = loadParameterValues(instance, operationTree,
					needInterval);

			compute(instance, operationTree, needInterval, parametersValues, computationResult, startValues, raster,
					validator);

			IVarValuesCollection result = computationResult.get(operationTree.toString());

			// Runs after compute so every cumulative node and its children already have results in
			// the memo.
			if (containsCumulativeOperation)
				putToComutationResultCache(instance, computationResult, resultInterval);

			int expectedCount = (int) ((toTs - fromTs) / raster.toMilli());

			IVarValue firstValue = result.getFirst();
			IVarValue lastValue = result.getLast();
			// Trimming happens only when the result reaches outside the request, which is the case
			// whenever needInterval was widened; values are kept when their end timestamp lies in
			// (fromTs, toTs].
			if (firstValue.getEndTimestamp() <= fromTs || lastValue.getEndTimestamp() > toTs)
				try (IVarValuesCollection filteredCopy = new IVarValuesCollection();) {
					for (IVarValue value : result) {
						if ((fromTs < value.getEndTimestamp()) && (value.getEndTimestamp() <= toTs))
							filteredCopy.add(value);
					}
					result = filteredCopy;
				}
			// On a size mismatch the first 20 values of each memo entry and up to 21 values of
			// each parameter collection are logged before a plain Exception is thrown, which none
			// of the catch clauses below handles.
			if (result.size() != expectedCount) {
				String string = String.format("Computation result for request %s - %s: \r\n", Instant.ofEpochMilli(fromTs),
						Instant.ofEpochMilli(toTs));
				for (Map.Entry<String, IVarValuesCollection> entry : computationResult.entrySet()) {
					IVarValue[] valsArray = entry.getValue().toArray();
					string += String.format("%s: \t\t\t%s \r\n", entry.getKey(),
							Arrays.toString(Arrays.copyOf(valsArray, Math.min(valsArray.length, 20))));
				}
				string += "parameters: \r\n";
				for (Map.Entry<String, List<IVarValuesCollection>> entry : parametersValues.entrySet()) {
					String values = "";
					for (IVarValuesCollection va : entry.getValue()) {
						values += "[";
						int counter = 0;
						for (IVarValue val : va) {
							values += val.toString();
							counter++;
							if (counter > 20)
								break;
							values += ", ";
						}
						values += "];";
					}
					string += String.format("%s : \t\t\t%s \r\n", entry.getKey(), values);
				}
				logger.error("Unexpected result!\r\n" + string);
				throw new Exception(String.format("Result has unexpected size: %d != %d", result.size(), expectedCount));
			}

			return result;
		} catch (FormulaSyntaxFormatException e) {
			logger.warning(String.format("Error computing calculated variable %s / %s with formula = '%s'. FormulaSyntaxException.",
					ORMCache.getVariableName(instance.getVariable()), instance.getStructureObject(), instance.getResultCalculationFormula()));
		} catch (MissingParameterException exc) {
			String message = String.format("Cannot compute calculated variable values %s - %s. %s", instance.getVariable(),
					instance.getStructureObject(), exc.getMessage());
			logger.debug(message);
		} catch (CalculationException exc) {
			String message = String.format("Cannot compute calculated variable values %s - %s. %s", instance.getVariable(),
					instance.getStructureObject(), exc.getMessage());
			logger.info(message);
		}
		return null;
	}

	/**
	 * Maps each parameter name to the value series it stands for over needInterval: explicit
	 * dependencies grouped by key, variable references resolved through ORMCache, and property
	 * references turned into constant series. Throws CalculationException when a leaf parameter of
	 * the tree has no keyed explicit dependency. Example: leaves {a, b} with only a dependency
	 * keyed a leave b behind and the message lists [b].
	 */
	private Map<String, List<IVarValuesCollection>> loadParameterValues(VariableInstance instance,
			FormulaNode operationTree, TsInterval needInterval) throws CalculationException {
		Map<String, List<IVarValuesCollection>> parameterValues = new HashMap<>();

		// check no missing parameters
		Collection<String> needDepKeys = operationTree.getLeafParameters();
		// The collection returned by getLeafParameters is reduced in place; whatever is left
		// afterwards had no matching dependency key.
		for (VariableInstanceExplicitDependency dep : instance.getCachedDependencies()) {
			if (dep.getKey() != null)
				needDepKeys.remove(dep.getKey());
		}
		if (!needDepKeys.isEmpty())
			throw new CalculationException(String.format("Missing calculations parameters %s", Arrays.toString(needDepKeys.toArray(new String[0]))));

		// A HashMultimap holds a set per key, so the same instance under the same key is kept
		// once, and per-key order follows the multimap rather than the dependency order.
		Multimap<String, VariableInstance> allNeedInstances = HashMultimap.create();
		for (VariableInstanceExplicitDependency dependency : instance.getCachedDependencies()) {
			String key = dependency.getKey() == null ? WILDCARD : dependency.getKey();
			allNeedInstances.put(key, dependency.getDependentOn());
		}

		// A null answer from ORMCache leaves the name unmapped, which compute later reports as a
		// missing or empty parameter.
		for (FormulaNode node : operationTree.findNodes(FormulaNodeType.VariableRef)) {
			Collection<Object> abstractDependencies = ORMCache.getDependencies(instance,
					new VariableReferenceDependencyKey(node.getName()));
			if (abstractDependencies != null)
				for (Object o : abstractDependencies) {
					allNeedInstances.put(node.getName(), (VariableInstance) o);
				}
		}

		// Property values are not read from varValues; each one becomes a series of identical
		// values spanning needInterval.
		for (FormulaNode node : operationTree.findNodes(FormulaNodeType.PropertyRef)) {
			Collection<Object> abstractDependencies = ORMCache.getDependencies(instance,
					new PropertyReferenceDependencyKey(node.getName()));
			if (abstractDependencies != null) {
				List<IVarValuesCollection> values = new ArrayList<>(abstractDependencies.size());
				for (Object o : abstractDependencies) {
					PropertyValue pv = (PropertyValue) o;
					double pvValue = Double.NaN;
					// pvValue stays NaN when the type value is null or not a MeasuringUnitValue,
					// since the cast failure is swallowed.
					try {
						MeasuringUnitValue value = (MeasuringUnitValue) pv.getTypeValue();
						if (value != null)
							pvValue = value.getValue();
					} catch (Exception e) {
					}

					// Same step count as the loaded series, e.g. a 4-hour needInterval on a 1-hour
					// raster gives 4 values ending one, two, three and four hours after its start.
					int propertyValuesSize = (int) ((needInterval.getToTs() - needInterval.getFromTs()) / raster.toMilli());
					IVarValue firstValue;
					if (Double.isFinite(pvValue))
						firstValue = new VarValue(needInterval.getFromTs() + raster.toMilli(), pvValue, 1.0, ValueSource.ObjectParameter);
					else
						firstValue = VarValue.nan(needInterval.getFromTs() + raster.toMilli());

					IVarValuesCollection propertyValues = IVarValuesCollection.create(firstValue, propertyValuesSize , raster.toMilli());
					values.add(propertyValues);
				}
				parameterValues.put(node.getName(), values);
			}
		}

		// All instances are flattened so one batch call to varValues fetches every series;
		// instanceIndexes maps each instance to its array position, keeping the last position when
		// an instance appears under several keys.
		VariableInstance[] flatDepInstances = allNeedInstances.values().toArray(new VariableInstance[] {});
		Map<VariableInstance, Integer> instanceIndexes = new HashMap<>();
		for (int i = 0; i < flatDepInstances.length; i++) {
			instanceIndexes.put(flatDepInstances[i], i);
		}

		IVarValuesCollection[] flatParameterValues = new IVarValuesCollection[allNeedInstances.size()];

		long ts = System.nanoTime();

		flatParameterValues = varValues.getValues(flatDepInstances, Instant.ofEpochMilli(needInterval.getFromTs()),
				Instant.ofEpochMilli(needInterval.getToTs()));

		// Read time is measured in nanoseconds around the batch call alone.
		long ramCacheReadDuration = System.nanoTime() - ts;
		long size = (needInterval.getToTs() - needInterval.getFromTs()) / raster.toMilli();
		// The read duration is booked on RAM_CACHE_READ with the count of values read, series
		// times steps, and the same duration is booked negatively on CALCULATED with the step
		// count.
		Statistics.RAM_CACHE_READ.increment(ramCacheReadDuration, flatParameterValues.length * size);
		Statistics.CALCULATED.increment(-ramCacheReadDuration, size);

		// Regroups the batch result per key; a dependency key that equals a property reference
		// name replaces the property series stored above.
		for (String key : allNeedInstances.keySet()) {
			Collection<VariableInstance> instances = allNeedInstances.get(key);

			List<IVarValuesCollection> values = new ArrayList<>(instances.size());
			for (VariableInstance depInst : instances) {
				int index = instanceIndexes.get(depInst);
				values.add(flatParameterValues[index]);
			}
			parameterValues.put(key, values);
		}

		return parameterValues;
	}

	/**
	 * True only for ReBound, IntegralKum, SumKum and WindowCounter; these are the operations that
	 * receive start values and whose results are cached. Non-operation nodes yield false.
	 */
	private static boolean isCumulativeOperation(FormulaNode operationNode) {
		Object formulaOperationObj = operationNode.getNodeObject();
		if (formulaOperationObj instanceof FormulaOperation) {
			FormulaOperation op = (FormulaOperation) formulaOperationObj;
			return op == FormulaOperation.ReBound ||
					op == FormulaOperation.IntegralKum || op == FormulaOperation.SumKum
					|| op == FormulaOperation.WindowCounter;
		}
		return false;
	}

	/**
	 * Re-parses each memo key to find cumulative operation nodes, then caches the result of each
	 * such node and of each of its direct children under their string forms, keeping only values
	 * that end in (fromTs, toTs] of resultInterval.
	 */
	private void putToComutationResultCache(VariableInstance instance,
			Map<String, IVarValuesCollection> computationResult, TsInterval resultInterval) {
		for (String opStr : computationResult.keySet()) {
			FormulaNode operationNode = ScriptParser.parseFormula(opStr);
			if (isCumulativeOperation(operationNode)) {
				// put cumulative value itself and its parameters

				List<String> operations = new LinkedList<>();
				operations.add(opStr.toString());
				for (FormulaNode param : operationNode.getParameters()) {
					operations.add(param.toString());
				}

				for (String operation : operations) {
					IVarValuesCollection values = computationResult.get(operation);
					// Filtering against resultInterval keeps the widened edges out of the cache,
					// so cached values match what evaluate returned for the same range.
					try (IVarValuesCollection filteredCopy = new IVarValuesCollection()) {
						for (IVarValue value : values) {
							if ((resultInterval.getFromTs() < value.getEndTimestamp()) && (value.getEndTimestamp() <= resultInterval.getToTs()))
								filteredCopy.add(value);
						}
						values = filteredCopy;
					}
					this.cumulativeValuesCache.push(instance, operation, values);
				}
			}
		}
	}

	/**
	 * For every operation cached for the instance, asks for the span from one raster before fromTs
	 * up to fromTs and takes its first value as the start value. Example: a 1-hour raster and
	 * fromTs 10:00 ask for 09:00 to 10:00. A missing value is logged and that operation starts
	 * without one.
	 */
	private Map<String, IVarValue> getCumulativeValues(VariableInstance instance, long fromTs) throws Exception {
		Map<String, IVarValue> result = new HashMap<>();
		for (String operation : this.cumulativeValuesCache.getKeys(instance)) {
			try {
				IVarValuesCollection values = this.cumulativeValuesCache.get(instance, operation, fromTs - raster.toMilli(),
						fromTs);
				result.put(operation, values.getFirst());
			} catch (NoSuchElementException exc) {
				logger.warning("Missing cumulative value.", exc);
			}
		}
		return result;
	}

	/**
	 * Given the range in which a dependency changed, returns the range of this instance's values
	 * that may change with it, clamped to bounds. Widening mirrors getNeedInterval in the opposite
	 * direction. An unparsable formula returns the input range unchanged and unclamped.
	 */
	public static TsInterval getDependentInterval(VariableInstance instance, long depChangedFrom, long depChangedTo,
			IComputationBounds bounds, Raster raster) {
		long from = depChangedFrom;
		long to = depChangedTo;

		String formula = instance.getResultCalculationFormula();
		FormulaNode operationTree = ScriptParser.parseFormula(formula);
		if (operationTree == null)
			return new TsInterval(from, to);

		// A cumulative value depends on all earlier inputs, so any change affects every value up
		// to the end of the bounds.
		if (operationTree.containsCumulativeOperation()) {
			to = Math.max(to, bounds.getValuesEndTs());
		}

		// getValue widens backwards and getKey forwards, the reverse of getNeedInterval. Example:
		// key 2, value 1, a 1-hour raster and a change from 10:00 to 11:00 give 09:00 to 13:00,
		// because getNeedInterval reads two steps before and one after each output.
		for (FormulaNode maNode : operationTree.findNodes(FormulaOperation.MovingAverage)) {
			Pair<Integer, Integer> movingWidth = FormulaOperationExecutor
					.getMovingOperationIntervals(maNode.getOperationParameters());
			from = Math.min(from, depChangedFrom - (raster.toMilli() * movingWidth.getValue()));
			to = Math.max(to, depChangedTo + (raster.toMilli() * movingWidth.getKey()));
		}

		for (FormulaNode maNode : operationTree.findNodes(FormulaOperation.MovingMedian)) {
			Pair<Integer, Integer> movingWidth = FormulaOperationExecutor
					.getMovingOperationIntervals(maNode.getOperationParameters());
			from = Math.min(from, depChangedFrom - (raster.toMilli() * movingWidth.getValue()));
			to = Math.max(to, depChangedTo + (raster.toMilli() * movingWidth.getKey()));
		}

		// These operations read the previous step, so a change also reaches the output one step
		// later.
		if (operationTree.containsOperation(FormulaOperation.Delta)
				|| operationTree.containsOperation(FormulaOperation.Differential)
				|| operationTree.containsOperation(FormulaOperation.PrevValue)) {
			to = Math.max(to, depChangedTo + raster.toMilli());
		}

		// NextValue reads the following step, so a change also reaches the output one step
		// earlier.
		if (operationTree.containsOperation(FormulaOperation.NextValue)) {
			from = Math.min(from, depChangedFrom - raster.toMilli());
		}

		// Look-back length is Width steps of the node's Raster, falling back to this raster and 1
		// when parsing fails. Example: a 15-minute raster with a 1-hour Raster and Width 2 gives 8
		// minus 1 = 7 steps, extending to by 105 minutes; with both defaults intervals is 0 and
		// nothing changes.
		for (FormulaNode lvNode : operationTree.findNodes(FormulaOperation.LastValid, FormulaOperation.PrevValid)) {
			Raster vRaster = raster;
			int width = 1;
			String rasterStr = lvNode.getOperationParameters().get("Raster");
			String widthStr = lvNode.getOperationParameters().get("Width");
			try {
				vRaster = Raster.valueOf(rasterStr);
			} catch (Exception e) {
			}
			try {
				width = Integer.parseInt(widthStr);
			} catch (Exception e) {
			}

			int intervals = (int) (vRaster.toMilli() * width / raster.toMilli()) - 1;
			if (intervals > 0)
				to = Math.max(to, depChangedTo + raster.toMilli() * intervals);
		}

		// NextValid looks forward, so the same step count widens the range backwards instead.
		for (FormulaNode lvNode : operationTree.findNodes(FormulaOperation.NextValid)) {
			Raster vRaster = raster;
			int width = 1;
			String rasterStr = lvNode.getOperationParameters().get("Raster");
			String widthStr = lvNode.getOperationParameters().get("Width");
			try {
				vRaster = Raster.valueOf(rasterStr);
			} catch (Exception e) {
			}
			try {
				width = Integer.parseInt(widthStr);
			} catch (Exception e) {
			}

			int intervals = (int) (vRaster.toMilli() * width / raster.toMilli()) - 1;
			if (intervals > 0)
				from = Math.min(from, depChangedFrom - raster.toMilli() * intervals);
		}

		// Keeps the result inside the span the bounds allow values for.
		return new TsInterval(Math.max(bounds.getValuesStartTs(), from), Math.min(to, bounds.getValuesEndTs()));
	}

	/**
	 * Returns the input span needed to compute outputs for (sourceFrom, sourceTo], widened for
	 * each windowed or shifted operation in the formula and clamped to the computation bounds of
	 * varValues.
	 */
	private TsInterval getNeedInterval(VariableInstance instance, long sourceFrom, long sourceTo) {
		long from = sourceFrom;
		long to = sourceTo;

		String formula = instance.getResultCalculationFormula();
		FormulaNode operationTree = ScriptParser.parseFormula(formula);

		for (FormulaNode maNode : operationTree.findNodes(FormulaOperation.MovingAverage)) {
			Pair<Integer, Integer> movingWidth = FormulaOperationExecutor
					.getMovingOperationIntervals(maNode.getOperationParameters());
			// Output at t reads key steps before and value steps after it, so the need span grows
			// by those many rasters at each end.
			from = Math.min(from, sourceFrom - (raster.toMilli() * movingWidth.getKey()));
			to = Math.max(to, sourceTo + (raster.toMilli() * movingWidth.getValue()));
		}

		for (FormulaNode maNode : operationTree.findNodes(FormulaOperation.MovingMedian)) {
			Pair<Integer, Integer> movingWidth = FormulaOperationExecutor
					.getMovingOperationIntervals(maNode.getOperationParameters());
			from = Math.min(from, sourceFrom - (raster.toMilli() * movingWidth.getKey()));
			to = Math.max(to, sourceTo + (raster.toMilli() * movingWidth.getValue()));
		}

		// These operations need the value one step before the first output.
		if (operationTree.containsOperation(FormulaOperation.Delta)
				|| operationTree.containsOperation(FormulaOperation.Differential)
				|| operationTree.containsOperation(FormulaOperation.PrevValue)) {
			from = Math.min(from, sourceFrom - raster.toMilli());
		}

		if (operationTree.containsOperation(FormulaOperation.NextValue)) {
			to = Math.max(to, sourceTo + raster.toMilli());
		}

		// Same step count as in getDependentInterval, here moving from back because LastValid and
		// PrevValid search earlier values.
		for (FormulaNode lvNode : operationTree.findNodes(FormulaOperation.LastValid, FormulaOperation.PrevValid)) {
			Raster vRaster = raster;
			int width = 1;
			String rasterStr = lvNode.getOperationParameters().get("Raster");
			String widthStr = lvNode.getOperationParameters().get("Width");
			try {
				vRaster = Raster.valueOf(rasterStr);
			} catch (Exception e) {
			}
			try {
				width = Integer.parseInt(widthStr);
			} catch (Exception e) {
			}

			int intervals = (int) (vRaster.toMilli() * width / raster.toMilli()) - 1;
			if (intervals > 0)
				from = Math.min(from, sourceFrom - raster.toMilli() * intervals);
		}

		for (FormulaNode lvNode : operationTree.findNodes(FormulaOperation.NextValid)) {
			Raster vRaster = raster;
			int width = 1;
			String rasterStr = lvNode.getOperationParameters().get("Raster");
			String widthStr = lvNode.getOperationParameters().get("Width");
			try {
				vRaster = Raster.valueOf(rasterStr);
			} catch (Exception e) {
			}
			try {
				width = Integer.parseInt(widthStr);
			} catch (Exception e) {
			}

			int intervals = (int) (vRaster.toMilli() * width / raster.toMilli()) - 1;
			if (intervals > 0)
				to = Math.max(to, sourceTo + raster.toMilli() * intervals);
		}

		// from is also capped at sourceFrom, so bounds that start later never cut into the
		// requested range; to is only clamped to the bounds end.
		return new TsInterval(Math.min(sourceFrom, Math.max(varValues.getComputationBounds().getValuesStartTs(), from)),
				Math.min(to, varValues.getComputationBounds().getValuesEndTs()));
	}

	/**
	 * Evaluates a tree against ready-made parameters with no instance, start values or validator
	 * and returns the root's series from a fresh memo.
	 */
	public static IVarValuesCollection compute(FormulaNode node, TsInterval interval,
			Map<String, List<IVarValuesCollection>> parameters, Raster raster) throws Exception {
		Map<String, IVarValuesCollection> computationResult = new HashMap<>();
		compute(null, node, interval, parameters, computationResult, null, raster, null);
		return computationResult.get(node.toString());
	}

	/**
	 * Memoized dispatch: a node whose string form is already in computationResult is skipped, so
	 * identical subtrees are evaluated once per evaluation; otherwise the handler for its type
	 * stores the series.
	 */
	private static void compute(VariableInstance instance, FormulaNode node,
			TsInterval interval, Map<String, List<IVarValuesCollection>> parameters,
			Map<String, IVarValuesCollection> computationResult,
			Map<String, IVarValue> startValues,
			Raster raster, IVarValueValidator validator) throws Exception {

		IVarValuesCollection result = computationResult.get(node.toString());
		if (result != null) {
			return;
		}

		FormulaNodeType type = node.getType();
		switch (type) {
			case Operation:
				computeFunctionOperationValues(instance, node, interval, parameters, computationResult, startValues, raster, validator);
				break;
			case Parameter:
				computeParameterValues(node, parameters, computationResult, validator);
				break;
			case Constant:
				computeConstantValues(node, interval, computationResult, raster, validator);
				break;
			case VariableRef:
				computeVariableRefValues(node, parameters, computationResult, validator);
				break;
			case Characteristic2DRef:
				computeCharacteristic2DValues(instance, node, interval, parameters, computationResult, startValues, raster, validator);
				break;
			case Characteristic3DRef:
				computeCharacteristic3DValues(instance, node, interval, parameters, computationResult, startValues, raster, validator);
				break;
			case Characteristic3DExtremeLineRef:
				computeCharacteristic3DExtremeLineValues(instance, node, interval, parameters, computationResult, startValues, raster, validator);
				break;
			case PropertyRef:
				computePropertyRefValues(node, parameters, computationResult);
				break;
			default:
				throw new UnsupportedOperationException();
		}
	}

	/**
	 * Builds a series of one constant over the interval; NaN and infinite constants become nan
	 * values.
	 */
	private static void computeConstantValues(FormulaNode node, TsInterval interval,
			Map<String, IVarValuesCollection> computationResult, Raster raster, IVarValueValidator validator) {
		int size = (int) ((interval.getToTs() - interval.getFromTs()) / raster.toMilli());

		Object nodeObj = node.getNodeObject();
		double constantValue;
		if (FormulaEvaluator.RASTER.equals(nodeObj))
			constantValue = raster.toMilli();
		else
			constantValue = (Double) nodeObj;
		long timestamp = interval.getFromTs() + raster.toMilli();
		IVarValue firstValue;
		if (Double.isFinite(constantValue))
			firstValue = new VarValue(timestamp, constantValue, 1.0, Plausibility.Ok, ValueSource.Calculated);
		else
			firstValue = VarValue.nan(timestamp);
		IVarValuesCollection result = createCollectionFromSingleValue(firstValue, size, raster.toMilli(), validator);

		computationResult.put(node.toString(), result);
	}

	/**
	 * Gathers the input series for an operation node, adds start values for cumulative operations,
	 * and hands both to FormulaOperationExecutor. An OptionalParams value of true, in any case,
	 * lets Parameter and VariableRef children without values be skipped.
	 */
	private static void computeFunctionOperationValues(VariableInstance instance, FormulaNode node, TsInterval interval,
			Map<String, List<IVarValuesCollection>> parameters, Map<String, IVarValuesCollection> computationResult,
			Map<String, IVarValue> startValues, Raster raster, IVarValueValidator validator)
			throws MissingParameterException, Exception {
		boolean optionalParams = node.getOperationParameters().getOrDefault("OptionalParams", "false")
				.toLowerCase().equals("true");

		FormulaOperation operation = (FormulaOperation) node.getNodeValue();
		IVarValuesCollection[] nodeParameters = null;
		// Without child nodes the operation takes every loaded series, including the WILDCARD
		// group, in map order.
		if (node.getParameters().isEmpty()) {
			LinkedList<IVarValuesCollection> allParameters = new LinkedList<>();
			for (List<IVarValuesCollection> p : parameters.values()) {
				for (IVarValuesCollection values : p) {
					allParameters.add(values);
				}
			}
			nodeParameters = allParameters.toArray(new IVarValuesCollection[] {});
		} else {
			List<IVarValuesCollection> parametersList = new LinkedList<>();
			for (int i = 0; i < node.getParameters().size(); i++) {
				FormulaNode parameterNode = node.getParameters().get(i);
				FormulaNodeType parameterType = parameterNode.getType();

				// A reference can resolve to several series (several instances under one key); all
				// are appended, so the operation can get more inputs than it has child nodes.
				if (parameterType == FormulaNodeType.Parameter || parameterType == FormulaNodeType.VariableRef) {
					List<IVarValuesCollection> paramValues = parameters.get(parameterNode.getName());
					if (paramValues == null || paramValues.size() == 0) {
						if (optionalParams)
							continue;
						throw new MissingParameterException(parameterNode.toString());
					}
					if (paramValues.size() == 1)
						computationResult.put(parameterNode.getName(), paramValues.get(0));
					parametersList.addAll(paramValues);
				} else if (parameterType == FormulaNodeType.PropertyRef) {
					List<IVarValuesCollection> paramValues = parameters.get(parameterNode.getName());
					if (paramValues == null)
						throw new MissingParameterException(parameterNode.toString());
					if (paramValues.size() == 1)
						computationResult.put(parameterNode.getName(), paramValues.get(0));
					parametersList.addAll(paramValues);
				} else {
					compute(instance, parameterNode, interval, parameters, computationResult, startValues, raster, null);
					parametersList.add(computationResult.get(parameterNode.toString()));
				}
			}

			// When every child was skipped, one all-NaN series stands in so the operation still
			// gets an input of the right length.
			if (parametersList.isEmpty() && optionalParams) {
				int size = (int) ((interval.getToTs() - interval.getFromTs()) / raster.toMilli());
				IVarValue firstValue = VarValue.nan(interval.getFromTs() + raster.toMilli());
				IVarValuesCollection nanValues = createCollectionFromSingleValue(firstValue, size, raster.toMilli(), validator);
				parametersList.add(nanValues);
			}

			nodeParameters = parametersList.toArray(new IVarValuesCollection[] {});
		}
		IVarValue startValue = null;
		IVarValue[] startParameters = null;
		// startParameters follows child positions, not the expanded input list, and any entry is
		// null when the cache had no value for that child.
		if (startValues != null && isCumulativeOperation(node)) {
			startValue = startValues.get(node.toString());
			startParameters = new IVarValue[node.getParameters().size()];
			for (int i = 0; i < startParameters.length; i++) {
				IVarValue startParameter = startValues.get(node.getParameters().get(i).toString());
				startParameters[i] = startParameter;
			}
		}

		IVarValuesCollection result = FormulaOperationExecutor.executeOperation(operation, nodeParameters,
				node.getOperationParameters(),
				startValue, startParameters, raster, validator);

		computationResult.put(node.toString(), result);
	}

	/**
	 * Requires exactly one series; a name that resolves to several series is only usable as an
	 * argument of an operation. With a validator the series is copied into a validating collection
	 * before being stored under the parameter name.
	 */
	private static void computeParameterValues(FormulaNode node, Map<String, List<IVarValuesCollection>> parameters,
			Map<String, IVarValuesCollection> computationResult, IVarValueValidator validator) throws CalculationException {
		String parameterName = (String) node.getNodeValue();
		List<IVarValuesCollection> paramValues = parameters.get(parameterName);
		if (paramValues == null || paramValues.size() != 1)
			throw new CalculationException("Empty or aggregation Parameter");

		IVarValuesCollection values = paramValues.get(0);
		if (validator != null) {
			try (IVarValuesCollection validatedValues = new IVarValuesCollection(validator)) {
				validatedValues.addAll(values);
				values = validatedValues;
			}
		}
		computationResult.put(parameterName, values);
	}

	/**
	 * Same rule as computeParameterValues, keyed by the node name instead of the node value.
	 */
	private static void computeVariableRefValues(FormulaNode node, Map<String, List<IVarValuesCollection>> parameters,
			Map<String, IVarValuesCollection> computationResult, IVarValueValidator validator) throws CalculationException {
		List<IVarValuesCollection> paramValues = parameters.get(node.getName());
		if (paramValues == null || paramValues.size() != 1)
			throw new CalculationException("Empty or aggregation Parameter");

		IVarValuesCollection values = paramValues.get(0);
		if (validator != null) {
			try (IVarValuesCollection validatedValues = new IVarValuesCollection(validator)) {
				validatedValues.addAll(values);
				values = validatedValues;
			}
		}
		computationResult.put(node.getName(), values);
	}

	/**
	 * Looks up the instance's 2D curve by name and maps each input value through it, giving one
	 * output per input in the same order.
	 */
	private static void computeCharacteristic2DValues(VariableInstance instance, FormulaNode node,
			TsInterval interval,
			Map<String, List<IVarValuesCollection>> parameters, Map<String, IVarValuesCollection> computationResult,
			Map<String, IVarValue> startValues, Raster raster, IVarValueValidator validator) throws CalculationException, Exception {
		if (node.getParameters().size() != 1)
			throw new CalculationException("Exactly one parameter expected for characteristic2d");

		Characteristic2DFunctions curvePoints = ORMCache.getCurvePoints(instance, node.getName());
		if (curvePoints == null)
			throw new CalculationException(String.format("Characteristic 2D Curve not found for %s", node.getName()));

		FormulaNode parameterNode = node.getParameters().get(0);
		IVarValuesCollection inputValues = calculateParameterNode(parameterNode, instance, interval, parameters, computationResult, startValues,
				raster, validator);
		try (IVarValuesCollection result = new IVarValuesCollection()) {
			for (IVarValue input : inputValues) {
				result.add(curvePoints.getOutput(input));
			}
			computationResult.put(node.toString(), result);
		}
	}

	/**
	 * Needs exactly two inputs, walked in step by FastIVarValuesArrayIterable; an empty function
	 * set gives an all-NaN series over the interval. OutputAxis 1 or w selects the non-Z output,
	 * any other value the Z output.
	 */
	private static void computeCharacteristic3DValues(VariableInstance instance, FormulaNode node,
			TsInterval interval,
			Map<String, List<IVarValuesCollection>> parameters, Map<String, IVarValuesCollection> computationResult,
			Map<String, IVarValue> startValues, Raster raster, IVarValueValidator validator) throws CalculationException, Exception {
		if (node.getParameters().size() != 2)
			throw new CalculationException("Exactly two parameters expected for characteristic3d");

		Characteristic3DFunctions functions = ORMCache.getCharacteristicFunctions(instance, node.getName());
		if (functions == null)
			throw new CalculationException(String.format("Characteristic 3D functions not found for %s", node.getName()));

		if (functions.isEmpty()) {
			computationResult.put(node.toString(),
					IVarValuesCollection.createNaN(interval.getFromTs(), interval.getToTs(), raster));
			return;
		}

		boolean outputZAxis = true;
		String zwSelector = node.getOperationParameters().get("OutputAxis");
		if (zwSelector != null && (zwSelector.equals("1") || zwSelector.equals("w")))
			outputZAxis = false;

		FormulaNode xAxisInputParameterNode = node.getParameters().get(0);
		FormulaNode yAxisInputParameterNode = node.getParameters().get(1);

		IVarValuesCollection xAxisInputValues = calculateParameterNode(xAxisInputParameterNode, instance, interval,
				parameters,
				computationResult, startValues, raster, validator);
		IVarValuesCollection yAxisInputValues = calculateParameterNode(yAxisInputParameterNode, instance, interval,
				parameters,
				computationResult, startValues, raster, validator);

		try (IVarValuesCollection result = new IVarValuesCollection()) {
			for (IVarValue[] inputs : new FastIVarValuesArrayIterable(new IVarValuesCollection[] { xAxisInputValues, yAxisInputValues })) {

				result.add(functions.getOutput(inputs[0], inputs[1], outputZAxis));
			}
			computationResult.put(node.toString(), result);
		}
	}

	/**
	 * Maps each input to an extreme point of the 3D functions. OutputAxis y selects y over x,
	 * ReferenceAxis w selects W over Z, and Minimize switches to the minimum.
	 */
	private static void computeCharacteristic3DExtremeLineValues(VariableInstance instance, FormulaNode node,
			TsInterval interval,
			Map<String, List<IVarValuesCollection>> parameters, Map<String, IVarValuesCollection> computationResult,
			Map<String, IVarValue> startValues, Raster raster, IVarValueValidator validator) throws CalculationException, Exception {
		if (node.getParameters().size() != 1)
			throw new CalculationException("Exactly one parameter expected for characteristic3d");

		Characteristic3DFunctions functions = ORMCache.getCharacteristicFunctions(instance, node.getName());
		if (functions == null)
			throw new CalculationException(String.format("Characteristic 3D functions not found for %s", node.getName()));

		if (functions.isEmpty()) {
			computationResult.put(node.toString(),
					IVarValuesCollection.createNaN(interval.getFromTs(), interval.getToTs(), raster));
			return;
		}

		boolean getX = true;
		String xySelector = node.getOperationParameters().get("OutputAxis");
		if (xySelector != null && (xySelector.equals("y")))
			getX = false;

		// Only the key's presence counts, so any value given for Minimize turns minimum search on.
		boolean searchForMinumum = node.getOperationParameters().containsKey("Minimize");

		boolean overZ = true;
		String zwSelector = node.getOperationParameters().get("ReferenceAxis");
		if (zwSelector != null && (zwSelector.equals("w")))
			overZ = false;

		FormulaNode xAxisInputParameterNode = node.getParameters().get(0);

		IVarValuesCollection inputValues = calculateParameterNode(xAxisInputParameterNode, instance, interval,
				parameters,
				computationResult, startValues, raster, validator);
		try (IVarValuesCollection result = new IVarValuesCollection()) {
			for (IVarValue input : inputValues) {
				IVarValue output = functions.getExtremePoint(input, getX, searchForMinumum, overZ);
				result.add(output);
			}
			computationResult.put(node.toString(), result);
		}
	}

	/**
	 * An unmapped name raises MissingParameterException; a list without exactly one series raises
	 * CalculationException.
	 */
	private static void computePropertyRefValues(FormulaNode node, Map<String, List<IVarValuesCollection>> parameters,
			Map<String, IVarValuesCollection> computationResult) throws MissingParameterException, CalculationException {
		List<IVarValuesCollection> paramValues = parameters.get(node.getName());
		if (paramValues == null)
			throw new MissingParameterException(node.toString());
		if (paramValues == null || paramValues.size() != 1)
			throw new CalculationException(String.format("No Property Value for %s found", node.getName()));
		computationResult.put(node.getName(), paramValues.get(0));
	}

	/**
	 * Resolves one argument of a characteristic node: leaf references must map to exactly one
	 * series, else MissingParameterException; other nodes are computed recursively without the
	 * validator and read back from the memo.
	 */
	private static IVarValuesCollection calculateParameterNode(FormulaNode parameterNode,
			VariableInstance instance, TsInterval interval,
			Map<String, List<IVarValuesCollection>> parameters, Map<String, IVarValuesCollection> computationResult,
			Map<String, IVarValue> startValues, Raster raster, IVarValueValidator validator) throws Exception {
		FormulaNodeType parameterType = parameterNode.getType();
		IVarValuesCollection result = null;

		if (parameterType == FormulaNodeType.Parameter || parameterType == FormulaNodeType.VariableRef) {
			List<IVarValuesCollection> paramValues = parameters.get(parameterNode.getName());
			if (paramValues == null || paramValues.size() == 0)
				throw new MissingParameterException(parameterNode.toString());

			if (paramValues.size() != 1)
				throw new MissingParameterException("Not a unique parameter for characteristic3d ");

			computationResult.put(parameterNode.getName(), paramValues.get(0));
			result = paramValues.get(0);
		} else {
			compute(instance, parameterNode, interval, parameters, computationResult, startValues, raster,
					null);
			result = computationResult.get(parameterNode.toString());
		}
		return result;
	}

	/**
	 * Repeats firstValue size times, timeDelta apart. Example: a first value at 01:00, size 3 and
	 * a delta of 1 hour give values at 01:00, 02:00 and 03:00. With no validator or a
	 * VariableInstanceValuesValidator, the validator is applied once to the first value and create
	 * builds the series from it; with any other validator, each shifted copy is added to a
	 * collection built with that validator.
	 */
	private static IVarValuesCollection createCollectionFromSingleValue(IVarValue firstValue, int size, long timeDelta, IVarValueValidator validator) {
		if (validator == null || validator instanceof VariableInstanceValuesValidator)
			return IVarValuesCollection.create(validator == null ? firstValue : validator.validate(firstValue), size, timeDelta);

		try (IVarValuesCollection collection = new IVarValuesCollection(validator)) {
			for (int i = 0; i < size; i++) {
				collection.add(firstValue.copyWithTimeShift(i * timeDelta));
			}
			return collection;
		}
	}
}
