/*
 * Keeps one delete log per container in a static map, built on first request by getInstance; each
 * log is a delete.tmp file in the given index directory, created if absent. Entries are appended
 * one text per line, and moveLogFile renames the file to a timestamped .remove name so a new one
 * can be started.
 */
package de.brametor.mailarchive.log;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.sql.Timestamp;
import java.util.HashMap;

public class RemoveLogClass extends LogClass {

	/**
	 * Keyed by container; stays null until the first getInstance call.
	 */
	private static HashMap<String, LogClass> instance;
	public static final String tempFileName = "delete.tmp";
	private final String deleteFileNameSuffix = ".remove";

	private RemoveLogClass(String indexPath)  throws IOException{
		boolean fileExists = super.existsLogFile(indexPath, tempFileName);
		//Create the logfile if it does not exist yet
		if (!fileExists)
			super.createLogFile();
	}

	public static void removeContainerFromInstance(String container){
		instance.remove(container);
	}

	public static void removeAllContainerFromInstance(){
		instance.clear();
	}

	public static HashMap<String, LogClass> getInstanceList(){
		return instance;
	}

	/**
	 * An existing entry is returned as is, so a different indexPath passed later for the same
	 * container is ignored.
	 */
	public static LogClass getInstance(String container, String indexPath) throws IOException{
		if (instance == null){
			instance = new HashMap<String, LogClass>();
		}
		if (instance.get(container) == null){
			instance.put(container, new RemoveLogClass(indexPath));
		}
		return instance.get(container);
	}

	@Override
	public void moveLogFile() throws IOException {
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		// Names the file after the epoch milliseconds plus .remove in the same directory;
		// REPLACE_EXISTING in moveFile overwrites any file already using that name.
		String path = super.logFileDirectory.normalize().toString()+"/"+timestamp.getTime() + deleteFileNameSuffix;
		Path newLogFilePath = Paths.get(path);
		super.moveFile(newLogFilePath);
	}

	@Override
	public void addEntry(String... logFileText) throws IOException {

		for (String text: logFileText){
			// APPEND without CREATE makes Files.write fail when the file is missing, for example
			// after moveLogFile until createLogFile runs again.
			Files.write(logFilePath, text.getBytes(), StandardOpenOption.APPEND);
			Files.write(logFilePath, lineBreak.getBytes(), StandardOpenOption.APPEND);
		}
	}
}
