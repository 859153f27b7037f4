/*
 * Holds the option values read from the command line. The constructor sets the defaults: both
 * delete flags false, an empty mail id and file extension, "IndexTS" as the date mode, and the
 * current year as the journal year. Paths, the tag pair and the subdirectory values start as null.
 * The setters for the index, repo and journal paths and for the maillist check that the file
 * exists; if it does not, they log an error and end the JVM with status 0. Every other setter
 * stores its value as given.
 */
package de.brametor.mailarchive.commandline;

import java.io.File;
import java.time.LocalDate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CommandLineParameters {

    private static final Logger LOGGER = LogManager.getLogger(CommandLineParameters.class);

    private String indexOrMailDate;
    private boolean delete;
    private boolean forceDelete;
    private File indexPath;
    private File repoPath;
    private File journalPath;
    private File mailList;
    private String mail;
    /**
     * Integer rather than int, so null can mean the value was not given.
     */
    private Integer subDirs;
    private Integer subDirLen;
    private String tagKey;
    private String tagValue;
    private String fileExtension;
    /**
     * This is a plain int year; the maillist modes convert it to a String for FSJournal.
     */
    private int journalYear;
    private boolean indexDelete;

    /**
     * The constructor is package-private, so instances are created inside the commandline package
     * and reach callers through CommandLineReader. The journal path is not assigned here and stays
     * null until its setter runs.
     */
    CommandLineParameters() {
        this.delete = false;
        this.forceDelete = false;
        this.mail = "";
        this.indexOrMailDate = "IndexTS";
        this.mailList = null;
        this.indexPath = null;
        this.repoPath = null;
        this.tagKey = null;
        this.tagValue = null;
        this.subDirs = null;
        this.subDirLen = null;
        this.fileExtension = "";
        // The year is taken once, when the object is built, not when the journal is opened.
        this.journalYear = LocalDate.now().getYear();
        this.indexDelete = false;
    }

    public File getIndexPath() {
        return indexPath;
    }

    /**
     * A null argument throws NullPointerException at exists(). The field is assigned only after
     * the check passes, so this setter never stores a missing path.
     */
    public void setIndexPath(File indexPath) {
        if (!indexPath.exists()) {
            LOGGER.error("Index path (" + indexPath.toString() + ") doesn't exist");
            System.exit(0);
        } // if
        this.indexPath = indexPath;
    } // setIndexPath

    public File getRepoPath() {
        return repoPath;
    }

    public void setRepoPath(File repoPath) {
        if (!repoPath.exists()) {
            LOGGER.error("Repo path (" + repoPath.toString() + ") doesn't exist");
            System.exit(0);
        } // if
        this.repoPath = repoPath;
    } // setRepoPath

    public File getJournalPath() {
        return journalPath;
    }

    public void setJournalPath(File journalPath) {
        if (!journalPath.exists()) {
            LOGGER.error("Journal path  (" + journalPath.toString() + ")  doesn't exist");
            System.exit(0);
        } // if
        this.journalPath = journalPath;
    } // setJournalPath

    public Integer getSubDirs() {
        return subDirs;
    }

    public void setSubDirs(Integer subDirs) {
        this.subDirs = subDirs;
    }

    public Integer getSubDirLen() {
        return subDirLen;
    }

    public void setSubDirLen(Integer subDirLen) {
        this.subDirLen = subDirLen;
    }

    public File getMailList() {
        return mailList;
    }

    /**
     * The maillist is validated the same way as the paths; an existing but empty file passes this
     * check.
     */
    public void setMailList(File mailList) {
        if (!mailList.exists()) {
            LOGGER.error("Maillist (" + mailList.toString() + ") doesn't exist");
            System.exit(0);
        } // if
        this.mailList = mailList;
    }

    public boolean isDelete() {
        return delete;
    }

    public void setDelete(boolean delete) {
        this.delete = delete;
    }

    public boolean isForceDelete() {
        return forceDelete;
    }

    public void setForceDelete(boolean forceDelete) {
        this.forceDelete = forceDelete;
    }

    public String getMail() {
        return mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

    public String getIndexOrMailDate() {
        return indexOrMailDate;
    }

    public void setIndexOrMailDate(String indexOrMailDate) {
        this.indexOrMailDate = indexOrMailDate;
    }

    public String getFileExtension() {
        return fileExtension;
    }

    public void setFileExtension(String fileExtension) {
        this.fileExtension = fileExtension;
    }

    public String getTagKey() {
        return tagKey;
    }

    public void setTagKey(String tagKey) {
        this.tagKey = tagKey;
    }

    public String getTagValue() {
        return tagValue;
    }

    public void setTagValue(String tagValue) {
        this.tagValue = tagValue;
    }

    public int getJournalYear() {
        return journalYear;
    }

    public void setJournalYear(int journalYear) {
        this.journalYear = journalYear;
    }

    public boolean isIndexDelete() {
        return indexDelete;
    }

    public void setIndexDelete(boolean indexDelete) {
        this.indexDelete = indexDelete;
    }
} // of class CommandLineParameters
