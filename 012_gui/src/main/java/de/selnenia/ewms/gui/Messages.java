/*
 * Holds the translated user-interface strings for the GUI bundle as public static fields. The
 * static initializer calls NLS.initializeMessages, which reads the properties bundle named by
 * BUNDLE_NAME and stores each value in the field whose name equals its key. Callers read a field
 * such as Messages.menu_Refresh directly, so the fields are filled once, when the class is first
 * loaded.
 */
package de.selnenia.ewms.gui;

import org.eclipse.osgi.util.NLS;

/**
 * Extends NLS so the inherited initializeMessages can fill these fields reflectively; the fields
 * must stay public, static, non-final Strings for that to work.
 */
public class Messages extends NLS {
	/**
	 * Base name of the properties bundle, resolved against the class loader; locale variants use
	 * the same base with a locale suffix appended.
	 */
	private static final String BUNDLE_NAME = "de.selnenia.ewms.gui.messages"; //$NON-NLS-1$

	/**
	 * Each field name must match a key in the bundle exactly, spelling included. Renaming a field
	 * without renaming its key leaves that field with NLS's missing-message placeholder instead of
	 * the text.
	 */
	public static String component_GUIExceptionHandler_connction_lost;
	public static String component_GUIExceptionHandler_session_expired;
	public static String component_GUIExceptionHandler_unhandled_exception;
	public static String dialogs_AdjustCustomViewDialog_days;
	public static String dialogs_AdjustCustomViewDialog_hdd;
	public static String dialogs_AdjustCustomViewDialog_ram;
	public static String dialogs_AdjustCustomViewDialog_raster;
	public static String dialogs_AdjustCustomViewDialog_remove;
	public static String dialogs_AdjustCustomViewDialog_removing;
	public static String dialogs_AdjustCustomViewDialog_view;
	public static String dialogs_FutureConfigDialog_base_raster;
	public static String dialogs_FutureConfigDialog_deactivated;
	public static String dialogs_FutureConfigDialog_fixed_end_time;
	public static String dialogs_FutureConfigDialog_fixed_time_range;
	public static String dialogs_FutureConfigDialog_forecast;
	public static String dialogs_FutureConfigDialog_raster_count;
	public static String dialogs_FutureConfigDialog_timestamp;
	/**
	 * The key is spelled exactly as the field name, so any change must be made in both the field
	 * and the properties files.
	 */
	public static String handlers_SwitchLanguageHandler_Application_need_resatart;
	public static String dialogs_ResourceDirectoryBrowser_lastmodcolumn;
	public static String dialogs_ResourceDirectoryBrowser_namecolumn;
	public static String dialogs_ResourceDirectoryBrowser_sizecolumn;
	public static String lifecycle_Manager_updateFound;
	public static String lifecycle_Manager_connectingUpdateServer;
	public static String lifecycle_Manager_ErrorAs1;
	public static String lifecycle_Manager_Initializing_graphics_library;
	public static String lifecycle_Manager_installUpdateNow;
	public static String lifecycle_Manager_no_updates_found;
	public static String lifecycle_Manager_Searching_for_updates;
	public static String lifecycle_Manager_timeoutCheckingHost;
	public static String lifecycle_Manager_Update_done;
	public static String lifecycle_Manager_Update_installed_restart;
	public static String lifecycle_Manager_Update_successful;
	public static String lifecycle_Manager_updateError;
	public static String lifecycle_Manager_updateHostUnreachable;
	public static String lifecycle_Manager_updates_cannot_run;
	public static String lifecycle_Manager_updateVersion;
	public static String lifecycle_Manager_Updates_failed_Download;
	public static String lifecycle_Manager_Updating_application;
	public static String menu_dialog_ExportMSAccessDBDialog_Classes;
	public static String menu_dialog_ExportMSAccessDBDialog_DbFormat;
	public static String menu_dialog_ExportMSAccessDBDialog_ExportValues;
	public static String menu_dialog_ExportMSAccessDBDialog_InstanceTypes;
	public static String menu_dialog_ExportMSAccessDBDialog_Raster;
	public static String menu_dialog_ExportMSAccessDBDialog_SupplementTypes;
	public static String menu_dialog_ExportMSAccessDBDialog_Variables;
	public static String menu_Refresh;
	public static String partdescriptors_ViewNodeInstancePart_CannotFindEnclosingInstance;
	public static String partdescriptors_ViewNodeInstancePart_ErrorSavingSupplValues;
	public static String partdescriptors_ViewNodeInstancePart_Values;
	public static String renderers_PinnableStackRenderer_pinTooltop;
	public static String renderers_PinnableStackRenderer_unpinTooltip;
	public static String report_utils_errorSavingFile;
	public static String report_utils_fileExistsReplace;
	/**
	 * The field name and its bundle key must stay identical character for character, or the lookup
	 * finds nothing.
	 */
	public static String report_utils_fileExportedSuccessfullfy;
	public static String report_utils_saveDestination;
	public static String toolbar_Real_Time_Values;
	public static String themes_DefaultTheme_Default_theme;
	public static String toolbar_CurrentServerPart_Server1;
	public static String toolbar_CurrentServerPart_User1;
	public static String toolbar_ImportantMessagePart_Level;
	public static String toolbar_ImportantMessagePart_Message;
	public static String toolbar_ImportantMessagePart_Messages1;
	public static String toolbar_ImportantMessagePart_Source;
	public static String toolbar_ImportantMessagePart_Timestamp;
	public static String toolbar_TimeFilterPart_CustomViewValues;
	public static String toolbar_TimeFilterPart_Filteroptions;
	public static String toolbar_TimeFilterPart_View;
	public static String toolbar_TimeRangeFilterEditor_Apply_Timefilter;
	public static String toolbar_TimeRangeFilterEditor_Autoupdate;
	public static String toolbar_TimeRangeFilterEditor_Day_Interval;
	public static String toolbar_TimeRangeFilterEditor_Historical_Values;
	public static String toolbar_TimeRangeFilterEditor_Never;
	public static String toolbar_TimeRangeFilterEditor_Range;
	public static String toolbar_TimeRangeFilterEditor_Timeline;
	public static String toolbar_TimeRangeFilterEditor_Year_Filter;
	/**
	 * Declaring a new field is only half the job: the matching key must also be added to every
	 * properties file, or NLS reports it as missing for that locale.
	 */
	public static String logisplashscreen_tiltle;
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * The private constructor blocks instantiation, because the class only holds static fields.
	 */
	private Messages() {
	}
}
