package de.selnenia.ewms.core.resources;

import de.selnenia.resources.Icons;

/**
 * A folder of a resource directory: a named item with a path and a modification time, shown with
 * the folder icon.
 */
public class RDFolder extends RDItem {

	/**
	 * Every folder gets the shared folder icon, whatever its name or path.
	 */
	@Override
	public String getIconUri() {
		return Icons.FOLDER_ITEM_URL.toString();
	}
}
