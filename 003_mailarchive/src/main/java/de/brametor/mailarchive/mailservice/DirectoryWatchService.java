/*
 * Polls one directory on its own thread. Each cycle lists the regular files whose full path
 * matches the pattern and that do not end in the error or processing suffix, and passes them one
 * at a time to a BennoFileProcessor. It then drains every active removal request. Listeners are
 * kept in a list shared with the processor, which init builds after Spring injects the event bus.
 * start sets the starting flag and launches the thread, stop clears the flag and wakes the
 * sleeping loop, and destroy also removes and shuts down all listeners.
 */
package de.brametor.mailarchive.mailservice;

import com.google.common.eventbus.EventBus;

import de.brametor.mailarchive.config.IDirectoryWatchConfig;
import de.brametor.mailarchive.config.IFileParserConfig;
import de.brametor.mailarchive.maildocument.MailDocument;
import de.brametor.mailarchive.maillistener.IMailListener;
import de.brametor.mailarchive.parser.BennoMailfileParser;
import de.brametor.mailarchive.parser.IFileParser;
import de.brametor.mailarchive.parser.MailfileParser;
import de.brametor.mailarchive.parser.ParserException;
import de.brametor.mailarchive.remove.RemoveDocument;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.mail.MessagingException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * This class provides a service that watches a defined directory for files that meet
 * a specified filename-pattern. If new files are found it hands them over to the
 * registered mailarchivers for archiving and indexing.
 * It doesn't index documents itself, but provides information for other classes, that
 * will do this job.
 *
 */
public class DirectoryWatchService implements IMailService, Runnable {

	private final static Logger LOGGER = Logger.getLogger(DirectoryWatchService.class);

	/**
	 * Poll period in milliseconds; doRun sleeps only for whatever part of it a cycle's work has
	 * not used up.
	 */
	public static long WATCHINTERVALL=5000;

	private final static long MAXFILES=500;

	/**
	 * The scan filter skips files with either suffix; the processor renames a file with these
	 * suffixes while it handles the file and after it fails.
	 */
	protected final static String ERRORSUFFIX = ".err";
    protected final static String PROCESSINGSUFFIX = ".processing";
	
	private final IFileParser fileParser;
	private final File directory;
	private final String pattern;
        /**
         * Null until init runs. destroy and the scan loop call it, so init must run before start
         * or destroy.
         */
        private BennoFileProcessor fileProcessor;
	
	private Thread myThread;
	
	
	/**
	 * running is true only while run executes on the loop thread. starting is the loop condition
	 * in doRun and is cleared by stop. Both are volatile because other threads read and write
	 * them.
	 */
	protected volatile boolean running=false;
	protected volatile boolean starting=false;
	
	private boolean destroyed = false;
	
	/**
	 * Handed to the processor in init, which runs after injection.
	 */
	@Autowired
	private EventBus eventBus;

	/**
	 * Creates a new directorywatchservice.
	 *
	 * @param directory the base directory to watch
	 * @param pattern the filename pattern to watch for
	 * @param fileParser the parser that turns files into mail documents
	 * @throws IllegalArgumentException if the directory is missing or unreadable, or no parser is given
	 */
	private DirectoryWatchService(File directory, String pattern, IFileParser fileParser) {
		// The checks run in order, so a null directory fails before exists is called. A null or
		// empty pattern falls back to ".*", which matches any path.
		this.directory=directory;
        if (this.directory == null) {
            throw new IllegalArgumentException("Directory must not be empty");
        }
        if (!this.directory.exists()) {
			throw new IllegalArgumentException("\"" + directory.getAbsolutePath() + "\" does not exist"); 
		}
		if (!this.directory.isDirectory()) {
			throw new IllegalArgumentException("\"" + directory.getAbsolutePath() + "\" is not a directory"); 			
		}
		if (!this.directory.canRead())
		{
			throw new IllegalArgumentException("Directory \"" + directory.getAbsolutePath() + "\" is not readable");
		}
		if (pattern==null || pattern.length()==0) {
			this.pattern=".*";
		} else {
			this.pattern=pattern;
		}
		if (fileParser==null) {
			throw new IllegalArgumentException("Fileparser must not be empty");
		}
		this.fileParser = fileParser;
	}

    public DirectoryWatchService(IDirectoryWatchConfig config) {
        // The parser is built before the directory is validated; an unknown parser type throws
        // from createFileParser.
        this(new File(config.getDirectory()), config.getPattern(), createFileParser(config.getParser()));
    }

    @PostConstruct
    public void init() {
        // Passes this.listeners itself, so listeners added after init also reach the processor.
        fileProcessor = new BennoFileProcessor(directory, fileParser, listeners, eventBus);
    }

    /* (non-Javadoc)
     * @see de.brametor.mailarchive.mailservice.IMailService#isDestroyed()
     */
    @Override
	public boolean isDestroyed() {
		return destroyed;
	}
	

	/* (non-Javadoc)
	 * @see de.brametor.mailarchive.mailservice.IMailService#destroy()
	 */
	@Override
	public synchronized void destroy() {
		// The flags are set before stop, so any delivery started after this point returns false
		// without reaching a listener.
		destroyed = true;
		fileProcessor.setDestroyed(true);
		stop();
		// Copies into an array first because removeMailListener changes the list, and iterating
		// over the list directly while it changes would fail.
		IMailListener[] listeners=new IMailListener[this.listeners.size()];
		listeners=this.listeners.toArray(listeners);
		for (IMailListener l : listeners)
		{
			removeMailListener(l);
		}
	}

	/** All listener that are registered */
	protected List<IMailListener> listeners=new ArrayList<IMailListener>();


	/* (non-Javadoc)
	 * @see de.brametor.mailarchive.mailservice.IMailService#isRunning()
	 */

	@Override
	public boolean isRunning()
	{
		return running;
	}
	/* (non-Javadoc)
	 * @see de.brametor.mailarchive.mailservice.IMailService#isStarting()
	 */
	@Override
	public boolean isStarting()
	{
		return starting;
	}
	
	
	/* (non-Javadoc)
	 * @see de.brametor.mailarchive.mailservice.IMailService#addMailListener(de.brametor.mailarchive.maillistener.IMailListener)
	 */
	@Override
	public void addMailListener(IMailListener listener)
	{
		// Ignored after destroy. Null listeners and listeners already in the list (by equals) are
		// dropped.
		if (isDestroyed()) return;
		if (listener!=null && !listeners.contains(listener))
			listeners.add(listener);
	}

	/* (non-Javadoc)
	 * @see de.brametor.mailarchive.mailservice.IMailService#removeMailListener(de.brametor.mailarchive.maillistener.IMailListener)
	 */
	@Override
	public void removeMailListener(IMailListener listener)
	{
		// Only a listener actually in the list is removed and shut down.
		if (listener!=null && this.listeners.contains(listener))
		{
			listeners.remove(listener);
			listener.shutdown();
		}
	}
	
	/**
	 * Diese Methode gibt einen String zurück, der diese Instanz beschreibt.
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		return getIdentifier();
	}
	
	/* (non-Javadoc)
	 * @see de.brametor.mailarchive.mailservice.IMailService#start()
	 */
	@Override
	public synchronized void start()
	{
		// Does nothing after destroy. A new thread is created and started only if none exists or
		// the previous one has ended, so a live loop thread is never duplicated.
		if (isDestroyed()) return;
		if (!starting) {
			starting=true;
		}
		if (myThread==null || !myThread.isAlive())
		{
			myThread=new Thread(this, getIdentifier());
			// A non-daemon thread keeps the JVM alive until the loop ends.
			myThread.setDaemon(false);
		}
		if (myThread!=null && !myThread.isAlive())
		{
			myThread.start();
		}		
	}

	public Thread getThread() {
		return myThread;
	}

	/* (non-Javadoc)
	 * @see de.brametor.mailarchive.mailservice.IMailService#stop()
	 */
	@Override
	public synchronized void stop() {
		if (starting) {
			starting=false;
		}
		doStop();
	}

	/**
	 * This method runs the directorywatcher, in a thread (so started with "start()")
	 * or in current thread (as started by "run()"). Either way it must run
	 * asynchronous to the starting execution thread!
	 */
	@Override
	public void run() {
		try
		{
			// Set inside the thread, so isRunning stays false until the thread actually begins.
			running=true;
			doRun();
		} catch (Exception ex)
		{
			// An exception escaping doRun also clears starting, so once the thread ends getState
			// reports stopped.
			starting=false;
			LOGGER.log(Level.ERROR, "Exception in Thread " + getIdentifier(), ex);
		} finally
		{
			running=false;
		}
	}

	protected void doStop()
	{
		// Wakes the loop thread from its wait so it re-checks starting at once rather than after
		// the rest of the interval; notify requires holding this monitor.
		synchronized(this){
			notify();
		}
		// Each listener is shut down but stays in the list.
		for (IMailListener l : listeners)
        {
			l.shutdown();
        }
	}
	
	/* (non-Javadoc)
	 * @see de.brametor.mailarchive.mailservice.IMailService#getState()
	 */
	@Override
	public String getState()
	{
		String state;
		// starting with a live thread is "running", and starting without one is "starting". Not
		// starting with a live thread is "stopping", otherwise "stopped".
		if (starting) {
			if (myThread!=null && myThread.isAlive())
			{
				state="running";
			} else {
				state="starting";
			}
		} else {
			if (myThread!=null && myThread.isAlive())
			{
				state="stopping";
			} else {
				state="stopped";
			}
		}
		return state;
	}
	
	
	/**
	 * Creates the file parser matching the configured parser type.
	 *
	 * @param parser the parser configuration
	 * @return a FileParser instance, that will transform files into a
	 * document
	 */
	private static IFileParser createFileParser(IFileParserConfig parser) {
		IFileParser fileParser=null;
		// Only BENNO and MAILFILE are supported; any other type throws a RuntimeException.
		switch (parser.getType()) {
            case BENNO:
                fileParser = new BennoMailfileParser(parser);
               
                break;
            case MAILFILE:
                fileParser = new MailfileParser(parser);
                break;
            default:
                throw new RuntimeException("bad configuration");
        }
		return fileParser;
	}


	@Override
	public boolean equals(Object obj) {
		// Two services are equal when they watch the same directory with the same pattern.
		// hashCode uses the same two fields, so equal services hash alike.
		boolean equal=false;
		if (obj!=null && (obj instanceof DirectoryWatchService))
		{
			equal=(directory.equals(((DirectoryWatchService)obj).directory) &&
					pattern.equals(((DirectoryWatchService)obj).pattern));
		}
		return equal;
	}

	@Override
	public int hashCode() {
		int hash = 3;
		hash = 97 * hash + (this.directory != null ? this.directory.hashCode() : 0);
		hash = 97 * hash + (this.pattern != null ? this.pattern.hashCode() : 0);
		return hash;
	}

	protected void doRun() throws Exception {

		while (starting)
		{
			// Starts as a deadline and, after the work, becomes the time left: with an interval of
			// 5000 and a cycle of 1200 ms it becomes 3800. If the cycle took 5000 ms or more, it
			// is zero or negative and the next cycle starts at once.
			long waitTime=System.currentTimeMillis() +
					WATCHINTERVALL;
			
            // Any Throwable from a cycle is logged and swallowed, so one failing scan does not end
            // the loop thread.
            try {
                updateDirectory();
                removeDocument();
            } catch(Throwable ex) {
                ex.printStackTrace();
                LOGGER.error(ex);
            }
 
			waitTime-=System.currentTimeMillis();
			synchronized (this) {		
				// The upper bound also skips the wait if the clock moved backwards and the
				// remainder grew past the interval. An interrupt only ends the wait early.
				if (waitTime>0 && waitTime<WATCHINTERVALL) {
					try
					{
						wait(waitTime);
					} catch (InterruptedException ignore) {}
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see de.brametor.mailarchive.mailservice.IMailService#getIdentifier()
	 */
	@Override
	public String getIdentifier() {
		// Also used as the thread name and by toString.
		return "ImportPattern: " + directory.getAbsolutePath() + File.separator + pattern;
	}

    /**
     * Drains each active removal request. In hard mode every document is removed and then gets a
     * journal entry; in soft mode it is only removed.
     */
    private void removeDocument() throws MessagingException, IOException, ParserException {

		List<RemoveDocument> activeInstances = RemoveDocument.getAllActiveInstances();


        for (RemoveDocument removeDocument : activeInstances) {
            if (removeDocument.isHardRemove()) {
                while (removeDocument.existsMailForRemove()) {
                    MailDocument removedDocument = removeDocument.getDocumentForRemove();
                    fileProcessor.removeDocument(removedDocument, "hard");
                    fileProcessor.addRemoveRepoJournalEntry(removedDocument);
                }
            } else {
                while (removeDocument.existsMailForRemove()) {
                    fileProcessor.removeDocument(removeDocument.getDocumentForRemove(), "soft");
                }
            }
        }
    }

    private void updateDirectory() throws IOException
	{
	    if(directory == null) {
            throw new IllegalArgumentException("Directory became null, stopping directorywatcher");
        }

        DirectoryStream.Filter<Path> filter = new DirectoryStream.Filter<Path>() {
            @Override
            public boolean accept(Path entry) {
                // Entries are resolved against the watched directory, so name is the full path and
                // the pattern must match all of it; ".*\.eml" matches "/in/a.eml".
                String name = entry.toString();
                if(name.matches(pattern) && !name.endsWith(ERRORSUFFIX) && !name.endsWith(PROCESSINGSUFFIX) && Files.isRegularFile(entry)) {
                    return true;
                } else {
                    return false;
                }
            }
        };
        try (DirectoryStream<Path> files = Files.newDirectoryStream(Paths.get(directory.getAbsolutePath()),filter )
        ) {
            for (Path file : files) {
                // Checked per file so a stop takes effect partway through the listing; the
                // remaining files stay in place for a later scan.
                if (starting) {
					fileProcessor.processFile(file);
                }
            }
        }
    }
	
	
	
}
