/*
 * Holds the localized texts of the core model as public static String fields that Eclipse NLS
 * fills from the properties bundle named by BUNDLE_NAME when the class is first loaded. Each field
 * is matched to the key of the same name, so other code reads a text directly, as in
 * Messages.time_Raster_1sec. The fields are grouped by a prefix that names the model type whose
 * labels they supply: result types, note types, raw values view states, resource directories,
 * search policies, time rasters, variable aggregations and virtual rasters.
 */
package de.selnenia.ewms.core;

import org.eclipse.osgi.util.NLS;

/**
 * Localized texts of the core model; NLS fills each field from the key of the same name in the
 * bundle de.selnenia.ewms.core.messages.
 */
public class Messages extends NLS {
	/**
	 * Base name of the properties files, from which NLS picks the locale variants, so moving or
	 * renaming the bundle means changing this value too.
	 */
	private static final String BUNDLE_NAME = "de.selnenia.ewms.core.messages"; //$NON-NLS-1$

	/**
	 * Field names double as bundle keys, so renaming a field without renaming its key in every
	 * properties file leaves the field without its text.
	 */
	public static String StructureObject_text_noname;
	public static String db_ResultType_AccessForbiden;
	public static String db_ResultType_ExpectedError;
	public static String db_ResultType_Success;
	public static String db_ResultType_UnexpectedDBError;
	public static String db_ResultType_UnexpectedError;
	public static String notes_NoteType_Common;
	public static String notes_NoteType_Failure;
	public static String notes_NoteType_Internal;
	public static String notes_NoteType_OperationMode;
	public static String notes_NoteType_Repair;
	public static String notes_NoteType_Service;
	public static String rawvalues_RawValuesViewState_compressingdatabase;
	public static String rawvalues_RawValuesViewState_extractingdatabase;
	public static String rawvalues_RawValuesViewState_idle;
	public static String rawvalues_RawValuesViewState_initialization;
	public static String rawvalues_RawValuesViewState_new;
	public static String rawvalues_RawValuesViewState_updateview;
	public static String resources_ResourceDirectory_localfs;
	public static String structure_SearchPolicy_all;
	public static String structure_SearchPolicy_children;
	public static String structure_SearchPolicy_default;
	public static String structure_SearchPolicy_directchildren;
	public static String structure_SearchPolicy_parent;
	public static String structure_SearchPolicy_this;
	public static String structure_SearchPolicy_thisorchildren;
	public static String structure_SearchPolicy_thisorparent;
	public static String structure_SearchPolicy_topchildren;
	/**
	 * One text per time raster; the fields are sorted as plain text, so their order says nothing
	 * about the order of the rasters themselves.
	 */
	public static String time_Raster_100ms;
	public static String time_Raster_10min;
	public static String time_Raster_10ms;
	public static String time_Raster_10sec;
	public static String time_Raster_15min;
	public static String time_Raster_15sec;
	public static String time_Raster_1min;
	public static String time_Raster_1ms;
	public static String time_Raster_1sec;
	public static String time_Raster_200ms;
	public static String time_Raster_20ms;
	public static String time_Raster_250ms;
	public static String time_Raster_25ms;
	public static String time_Raster_2min;
	public static String time_Raster_2ms;
	public static String time_Raster_2sec;
	public static String time_Raster_30min;
	public static String time_Raster_30sec;
	public static String time_Raster_500ms;
	public static String time_Raster_50ms;
	public static String time_Raster_5min;
	public static String time_Raster_5ms;
	public static String time_Raster_5sec;
	public static String time_Raster_hour;
	public static String variable_aggregation_avg;
	public static String variable_aggregation_bit_and;
	public static String variable_aggregation_bit_or;
	public static String variable_aggregation_last;
	public static String variable_aggregation_lastvalid;
	public static String variable_aggregation_max;
	public static String variable_aggregation_min;
	public static String variable_aggregation_sum;
	public static String virtualtime_VirtualRaster_Day;
	public static String virtualtime_VirtualRaster_Hour;
	public static String virtualtime_VirtualRaster_Month;
	public static String virtualtime_VirtualRaster_Overall;
	public static String virtualtime_VirtualRaster_Week;
	public static String virtualtime_VirtualRaster_Year;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * No instances are needed, because every text is static and is set by the static initializer
	 * above.
	 */
	private Messages() {
	}
}
