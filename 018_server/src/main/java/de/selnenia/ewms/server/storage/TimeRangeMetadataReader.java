/*
 * Builds TimeRangeMetadata either from its stored bytes or, when none exist yet, from default
 * bounds in a properties file. Stored bytes are checked against TimeRangeMetadata.VERSION and then
 * read as begin and end, in the order toByteArray writes them.
 */
package de.selnenia.ewms.server.storage;

import de.selnenia.ewms.server.bundle.Activator;
import de.selnenia.ewms.server.db.randomaccess.IMetadataReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Properties;

import org.eclipse.fx.core.log.Logger;

public class TimeRangeMetadataReader implements IMetadataReader<TimeRangeMetadata> {
    private static Logger logger = Activator.getLoggerFactory().createLogger(TimeRangeMetadataReader.class.getName());

    /**
     * This properties file is read only when there is no stored metadata; it may be absent.
     */
    private final File defaultMetadata;

    public TimeRangeMetadataReader(File defaultMetadata) {
        this.defaultMetadata = defaultMetadata;
    }

    @Override
    public TimeRangeMetadata read(byte[] data) {
        TimeRangeMetadata metadata = new TimeRangeMetadata();
        //new db
        if (data == null) {
            //load default data interval if available
            try {
                try(InputStream is = new FileInputStream(defaultMetadata)){
                    Properties props = new Properties();
                    props.load(is);
                    String beginStr = props.getProperty("time_range_begin");
                    String endStr = props.getProperty("time_range_end");
                    // If either key is missing, the metadata comes back with both bounds null.
                    if (beginStr == null || endStr == null) return metadata;

                    try {
                        Long timeRangeBegin = Long.parseLong(beginStr);
                        Long timeRangeEnd = Long.parseLong(endStr);
                        metadata.setTimeRangeBegin(timeRangeBegin);
                        metadata.setTimeRangeEnd(timeRangeEnd);
                    } catch (Exception exc){
                        logger.error("Cannot parse database data interval", exc);
                    }
                }
            } catch (Exception ignore){
            }
            return metadata;
        }

        //not a new DB
        ByteBuffer buffer = ByteBuffer.wrap(data);
        int version = buffer.getInt();
        // Any other version aborts instead of guessing the layout; data shorter than 20 bytes
        // would instead fail in the getLong reads with BufferUnderflowException.
        if (version != TimeRangeMetadata.VERSION) throw new IllegalStateException("Wrong Version!");

        long begin = buffer.getLong();
        long end = buffer.getLong();
        metadata.setTimeRangeBegin(begin);
        metadata.setTimeRangeEnd(end);

        return metadata;
    }
}
