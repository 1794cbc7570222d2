/*
 * Supplies the UI texts for the charts, dialogs, notes, property sheets and tables of this package
 * as static String fields. The static initializer hands the class to Eclipse NLS, which reads the
 * resource bundle named by BUNDLE_NAME and assigns each public static String field the value of
 * the bundle key with exactly the same name. The fields therefore hold their texts once the class
 * has been initialized, and callers simply read them, for example Messages.notes_NotesSkin_add.
 */
package de.selnenia.ewms.core.fx;

import org.eclipse.osgi.util.NLS;

/**
 * The class extends NLS so that NLS.initializeMessages can fill its public static fields by
 * reflection.
 */
public class Messages extends NLS {
	
	/**
	 * Base name of the bundle: NLS resolves it to messages.properties in the
	 * de/selnenia/ewms/core/fx package path, with locale-specific variants picked for the current
	 * locale. The NON-NLS marker tells Eclipse tooling not to flag this literal as a text needing
	 * externalization.
	 */
	private static final String BUNDLE_NAME = "de.selnenia.ewms.core.fx.messages"; //$NON-NLS-1$
	
	/**
	 * Instances are never needed because every text is a static field.
	 */
	private Messages() {
		// private Konstruktor
	}
	
	/**
	 * Each field name must match a key in the bundle character for character. Renaming a field
	 * without renaming the key leaves the field without a bundle value, and the field name is also
	 * what callers compile against.
	 */
	public static String chart_addons_Characteristic2DAddon_adjustPoints;
	public static String chart_addons_Characteristic2DAddon_changebegin;
	public static String chart_addons_Characteristic2DAddon_curvefrom;
	public static String chart_addons_Characteristic2DAddon_curvetimerange;
	public static String chart_addons_Characteristic2DAddon_newcurve;
	public static String chart_addons_Characteristic2DAddon_removeAlertText;
	public static String chart_addons_Characteristic2DAddon_removecurve;
	public static String chart_addons_CharacteristicCurveBeginTimestampDialog_curvebegin;
	public static String chart_addons_CharacteristicCurveBeginTimestampDialog_headertext;
	public static String chart_addons_CharacteristicCurveBeginTimestampDialog_titletext;
	public static String chart_ChartView_resetChangesAlert;
	public static String chart_renderers_XYChartRenderer_Area_renderer_not_compatible;
	public static String chart_renderers_XYChartRenderer_Chart_no_Y_Axes_definitions;
	public static String chart_renderers_XYChartRenderer_Dataset_type_not_supported;
	public static String chart_renderers_XYChartRenderer_Timestamp;
	public static String charts_Chart3DView_ai;
	public static String charts_Chart3DView_ai_stats;
	public static String charts_Chart3DView_compareCharacteristics;
	public static String charts_Chart3DView_dismissCharacteristic;
	public static String charts_Chart3DView_invertYAxis;
	public static String charts_Chart3DView_learn_characteristic;
	public static String charts_Chart3DView_moreThanOneCharacteristicError;
	public static String charts_Chart3DView_noEndTSError;
	public static String charts_Chart3DView_show2DViewMenuItem;
	public static String charts_Chart3DView_stoplearn_characteristic;
	public static String charts_Chart3DView_swapZWAxes;
	public static String charts_addon_Chart2DSnapshotAddon_createSnapshot;
	public static String charts_addon_Chart2DSnapshotAddon_selectSnapshot;
	public static String charts_addon_Chart2DSnapshotAddon_snapshots;
	public static String charts_ChartPrefsDialog_ShowValuesBounds;
	public static String charts_ChartPrefsDialog_Axis;
	public static String charts_ChartPrefsDialog_Chart_Preferences;
	public static String charts_ChartPrefsDialog_Copy_preferences_to_similar_charts;
	public static String charts_ChartPrefsDialog_Line;
	public static String charts_ChartPrefsDialog_Line_Width;
	public static String charts_ChartPrefsDialog_Object;
	public static String charts_ChartPrefsDialog_Raster1;
	public static String charts_ChartPrefsDialog_Shape;
	public static String charts_ChartPrefsDialog_Shape_Size;
	public static String charts_ChartPrefsDialog_Unit;
	public static String charts_ChartPrefsDialog_Var_Series;
	public static String charts_ChartPrefsDialog_l_lim;
	public static String charts_ChartPrefsDialog_NotesFilter;
	public static String charts_ChartPrefsDialog_NotesSearchPolicy;
	public static String charts_ChartPrefsDialog_u_lim;
	public static String charts_ChartPrefsDialog_v;
	public static String charts_ChartView_createcustomdataview;
	public static String charts_JFreeChartView_Adjust;
	public static String charts_JFreeChartView_Clear_Preferences;
	public static String charts_JFreeChartView_Clear_preferences_at_similar_charts;
	public static String charts_JFreeChartView_error_drawing_data;
	public static String charts_JFreeChartView_error_loading_data;
	public static String charts_JFreeChartView_ErrorClearingViewPerspective;
	public static String charts_JFreeChartView_Hide_Invalid_Values;
	public static String charts_JFreeChartView_menu_item_export;
	public static String charts_JFreeChartView_Refresh;
	/**
	 * This entry sits among the charts keys, but its position has no effect: NLS binds fields to
	 * keys by name, not by declaration order.
	 */
	public static String internal_VirtualRasterDescriptor_Default;
	public static String charts_JFreeChartView_ResetZoom;
	public static String charts_JFreeChartView_Unzoom;
	public static String dialogs_CreateRawValuesViewDialog_error_to_big;
	public static String dialogs_CreateRawValuesViewDialog_From;
	public static String dialogs_CreateRawValuesViewDialog_fromBeforeBegin;
	public static String dialogs_CreateRawValuesViewDialog_fromBeforeTo;
	public static String dialogs_CreateRawValuesViewDialog_Name;
	public static String dialogs_CreateRawValuesViewDialog_progressMsg;
	public static String dialogs_CreateRawValuesViewDialog_Raster;
	public static String dialogs_CreateRawValuesViewDialog_To;
	public static String dialogs_CreateRawValuesViewDialog_toAfterEnd;
	public static String dialogs_CreateRawValuesViewDialog_warning_to_big;
	public static String dialogs_CreateVariableInstanceSnapshotDialog_createValuesSnapshot;
	public static String dialogs_CreateVariableInstanceSnapshotDialog_description;
	public static String dialogs_CreateVariableInstanceSnapshotDialog_from;
	public static String dialogs_CreateVariableInstanceSnapshotDialog_fromMustBeBeforeTo;
	public static String dialogs_CreateVariableInstanceSnapshotDialog_futureValues;
	public static String dialogs_CreateVariableInstanceSnapshotDialog_name;
	public static String dialogs_CreateVariableInstanceSnapshotDialog_noInstancesToCreateSnapshot;
	public static String dialogs_CreateVariableInstanceSnapshotDialog_object;
	public static String dialogs_CreateVariableInstanceSnapshotDialog_public;
	public static String dialogs_CreateVariableInstanceSnapshotDialog_raster;
	public static String dialogs_CreateVariableInstanceSnapshotDialog_to;
	public static String dialogs_CreateVariableInstanceSnapshotDialog_variable;
	public static String dialogs_SelectOrEditVariableInstanceSnapshotDialog_baseRaster;
	public static String dialogs_SelectOrEditVariableInstanceSnapshotDialog_dataSize;
	public static String dialogs_SelectOrEditVariableInstanceSnapshotDialog_delete;
	public static String dialogs_SelectOrEditVariableInstanceSnapshotDialog_deleteNSnapshots;
	public static String dialogs_SelectOrEditVariableInstanceSnapshotDialog_description;
	public static String dialogs_SelectOrEditVariableInstanceSnapshotDialog_from;
	public static String dialogs_SelectOrEditVariableInstanceSnapshotDialog_name;
	public static String dialogs_SelectOrEditVariableInstanceSnapshotDialog_object;
	public static String dialogs_SelectOrEditVariableInstanceSnapshotDialog_owner;
	public static String dialogs_SelectOrEditVariableInstanceSnapshotDialog_public;
	public static String dialogs_SelectOrEditVariableInstanceSnapshotDialog_selectSnapshot;
	public static String dialogs_SelectOrEditVariableInstanceSnapshotDialog_to;
	public static String dialogs_SelectOrEditVariableInstanceSnapshotDialog_valuesTimeRange;
	public static String dialogs_SelectOrEditVariableInstanceSnapshotDialog_variable;
	public static String notes_NoteEditDialog_description;
	public static String notes_NoteEditDialog_from;
	public static String notes_NoteEditDialog_from_not_before;
	public static String notes_NoteEditDialog_from_not_empty;
	public static String notes_NoteEditDialog_name;
	public static String notes_NoteEditDialog_name_not_empty;
	public static String notes_NoteEditDialog_to;
	public static String notes_NoteEditDialog_to_not_after;
	public static String notes_NoteEditDialog_type;
	public static String notes_NoteEditDialog_type_not_empty;
	public static String notes_NotesSkin_add;
	public static String notes_NotesSkin_delete;
	public static String notes_NotesSkin_delete_question;
	public static String notes_NotesSkin_edit;
	public static String notes_NotesSkin_from;
	public static String notes_NotesSkin_name;
	public static String notes_NotesSkin_to;
	public static String notes_NotesSkin_type;
	public static String notes_NotesSkin_warning;
	public static String properties_ObjectPropertiesView_Cannot_save_Fix_errors_first;
	public static String properties_ObjectPropertiesView_Error_saving_variable;
	public static String propertysheet_editors_IconKeyPropertyEditor_All_Icons;
	public static String propertysheet_editors_IconKeyPropertyEditor_Group;
	public static String propertysheet_editors_IconKeyPropertyEditor_High_DPI_Icon_Path;
	public static String propertysheet_editors_IconKeyPropertyEditor_Icon_Path;
	public static String propertysheet_editors_IconKeyPropertyEditor_Name;
	public static String propertysheet_editors_IconKeyPropertyEditor_Select_High_DPI_Icon;
	public static String propertysheet_editors_IconKeyPropertyEditor_Select_Icon;
	public static String tables_SaveSupplementValueChangesDialog_ChangeFrom;
	public static String tables_SaveSupplementValueChangesDialog_DialogHeaderText;
	public static String tables_SaveSupplementValueChangesDialog_DialogTitle;
	public static String tables_SaveSupplementValueChangesDialog_OverwriteValues;
	public static String tables_SaveSupplementValueChangesDialog_Time;
	public static String tables_skins_FlatVarValuesTableSkin_Timestamp;
	public static String tables_skins_VarTableViewSkin_Adjust;
	public static String tables_skins_VarTableViewSkin_Clear_Preferences;
	public static String tables_skins_VarTableViewSkin_Clear_preferences_at_similar_tables;
	public static String tables_skins_VarTableViewSkin_Error_clearing_view_perspective;
	public static String tables_skins_VarTableViewSkin_Refresh;
	public static String tables_TablePrefsDialog_Copy_preferences_to_similar_tables;
	public static String tables_TablePrefsDialog_Raster1;
	public static String tables_VarTableView_Variable_Instance;
	public static String tables_VarValueChange_from_to;

	static {
		// Runs once when the class is first initialized, so the fields are filled before any
		// caller can read them. For a field whose key is absent from the bundle, NLS assigns a
		// generated missing-message text rather than leaving the field null.
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}
}
