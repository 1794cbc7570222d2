/*
 * Options object for the CSV writer, holding one fixed directory.
 */
package de.selnenia.ewms.server.export.acron;

import java.io.File;

public class AcronExportOptions {
    public final File dirPath = new File("/Users/exampleuser/Desktop/AcronExport");
}
