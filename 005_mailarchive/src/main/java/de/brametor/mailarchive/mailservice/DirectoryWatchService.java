/*
 * Polls one directory on its own non-daemon thread. Each cycle passes every matching regular file
 * to a BennoFileProcessor and then drains the pending removal requests of all active
 * RemoveDocument instances. The processor is created in init after Spring has injected the delete
 * condition and the event bus. It shares this service's listener list, so listeners must be added
 * through this service. The starting flag drives the loop: start sets it, and stop clears it and
 * wakes the waiting thread. destroy also marks the processor destroyed and unregisters every
 * listener.
 */
package de.brametor.mailarchive.mailservice;

import com.google.common.eventbus.EventBus;

import de.brametor.mailarchive.config.DeleteMailCondition;
import de.brametor.mailarchive.config.IDirectoryWatchConfig;
import de.brametor.mailarchive.config.IFileParserConfig;
import de.brametor.mailarchive.maildocument.RemovedMailDocument;
import de.brametor.mailarchive.maillistener.IMailListener;
import de.brametor.mailarchive.parser.BennoMailfileParser;
import de.brametor.mailarchive.parser.IFileParser;
import de.brametor.mailarchive.parser.MailfileParser;
import de.brametor.mailarchive.parser.ParserException;
import de.brametor.mailarchive.remove.RemoveDocument;
import de.brametor.mailarchive.utils.FileNameSuffix;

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

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * An implementation of {@link IMailService} which takes every file in a
 * directory that matches a pattern.
 *
 */
public class DirectoryWatchService implements IMailService, Runnable {

    private static final Logger LOGGER = LogManager.getLogger(DirectoryWatchService.class);

    /**
     * Length of one polling cycle in milliseconds; public and mutable, so a change also affects
     * services that are already running.
     */
    public static long WATCHINTERVALL = 5000;

    private static final long MAXFILES = 500;

    private final IFileParser fileParser;
    private final File directory;
    private final String pattern;

    private BennoFileProcessor fileProcessor;

    private Thread myThread;

    /**
     * The same list object is handed to the BennoFileProcessor, so additions and removals here
     * take effect there.
     */
    protected List<IMailListener> listeners = new ArrayList<IMailListener>();
    /**
     * running reflects whether run() is executing; starting is the loop condition, which stop()
     * clears.
     */
    protected volatile boolean running = false;
    protected volatile boolean starting = false;
    private boolean destroyed = false;

    @Autowired
    private DeleteMailCondition deleteMailCondition;

    @Autowired
    private EventBus eventBus;

    /**
     * Fails fast with IllegalArgumentException on an unusable directory or a null parser. A null
     * or empty pattern becomes ".*", which accepts every path.
     */
    private DirectoryWatchService(File directory, String pattern, IFileParser fileParser) {
        this.directory = directory;
        // check whether the directory is valid
        checkDirectory(directory);
        if ((pattern == null) || (pattern.length() == 0)) {
            this.pattern = ".*";
        } else {
            this.pattern = pattern;
        }
        if (fileParser == null) {
            throw new IllegalArgumentException("Fileparser must not be empty");
        }
        this.fileParser = fileParser;
    }

    private void checkDirectory(File directoryToCreate) {
        if (directoryToCreate == null) {
            throw new IllegalArgumentException("Directory must not be empty");
        } else if (!directoryToCreate.exists()) {
            throw new IllegalArgumentException(
                    "\"" + directoryToCreate.getAbsolutePath() + "\" does not exist");
        } else if (!directoryToCreate.isDirectory()) {
            throw new IllegalArgumentException(
                    "\"" + directoryToCreate.getAbsolutePath()
                    + "\" is not a directory");
        } else if (!directoryToCreate.canRead()) {
            throw new IllegalArgumentException("Directory \""
                    + directoryToCreate.getAbsolutePath() + "\" is not readable");
        }
    }

    /**
     * The parser is built from the config type before the private constructor validates the
     * directory.
     */
    public DirectoryWatchService(IDirectoryWatchConfig config) {
        this(new File(config.getDirectory()), config.getPattern(),
                createFileParser(config.getParser()));
    }

    /**
     * Must run after field injection, otherwise the processor would receive null for the delete
     * condition and the event bus.
     */
    @PostConstruct
    public void init() {
        this.fileProcessor = new BennoFileProcessor(directory,
                fileParser, listeners, eventBus, deleteMailCondition);
    }

    @Override
    public boolean isDestroyed() {
        return destroyed;
    }

    /**
     * The processor is marked destroyed first, so a file that the loop is still handling is no
     * longer delivered to listeners.
     */
    @Override
    public synchronized void destroy() {
        destroyed = true;
        this.fileProcessor.setDestroyed(true);
        stop();
        // Iterates over a copy because removeMailListener removes from the list being iterated.
        IMailListener[] listeners = new IMailListener[this.listeners.size()];
        listeners = this.listeners.toArray(listeners);
        for (IMailListener listener : listeners) {
            removeMailListener(listener);
        }
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public boolean isStarting() {
        return starting;
    }

    @Override
    public void addMailListener(IMailListener listener) {
        // Duplicates, null and additions after destroy are ignored.
        if (!isDestroyed() && listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeMailListener(IMailListener listener) {
        if (listener != null && listeners.contains(listener)) {
            listeners.remove(listener);
            listener.shutdown();
        }
    }

    @Override
    public String toString() {
        return getIdentifier();
    }

    /**
     * Does nothing after destroy. A thread is only created when there is none or the previous one
     * has ended, so calling start twice never runs two loops.
     */
    @Override
    public synchronized void start() {
        if (!isDestroyed()) {
            if (!starting) {
                starting = true;
            }
            if (myThread == null || !myThread.isAlive()) {
                myThread = new Thread(this, getIdentifier());
                myThread.setDaemon(false);
            }
            if (myThread != null && !myThread.isAlive()) {
                myThread.start();
            }
        }
    }

    public Thread getThread() {
        return myThread;
    }

    /**
     * Clears the loop flag and wakes a waiting loop; the thread then finishes its current cycle
     * and exits without being joined.
     */
    @Override
    public synchronized void stop() {
        if (starting) {
            starting = false;
        }
        doStop();
    }

    /**
     * An exception escaping the loop clears starting, so getState reports "stopping" or "stopped"
     * rather than "running".
     */
    @Override
    public void run() {
        try {
            running = true;
            doRun();
        } catch (Exception ex) {
            starting = false;
            LOGGER.log(Level.ERROR, "Exception in Thread " + getIdentifier(), ex);
            return;
        } finally {
            running = false;
        }
    }

    /**
     * notify wakes the wait in doRun so the cleared starting flag is seen without waiting out the
     * interval; it also shuts down every listener while keeping them registered.
     */
    protected void doStop() {
        synchronized (this) {
            notify();
        }
        for (IMailListener l : listeners) {
            l.shutdown();
        }
    }

    /**
     * Combines the requested state with thread liveness: starting with a live thread is "running",
     * starting without one is "starting", not starting with a live thread is "stopping", and
     * otherwise "stopped".
     */
    @Override
    public String getState() {
        String state;
        if (starting) {
            if (myThread != null && myThread.isAlive()) {
                state = "running";
            } else {
                state = "starting";
            }
        } else {
            if (myThread != null && myThread.isAlive()) {
                state = "stopping";
            } else {
                state = "stopped";
            }
        }
        return state;
    }

    /**
     * Only the BENNO and MAILFILE types are supported; any other type throws RuntimeException.
     */
    private static IFileParser createFileParser(IFileParserConfig parser) {
        IFileParser fileParser = null;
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

    /**
     * Two services are equal when they watch the same directory with the same pattern; the parser
     * and listeners are not compared.
     */
    @Override
    public boolean equals(Object obj) {
        boolean equal = false;
        if (obj != null && obj instanceof DirectoryWatchService) {
            equal = this.directory.equals(((DirectoryWatchService) obj).directory)
                    && this.pattern.equals(((DirectoryWatchService) obj).pattern);
        }
        return equal;
    }

    @Override
    public int hashCode() {
        // Matches equals by hashing only directory and pattern, e.g. 97 * (97 * 3 + dirHash) +
        // patternHash.
        int hash = 3;
        hash = 97 * hash + (this.directory != null ? this.directory.hashCode() : 0);
        hash = 97 * hash + (this.pattern != null ? this.pattern.hashCode() : 0);
        return hash;
    }

    /**
     * Each cycle aims to last WATCHINTERVALL. With 5000 ms and work that takes 1200 ms, the loop
     * waits the remaining 3800 ms. If the work takes 5000 ms or more, the next cycle starts at
     * once.
     */
    protected void doRun() throws Exception {
        while (starting) {
            long waitTime = (System.currentTimeMillis() + WATCHINTERVALL);
            try {
                updateDirectory();
                removeDocument();
            } catch (Throwable ex) {
                ex.printStackTrace();
                LOGGER.error(ex);
            }
            waitTime = waitTime - System.currentTimeMillis();
            synchronized (this) {
                // The upper bound skips the wait when the computed time is not below the interval.
                // A wait interrupted by stop or notify simply goes back to the loop check.
                if (waitTime > 0 && waitTime < WATCHINTERVALL) {
                    try {
                        wait(waitTime);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
    }

    @Override
    public String getIdentifier() {
        return "ImportPattern: " + this.directory.getAbsolutePath() + File.separator + pattern;
    }

    /**
     * Each active RemoveDocument is drained completely: logged deletions only become journal
     * entries, and other deletions are removed through the listeners.
     */
    private void removeDocument() throws MessagingException, IOException, ParserException {
        List<RemoveDocument> activeInstances = RemoveDocument.getAllActiveInstances();
        for (RemoveDocument removeDocument : activeInstances) {
            if (removeDocument.isLogDelete()) {
                while (removeDocument.existsMailForRemove()) {
                    RemovedMailDocument removedDocument = removeDocument.getDocumentForRemove();
                    fileProcessor.addRemoveRepoJournalEntry(removedDocument);
                }
            } else {
                while (removeDocument.existsMailForRemove()) {
                    fileProcessor.removeDocument(removeDocument.getDocumentForRemove().getDocument());
                }
            }
        }
    }

    /**
     * Uses a filtered directory stream and checks starting before each file, so stopping skips the
     * rest of the listing.
     */
    private void updateDirectory() throws IOException {
        if (directory == null) {
            throw new IllegalArgumentException("Directory became null, stopping directorywatcher");
        }

        DirectoryStream.Filter<Path> filter = new DirectoryStream.Filter<Path>() {
            @Override
            public boolean accept(Path entry) {
                // Entries are resolved against the absolute directory, so the pattern must match
                // the whole absolute path, not just the file name. Error-suffixed,
                // processing-suffixed and non-regular entries are never picked up.
                String name = entry.toString();
                return name.matches(pattern) && !name.endsWith(FileNameSuffix.ERROR_SUFFIX.getValue())
                        && !name.endsWith(FileNameSuffix.PROCESSING_SUFFIX.getValue()) && Files.isRegularFile(entry);
            }
        };

        try (DirectoryStream<Path> files = Files.newDirectoryStream(Paths.get(this.directory.getAbsolutePath()), filter)) {
            for (Path file : files) {
                if (starting) {
                    fileProcessor.processFile(file);
                }
            }
        }
    }
}
