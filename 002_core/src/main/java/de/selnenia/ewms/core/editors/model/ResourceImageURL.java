package de.selnenia.ewms.core.editors.model;

/**
 * Image location split into a folder and a file name, joined into a slash-separated relative path.
 */
public class ResourceImageURL {

    public static final String SHARED_FOLDER = "shared";

    private final String folderPath;

    private final String file;

    public ResourceImageURL(String folderPath, String file) {
        this.folderPath = folderPath;
        this.file = file;
    }

    public String getFolderPath() {
        return folderPath;
    }

    public String getFile() {
        return file;
    }

    public String getURL() {
        // A null or blank folder yields the bare file name, e.g. ("", "a.png") gives "a.png" and
        // ("shared", "a.png") gives "shared/a.png".
        return (folderPath == null || folderPath.isBlank()) ? file : String.format("%s/%s", folderPath, file);
    }

    /**
     * Returns an image URL that is located in the shared image folder (specified by {@link #SHARED_FOLDER}).
     */
    public static ResourceImageURL sharedImageURL(String file) {
        return new ResourceImageURL(SHARED_FOLDER, file);
    }
}
