/*
 * Holds the translated user texts of the report bundle as public static String fields that Eclipse
 * NLS fills from a properties bundle when the class is first loaded. Other classes read the fields
 * directly; for example, ChartDataItemToPixelRatio.toString returns the
 * enums_ChartDataItemToPixelRatio_* texts, so every key the code reads needs a matching field
 * here.
 */
package de.selnenia.ewms.gui.report;

import org.eclipse.osgi.util.NLS;

//------------------------------------------------------------------------------
/**
 * Messages für dem Bericht-Bundle
 */
public class Messages extends NLS 
{
   /**
    * Base name of the properties bundle, given as a package path; NLS resolves locale-specific
    * variants of messages.properties under this same name.
    */
   private static final String BUNDLE_NAME = "de.selnenia.ewms.gui.report.messages"; //$NON-NLS-1$

   /**
    * Each field name must equal a key in the bundle, because NLS assigns the values by matching
    * field names reflectively; renaming a field without renaming its key leaves the field without
    * its translation.
    */
   public static String enums_ChartDataItemToPixelRatio_1to1;
   public static String enums_ChartDataItemToPixelRatio_1to16;
   public static String enums_ChartDataItemToPixelRatio_1to2;
   public static String enums_ChartDataItemToPixelRatio_1to4;
   public static String enums_ChartDataItemToPixelRatio_1to8;
   public static String enums_ChartDataItemToPixelRatio_2to1;
   public static String enums_ChartDataItemToPixelRatio_original;

   /**
    * Error and status texts of the export handlers and dialogs; the names stay exactly as they are
    * because they double as bundle keys.
    */
   public static String ExportItemToExcelHandler_UnhandledErrorAtCreatingOfEcelFile;
   public static String ExportItemToExcelHandler_UnhandledErrorAtSavingOfExcelFile;
   public static String handlers_DynamicExportHandler_UnhandledErrorAtSavingOfPdfFile;
   public static String handlers_ExportReportProfileHandler_handlers_ExportReportProfileHandler_UnhandledErrorAtSavingOfPdfFile;
   public static String PDF_file_exported_successfully;
   public static String report_DynamicExportHandler_Error;
   public static String report_DynamicExportHandler_PDF_files;
   public static String report_ExportItemToExcelHandler_Error;
   public static String report_ExportItemToExcelHandler_EXCEL_files;
   public static String report_ExportItemToExcelHandler_Excel_file_exported_successfully;
   public static String report_ExportItemToExcelHandler_Exporting;
   public static String report_ExportPropertiesDialog_ChartDataItemToPixelRatio;
   public static String report_ExportPropertiesDialog_Document_Info_Text;
   public static String report_ExportPropertiesDialog_Document_Name;
   public static String report_ExportPropertiesDialog_Document_Nr;
   public static String report_ExportPropertiesDialog_Document_Title;
   public static String report_ExportPropertiesDialog_Export_Properties;
   public static String report_ExportPropertiesDialog_Select_Template;
   public static String report_ExportPropertiesDialog_Template;
   public static String report_ExportReportProfileHandler_Error;
   public static String report_ExportReportProfileHandler_Error_occured_during_loading;
   public static String report_ExportReportProfileHandler_PDF_files;
   public static String report_PdfUtils_Compile_and_fill_report;
   public static String report_PdfUtils_Content_Report;
   public static String report_PdfUtils_Error;
   public static String report_PdfUtils_Exporting;
   public static String report_PdfUtils_Inhaltsverzeichnis;
   public static String report_ReportPreferenceDefinition_Export;

   public static String report_ExportPropertiesDialog_Username;

   public static String utils_PdfUtils_ObjectNavigation;

   public static String utils_PdfUtils_UnhandledErrorAtCreatingOfReport;
   
   /**
    * Runs once when the class is loaded, before any field can be read, so every field already
    * holds its text at first access.
    */
   static 
   {
      // initialize resource bundle
      NLS.initializeMessages(BUNDLE_NAME, Messages.class);
   }

//------------------------------------------------------------------------------
   private Messages() 
   {}
//------------------------------------------------------------------------------

}
