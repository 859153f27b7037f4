/*
 * Handles one mail file from a watched directory at a time. It renames the file with the
 * processing suffix, parses it into a MailDocument and hands that to every registered
 * IMailListener. A callback attached to the document then deletes the file, keeps it with the kep
 * suffix or moves it to an error name, depending on the DeleteMailCondition. Removal requests and
 * removal journal entries go to the same listeners. After a call to setDestroyed(true), no
 * listener receives anything more. The listener list is the caller's own list object, so listeners
 * that the owning service adds or removes later are seen here.
 */
package de.brametor.mailarchive.mailservice;

import com.google.common.eventbus.EventBus;

import de.brametor.mailarchive.archive.ArchiveException;
import de.brametor.mailarchive.config.DeleteMailCondition;
import de.brametor.mailarchive.event.DeliveredEvent;
import de.brametor.mailarchive.maildocument.MailDocument;
import de.brametor.mailarchive.maildocument.MailDocumentListener;
import de.brametor.mailarchive.maildocument.RemovedMailDocument;
import de.brametor.mailarchive.maillistener.FailedArchivingException;
import de.brametor.mailarchive.maillistener.IMailListener;
import de.brametor.mailarchive.maillistener.NonFailingArchivingException;
import de.brametor.mailarchive.parser.IFileParser;
import de.brametor.mailarchive.parser.ParserException;
import de.brametor.mailarchive.utils.FileNameSuffix;
import de.brametor.mailarchive.utils.FileNameUtils;
import de.brametor.mailarchive.utils.FileOperationUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import javax.mail.MessagingException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class BennoFileProcessor {

    private static final Logger LOGGER = LogManager.getLogger(BennoFileProcessor.class);

    private final File directory;
    private final IFileParser fileParser;
    private final List<IMailListener> listeners;
    private final EventBus eventBus;
    /**
     * Set by the owning service on destroy; once true, the deliver methods return false and no
     * listener is called.
     */
    private boolean destroyed;
    /**
     * Decides the fate of processed files: ALL deletes them, any other value keeps them with the
     * kep suffix after archiving, and ASSIGNED or NEVER also keep unarchived mail.
     */
    private DeleteMailCondition deleteMailCondition;

    /**
     * Constructor where processed mail files are deleted
     * ({@link DeleteMailCondition#ALL}).
     */
    public BennoFileProcessor(File directory, IFileParser fileParser, List<IMailListener> listeners, EventBus eventBus) {
        this.directory = directory;
        this.fileParser = fileParser;
        this.listeners = listeners;
        this.eventBus = eventBus;
        this.deleteMailCondition = DeleteMailCondition.ALL;
    }

    /**
     * Constructor with a {@link DeleteMailCondition} that decides whether
     * processed mail files are deleted or kept with the kep suffix.
     */
    public BennoFileProcessor(File directory, IFileParser fileParser, List<IMailListener> listeners, EventBus eventBus, DeleteMailCondition deleteMailCondition) {
        this(directory, fileParser, listeners, eventBus);
        this.deleteMailCondition = deleteMailCondition;
    }

    /**
     * Errors are logged and never thrown, so one bad file does not stop the caller's directory
     * loop. The file is always renamed before it is parsed, so a later scan skips it because of
     * the processing suffix.
     */
    public void processFile(final Path filename) {

        final Date date = new Date();
        // Milliseconds since the epoch, taken once per file and added to any error file name so
        // that repeated failures of the same name do not collide.
        final long ts = new Timestamp(date.getTime()).getTime();
        Path file = null;

        try {
            // Two variables hold the same renamed path: the final one is needed by the anonymous
            // callback, and the non-final one is what the catch blocks below can see.
            final Path processedFile = file = FileNameUtils.renameFile(filename, FileNameSuffix.PROCESSING_SUFFIX, directory);
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Read file " + file.toAbsolutePath());
            }

            // A ParserException here leaves the renamed file in place until the ParserException
            // handler moves it to an error name.
            MailDocument document = fileParser.parseFile(processedFile);
            // These callbacks are invoked by the MailDocument, not by this method; each one acts
            // on the renamed file.
            document.addMailDocumentListener(new MailDocumentListener() {

                @Override
                public void processingCompleted() {
                    // after successfully processing the mail document the file
                    // is deleted, unless the delete condition keeps it on disk
                    // with the kep extension
                    try {
                        
                        // Files that already carry the kep suffix are left alone, so a second
                        // completion call does not rename or delete them again.
                        if (!FileOperationUtils.isFileSuffixSet(processedFile, FileNameSuffix.KEP_SUFFIX)) {                        
                            // Only ALL and ASSIGNED delete the archived file; any other condition
                            // (for example NEVER) renames it to the kep suffix.
                            if (!deleteMailCondition.equals(DeleteMailCondition.ALL)
                                    && !deleteMailCondition.equals(DeleteMailCondition.ASSIGNED)) {
                                // rename and change extension
                                FileOperationUtils.changeFileSuffix(processedFile, FileNameSuffix.KEP_SUFFIX);
                                LOGGER.warn("Mail {} is not deleted and has been renamed with the suffix kep. "
                                                + "If you do not want this behavior, remove the delete -d parameter from startup or change the value to ALL.",
                                        processedFile.getFileName());
                            } else {
                                // delete file
                                Files.delete(processedFile);
                            }
                        }
                    } catch (IOException e) {
                        // Under ASSIGNED, a failed delete or rename is silently ignored; every
                        // other condition prints and logs it.
                        if (!deleteMailCondition.equals(DeleteMailCondition.ASSIGNED)) {
                            e.printStackTrace();
                            LOGGER.warn("Problem deleting .prc email file " + processedFile.toAbsolutePath(), e);
                        }
                    }
                }

                @Override
                public void mailIsNotArchived() {
                    // If file will not be deleted for the current repo being processed,
                    // keep it on disk changing the extension to .kep
                    try {                                            
                        // Unarchived mail is kept with the kep suffix only under ASSIGNED or
                        // NEVER; under ALL nothing happens here and the file keeps its processing
                        // name.
                        if ( deleteMailCondition.equals(DeleteMailCondition.ASSIGNED)
                                || deleteMailCondition.equals(DeleteMailCondition.NEVER)) {                    
                            // rename and change extension
                            FileOperationUtils.changeFileSuffix(processedFile, FileNameSuffix.KEP_SUFFIX);
                            LOGGER.warn("Mail {} is not deleted and has been renamed with the suffix kep. " 
                                    + "If you do not want this behavior, remove the Delete parameter or set it to ALL.",processedFile);
                        }
                    } catch (IOException e) {
                        if (!deleteMailCondition.equals(DeleteMailCondition.ASSIGNED)) {
                            e.printStackTrace();
                            LOGGER.warn("Problem copying .prc email file " + processedFile.toAbsolutePath(), e);
                        }
                    }
                }
                
                @Override
                public void removingCompleted() {
                }

                @Override
                public void processingError(Exception ex) {
                    LOGGER.error("Error processing file \"" + processedFile.toAbsolutePath() + "\"", ex);
                    try {
                        String incomingFileName = processedFile.toString();
                        // Cuts the last four characters of the path (the processing suffix) and
                        // appends "-", the timestamp and the error suffix. For example, a.prc at
                        // ts 1700 becomes a-1700 followed by the error suffix.
                        String errorFileName = incomingFileName.substring(0, (incomingFileName.length() - 4));
                        Files.move(processedFile, Paths.get(errorFileName + "-" + ts + FileNameSuffix.ERROR_SUFFIX.getValue()));
                    } catch (IOException e) {
                        if (!deleteMailCondition.equals(DeleteMailCondition.ASSIGNED)) {
                                e.printStackTrace();
                            LOGGER.warn("Problem moving to .err email file "
                                    + processedFile.toAbsolutePath());
                        }
                    }
                }
            });
            // archivingSuccessful is called only when no listener threw FailedArchivingException;
            // otherwise the file is moved to an error name right here.
            if (deliverMail(document)) {
                document.archivingSuccessful();
            } else {
                LOGGER.warn("Problem archiving email file " + file.toAbsolutePath());
                // add the timestamp to the file
                String incomingFileName = file.toString();
                // Same renaming as in processingError: drop four characters, then add "-", the
                // timestamp and the error suffix.
                String errorFileName = incomingFileName.substring(0, (incomingFileName.length() - 4));
                Files.move(file, Paths.get(errorFileName + "-" + ts + FileNameSuffix.ERROR_SUFFIX.getValue()));
            }
        } catch (FileNotFoundException ex) {
            // FileNotFoundException and FileSystemException are subclasses of IOException, so they
            // must be caught before it. For both, the file stays where it is.
            LOGGER.error("Listed file not found (had been removed before it could be read", ex);
        } catch (FileSystemException ex) {
            LOGGER.error(ex.getMessage(), ex);
        } catch (ParserException ex) {
            // file is already set here because parsing only starts after the rename succeeded.
            LOGGER.error("Error parsing file \"" + file.toAbsolutePath() + "\"", ex);
            try {
                // add the timestamp to the file
                String incomingFileName = file.toString();
                String errorFileName = incomingFileName.substring(0, (incomingFileName.length() - 4));
                Files.move(file, Paths.get(errorFileName + "-" + ts + FileNameSuffix.ERROR_SUFFIX.getValue()));
            } catch (IOException e) {
                e.printStackTrace();
                LOGGER.warn("Problem moving to .err email file "
                        + file.toAbsolutePath(), e);
            }
        } catch (IOException ex) {
            // Any other I/O failure, including a failed move to the error name in the else branch
            // above, is only logged, and the file keeps its current name.
            LOGGER.error("File could not be moved", ex);
        }
    }

    /**
     * The registered callbacks do nothing. The method returns false if the processor is destroyed
     * or a listener failed to remove the document.
     */
    public boolean removeDocument(final MailDocument document)
                throws IOException, MessagingException, ParserException {
        // An empty listener is registered so the document has a callback to notify while listeners
        // remove it.
        document.addMailDocumentListener(new MailDocumentListener() {

            @Override
            public void processingCompleted() {
            }

            @Override
            public void mailIsNotArchived() {
            }

            @Override
            public void removingCompleted() {
            }

            @Override
            public void processingError(Exception ex) {
            }
        });

        return deliverRemoveDocument(document);
    }

    /**
     * Every listener is tried, and its exceptions are printed. The result is false when the
     * processor is destroyed or a listener failed. The event is posted only if no listener failed.
     */
    protected boolean deliverRemoveDocument(MailDocument mail) {
        boolean successful = true;
        if(!isDestroyed()) {
            for (IMailListener listener : listeners) {
                try {
                    listener.removeDocument(mail);
                } catch (ArchiveException e) {
                    e.printStackTrace();
                    successful = false;
                } catch (FailedArchivingException e) {
                    e.printStackTrace();
                    successful = false;
                } catch (IOException e) {
                    e.printStackTrace();
                    successful = false;
                } catch (NonFailingArchivingException e) {
                    // A listener that declines removal only prints the exception and does not
                    // change the result.
                    e.printStackTrace();
                }
            }
            if (successful && eventBus != null) {
                eventBus.post(new DeliveredEvent(mail));
            }
        } else {
            successful = false;
        }
        return successful;
    }

    /**
     * Offers the mail to every listener in list order and returns false if any of them threw
     * FailedArchivingException, or if the processor is destroyed. Unlike removal, the
     * DeliveredEvent is posted even when a listener failed.
     */
    protected boolean deliverMail(MailDocument mail) {
        boolean successful = true;
        if(!isDestroyed()) {
            for (IMailListener listener : listeners) {
                try {
                    listener.addDocument(mail);
                } catch (NonFailingArchivingException ex) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Email \"" + mail.toString() + "\" was not archived by \"" + listener + "\"", ex);
                    }
                    // A declining listener makes the document back itself up as unassigned mail,
                    // and the loop goes on with the next listener.
                    mail.backupUnassignedMail();
                } catch (FailedArchivingException ex) {
                    if (LOGGER.isInfoEnabled()) {
                        LOGGER.info("Problem archiving email " + ex);
                    }
                    // The loop does not stop on failure, so later listeners still get the mail.
                    successful = false;
                }
            }
            if (eventBus != null) {
                eventBus.post(new DeliveredEvent(mail));
            }
        } else {
            successful = false;
        }
        return successful;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    /**
     * Called by DirectoryWatchService.destroy; nothing here resets it, so it normally stays true.
     */
    public void setDestroyed(boolean destroyed) {
        this.destroyed = destroyed;
    }

    /**
     * Passes an already removed document to every listener's journal; listener exceptions are
     * printed and ignored, and the event carries the wrapped original document. When the processor
     * is destroyed, nothing is called and no event is posted.
     */
    public void addRemoveRepoJournalEntry(RemovedMailDocument document) {
        if(!isDestroyed()) {
            for (IMailListener listener : listeners) {
                try {
                    listener.addRemoveRepoJournalEntry(document);
                } catch (NonFailingArchivingException | FailedArchivingException e) {
                    e.printStackTrace();
                }
            }
            if (eventBus != null) {
                eventBus.post(new DeliveredEvent(document.getDocument()));
            }
        }
    }

}
