package de.brametor.mailarchive.log;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * Base for a log file kept under one fixed name inside a directory. Subclasses choose where the
 * file is moved and how entries are written.
 */
public abstract class LogClass {

    /**
     * Path of the logfile
     */
    protected Path logFilePath;
    protected Path logFileDirectory;
    protected String lineBreak = "\n";


    /**
     * Checks if the logfile exists
     *
     * @return {@code true} - if the logfile exists
     * 		   {@code false} - if there is no logfile
     */
    public boolean existsLogFile(String lfp, String tempFileName) {
    	// This call is what sets both paths. It must run before createLogFile, moveFile or
    	// getLogFilePath, because they read those fields.
    	setLogFilePath(lfp, tempFileName);
    	setLogFileDirectory(lfp);
    	if (!Files.exists(logFilePath))
    		return false;
    	return true;
    }


    /**
     * Sets the directory of the logfile
     *
     * @param lfp directory of the logfile
     */
    private void setLogFileDirectory(String lfp) {
    	logFileDirectory = Paths.get(lfp);
    }

    /**
     * sets the path of the log file
     *
     * @param lfp the directory of the log-file
     * @param tempFileName name of the log-file
     */
    private void setLogFilePath(String lfp, String tempFileName) {
		// The parts are joined with "/". For example, "/idx" and "delete.tmp" give
		// "/idx/delete.tmp".
		logFilePath = Paths.get(lfp+"/"+tempFileName);
	}

	/**
     * Move the failed delete logfile to be able to create a new one.
     * The tempfile will be renamed
     */

    public abstract void moveLogFile() throws IOException;

    /**
	 * Creates the log-file if it does not exist yet.
	 *
	 * @throws IOException
	 */
	public void createLogFile() throws IOException{

		// The file is created only when absent, so an existing log keeps its content.
		if (!Files.exists(logFilePath))
			Files.createFile(logFilePath);
	}


    protected void moveFile(Path newLogFilePath) throws IOException{
        // REPLACE_EXISTING overwrites any file already at the target. Afterwards logFilePath still
        // names the old, now missing file until createLogFile runs again.
        Files.move(logFilePath, newLogFilePath, StandardCopyOption.REPLACE_EXISTING);
    }


    /**
     * Write information in the logfile for the delete operation
     *
     * @param logFileText information's for the logfile
     */
    public abstract void addEntry(String... logFileText) throws IOException;


    /**
     * Getter Method for the private logFilePath
     *
     * @return Path which are set as logfilePath
     */
    public Path getLogFilePath() {
        return logFilePath;
    }
}
