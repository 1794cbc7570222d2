/*
 * Keeps a process-wide map from an integer index to an ArchiveStorage, one for each folder named
 * view_<n> under the workspace's data/views/ directory. init fills the map from the folders that
 * scanRootFolder finds on disk, reading each folder's stored config. createNew picks the index
 * after the highest folder on disk and registers a fresh storage. delete drops the map entry and
 * removes the folder. Every public method synchronizes on the class, so map changes and index
 * selection share one lock.
 */
package de.selnenia.ewms.server.storage;

import de.selnenia.ewms.core.time.Raster;
import de.selnenia.ewms.server.bundle.Activator;
import de.selnenia.ewms.server.db.randomaccess.RADBOptions;
import de.selnenia.ui.text.LocaleText;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.io.FileUtils;

public class RawValuesCustomViewStorages {
    public static final String ROOT_PATH_REL = "data/views/";
    /**
     * This is resolved once, when the class loads, so the workspace location must already be
     * available before this class is first used.
     */
    private static final File ROOT_DIR_FILE = Activator.getWorkspaceLocation().append(ROOT_PATH_REL).toFile();
    private static final String VIEW_PATH_PREFIX = "view_";
    /**
     * Keys equal the numeric suffix of the matching view folder; only init and createNew add
     * entries.
     */
    private static final Map<Integer, ArchiveStorage> STORAGES = new HashMap<>();

    /**
     * The map is not cleared first, so calling init again replaces each index found on disk with a
     * newly built ArchiveStorage.
     */
    public static synchronized void init(){
        TreeMap<Integer, File> storageFolders = scanRootFolder();
        //creating all storages
        for(Map.Entry<Integer, File> storageFolder: storageFolders.entrySet()){
            Integer index = storageFolder.getKey();
            File folder = storageFolder.getValue();
            ArchiveStorageConfig metadata = ArchiveStorageConfig.readMetadata(folder.getAbsolutePath());
            ArchiveStorage storage = new ArchiveStorage(metadata, new RADBOptions()); //TODO configurable RADBOptions
            STORAGES.put(index, storage);
        }
    }

    protected static synchronized TreeMap<Integer, File> scanRootFolder(){
        final TreeMap<Integer, File> storageIndexes = new TreeMap<>();
        //scan root folder for already existing data
        String[] directories = ROOT_DIR_FILE.list(new FilenameFilter() {
            @Override
            public boolean accept(File current, String name) {
                if (!name.startsWith(VIEW_PATH_PREFIX)) return false;
                // replace strips every occurrence of the prefix, not only the leading one, so
                // view_view_3 also yields 3; a name is accepted only if the remainder parses as an
                // int and the entry is a directory.
                String indexName = (name.replace(VIEW_PATH_PREFIX, ""));
                try {
                    Integer.parseInt(indexName);
                } catch (Exception ignore){
                    return false;
                }
                return (new File(current, name)).isDirectory();
            }
        });
        // File.list returns null when the root folder is missing or cannot be read; in that case
        // the caller gets an empty map.
        if (directories == null) return storageIndexes;
        for(String dir: directories){
            // This parse cannot fail, because the filter already accepted only names whose suffix
            // parses.
            Integer index = Integer.parseInt(dir.replace(VIEW_PATH_PREFIX, ""));
            storageIndexes.put(index, new File(ROOT_DIR_FILE, dir));
        }

        return storageIndexes;
    }

    /**
     *
     * @return id of created raw value storage
     */
    public synchronized static Integer createNew(LocaleText name, Raster baseRaster) throws IOException {
        // The next index comes from the folders on disk, not from the map: folders view_0 and
        // view_4 give 5, an empty or missing root gives 0, and gaps are never reused.
        TreeMap<Integer, File> storageIndexes = scanRootFolder();
        int nextIndex = 0;
        if (!storageIndexes.isEmpty()){
            nextIndex = storageIndexes.lastKey() + 1;
        }
        String folderName = ROOT_PATH_REL + VIEW_PATH_PREFIX + nextIndex;
        String path = Activator.getWorkspaceLocation().append(folderName).toString();
        // The storage is put into the map only after config creation and storage construction have
        // both returned, so an exception from either leaves the map unchanged.
        ArchiveStorageConfig metadata = ArchiveStorageConfig.create(path, name, baseRaster);
        ArchiveStorage storage = new ArchiveStorage(metadata, new RADBOptions()); //TODO configurable DBOptions
        STORAGES.put(nextIndex, storage);
        return nextIndex;
    }

    /**
     * Removes the storage from STORAGES and its folder on disk; the storage object itself is not
     * closed here.
     */
    public synchronized static void delete(int index) throws IOException {
        // The map entry goes first; if deleteDirectory then throws, the index is gone from the map
        // while its folder may remain, and a later init would load it again.
        STORAGES.remove(index);
        String folderName = ROOT_PATH_REL + VIEW_PATH_PREFIX + index;
        String path = Activator.getWorkspaceLocation().append(folderName).toString();
        FileUtils.deleteDirectory(new File(path));
    }

    public synchronized static ArchiveStorage getStorage(int index){
        return STORAGES.get(index);
    }

    public synchronized static Collection<Integer> getStorageIndexes(){
        // This is a read-only view of the live key set rather than a copy, so later createNew or
        // delete calls show through it, and iterating it happens outside the class lock.
        return Collections.unmodifiableCollection(STORAGES.keySet());
    }
}
