/*
 * Runs a single mail file through archiving. processFile renames the file with the processing
 * suffix, parses it into a mail document and hands it to every listener in the shared list through
 * deliverMail. Callbacks registered on the document delete the file when processing completes, or
 * move it to a timestamped error file on a processing error. Removal requests take a similar path
 * through deliverRemoveDocument, and journal entries through addRemoveRepoJournalEntry. Once the
 * destroyed flag is set, all three delivery methods skip the listeners and post no event.
 */
package de.brametor.mailarchive.mailservice;

import com.google.common.eventbus.EventBus;

import de.brametor.mailarchive.archive.ArchiveException;
import de.brametor.mailarchive.event.DeliveredEvent;
import de.brametor.mailarchive.maildocument.MailDocument;
import de.brametor.mailarchive.maildocument.MailDocumentListener;
import de.brametor.mailarchive.maillistener.FailedArchivingException;
import de.brametor.mailarchive.maillistener.IMailListener;
import de.brametor.mailarchive.maillistener.NonFailingArchivingException;
import de.brametor.mailarchive.parser.IFileParser;
import de.brametor.mailarchive.parser.ParserException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import javax.mail.MessagingException;

import org.apache.log4j.Logger;

/**
 *
 * Class that encapsulates the processing logic
 * 
 */
class BennoFileProcessor {
	
	private final static Logger LOGGER = Logger.getLogger(BennoFileProcessor.class);

	
	/**
	 * Processing files are placed here. renameFile builds the new path from this directory, not
	 * from the file's parent, so it must be the directory the watch service scans.
	 */
	private final File directory;
	private final IFileParser fileParser;
	/**
	 * Same list object as DirectoryWatchService.listeners, not a copy, so listeners added or
	 * removed there are used on the next delivery.
	 */
	private final List<IMailListener> listeners;
	
	/**
	 * May be null; every post is guarded by a null check.
	 */
	private final EventBus eventBus;
	
	/**
	 * Set by DirectoryWatchService.destroy; once true, every delivery method returns without
	 * calling any listener.
	 */
	private boolean destroyed;
	
	public BennoFileProcessor(File directory, IFileParser fileParser, List<IMailListener> listeners, EventBus eventBus)
	{
		this.directory=directory;
		this.fileParser=fileParser;
		this.listeners=listeners;
		this.eventBus = eventBus;
	}
	
	
	
	/**
	 * Appends the processing suffix, e.g. "mail.eml" becomes "mail.eml.processing". The scan
	 * filter skips that suffix, so the file is not picked up again. ATOMIC_MOVE makes the rename
	 * all-or-nothing; if the file system cannot move atomically, Files.move throws an IOException,
	 * which processFile logs.
	 */
	private Path renameFile(Path filePath) throws IOException {
		String inprocessFilename = filePath.getFileName() + DirectoryWatchService.PROCESSINGSUFFIX;
		Path inprocessFilePath = FileSystems.getDefault().getPath(directory.getAbsolutePath(),inprocessFilename);
		Files.move(filePath, inprocessFilePath, StandardCopyOption.ATOMIC_MOVE);
		return inprocessFilePath;
        
	}

	/**
	 * Registers a listener whose callbacks do nothing, then sends the removal to all listeners. It
	 * returns true whatever the listeners did.
	 */
	public boolean removeDocument(final MailDocument document, String mode) throws IOException, MessagingException, ParserException {
		document.addMailDocumentListener(new MailDocumentListener() {
			@Override
			public void processingCompleted() {

			}

			@Override
			public void removingCompleted() {

			}

			@Override
			public void processingError(Exception ex) {

			}

		});
        deliverRemoveDocument(document, mode);
        return true;
    }

	/**
	 * Calls removeDocument on each listener in order. An exception from one listener is printed
	 * and the loop goes on with the next. The event is posted even if listeners threw, and false
	 * is returned only when destroyed.
	 */
	protected boolean deliverRemoveDocument(MailDocument document, String mode) {

    	boolean successful = true;
    	
		if (!isDestroyed()) {
        
        
	        for (IMailListener l : listeners) {
	        	try {
					l.removeDocument(document, mode);
	        	} catch (ArchiveException e) {
	        		e.printStackTrace();
	        	} catch (FailedArchivingException e) {
	    			e.printStackTrace();
	    		} catch (IOException e) {
	    			e.printStackTrace();
	        	} catch (NonFailingArchivingException e) {
	        		e.printStackTrace();
	        	}
	        }
	        
	        if (eventBus!=null) {
	        	eventBus.post(new DeliveredEvent(document));
	        }
	        
		} else {
			successful = false;
		}
        
        return successful;
	}


	/**
	 * Delivers a mail to all mail archivers.
	 *
	 * @param mail the mail to be delivered
	 */
	protected boolean deliverMail(MailDocument mail)
	{		
		// Stays true unless some listener throws FailedArchivingException. With three listeners
		// where the second refuses, the result is true; if the third fails, it is false.
		boolean successful = true;
		
		if (!isDestroyed()) {
	        for (IMailListener l : listeners)
	        {
	        	try {
	        		l.addDocument(mail);
				} catch (NonFailingArchivingException ex) {
					// this isn't a failure problem. It is not really a document that
					// wasn't archived. Rather it is a document that was refused for any reason.
					if (LOGGER.isDebugEnabled())
						LOGGER.debug("Email \"" + mail.toString() + "\" was not archived by \"" + l.toString() +"\"", ex);
					// Runs once for each listener that refuses the mail.
					mail.indexingFinished();
				} catch(FailedArchivingException ex) {
					if (LOGGER.isInfoEnabled())
						LOGGER.info("Problem archiving email " + ex);
					successful=false;
				}
	        }
	        
	        // Posted after all listeners were tried, whether or not any failed.
	        if (eventBus!=null) {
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

    public void setDestroyed(boolean destroyed) {
        this.destroyed = destroyed;
    }

    public void processFile(Path filename) {
        Date date= new Date();
        // Current time in milliseconds; wrapping it in a Timestamp yields the same value as
        // date.getTime(). It makes the error name unique, e.g. with ts 12345,
        // "mail.eml.processing" becomes "mail.eml.processing-12345.err".
        long ts = new Timestamp(date.getTime()).getTime();
        // Stays null if the rename fails, and then only the IOException branch is reached.
        Path file = null;
	  	try{
		      	Path processedFile=renameFile(filename);
		      	file = processedFile;
	        	if (LOGGER.isInfoEnabled())
	        		LOGGER.info("Read file " + file.toAbsolutePath()); 
		        MailDocument doc = fileParser.parseFile(processedFile);

		        // From here on the document's callbacks own the processing file: completion
		        // deletes it, and an error moves it to the timestamped error name.
		        doc.addMailDocumentListener(new MailDocumentListener() {
                    @Override
                    public void processingCompleted() {
                        try {
                            Files.delete(processedFile);
                        } catch (IOException e) {
                            e.printStackTrace();
                            LOGGER.warn("Problem deleting " + DirectoryWatchService.PROCESSINGSUFFIX + " email file " + processedFile.toAbsolutePath(), e);
                        }
                    }

                    @Override
                    public void removingCompleted() {

                    }

                    @Override
                    public void processingError(Exception ex) {
                        LOGGER.error("Error processing file \"" + processedFile.toAbsolutePath() + "\"", ex);
                        try {
                            Files.move(processedFile, Paths.get(processedFile.toString() + "-" + String.valueOf(ts)+".err"));
                        } catch (IOException e) {
                            e.printStackTrace();
                            LOGGER.warn("Problem moving to " + DirectoryWatchService.ERRORSUFFIX + " email file " + processedFile.toAbsolutePath());
                        }
                    }

                });
		        // On success the document is told through archivingSuccessful. On failure the file
		        // is moved to the error name here, and an IOException from that move ends in the
		        // outer IOException branch.
		        if(deliverMail(doc)){
			        // success!
		        	doc.archivingSuccessful();
				} else {
	        		LOGGER.warn("Problem archiving email file " + file.toAbsolutePath());
                Files.move(file, Paths.get(file.toString() + "-" + String.valueOf(ts)+".err"));
                
			}
        }catch(FileNotFoundException ex){
        	// FileNotFoundException is a subclass of IOException, so this branch must stay before
        	// the general IOException one.
        	LOGGER.error("Listed file not found (had been removed before it could be read", ex);                        	
        }catch(ParserException ex){
        	// A ParserException can only come from parseFile, after the rename has set file. The
        	// unparseable file is moved to an error name, which the scan filter then skips.
        	LOGGER.error("Error parsing file \"" + file.toAbsolutePath() + "\"", ex);                        	
			try {
				Files.move(file, Paths.get(file.toString() + "-" + String.valueOf(ts) + ".err"));
			} catch (IOException e) {
				e.printStackTrace();
				LOGGER.warn("Problem moving to " + DirectoryWatchService.ERRORSUFFIX + " email file " + file.toAbsolutePath(), e);                        		
			}
        }catch(IOException ex){
        	LOGGER.error("File could not be moved", ex);                        	
        }
	}

	/**
	 * Follows deliverRemoveDocument: each listener exception is printed and skipped, and a
	 * DeliveredEvent is posted unless destroyed.
	 */
	public void addRemoveRepoJournalEntry(MailDocument document) {
		if (!isDestroyed()) {
			for (IMailListener l : listeners) {
				try {
					l.addRemoveRepoJournalEntry(document);
				} catch (NonFailingArchivingException | FailedArchivingException e) {
					e.printStackTrace();
				}
			}
			if (eventBus!=null) {
				eventBus.post(new DeliveredEvent(document));
			}
		}
	}
}
