/*
 * Stand-in for the maker's resources library (not served by any package registry).
 */
package de.selnenia.resources;

import java.net.URL;

/**
 * URLs of the common 16x16 icons (blank placeholders unless the images are on the class path).
 */
public final class Icons {

	private static final String FOLDER = "/icons/16x16/";

	public static final URL ADD_ITEM_URL = Resources.getResourceUrl(FOLDER, "application/add.png");
	public static final URL BAR_CHART_ITEM_URL = Resources.getResourceUrl(FOLDER, "charts/bar_chart.png");
	public static final URL CHART3D_ITEM_URL = Resources.getResourceUrl(FOLDER, "charts/chart3d.png");
	public static final URL CHART_ITEM_URL = Resources.getResourceUrl(FOLDER, "charts/chart.png");
	public static final URL CLOCK_ITEM_URL = Resources.getResourceUrl(FOLDER, "application/clock.png");
	public static final URL DELETE_ITEM_URL = Resources.getResourceUrl(FOLDER, "application/delete.png");
	public static final URL EDIT_ITEM_URL = Resources.getResourceUrl(FOLDER, "application/edit.png");
	public static final URL EXCEL_ITEM_URL = Resources.getResourceUrl(FOLDER, "files/excel.png");
	public static final URL EXPORT_ITEM_URL = Resources.getResourceUrl(FOLDER, "application/export.png");
	public static final URL FOLDER_ITEM_URL = Resources.getResourceUrl(FOLDER, "application/folder.png");
	public static final URL MARKDOWN_ITEM_URL = Resources.getResourceUrl(FOLDER, "files/markdown.png");
	public static final URL PDF_ITEM_URL = Resources.getResourceUrl(FOLDER, "files/pdf.png");
	public static final URL PIE_CHART_ITEM_URL = Resources.getResourceUrl(FOLDER, "charts/pie_chart.png");
	public static final URL REFRESH_ITEM_URL = Resources.getResourceUrl(FOLDER, "application/refresh.png");
	public static final URL SANKEY_ITEM_URL = Resources.getResourceUrl(FOLDER, "charts/sankey_chart.png");
	public static final URL TABLE_ITEM_URL = Resources.getResourceUrl(FOLDER, "tables/table.png");

	private Icons() {
	}
}
