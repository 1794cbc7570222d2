/*
 * Lazily creates one raw-measurement database rooted at the workspace's data/raw/ folder, with its
 * cluster entry count and cluster time width taken from the server configuration. getInstance
 * returns null until getOrCreateInstance has been called at least once; after that, both return
 * the same object.
 */
package de.selnenia.ewms.server.storage;

import de.selnenia.ewms.server.Server;
import de.selnenia.ewms.server.bundle.Activator;
import de.selnenia.ewms.server.db.rawmeasurements.RawDB;

public class MeasurementsStorage extends RawDB {
    public final static String PATH_REL = "data/raw/";

    private static MeasurementsStorage INSTANCE;

    protected MeasurementsStorage() {
        //in workspace
        super(Activator.getWorkspaceLocation().append(PATH_REL).toFile(),
                Server.getConfig().getRawValuesClusterSize(), //entries in cluster
                Server.getConfig().getRawValuesWindowWidth()); //ms in cluster
    }
    public static MeasurementsStorage getInstance() {
        return INSTANCE;
    }
    public static MeasurementsStorage getOrCreateInstance() {
        if (INSTANCE == null) INSTANCE = new MeasurementsStorage();
        return INSTANCE;
    }
}
