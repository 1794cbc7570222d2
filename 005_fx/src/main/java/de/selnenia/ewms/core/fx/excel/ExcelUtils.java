/*
 * Exports the contents of a JavaFX TableView or TreeTableView into an Apache POI sheet: header
 * rows built from the nested column tree, then one data row per table row or flattened tree item.
 * export first finds the deepest column nesting, which fixes how many header rows there are. It
 * then walks the root columns to write the headers and collect the visible leaf columns in
 * left-to-right order. Each leaf column's values are read from the control and written beneath the
 * headers. The styles are created once per export on the sheet's workbook and shared by all cells.
 */
package de.selnenia.ewms.core.fx.excel;

import de.selnenia.ewms.core.fx.tables.VarTableCellData;
import de.selnenia.ewms.core.variable.value.IVarValue;
import de.selnenia.ui.formats.TimeFormatType;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;

import javafx.scene.control.TableColumnBase;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableView;

import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;

public class ExcelUtils {

	/**
	 * Returns false for any other type, including null.
	 */
	public static boolean isExportSupported(Object control) {
		if (!(control instanceof TableView) && 
			!(control instanceof TreeTableView)) {
			return false;
		}
		return true;
	}
	
	/**
	 * Rejects unsupported controls before touching the workbook. Each call adds new styles and
	 * data formats to the workbook.
	 */
	public static void export(Object control, Sheet sheet) {
		if (!isExportSupported(control)) {
			throw new IllegalArgumentException("Control type unsupported");
		}
		
		// Styles
		CellStyle headerStyle = sheet.getWorkbook().createCellStyle();
		headerStyle.setAlignment(HorizontalAlignment.CENTER);
		headerStyle.setVerticalAlignment(VerticalAlignment.CENTER);
		headerStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
		headerStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		headerStyle.setBorderBottom(BorderStyle.MEDIUM);
		headerStyle.setBorderLeft(BorderStyle.MEDIUM);
		headerStyle.setBorderRight(BorderStyle.MEDIUM);
		headerStyle.setBorderTop(BorderStyle.MEDIUM);
		
		// Columns
		List<TableColumnBase<?, ?>> rootColumns = new LinkedList<>();
		if (control instanceof TableView) {
			rootColumns.addAll(((TableView<?>) control).getColumns());
		} else {
			rootColumns.addAll(((TreeTableView<?>) control).getColumns());
		}
		
		// Summary style
		Font summaryFont = sheet.getWorkbook().createFont();
		summaryFont.setBold(true);
		CellStyle summaryStyle = sheet.getWorkbook().createCellStyle();
		summaryStyle.setFont(summaryFont);

		// InvalidVarValue style
		Font invalidValueFont = sheet.getWorkbook().createFont();
		invalidValueFont.setColor(HSSFFont.COLOR_RED);
		CellStyle invalidVarValueStyle = sheet.getWorkbook().createCellStyle();
		invalidVarValueStyle.setFont(invalidValueFont);
		
		// Timestamp style
		CellStyle tsFormat = sheet.getWorkbook().createCellStyle();
		DataFormat tsDF = sheet.getWorkbook().createDataFormat();
		tsFormat.setDataFormat(tsDF.getFormat(TimeFormatType.DateTimeHMs.getPattern()));
		
		// LocalDate style
		CellStyle ldFormat = sheet.getWorkbook().createCellStyle();
		DataFormat ldDF = sheet.getWorkbook().createDataFormat();
		ldFormat.setDataFormat(ldDF.getFormat(TimeFormatType.Date.getPattern()));
		
		// Create Headers
		int totalDepth = 0;
		for (TableColumnBase<?, ?> rootColumn : rootColumns) {
			totalDepth = Math.max(totalDepth, getColumnDepth(rootColumn));
		}
		
		Collection<TableColumnBase<?, ?>> leafColumns = new LinkedList<>();
		// index is the sheet column where the next root column starts. It advances by the visible
		// leaf count, so a fully hidden root column takes no sheet column.
		int index = 0;
		for (TableColumnBase<?, ?> rootColumn : rootColumns) {
			int leafCount = getVisibleLeafsCount(rootColumn);
			if (leafCount > 0) {
				leafColumns.addAll(createHeaders(rootColumn, sheet, index, 0, totalDepth, headerStyle));
			}
			index += leafCount;
		}
		
		// Write items to Sheet
		int columnIndex = 0;
		for (TableColumnBase<?, ?> leafColumn : leafColumns) {
			Object[] items = getControlItems(control, leafColumn);
			for (int i=0; i<items.length; i++) {
				Object value = items[i];
				// A null value leaves the cell absent. Data item i always lands in row totalDepth
				// + i, so rows stay aligned across columns.
				if (value == null) continue;
				
				// Reuses the row when an earlier column or a header already created it.
				Row row = sheet.getRow(totalDepth + i);
				if (row == null) {
					row = sheet.createRow(totalDepth + i);
				}
				
				Cell cell = row.createCell(columnIndex);
				VarTableCellData vtcd = null;
				// A summary cell gets the bold style. The var value is preferred, with the wrapped
				// object as fallback. A plain number is replaced by the wrapper's display double
				// value.
				if (value instanceof VarTableCellData) {
					vtcd = (VarTableCellData) value;
					if (vtcd.isSummary()) {
						cell.setCellStyle(summaryStyle);
					}
					value = vtcd.getVarValue();
					if (value == null) {
						value = vtcd.getObject();
					}
					if (value instanceof Number) {
						value = vtcd.getDisplayDoubleValue();
					}
				}

				// A NaN or infinite var value leaves the cell without a value. A wrapped value is
				// written as its display value. An invalid value gets the red style, which
				// replaces any summary style.
				if (value instanceof IVarValue) {
					IVarValue iVal = (IVarValue) value;
					if (Double.isFinite(iVal.getValue())) {
						if (vtcd != null) {
							cell.setCellValue(vtcd.getDisplayValue());
						} else {
							cell.setCellValue(iVal.getValue());
						}
						if (!iVal.isValid()) {
							cell.setCellStyle(invalidVarValueStyle);
						}
					}
				} else if (value instanceof Number) {
					double doubleValue = ((Number)value).doubleValue();
					if (Double.isFinite(doubleValue)) {
						cell.setCellValue(((Number) value).doubleValue());
					}
				} else if (value instanceof Instant) {
					Instant ts = (Instant) value;
					ZonedDateTime zdt = ts.atZone(ZoneId.systemDefault());
					GregorianCalendar gc = GregorianCalendar.from(zdt);
					cell.setCellValue(gc);
					cell.setCellStyle(tsFormat);
				} else if (value instanceof LocalDate) {
					LocalDate ld = (LocalDate) value;
					GregorianCalendar gc = GregorianCalendar.from(ld.atStartOfDay(ZoneId.systemDefault()));
					cell.setCellValue(gc);
					cell.setCellStyle(ldFormat);
				} else if (value != null){
					cell.setCellValue(value.toString());
				}
			}
			
			columnIndex++;
		}
		
		
	}
	
	@SuppressWarnings("unchecked")
	private static <S> Object[] getControlItems(Object control, TableColumnBase<?, ?> column) {
		if (control instanceof TableView) {
			TableView<?> tableView = (TableView<?>) control;
			Object[] items = new Object[tableView.getItems().size()];
			for (int i=0; i<items.length; i++) {
				items[i] = ((TableColumnBase<Object, ?>) column).getCellData(i);
			}
			return items;
		}
		TreeTableView<S> tableView = (TreeTableView<S>) control;
		LinkedList<Object> items = new LinkedList<>();
		if (tableView.getRoot() != null) {
			addTreeItems(tableView.getRoot(), items, (TableColumnBase<TreeItem<S>, ?>) column);
		}
		return items.toArray();
	}
	
	/**
	 * Visits all children whether or not they are expanded, so collapsed subtrees are exported
	 * too. An item with a null value or null cell data still adds a null entry, keeping row
	 * positions equal across all columns.
	 */
	private static <S> void addTreeItems(TreeItem<S> rootItem, LinkedList<Object> flatTreeItems, TableColumnBase<TreeItem<S>, ?> column) {
		for (TreeItem<S> child : rootItem.getChildren()) {
			Object cellData = null;
			if (child.getValue() != null) {
				cellData = column.getCellData(child);
			}
			if (cellData != null) {
				flatTreeItems.add(cellData);
			} else {
				flatTreeItems.add(null);
			}
			addTreeItems(child, flatTreeItems, column);
		}
	}
	
	/**
	 * A leaf counts 1 and a group counts 1 plus its deepest child. Hidden columns count as well.
	 */
	private static int getColumnDepth(TableColumnBase<?, ?> column) {
		if (column.getColumns().isEmpty()) {
			return 1;
		} else {
			int maxDepth = 0;
			for (TableColumnBase<?, ?> subColumn : column.getColumns()) {
				maxDepth = Math.max(maxDepth, getColumnDepth(subColumn) + 1);
			}
			return maxDepth;
		}
	}
	
	/**
	 * Counts only visible leaves. A group's own visibility is not checked.
	 */
	private static int getVisibleLeafsCount(TableColumnBase<?, ?> column) {
		if (column.getColumns().isEmpty()) {
			return column.isVisible() ? 1 : 0;
		}
		int visibleLeafs = 0;
		for (TableColumnBase<?, ?> subColumn : column.getColumns()) {
			visibleLeafs += getVisibleLeafsCount(subColumn);
		}
		return visibleLeafs;
	}
	
	/**
	 * A group column writes its caption at row depth, merged across its visible leaves, then
	 * recurses one row lower for each child. A leaf column writes its caption merged down to the
	 * last header row. Returns the visible leaf columns in order.
	 */
	private static Collection<TableColumnBase<?, ?>> createHeaders(TableColumnBase<?, ?> rootColumn, Sheet sheet, int index, int depth, int totalDepth, CellStyle headerStyle) {
		Collection<TableColumnBase<?, ?>> leafColumns = new LinkedList<>();
		if (!rootColumn.getColumns().isEmpty()) {
			// Create MultiColumn
			int leafCount = getVisibleLeafsCount(rootColumn);
			// A group with no visible leaves writes nothing.
			if (leafCount == 0) return leafColumns;
			
			// Column header spanning all visible leaf columns
			Row row = sheet.getRow(depth);
			if (row == null) {
				row = sheet.createRow(depth);
			}
			Cell cell = row.createCell(index);
			cell.setCellValue(rootColumn.getText());
			cell.setCellStyle(headerStyle);
			
			// A single cell needs no merge. The filler cells carry the header style as well.
			if (leafCount > 1) {
				for (int i=index+1; i<index+leafCount; i++) {
					Cell mCell = row.createCell(i);
					mCell.setCellStyle(headerStyle);
				}
				CellRangeAddress region = new CellRangeAddress(depth, depth, index, index+leafCount-1);
				sheet.addMergedRegion(region);
			}
			
			// Hidden children add 0, so the next sibling starts at the same column.
			int lfIndex = index; 
			for (TableColumnBase<?, ?> subColumn : rootColumn.getColumns())  {
				int subLeafCount = getVisibleLeafsCount(subColumn);
				leafColumns.addAll(createHeaders(subColumn, sheet, lfIndex, depth + 1, totalDepth, headerStyle));
				lfIndex += subLeafCount; 
			}
			return leafColumns;
		}
		
		if (rootColumn.isVisible()) {
			leafColumns.add(rootColumn);
			// Create Column in sheet
			Row row = sheet.getRow(depth);
			if (row == null) {
				row = sheet.createRow(depth);
			}
			Cell cell = row.createCell(index);
			cell.setCellValue(rootColumn.getText());
			cell.setCellStyle(headerStyle);
			
			// For example, with totalDepth 3, a leaf at depth 1 is merged over rows 1 to 2.
			if (depth < totalDepth-1) {
				for (int i=depth+1; i<totalDepth; i++) {
					row = sheet.getRow(i);
					if (row == null) {
						row = sheet.createRow(i);
					}
					Cell mCell = row.createCell(index);
					mCell.setCellStyle(headerStyle);
				}
				CellRangeAddress region = new CellRangeAddress(depth, totalDepth-1, index, index);
				sheet.addMergedRegion(region);
			}
	
			// Set the column width derived from the control's column width
			int columnWidth = (int) rootColumn.getWidth() * 40;
			sheet.setColumnWidth(index, columnWidth);
		}
		return leafColumns;
	}
}
