/*
 * Holds the operation parameter keys that FormulaOperation lists per operation and FormulaNode
 * looks up in its sorted parameter map. Keys match case-sensitively, as written in a formula such
 * as "Width=5".
 */
package de.selnenia.ewms.core.variable.calculated;

/***
 * Names of optional formula parameters
 *
 */
public class FormulaParameters {

	public static final String PARAM_WIDTH = "Width";
	public static final String PARAM_OFFSET = "Offset";
	public static final String PARAM_CENTERED = "Centered";
	public static final String PARAM_MODEL = "Model";
	public static final String PARAM_RASTER = "Raster";
	public static final String PARAM_REDUCE_RATE = "ReduceRate";
	public static final String PARAM_GRID = "Grid";
	public static final String PARAM_RESET_ON_NAN = "ResetOnNaN";
	public static final String PARAM_OUTPUT_AXIS = "OutputAxis";
	public static final String PARAM_MAXIMIZE = "Maximize";
	/**
	 * FormulaNode checks only whether this key is present, so its value is ignored there.
	 */
	public static final String PARAM_MINIMIZE = "Minimize";
	public static final String PARAM_REFERENCE_AXIS = "ReferenceAxis";
	public static final String OPTIONAL_PARAMS = "OptionalParams";

}
