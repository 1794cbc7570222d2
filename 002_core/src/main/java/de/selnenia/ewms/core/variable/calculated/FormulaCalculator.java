/*
 * Evaluates a formula tree recursively to a Double, reading parameter values by name from the
 * supplied map. Constants and parameters are leaves, and each operation node combines the results
 * of its child nodes. A null from any step means failure, such as a missing parameter, a wrong
 * argument count or an unmatched Map, and it is passed up to the caller as null. Boolean results
 * are encoded as 1.0 and 0.0, and any nonzero value counts as true.
 */
package de.selnenia.ewms.core.variable.calculated;

import java.util.Map;

public class FormulaCalculator {

	/**
	 * Constant nodes must hold a Double as their node object; a Parameter whose name is absent
	 * from args, or mapped to null, evaluates to null.
	 */
	public static Double calculate(FormulaNode node, Map<String, Double> args) {
		Object testValue = null;
		switch (node.getType()) {
		case Constant:
			return (Double)node.getNodeObject();
		case Parameter:
			return args.get(node.getNodeValue());
		case Operation:
			FormulaOperation operation = (FormulaOperation)node.getNodeObject();
			
			// Map is handled before the generic path so that only the test values up to the first
			// match and a single result branch are evaluated.
			if (operation == FormulaOperation.Map) {
				// parameters: the value to map, followed by pairs of test value and result
				int size = node.getParameters().size();
				// Map needs the value plus at least one test/result pair, so fewer than three
				// parameters give null.
				if (size < 3) {
					return null;
				}
				
				Object arg = calculate(node.getParameters().get(0), args);
				if (arg == null) {
					return null;
				}
				
				// Steps over test/result pairs at indexes 1, 3, 5 and so on; for parameters [x, 1,
				// 10, 2, 20] with x = 2, the test at index 1 fails and the test at index 3
				// matches, so index 4 gives 20.
				for (int i = 1; i < node.getParameters().size(); i = i + 2) {
					// A trailing test without a result yields null, but only if the loop reaches
					// it without an earlier match.
					if (size <= i + 1) {
						return null;
					}
					
					testValue = calculate(node.getParameters().get(i), args);

					// Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0.
					if (arg instanceof Double && testValue instanceof Double && Double.compare((Double) arg, (Double)testValue) == 0) {
						return calculate(node.getParameters().get(i + 1), args);
					} else if (arg instanceof String && testValue instanceof String && ((String)arg).equals(testValue)) {
						return calculate(node.getParameters().get(i + 1), args);
					}
				}				
			} else {
				// Every other operation evaluates all children first, so a null child makes the
				// whole operation null.
				Double[] params = new Double[node.getParameters().size()];
				for (int i = 0; i < params.length; i++) {
					Double valObj = calculate(node.getParameters().get(i), args);
					if (valObj == null) {
						return null;
					} else {
						params[i] = valObj;
					}
				}
				
				int count = 0;
				double result = 0d;
				double value = 0d;
				boolean and = false;
				boolean or = false;
				switch (operation) {
				case Abs:
					// Fixed-arity operations give null when the argument count differs; the
					// instanceof checks always pass here because null children were already
					// rejected.
					if (params.length == 1 && params[0] instanceof Double) {
						return Math.abs(params[0]);
					} else {
						return null;
					}
				case Sum:
					// An empty Sum gives 0.
					result = 0d;
					for (Object paramObj : params) {
						if (paramObj instanceof Double) {
							value = (Double)paramObj;
							result += value;
						} else {
							return null;
						}
					}
					return result;
				case And:
					// And starts true, so no arguments give 1; NaN counts as true because it is
					// not equal to 0.
					and = true;
					for (int i = 0; i < params.length; i++) {
						Object oValue = params[i];
						if (oValue instanceof Double) {
							and &= (Double)oValue != 0;
						} else {
							return null;
						} 
					}
					return and ? 1d : 0d;
				case Avg:
				case Average:
					count = 0;
					result = 0d;
					for (Object paramObj : params) {
						if (paramObj instanceof Double) {
							value = (Double)paramObj;
							result += value;
							count++;
						} else {
							return null;
						}
					}
					// With no arguments the average skips the division and falls through to the
					// final null.
					if (count > 0) {
						return result / count;
					}
					break;
				case Diff:
					// Subtracts every later argument from the first, so [10, 3, 2] gives 5 and no
					// arguments give 0.
					for (int i = 0; i < params.length; i++) {
						if ( params[i] instanceof Double) {
							if (i == 0) {
								result = params[i]; 
							} else {
								result -= params[i]; 
							}
						} else {
							return null;
						}
					}
					return result;
				case Div:
					if (params.length == 2 && params[0] instanceof Double && params[1] instanceof Double) {
						// This is floating-point division, so a zero divisor gives infinity or NaN
						// instead of throwing.
						return (params[0] / params[1]);
					} else {
						return null;
					}
				case Eq:
					boolean eq = true;
					// Every later argument is compared with the first one, and a single argument
					// gives 1.
					Object prevValue = params[0];
					for (int i = 1; i < params.length; i++) {
						Object nextValue = params[i];
						if (prevValue instanceof Double && nextValue instanceof Double) {
							eq &= (Double.compare((Double)prevValue, (Double)nextValue) == 0);
						} else if (prevValue instanceof String && nextValue instanceof String) {
							eq &= ((String)prevValue).equals(nextValue);
						} else {
							return null;
						}
					}
					return eq ? 1d : 0d;
				case Ge:
					if (params.length == 2 && params[0] instanceof Double && params[1] instanceof Double) {
						return params[0] >= params[1] ? 1d : 0d;
					} else {
						return null;
					}
				case Gt:
					if (params.length == 2 && params[0] instanceof Double && params[1] instanceof Double) {
						return params[0] > params[1] ? 1d : 0d;
					} else {
						return null;
					}
				case If:
					if (params.length == 3 && params[0] instanceof Double) {
						// Both branches were evaluated before this point, so a null in the branch
						// not taken has already made If return null.
						return params[0] != 0 ? params[1] : params[2];
					} else {
						return null;
					}
				case Le:
					if (params.length == 2 && params[0] instanceof Double && params[1] instanceof Double) {
						return params[0] <= params[1] ? 1d : 0d;
					} else {
						return null;
					}
				case Lt:
					if (params.length == 2 && params[0] instanceof Double && params[1] instanceof Double) {
						return params[0] < params[1] ? 1d : 0d;
					} else {
						return null;
					}
				case Map:
					break;
				case Mult:
					// Starting at 1 makes an empty product 1.
					result = 1d;
					for (Object paramObj : params) {
						if (paramObj instanceof Double) {
							value = (Double)paramObj;
							result *= value;
						} else {
							return null;
						}
					}
					return result;
				case Min:
					count = 0;
					// The infinity start lets the first argument always win the first comparison;
					// with no arguments count stays 0 and the result is null.
					result = Double.POSITIVE_INFINITY;
					for (Object paramObj : params) {
						if (paramObj instanceof Double) {
							value = (Double)paramObj;
							result = Math.min(result, value);
							count++;
						} else {
							return null;
						}
					}
					if (count > 0) {
						return result;
					}
					break;
				case Max:
					count = 0;
					result = Double.NEGATIVE_INFINITY;
					for (Object paramObj : params) {
						if (paramObj instanceof Double) {
							value = (Double)paramObj;
							result = Math.max(result, value);
							count++;
						} else {
							return null;
						}
					}
					if (count > 0) {
						return result;
					}
					break;
				case Not:
					if (params.length == 1 && params[0] instanceof Double) {
						return params[0].doubleValue() == 0 ? 1d : 0d;
					} else {
						return null;
					}
				case Or:
					// or starts false, so no arguments give 0.
					for (int i = 0; i < params.length; i++) {
						Object oValue = params[i];
						if (oValue instanceof Double) {
							or |= (Double)oValue != 0;
						} else {
							return null;
						} 
					}
					return or ? 1d : 0d;
				case Power:
					if (params.length == 2 && params[0] instanceof Double && params[1] instanceof Double) {
						return Math.pow(params[0], params[1]);
					} else {
						return null;
					}
				case Sin:
					if (params.length == 1 && params[0] instanceof Double) {
						// Math.sin, Math.cos and Math.tan take their argument in radians.
						return Math.sin(params[0]);
					} else {
						return null;
					}
				case Cos:
					if (params.length == 1 && params[0] instanceof Double) {
						return Math.cos(params[0]);
					} else {
						return null;
					}
				case Tan:
					if (params.length == 1 && params[0] instanceof Double) {
						return Math.tan(params[0]);
					} else {
						return null;
					}
				}
			}
			// Reached after an unmatched Map, after an Avg, Min or Max with no arguments, or for
			// an operation with no case above; all of these end in the null return below.
			break;
		}
		return null;
	}
	
}
