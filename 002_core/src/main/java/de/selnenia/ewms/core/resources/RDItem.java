/*
 * Holds the display data of one listed item: its name, path segments, modification time and
 * optional size in bytes. It renders as its name, picks an icon URL from the file extension of the
 * name, and turns the byte count into a short size label.
 */
package de.selnenia.ewms.core.resources;

import de.selnenia.resources.Icons;
import de.selnenia.ui.model.UIModelElement;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.time.Instant;

public class RDItem implements UIModelElement {

	/**
	 * DecimalFormat uses the default locale, so grouping and decimal separators follow it, while
	 * the quoted unit words are printed literally.
	 */
	private static NumberFormat BYTE_FORMAT = new DecimalFormat("#,##0 'Bytes'");
    private static NumberFormat KB_FORMAT = new DecimalFormat("#,##0 'KB'");
    private static NumberFormat MB_FORMAT = new DecimalFormat("#,##0.0 'MB'");
    
	private String name;
	private String[] path;
	private Instant lastModified;
	private Long bytes;
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String[] getPath() {
		return path;
	}
	
	public void setPath(String[] path) {
		this.path = path;
	}

	public Instant getLastModified() {
		return lastModified;
	}

	public void setLastModified(Instant lastModified) {
		this.lastModified = lastModified;
	}

	public Long getBytes() {
		return bytes;
	}

	public void setBytes(Long bytes) {
		this.bytes = bytes;
	}
	
	@Override
	public String toString() {
		return this.getName();
	}

	public String getIconUri() {
		if (this.getName() != null && this.getName().contains(".")) {
			// Takes the text after the last dot, lower-cased, so "Report.PDF" maps to the PDF
			// icon, while a name ending in a dot gives an empty extension and null.
			switch (this.getName().substring(this.getName().lastIndexOf('.') + 1).toLowerCase()) {
				case "xls":
				case "sxls":
				case "csv":
					return Icons.EXCEL_ITEM_URL.toString();
				case "pdf":
					return Icons.PDF_ITEM_URL.toString();
				default:
					return null;
			}
		}
		
		return null;
	}
	
	public String getFormattedSize() {
		// A null size gives null; 1,500,000 bytes gives 1500000 / 1048576 = 1.43, printed as "1.4
		// MB"; 999,999 bytes gives 999.999, which the KB pattern rounds to "1,000 KB"; 500 bytes
		// reaches the last line as "500 Bytes".
		if (this.getBytes() == null)
			return null;
		else if (this.getBytes() >= 1000000)
			return MB_FORMAT.format(this.getBytes() / (1024d * 1024));
		else if (this.getBytes() >= 1000)
			return KB_FORMAT.format(this.getBytes() / 1000d);
			
		return BYTE_FORMAT.format(this.getBytes());
	}
	
}
