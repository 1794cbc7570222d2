package de.selnenia.ewms.core.changelog;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

public class ChangeLogUtils {

	/**
	 * Returns the URL of a changelog file, based on the code source location of some class from a bundle/plugin.
	 * <p>
	 * Walks up from the code source location of the class. If a folder named like the plugin is found, the changelog
	 * is looked up in the feature folder next to it. If a folder named "plugins" is found, the changelog is looked up
	 * in its parent folder.
	 * <p>
	 * If no such folder is found or the changelog file does not exist, null is returned.
	 * @param pkgClass Class of the requesting bundle/plugin to get source of
	 * @param pluginName Plug-In ID of the plug-in the class belongs to.
	 * @param featureName Feature ID of the feature the plug-in belongs to.
	 * @param changelogName File name of the changelog.
	 * @return URL of the changelog file, or null if it was not found
	 */
	public static URL getChangeLogURL(Class<?> pkgClass, String pluginName, String featureName, String changelogName) {
		// Uses the decoded file path of the code source URL, so the search starts at the jar or folder the
		// class was loaded from.
		URL location = pkgClass.getProtectionDomain().getCodeSource().getLocation();
		String path;
		try {
			path = location.toURI().getPath();
		} catch (URISyntaxException e) {
			path = null;
		}
		File f = new File(path != null ? path : location.getPath());

		// search for change log file
		File changeLog = null;
		// Walks toward the file system root and stops at the first folder named like the plugin or
		// named "plugins". If neither is found, changeLog stays null.
		while (f != null) {
			// if plugin name is found, the changelog is in the feature folder next to it
			String fName = f.getName();
			if(fName.equals(pluginName)) {
				// Example: with …/de.selnenia.ewms.core as the plugin folder, the result is
				// …/de.selnenia.ewms.core.feature/<changelogName>.
				changeLog = new File(new File(f.getParentFile(), featureName), changelogName);
				break;
			}
			// if plugins folder is found, this is the root folder path
			if(fName.equals("plugins")) {
				changeLog = new File(f.getParentFile(), changelogName);
				break;
			}
			
			f = f.getParentFile();
		}

		// A candidate that does not exist on disk gives null, the same as no match.
		if(changeLog != null && changeLog.exists()) {
			try {
				return changeLog.toURI().toURL();
			} catch (MalformedURLException e) {
				// falls through to return null
			}
		}
		
		return null;
	}
	
	
	public static URL getCoreChangeLogURL() {
		return getChangeLogURL(ChangeLogUtils.class, "de.selnenia.ewms.core", "de.selnenia.ewms.core.feature", 
				"eos-core-changelog.md");
	}
	
}
