/*
 * Test stand-in for JavaFX's GTK file and folder dialogs (javafx-graphics' class of this name, which
 * opens a native GTK dialog that a test cannot drive): it comes first on the tests' class path and
 * answers each dialog at once with the file a test has given (ClientFixture.chooseFile), or as a
 * cancelled dialog when none is given.
 */
package com.sun.glass.ui.gtk;

import com.sun.glass.ui.CommonDialogs.ExtensionFilter;
import com.sun.glass.ui.CommonDialogs.FileChooserResult;
import com.sun.glass.ui.Window;

import java.io.File;
import java.util.List;

/**
 * Answers the file dialogs of JavaFX's {@code FileChooser} and {@code DirectoryChooser} with the
 * file named by the system property {@value #CHOSEN_FILE}, which each answer clears.
 */
final class GtkCommonDialogs {

	/** The system property naming the file the next dialog chooses. */
	static final String CHOSEN_FILE = "ewms.test.chosen_file"; //$NON-NLS-1$

	/**
	 * Owner, folder, title, type and filters are ignored. An empty result is what a cancelled
	 * dialog gives.
	 */
	static FileChooserResult showFileChooser(Window owner, String folder, String filename, String title, int type,
			boolean multipleMode, ExtensionFilter[] extensionFilters, int defaultFilterIndex) {
		File file = chosen();
		return file == null ? new FileChooserResult() : new FileChooserResult(List.of(file), null);
	}

	static File showFolderChooser(Window owner, String folder, String title) {
		return chosen();
	}

	private static File chosen() {
		// Reading and clearing in one call lets each given file answer one dialog only.
		// ClientFixture.fileChosen waits for the property to be gone.
		String path = System.clearProperty(CHOSEN_FILE);
		return path == null ? null : new File(path);
	}
}
