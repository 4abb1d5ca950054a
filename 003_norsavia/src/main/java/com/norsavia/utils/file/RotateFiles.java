package com.norsavia.utils.file;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

public class RotateFiles {
	/**
	 * Method: Rotate Files (With max back up)
	 * Idea: Rename a file to its next backup index, shifting existing backups up by one.
	 *	Example: 
	 * 		rotateFile(BaseFile,0,5)
	 * 		Renames: 
	 * 			BaseFileName.ext -> BaseFileName_0.ext
	 * 			BaseFileName_0.ext -> BaseFileName_1.ext
	 * 			.
	 * 			.
	 * 			.
	 * 			BaseFileName_4.ext -> BaseFileName_5.ext
	 * 			An existing BaseFileName_5.ext is deleted first.
	 *			If the file doesn't exist we simply ignore
	 * 
	 *  @param f						; Java File Object.
	 *  @param back_up_number			; Number, usually 0 to distinguish base files from back up files
	 *  @param max_back_up_number 		; Max number of allowed backups
	 * */	
	public static void rotateFile(File f, int back_up_number, int max_back_up_number){
		if(!f.exists())
			return;
		
		String newFileName = f.getName();
		String ext 	= "";
		String base = newFileName;
		int index = newFileName.lastIndexOf('.');
		// A dot at the start or end does not count as an extension, so ".profile" and "name." keep
		// their whole name as the base.
		if(index>0 && index<(newFileName.length()-1)) {
			ext		= newFileName.substring(index+1);
			base	= newFileName.substring(0,index);
		}
		// The backup's own "_N" (N one below the new index) is dropped, so rotating "log_0.txt" to
		// index 1 gives "log_1.txt", not "log_0_1.txt"; "data_2024.csv" to index 0 gives
		// "data_2024_0.csv", not a backup of "data.csv".
		index = base.lastIndexOf('_');
		if(index>0 && index<(base.length()-1)) {
			try {
				if(Integer.parseInt(base.substring(index+1)) == back_up_number-1)
					base = base.substring(0,index);
			} catch(Exception ex) {}
		}
		newFileName = base + '_' + back_up_number + (ext.isEmpty() ? "" : "." + ext);

		File newFile = new File(f.getParentFile(), newFileName);
		if(newFile.exists()) {
			// Recursing first frees the target name by pushing the higher backups up. The backup
			// at the maximum index is deleted rather than shifted.
			if(back_up_number < max_back_up_number) {
				// Shift the existing backup up one index first.
				rotateFile(newFile,back_up_number+1,max_back_up_number);
			} else {
				newFile.delete();				
			}
		}
		f.renameTo(newFile);
	}
		
	/**
	 * Example Execution. This will rotate the file given as argument into a backup, creating it
	 * with a test line first when it does not exist.
	 * 
	 *  Run a few times to see how increased back up numbers are created.
	 *
	 */
	public static void main(String[] args){
		if(args.length != 1) {
			System.err.println("usage: RotateFiles <file>");
			System.exit(2);
		}
		try {
			File file = new File(args[0]);
			if(!file.exists()) {
				BufferedWriter	testFile 		= new BufferedWriter(new FileWriter(file));
				testFile.write("Testing 123...");
				testFile.close();
			}
			
			RotateFiles.rotateFile(file,0,10);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
