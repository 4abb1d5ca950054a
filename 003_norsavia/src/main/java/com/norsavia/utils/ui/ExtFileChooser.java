/*
 * Limits the chooser to one extension through its filter and, in save dialogs, appends that
 * extension to the returned file when the name lacks it, so callers of getSelectedFile get the
 * full file name.
 */
package com.norsavia.utils.ui;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * A file chooser for one file type; a file saved without the extension gets it.
 */
public class ExtFileChooser extends JFileChooser {
	private static final long serialVersionUID = 1L;
	private final String extension;

	public ExtFileChooser(String extension, String description) {
		this.extension = extension.toLowerCase();
		setFileFilter(new FileNameExtensionFilter(description, this.extension));
	}

	@Override
	public File getSelectedFile() {
		File file = super.getSelectedFile();
		// The test ignores case, so with "csv" a name of "Data.CSV" is kept while "data" becomes
		// "data.csv"; open dialogs return the file as chosen.
		if (file != null && getDialogType() == SAVE_DIALOG && !file.getName().toLowerCase().endsWith("." + extension))
			file = new File(file.getPath() + "." + extension);
		return file;
	}
}
