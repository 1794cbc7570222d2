/*
 * Lists the lifecycle states an AbstractWorker passes through and links each one to a 16x16 icon.
 * The icon URLs are resolved once, when the enum is initialized, and are handed out as strings for
 * UI model elements.
 */
package de.selnenia.ewms.core.worker;

import de.selnenia.resources.Resources;

import java.net.URL;

public enum WorkerState {

	New, Starting, Running, Paused, Stopped, Interrupted;

	public static final URL NEW_ICON = Resources.getResourceUrl("/icons/16x16/", "eclipse/thread_new.png");
	public static final URL STARTING_ICON = Resources.getResourceUrl("/icons/16x16/", "eclipse/thread_view.gif");
	public static final URL RUNNING_ICON = Resources.getResourceUrl("/icons/16x16/", "eclipse/thread_obj.gif");
	public static final URL PAUSED_ICON = Resources.getResourceUrl("/icons/16x16/", "eclipse/threads_obj.gif");
	public static final URL STOPED_ICON = Resources.getResourceUrl("/icons/16x16/", "eclipse/threadt_obj.gif");
	public static final URL INTERRUPTED_ICON = Resources.getResourceUrl("/icons/16x16/", "eclipse/unconfigured_co.gif");

	/**
	 * Each of the six constants has its own branch, so none of them reaches the default.
	 */
	public String getIconUri() {
		switch (this) {
		case New: {
			return NEW_ICON.toString();
		}
		case Starting: {
			return STARTING_ICON.toString();
		}
		case Running: {
			return RUNNING_ICON.toString();
		}
		case Paused: {
			return PAUSED_ICON.toString();
		}
		case Stopped: {
			return STOPED_ICON.toString();
		}
		case Interrupted: {
			return INTERRUPTED_ICON.toString();
		}
		default:
			return null;
		}
	}
}
