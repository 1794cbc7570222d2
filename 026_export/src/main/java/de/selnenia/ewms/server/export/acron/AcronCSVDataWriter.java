/*
 * Writes rasterized variable values as semicolon-separated CSV files, one file per time slice,
 * inside a folder named after the job, value type, raster and slice size. export splits the
 * invalidated intervals into slices, reads any existing file for a slice with readCSV, and
 * combines its values with freshly loaded ones in mergeValues. It then writes each run of equal
 * adjacent values as a single line. Each file is written under a temp name first and renamed over
 * the destination only after a successful write. mapToName builds the variable column, and
 * AcronExportDataEntry formats one line in the same layout that readCSV parses back.
 */
package de.selnenia.ewms.server.export.acron;

import com.google.common.collect.Table;

import de.selnenia.ewms.core.export.ExportDataWriterDescriptor;
import de.selnenia.ewms.core.time.TsInterval;
import de.selnenia.ewms.core.time.TsIntervals;
import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.value.ArchiveValue;
import de.selnenia.ewms.core.variable.value.IStoredVarValue;
import de.selnenia.ewms.core.variable.value.IVarValue;
import de.selnenia.ewms.core.variable.value.IVarValuesCollection;
import de.selnenia.ewms.core.virtualtime.ComplexRaster;
import de.selnenia.ewms.server.export.IExportDataWriter;
import de.selnenia.ewms.server.export.bundle.Activator;
import de.selnenia.ewms.server.rasterizedvalues.RasterizedValues;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.eclipse.fx.core.log.Logger;
import org.osgi.service.component.annotations.Component;

@Component
public class AcronCSVDataWriter implements IExportDataWriter<AcronExportOptions> {

    /**
     * Read once at class load; when it is unset or blank, the static block falls back to an export
     * folder in the workspace.
     */
    private final static String EXPORT_DIR_PATH = System.getProperty("com.eos.server.export.acron_csv.export_path");

    private final static Logger logger = Activator.getLoggerFactory().createLogger(AcronCSVDataWriter.class.getName());

    /**
     * Used only for file names, giving names such as
     * A_FROM_yyyy_MM_dd__HH_mm_ss_TO_yyyy_MM_dd__HH_mm_ss.CSV.
     */
    private final static DateTimeFormatter FILE_TIMESTAMP_PATTERN = DateTimeFormatter.ofPattern("yyyy_MM_dd__HH_mm_ss");
    /**
     * Used for the timestamps inside the CSV lines, both when AcronExportDataEntry writes them and
     * when readCSV parses them, so the two stay compatible; the time fields are separated by
     * hyphens, not colons.
     */
    private final static DateTimeFormatter VALUE_TIMESTAMP_PATTERN = DateTimeFormatter.ofPattern("yyyy-MM-dd HH-mm-ss");
    public final static ExportDataWriterDescriptor DESCRIPTOR = new ExportDataWriterDescriptor("com.eos.server.export.acroncsvdatawriter", "Acron CSV Data Writer", null, null);

    /**
     * Null when a configured path cannot be parsed; export then writes nothing.
     */
    private final static File BASE_EXPORT_DIR;

    static {
        File baseExportDir;
        if (EXPORT_DIR_PATH == null || EXPORT_DIR_PATH.isBlank()) {
            // With no property set, files go to the export subfolder of the workspace folder.
            baseExportDir = Activator.getWorkspaceLocation().append("export").toFile();
        } else {
            try {
                // A "file:" URI is converted with new File(URI), which needs it absolute and
                // hierarchical; any other value is taken as a plain file system path.
                baseExportDir = EXPORT_DIR_PATH.startsWith("file:") ? new File(new URI(EXPORT_DIR_PATH)) : new File(EXPORT_DIR_PATH);
            } catch (URISyntaxException | IllegalArgumentException e) {
                logger.error("Cannot parse export dir path", e);
                baseExportDir = null;
            }
        }
        BASE_EXPORT_DIR = baseExportDir;
        logger.debug("ACRON CSV Export Dir: " + baseExportDir);
    }

    public AcronCSVDataWriter() {
    }

    @Override
    public ExportDataWriterDescriptor getDescriptor() {
        return DESCRIPTOR;
    }

    @Override
    public Map<VariableInstance, TsIntervals> export(String jobName, AcronExportOptions options, RasterizedValues rasterizedValues, ComplexRaster dataRaster, ComplexRaster dataSliceSize, Map<VariableInstance, TsIntervals> invalidatedIntervals) {
        if (BASE_EXPORT_DIR == null) {
            // Invalid export folder chosen, do nothing
            return null;
        }
        final long tsBegin = System.nanoTime();

        // Exports that differ in value type, data raster or slice size go to separate folders,
        // even when they share a job name.
        final String folderName = String.format("%s (%s, Raster %s, Slice %s)", jobName, rasterizedValues.getType(), dataRaster.name(), dataSliceSize.name());
        final File folder = new File(BASE_EXPORT_DIR, folderName);
        folder.mkdirs();

        // Split dirty into slices
        final Table<VariableInstance, Instant, TsIntervals> slicesIntervals = splitToSlices(dataSliceSize, invalidatedIntervals);
        logger.debugf("For split %s, %.2f ms", rasterizedValues.getType(), (System.nanoTime() - tsBegin) / (1e6));

        // Each column key is the begin of one slice and yields one CSV file; its column maps the
        // variable instances to their invalidated intervals within that slice.
        for (Instant sliceBegin : slicesIntervals.columnKeySet()) {
            final long tSliceStart = System.nanoTime();
            // File names use local time of the server, while the values inside the file are
            // written in UTC.
            // The Overall slice runs from Instant.MIN to Instant.MAX, which have no local date: its
            // one file is named from the epoch to the end of the year 9999.
            final boolean overall = ComplexRaster.OVERALL.equals(dataSliceSize);
            final LocalDateTime sliceBeginLDT = LocalDateTime.ofInstant(overall ? Instant.EPOCH : sliceBegin, ZoneOffset.systemDefault());
            final LocalDateTime sliceEndLDT = overall ? LocalDateTime.of(9999, 12, 31, 23, 59, 59) : LocalDateTime.ofInstant(dataSliceSize.getRasterEnd(sliceBegin), ZoneOffset.systemDefault());

            final String fileBeginTimestamp = FILE_TIMESTAMP_PATTERN.format(sliceBeginLDT);
            final String fileEndTimestamp = FILE_TIMESTAMP_PATTERN.format(sliceEndLDT);

            final String fileDestName = String.format("A_FROM_%s_TO_%s.CSV", fileBeginTimestamp, fileEndTimestamp);
            // The temp name has an extra prefix, so it never equals a destination name in the same
            // folder.
            final String fileTempName = String.format("_A_TEMP_FROM_%s_TO_%s.CSV", fileBeginTimestamp, fileEndTimestamp);

            final File fileDest = new File(folder, fileDestName);
            final File fileTemp = new File(folder, fileTempName);

            // Any existing temp file is removed before this slice is written.
            if (fileTemp.exists()) {
                fileTemp.delete();
            }

            Map<String, IVarValuesCollection> prevValues = null;
            // The existing file is read so its values can be merged with the new ones; the merged
            // values are written to the temp name, which then replaces the final file.
            if (fileDest.exists()) {
                try {
                    // If reading fails, prevValues stays null and the file is rewritten from the
                    // new values alone, dropping its earlier lines.
                    prevValues = readCSV(fileDest);
                } catch (IOException e) {
                    logger.error(String.format("Error reading file %s", fileDest), e);
                }

            }

            final Map<String, IVarValuesCollection> mergedValues = mergeValues(rasterizedValues, dataRaster, prevValues, slicesIntervals.column(sliceBegin));

            try (OutputStream out = new BufferedOutputStream(FileUtils.openOutputStream(fileTemp, false))) {
                String lineEnding = null;
                if (lineEnding == null) {
                    lineEnding = System.lineSeparator();
                }

                // Each variable's values are written as consecutive lines; a variable with no
                // values produces no lines.
                for (Map.Entry<String, IVarValuesCollection> entry : mergedValues.entrySet()) {
                    final String varName = entry.getKey();
                    final IVarValuesCollection values = entry.getValue();

                    if (values.isEmpty()) {
                        continue;
                    }

                    // prevAV holds the pending run: consecutive values are merged into it, and it
                    // is written only once a differing or non-adjacent value arrives.
                    ArchiveValue prevAV = null;

                    for (IVarValue val : values) {
                        ArchiveValue av;
                        if (val instanceof ArchiveValue) {
                            av = (ArchiveValue) val;
                        } else {
                            // Plain values carry only an end timestamp, so their interval is
                            // rebuilt from the begin of the data raster that contains that end.
                            final long startTs = dataRaster.getRasterBegin(Instant.ofEpochMilli(val.getEndTimestamp())).toEpochMilli();
                            av = new ArchiveValue(startTs, val.getEndTimestamp(), val.getValue(), val.getQuality());
                        }

                        if (prevAV == null) {
                            prevAV = av;
                            continue;
                        }

                        // Example: 5.0 for 00:00-00:15, 5.0 for 00:15-00:30 and 7.0 for
                        // 00:30-00:45 give two lines, 5.0 from 00:00 to 00:30 and 7.0 from 00:30
                        // to 00:45. Equal values with a gap between them stay on separate lines.
                        if (prevAV.equalValue(val) && prevAV.getEndTimestamp() == av.getStartTimestamp()) {
                            prevAV = (ArchiveValue) prevAV.copy(prevAV.getStartTimestamp(), av.getEndTimestamp());
                        } else {
                            // Status is 1 for a valid value and 0 otherwise; the flag field is
                            // left empty.
                            AcronExportDataEntry aede = new AcronExportDataEntry(prevAV.getStartTimestamp(), varName, prevAV.getValue(), prevAV.isValid() ? 1 : 0, prevAV.getEndTimestamp(), null);
                            String line = aede.toString() + lineEnding;
                            out.write(line.getBytes(StandardCharsets.UTF_8));
                            prevAV = av;
                        }
                    }

                    // Writes the last pending run, which the loop itself never emits.
                    if (prevAV != null) {
                        AcronExportDataEntry aede = new AcronExportDataEntry(prevAV.getStartTimestamp(), varName, prevAV.getValue(), prevAV.isValid() ? 1 : 0, prevAV.getEndTimestamp(), null);

                        String line = aede.toString();
                        out.write(line.getBytes(StandardCharsets.UTF_8));
                        out.write(lineEnding.getBytes(StandardCharsets.UTF_8));
                    }
                }
            } catch (Exception exc) {
                logger.error(String.format("Cannot write CSV Data to file %s", fileTemp), exc);
                // On failure the partial temp file is removed, so the destination is not replaced.
                fileTemp.delete();
            }

            // The temp file still exists only when the write succeeded, so on failure the old
            // destination file is kept.
            if (fileTemp.exists()) {
                fileDest.delete();
                fileTemp.renameTo(fileDest);
            }
        }

        logger.debugf("Execution Time for Export for %s, %.2f ms", rasterizedValues.getType(), (System.nanoTime() - tsBegin) / 1e6);
        return null;
    }

    @Override
    public AcronExportOptions parseOptions(String optionsText) {
        // The options text is ignored; every call returns a new default options object.
        return new AcronExportOptions();
    }

    /**
     * Builds the values to write per variable name: it loads the invalidated intervals from
     * rasterized storage, then merges them with the values read from the existing file. The read
     * lock is held for the whole method and released in finally, even when loading throws.
     */
    private static Map<String, IVarValuesCollection> mergeValues(RasterizedValues rasterizedValues, ComplexRaster dataRaster, Map<String, IVarValuesCollection> prevValues, Map<VariableInstance, TsIntervals> instanceIntervals) {
        rasterizedValues.readLock();
        try {
            Map<String, IVarValuesCollection> newValues = new HashMap<>();

            // Load values from rasterized storage
            for (Map.Entry<VariableInstance, TsIntervals> entry : instanceIntervals.entrySet()) {
                final VariableInstance instance = entry.getKey();
                // Instances that map to the same name share one collection, since values are keyed
                // by name.
                final String varName = AcronCSVDataWriter.mapToName(instance);

                for (TsInterval interval : entry.getValue().getIntervals()) {
                    // Both ends are widened to whole data rasters; the from timestamp is moved
                    // forward by one nanosecond before its raster begin is looked up.
                    final Instant begin = dataRaster.getRasterBegin(Instant.ofEpochMilli(interval.getFromTs()).plusNanos(1));
                    final Instant end = dataRaster.getRasterEnd(Instant.ofEpochMilli(interval.getToTs()));
                    final IVarValuesCollection values = rasterizedValues.getValues(instance, begin, end, dataRaster);

                    final IVarValuesCollection prevIntervalValues = newValues.get(varName);
                    if (prevIntervalValues != null) {
                        // For a variable with several intervals, the values of all of them are
                        // appended to the first collection.
                        prevIntervalValues.addAll(values);
                    } else {
                        newValues.put(varName, values);
                    }
                }
            }

            // Merge values with values from file
            if (prevValues != null && !prevValues.isEmpty()) {
                for (Map.Entry<String, IVarValuesCollection> prevEntry : prevValues.entrySet()) {
                    final String varName = prevEntry.getKey();
                    final IVarValuesCollection prevEntryValues = prevEntry.getValue();
                    final IVarValuesCollection newEntryValues = newValues.get(varName);

                    if (newEntryValues == null) {
                        // Variables present only in the file keep their old values unchanged.
                        newValues.put(varName, prevEntryValues);
                    } else {
                        // New values are converted to stored values, with plain ones turned into
                        // ArchiveValues spanning their raster, so that mergeStoredVarValues can
                        // combine them with the file values.
                        IVarValuesCollection newStoredValues = new IVarValuesCollection();
                        try {
                            for (IVarValue val : newEntryValues) {
                                if (val instanceof IStoredVarValue) {
                                    newStoredValues.add(val);
                                } else {
                                    final long startTs = dataRaster.getRasterBegin(Instant.ofEpochMilli(val.getEndTimestamp())).toEpochMilli();
                                    final ArchiveValue av = new ArchiveValue(startTs, val.getEndTimestamp(), val.getValue(), val.getQuality());
                                    newStoredValues.add(av);
                                }
                            }
                        } finally {
                            // The collection is closed before it is merged, just as readCSV closes
                            // every collection it returns.
                            newStoredValues.close();
                        }

                        newValues.put(varName, IVarValuesCollection.mergeStoredVarValues(newStoredValues, prevEntryValues));
                    }
                }
            }

            return newValues;
        } finally {
            rasterizedValues.readUnlock();
        }
    }

    /**
     * Parses a file written by this class into ArchiveValues per variable name. Each line has the
     * fields begin;name;value;status;end;flag, with timestamps in UTC and a one-letter suffix. A
     * line that fails to parse is logged at debug level and skipped, so one bad line does not stop
     * the read.
     */
    private static Map<String, IVarValuesCollection> readCSV(File file) throws FileNotFoundException, IOException {
        Map<String, IVarValuesCollection> result = new HashMap<>();
        String line;
        try {
            try (BufferedReader br = new BufferedReader(new FileReader(file, StandardCharsets.UTF_8))) {
                while ((line = br.readLine()) != null) {
                    // Example: a line that ends in ';' with no flag splits into five parts, since
                    // String.split drops trailing empty strings; the loop stops at parts.length
                    // and the flag stays null.
                    String[] parts = line.split(";");
                    long beginTs = 0, endTs = 0;
                    String varName = null;
                    Character quality = null;
                    double value = Double.NaN;
                    int status = 0;
                    try {
                        for (int i = 0; i < 6 && i < parts.length; i++) {
                            switch (i) {
                                case 0: // Begin timestamp
                                {
                                    // Drops the last character, the 'U' suffix that
                                    // AcronExportDataEntry appends, before parsing.
                                    String ts = parts[i].substring(0, parts[i].length() - 1);
                                    beginTs = LocalDateTime.parse(ts, VALUE_TIMESTAMP_PATTERN).atOffset(ZoneOffset.UTC).toInstant().toEpochMilli();
                                    break;
                                }
                                case 1: // Name of variable
                                    varName = parts[i];
                                    break;
                                case 2: // Value
                                    value = Double.parseDouble(parts[i]);
                                    break;
                                case 3: // Status
                                    status = Integer.parseInt(parts[i]);
                                    break;
                                case 4: // End timestamp
                                {
                                    String ts = parts[i].substring(0, parts[i].length() - 1);
                                    endTs = LocalDateTime.parse(ts, VALUE_TIMESTAMP_PATTERN).atOffset(ZoneOffset.UTC).toInstant().toEpochMilli();
                                    break;
                                }
                                case 5: // Flag type
                                {
                                    if (parts[i].length() == 1) {
                                        quality = parts[i].charAt(0);
                                    }
                                    break;
                                }
                                default:
                                    throw new IllegalArgumentException("Unexpected value: " + i);
                            }
                        }

                        // Only finite values with status 1 are kept; a line too short to carry a
                        // status keeps status 0 and is skipped as well. Kept values get quality
                        // 1.0.
                        if (!Double.isFinite(value) || status != 1) {
                            // Invalid value, skipping
                            continue;
                        }

                        IVarValuesCollection values = result.get(varName);

                        if (values == null) {
                            values = new IVarValuesCollection();
                            result.put(varName, values);
                        }

                        values.add(new ArchiveValue(beginTs, endTs, value, 1.0));
                    } catch (Exception exc) {
                        logger.debug(String.format("Error reading CSV line %s", line), exc);
                    }
                }
            }
        } finally {
            // Every collection is closed, also when reading throws.
            result.values().forEach(v -> v.close());
        }

        return result;
    }

    /**
     * Builds the variable column as variable->structure object from their string forms, then
     * replaces certain non-ASCII characters with ASCII spellings; for example 'Wärme' becomes
     * 'Waerme'.
     */
    public static String mapToName(VariableInstance instance) {
        String baseVarName = String.format("%s->%s", instance.getVariable(), instance.getStructureObject());
        baseVarName = baseVarName.replace("€", "Euro");
        baseVarName = baseVarName.replace("ω", "Omega");
        baseVarName = baseVarName.replace("ρ", "Rho");
        baseVarName = baseVarName.replace("ω", "Omega");
        baseVarName = baseVarName.replace("ä", "ae");
        baseVarName = baseVarName.replace("ö", "oe");
        baseVarName = baseVarName.replace("ü", "ue");
        baseVarName = baseVarName.replace("ß", "ss");
        baseVarName = baseVarName.replace("Ä", "Ae");
        baseVarName = baseVarName.replace("Ö", "Oe");
        baseVarName = baseVarName.replace("Ü", "Ue");
        return baseVarName;
    }

    /**
     * One CSV line; toString produces the layout that readCSV parses.
     */
    private static class AcronExportDataEntry {
        private final long beginTs;
        private final String varName;
        private final double value;
        private final int status;
        private final long endTs;
        private final Character type;

        public AcronExportDataEntry(long beginTs, String varName, double value, int status, long endTs, Character type) {
            this.beginTs = beginTs;
            this.varName = varName;
            this.value = value;
            this.status = status;
            this.endTs = endTs;
            this.type = type;
        }

        @Override
        public String toString() {
            // Both timestamps are written in UTC and tagged with a trailing 'U', whatever the
            // server's time zone.
            final String beginTsText = LocalDateTime.ofInstant(Instant.ofEpochMilli(beginTs), ZoneOffset.UTC).format(VALUE_TIMESTAMP_PATTERN) + 'U';
            final String endTsText = LocalDateTime.ofInstant(Instant.ofEpochMilli(endTs), ZoneOffset.UTC).format(VALUE_TIMESTAMP_PATTERN) + 'U';
            final String doubleText;
            if (Double.isFinite(value)) {
                doubleText = Double.toString(value);
            } else {
                // NaN and infinities are written as 0, which keeps the value field numeric; the
                // caller sets the status field separately.
                doubleText = "0";
            }

            // A null type yields an empty last field, so the line ends with ';'.
            return String.format("%s;%s;%s;%d;%s;%s", beginTsText, varName, doubleText, status, endTsText, type != null ? type : "");
        }
    }


}
