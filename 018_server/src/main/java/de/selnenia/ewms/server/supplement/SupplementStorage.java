/*
 * A random-access database of SupplementValue records keyed by a variable instance and an optional
 * integer selector. It lives under the workspace's data/supplement folder and uses empty metadata,
 * this package's descriptor and persister, and default options. createInstance constructs, opens
 * and compacts it. getOrCreateIntance only constructs it. getInstance returns null until one of
 * those two has run.
 */
package de.selnenia.ewms.server.supplement;

import de.selnenia.ewms.core.variable.VariableInstance;
import de.selnenia.ewms.core.variable.value.SupplementValue;
import de.selnenia.ewms.server.bundle.Activator;
import de.selnenia.ewms.server.db.randomaccess.EmptyMetadataReader;
import de.selnenia.ewms.server.db.randomaccess.IMetadata;
import de.selnenia.ewms.server.db.randomaccess.RADBOptions;
import de.selnenia.ewms.server.db.randomaccess.RandomAccessDB;

public class SupplementStorage extends RandomAccessDB<IMetadata, VariableInstance, Integer, SupplementValue> {
    public final static String PATH_REL = "data/supplement";

    private static SupplementStorage INSTANCE;

    /**
     * The path is passed unchanged to RandomAccessDB; the protected constructor passes an absolute
     * workspace path here.
     */
    public SupplementStorage(String pathRelative) {
        super(pathRelative,
                new EmptyMetadataReader(),
                new SupplementStorageEntityDescriptior(),
                new ValuePersister(),
                new RADBOptions());
    }
    protected SupplementStorage() {
        //in workspace
        this(Activator.getWorkspaceLocation().append(PATH_REL).toString());
    }
    public static SupplementStorage getInstance() {
        return INSTANCE;
    }
    public static SupplementStorage getOrCreateIntance() {
        if (INSTANCE == null) INSTANCE = new SupplementStorage();
        return INSTANCE;
    }

    public static void createInstance(){
        // A second createInstance, or one after getOrCreateIntance, throws.
        if (INSTANCE != null) throw new IllegalStateException("SupplementValues Storage is already initialized");
        INSTANCE = new SupplementStorage();
        // INSTANCE is assigned before open, so if open fails the unopened object stays registered
        // and any later createInstance throws too; compressDb runs only after a successful open.
        if (INSTANCE.open()){
            INSTANCE.compressDb();
        } else {
            throw new IllegalStateException("Error Initializing SupplementValues Storage");
        }
    }


}
