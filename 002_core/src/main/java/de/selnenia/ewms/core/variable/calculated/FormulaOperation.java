/*
 * Lists the operations a formula may name. Each has a display description, the allowed number of
 * child arguments and the names of the optional parameters it accepts. FormulaNode resolves an
 * operation name through valueOf, so the name must match a constant exactly, case included. The
 * argument bounds feed checkNumOfArguments, and getParams gives the FormulaParameters keys that
 * the operation understands.
 */
package de.selnenia.ewms.core.variable.calculated;

public enum FormulaOperation { // NO_UCD

	/**
	 * Entries with a single count take exactly that many children. Entries with a null maximum
	 * accept any number from the minimum up. Trailing strings list the accepted operation
	 * parameters.
	 */
	Abs(Messages.FormulaOperation_Abs, 1), //
	And(Messages.FormulaOperation_And, 1, null), //
	Avg(Messages.FormulaOperation_Avg, 1, null), //
	/**
	 * Average shares Avg's description but is a separate constant, so identity checks against Avg
	 * do not match it.
	 */
	Average(Messages.FormulaOperation_Avg, 1, null), //
	BitAnd(Messages.FormulaOperation_BitAnd, 2, null), //
	BitOr(Messages.FormulaOperation_BitOr, 2, null), //
	Ceil(Messages.FormulaOperation_Ceil, 1), //
	Diff(Messages.FormulaOperation_Diff, 2, null), //
	Div(Messages.FormulaOperation_Div, 2), //
	/**
	 * This description is a literal string rather than a Messages entry.
	 */
	EndTimestamp("Value End Timestamp (UTC)", 1), //
	Eq(Messages.FormulaOperation_Eq, 2, null), //
	Floor(Messages.FormulaOperation_Floor, 1), //
	Ge(Messages.FormulaOperation_Ge, 2, null), //
	Gt(Messages.FormulaOperation_Gt, 2, null), //
	If(Messages.FormulaOperation_If, 3), //
	IsValid(Messages.FormulaOperation_IsValid, 1), //
	/**
	 * Takes exactly one argument; Raster and Width may be given as operation parameters.
	 */
	PrevValid(Messages.FormulaOperation_PrevValid, 1, 1, FormulaParameters.PARAM_RASTER, FormulaParameters.PARAM_WIDTH), //
	LastValid(Messages.FormulaOperation_LastValid, 1, 1, FormulaParameters.PARAM_RASTER, FormulaParameters.PARAM_WIDTH), //
	NextValid(Messages.FormulaOperation_NextValid, 1, 1, FormulaParameters.PARAM_RASTER, FormulaParameters.PARAM_WIDTH), //
	LastValidValueInRaster(Messages.FormulaOperation_LastValidValueInRaster, 1, 1, FormulaParameters.PARAM_GRID), //
	Le(Messages.FormulaOperation_Le, 2, null), //
	Lt(Messages.FormulaOperation_Lt, 2, null), //
	LocalHour(Messages.FormulaOperation_LocalHour, 1), //
	LocalFractionalHour(Messages.FormulaOperation_LocalFractionalHour, 1), //
	LocalWeekDay(Messages.FormulaOperation_LocalWeedDay, 1), //
	LocalDayOfMonth(Messages.FormulaOperation_LocalDayOfMonth, 1), //
	LocalDayOfYear(Messages.FormulaOperation_LocalDayOfYear, 1), //
	VirtualZoneHour(Messages.FormulaOperation_VirtualZoneHour, 1), //
	VirtualZoneDayOfMonth(Messages.FormulaOperation_VirtualZoneDayOfMonth, 1), //
	VirtualZoneDayOfYear(Messages.FormulaOperation_VirtualZoneDayOfYear, 1), //
	VirtualZoneFractionalDayOfYear(Messages.FormulaOperation_VirtualZoneFractionalDayOfYear, 1), //
	VirtualZoneYear(Messages.FormulaOperation_VirtualZoneYear, 1), //
	/**
	 * Map takes three or more arguments.
	 */
	Map(Messages.FormulaOperation_Map, 3, null), //
	Mult(Messages.FormulaOperation_Mult, 1, null), //
	Min(Messages.FormulaOperation_Min, 1, null), //
	Max(Messages.FormulaOperation_Max, 1, null), //
	Merge(Messages.FormulaOperation_Merge, 1, null), //
	Median(Messages.FormulaOperation_Median, 1, null), //
	MovingAverage(Messages.FormulaOperation_MovingAverage, 1, 1, FormulaParameters.PARAM_WIDTH, FormulaParameters.PARAM_OFFSET,
			FormulaParameters.PARAM_CENTERED), //
	MovingMedian(Messages.FormulaOperation_MovingMedian, 1, 1, FormulaParameters.PARAM_WIDTH, FormulaParameters.PARAM_OFFSET,
			FormulaParameters.PARAM_CENTERED), //
	Not(Messages.FormulaOperation_Not, 1), //
	NotEq(Messages.FormulaOperation_NotEq, 2, null), //
	Negate(Messages.FormulaOperation_Negate, 1), //
	NextValue(Messages.FormulaOperation_NextValue, 1), //
	Or(Messages.FormulaOperation_Or, 1, null), //
	Power(Messages.FormulaOperation_Power, 2), //
	PrevValue(Messages.FormulaOperation_PrevValue, 1), //
	Random(Messages.FormulaOperation_Random, 2), //
	/**
	 * ReBound takes exactly two arguments. It, IntegralKum, SumKum and WindowCounter are the
	 * operations FormulaNode treats as cumulative.
	 */
	ReBound(Messages.FormulaOperation_ReBound, 2, 2, FormulaParameters.PARAM_RASTER), //
	TimeInterval(Messages.FormulaOperation_TimeInterval, 1, 1, FormulaParameters.PARAM_RASTER), //
	LowerLimit(Messages.FormulaOperation_LowerLimit, 1), //
	UpperLimit(Messages.FormulaOperation_UpperLimit, 1), //
	Quality(Messages.FormulaOperation_Quality, 1), //
	Sign(Messages.FormulaOperation_Sign, 1), //
	Sum(Messages.FormulaOperation_Sum, 1, null), //
	SumDiff(Messages.FormulaOperation_SumDiff, 1, null), //
	Integral(Messages.FormulaOperation_Integral, 1, 1, FormulaParameters.PARAM_RASTER), //
	/**
	 * IntegralKum takes one or two arguments and accepts Raster, ResetOnNaN and ReduceRate.
	 */
	IntegralKum(Messages.FormulaOperation_IntegralKum, 1, 2, FormulaParameters.PARAM_RASTER, FormulaParameters.PARAM_RESET_ON_NAN,
			FormulaParameters.PARAM_REDUCE_RATE), //
	Rate(Messages.FormulaOperation_Rate, 1, 1, FormulaParameters.PARAM_RASTER), //
	SumKum(Messages.FormulaOperation_SumKum, 1, 2, FormulaParameters.PARAM_RASTER, FormulaParameters.PARAM_RESET_ON_NAN),//
	Differential(Messages.FormulaOperation_Differential, 1, 1, FormulaParameters.PARAM_RASTER), //
	/**
	 * Delta gives its minimum and maximum explicitly and lists no parameters.
	 */
	Delta(Messages.FormulaOperation_Delta, 1, 1), //
	WindowCounter(Messages.FormulaOperation_WindowCounter, 1, 1, FormulaParameters.PARAM_RASTER), //
	Sin(Messages.FormulaOperation_Sin, 1), //
	Cos(Messages.FormulaOperation_Cos, 1), //
	Tan(Messages.FormulaOperation_Tan, 1), //
	Unknown(Messages.FormulaOperation_Unknown, 1), //
	;

	private FormulaOperation(String description, int args) {
		// Boxes the count as both bounds, so e.g. Div accepts exactly 2 arguments.
		this(description, args, Integer.valueOf(args));
	}

	private FormulaOperation(String description, int minArgs, Integer maxArgs, String... params) {
		this.minArgs = minArgs;
		this.maxArgs = maxArgs;
		// The varargs array is stored as given; entries without trailing strings get an empty
		// array.
		this.params = params;
		this.description = description;
	}

	public int getMinArgs() {
		return minArgs;
	}

	public Integer getMaxArgs() {
		return maxArgs;
	}

	public String[] getParams() {
		return params;
	}

	public boolean checkNumOfArguments(int argsCount) {
		// E.g. for IntegralKum (1..2), counts 1 and 2 pass while 0 and 3 fail. For Sum (1, no
		// maximum), any count of 1 or more passes.
		if (argsCount < minArgs || (maxArgs != null && argsCount > maxArgs))
			return false;
		else
			return true;
	}

	public String getDescription() {
		return description;
	}

	private final int minArgs;

	/** null iff arguments are variable **/
	private final Integer maxArgs;

	private final String[] params;

	private final String description;

	/**
	 * Taken from Messages, and distinct from FormulaParameters.OPTIONAL_PARAMS.
	 */
	public static final String OPTIONAL_PARAMS = Messages.FormulaOperation_OptionalParams;
}
