/*
 * Relative paths of the low and high resolution archive folders and of the supplement folder under
 * data, joined with the platform separator, for example data/archive/low resolution on Unix-like
 * systems.
 */
package de.selnenia.ewms.engin.gui.db.handlers;

import java.io.File;

public class DbPath {
	
	public static final String LOW_RES_ARCHIVE = "data" + File.separator + "archive"
				 + File.separator + "low resolution"; //$NON-NLS-1$ //$NON-NLS-2$ 
	public static final String HIGH_RES_ARCHIVE =  "data" + File.separator + "archive"
				 + File.separator + "high resolution"; //$NON-NLS-1$ //$NON-NLS-2$
	public static final String SUPPLEMENT_ARCHIVE = "data" + File.separator + "supplement"; //$NON-NLS-1$ //$NON-NLS-2$
	
	
}
