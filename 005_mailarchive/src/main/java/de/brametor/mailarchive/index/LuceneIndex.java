/*
 * Wraps a Lucene index stored in a file-system directory and feeds mail documents to a
 * LuceneIndexWriter. Every constructor funnels into the seven-argument one, which stores the
 * settings and then runs initIndexWriter. That method checks the directory, opens it with
 * FSDirectory and, unless the index is read-only, creates the writer. addDocument and
 * removeDocument convert mail into ObservedDocument objects through LuceneUtils, attach listeners
 * that relay completion callbacks to the MailDocument, and wrap failures in
 * FailedArchivingException. close releases the writer and directory, and configure accepts only a
 * config that points at the same directory.
 */
package de.brametor.mailarchive.index;

import de.brametor.mailarchive.Benno;
import de.brametor.mailarchive.archive.ArchiveException;
import de.brametor.mailarchive.archive.box.IBoxHolder;
import de.brametor.mailarchive.config.ConfigurationException;
import de.brametor.mailarchive.config.IIndexConfig;
import de.brametor.mailarchive.config.LuceneIndexConfig;
import de.brametor.mailarchive.maildocument.ArchivedMailDocument;
import de.brametor.mailarchive.maildocument.DocumentListener;
import de.brametor.mailarchive.maildocument.MailDocument;
import de.brametor.mailarchive.maildocument.RemovedMailDocument;
import de.brametor.mailarchive.maillistener.FailedArchivingException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

public class LuceneIndex extends AbstractIndex {

    private static final Logger LOGGER = LogManager.getLogger(LuceneIndex.class);

    private final Benno benno;

    private final String directoryPath;
    private boolean debugEnabled = LOGGER.isDebugEnabled();
    /**
     * Package prefix that initIndexWriter matches case-insensitively against the class names on
     * the current stack.
     */
    private final String bennoRestPackage = "de.brametor.mailarchive.rest";

    /**
     * Default Lucene version for the path-based constructors and for LuceneIndexConfig.
     */
    public static final Version STANDARDVERSION = Version.LUCENE_33;
    private final boolean readOnly;
    private final Version version;
    private final Integer indexTimeout;
    private final Integer indexCommitTimeout;

    /**
     * Stays null for read-only indexes and when a REST caller's setup failure was only logged.
     * addDocument and removeDocument catch any exception from it, so a missing writer reaches
     * their callers as FailedArchivingException.
     */
    private LuceneIndexWriter LuceneIndexWriter;
    /**
     * Stays null until FSDirectory.open succeeds, so getIdentifier omits the path from every
     * message raised during the directory checks.
     */
    private Directory directory;

    /**
     * Read-only index at the given path with timeouts 120 and 60, matching the LuceneIndexConfig
     * defaults.
     */
    public LuceneIndex(Benno benno, IBoxHolder boxHolder, String directory) throws ArchiveException, IOException {
        this(benno, boxHolder, directory, true, 120, 60);
    }

    public LuceneIndex(Benno benno, IBoxHolder boxHolder, String directory, boolean readOnly, Integer indexTimeout, Integer indexCommitTimeout) throws ArchiveException, IOException {
        this(benno, boxHolder, new File(directory), STANDARDVERSION, readOnly, indexTimeout, indexCommitTimeout);
    }

    public LuceneIndex(Benno benno, IBoxHolder boxHolder, File directory, boolean readOnly, Integer indexTimeout, Integer indexCommitTimeout) throws ArchiveException, IOException {
        this(benno, boxHolder, directory, STANDARDVERSION, readOnly, indexTimeout, indexCommitTimeout);
    }

    /**
     * Fields are assigned before initIndexWriter runs because it reads readOnly, version and both
     * timeouts, and getIdentifier reads version for its messages.
     */
    public LuceneIndex(Benno benno, IBoxHolder boxHolder, File directory, Version version, boolean readOnly, Integer indexTimeout, Integer indexCommitTimeout) throws ArchiveException, IOException {
        super(boxHolder);
        this.benno = benno;
        this.directoryPath = directory.getPath();
        this.version = version;
        this.readOnly = readOnly;
        this.indexTimeout = indexTimeout;
        this.indexCommitTimeout = indexCommitTimeout;

        initIndexWriter(directory);
    }

    /**
     * The read-only flag comes from the box holder, not from the index configuration.
     */
    public LuceneIndex(Benno benno, IBoxHolder boxHolder, LuceneIndexConfig config) throws ArchiveException, IOException {
        this(benno, boxHolder, new File(config.getDirectory()), config.getVersion(), boxHolder.isReadOnly(), config.getIndexTimeout(), config.getIndexCommitTimeout());
    }

    private void initIndexWriter(File directory) throws ArchiveException, IOException {
        /*
         * When called from the REST package, access problems are only
         * logged as a warning instead of aborting.
         */
        boolean callFromBennoRest = Arrays.stream(Thread.currentThread().getStackTrace())
                .anyMatch(classes -> classes.getClassName().toLowerCase()
                        .contains(bennoRestPackage.toLowerCase()));

        try {
            // Checks run in order: a missing path is created with mkdirs, then existence,
            // directory type, readability and, for writable indexes only, write access are tested,
            // so the message names the first check that fails. Each failure is fatal for ordinary
            // callers and becomes a warning for REST callers through the outer catch.
            if (!directory.exists() && !directory.mkdirs()) {
                if (!callFromBennoRest) {
                    LOGGER.fatal("Luceneindexdirectory cannot be created. (" + getIdentifier() + "): \"" + directory.getAbsolutePath() + "\"");
                }
                throw new RuntimeException("Luceneindexdirectory cannot be created. (" + getIdentifier() + "): \"" + directory.getAbsolutePath() + "\"");
            }
            if (!directory.exists()) {
                if (!callFromBennoRest) {
                    LOGGER.fatal("Luceneindexdirectory cannot be created. (" + getIdentifier() + "): \"" + directory.getAbsolutePath() + "\"");
                }
                throw new RuntimeException("Luceneindexdirectory cannot be created. (" + getIdentifier() + "): \"" + directory.getAbsolutePath() + "\"");
            }
            if (!directory.isDirectory()) {
                if (!callFromBennoRest) {
                    LOGGER.fatal("Luceneindexdirectory is not a directory. (" + getIdentifier() + "): \"" + directory.getAbsolutePath() + "\"");
                }
                throw new RuntimeException("Luceneindexdirectory is not a directory. (" + getIdentifier() + "): \"" + directory.getAbsolutePath() + "\"");
            }
            if (!directory.canRead()) {
                if (!callFromBennoRest) {
                    LOGGER.fatal("Luceneindexdirectory cannot be read. (" + getIdentifier() + "): \"" + directory.getAbsolutePath() + "\"");
                }
                throw new RuntimeException("Luceneindexdirectory cannot be read. (" + getIdentifier() + "): \"" + directory.getAbsolutePath() + "\"");
            }
            // For REST callers an unwritable directory neither logs nor throws here, so setup goes
            // on to open the directory and create the writer.
            if (!readOnly && !directory.canWrite()) {
                String username = System.getProperty("user.name");
                if (!callFromBennoRest) {
                    LOGGER.fatal("Luceneindexdirectory is not a writeable for user " + username + ". (" + getIdentifier() + "): \"" + directory.getAbsolutePath() + "\"");
                    throw new RuntimeException("Luceneindexdirectory is not a writeable for user " + username + ". (" + getIdentifier() + "): \"" + directory.getAbsolutePath() + "\"");
                }
            }

            // This failure is logged as fatal for every caller; the outer catch then swallows the
            // RuntimeException only for REST callers.
            try {
                this.directory = FSDirectory.open(directory);
            } catch (IOException ex) {
                LOGGER.fatal("Directory cannot be opened (" + getIdentifier() + "): \"" + directory.getAbsolutePath() + "\"");
                throw new RuntimeException("Directory cannot be opened  (" + getIdentifier() + "): \"" + directory.getAbsolutePath() + "\"");
            }

            // Read-only indexes get no writer, so adding, removing and optimizing need a writable
            // index.
            if (!readOnly) {
                LuceneIndexWriter = new LuceneIndexWriter(this, this.directory, version, indexTimeout, indexCommitTimeout);
            }

        } catch (RuntimeException ex) {
            // Ordinary callers see the RuntimeException; REST callers get a warning and an index
            // whose directory and writer may still be null.
            if (!callFromBennoRest) {
                throw ex;
            }
            LOGGER.warn("Cannot access index directory " + directory.getAbsolutePath() + ". Please start benno-archive and check permissions.");
        }
    }

    @Override
    public IIndexConfig getConfig() {
        throw new UnsupportedOperationException();
    }

    /**
     * Needs the writer that exists only for writable indexes; close calls it only when readOnly is
     * false.
     */
    public void closeIndexWriter() throws CorruptIndexException, IOException {
        LuceneIndexWriter.close();
    }

    @Override
    public String getIdentifier() {
        // With version LUCENE_33 and no open directory the result is LuceneIndex LUCENE_33; once
        // the directory is open, a colon and the quoted directory.toString() are appended.
        StringBuilder idString = new StringBuilder("LuceneIndex ");

        if (version == null) {
            idString.append("versionless");
        } else {
            idString.append(version.toString());
        }
        if (directory != null) {
            idString.append(": \"").append(directory.toString()).append("\"");
        }

        return idString.toString();
    }

    /**
     * Add a document to the index.
     *
     * @param mailId the archived mail document to index
     *
     * @throws FailedArchivingException if the document cannot be indexed
     */
    @Override
    public void addDocument(final ArchivedMailDocument mailId) throws FailedArchivingException {
        // The listener forwards indexingFinished and indexingError to the MailDocument and ignores
        // removingFinished, since this is an addition.
        ObservedDocument document = LuceneUtils.createLuceneDocument(benno, mailId);
        document.addDocumentListener(new DocumentListener() {

            @Override
            public void indexingFinished() {
                mailId.getDocument().indexingFinished();
            }

            @Override
            public void removingFinished() {
            }

            @Override
            public void indexingError(Exception ex) {
                mailId.getDocument().indexingError(ex);
            }

        });
        addDocument(document, mailId.getDocument());
    }

    /**
     * Wraps every exception from the writer, runtime ones included, in FailedArchivingException
     * after a fatal log entry.
     */
    private void addDocument(ObservedDocument document, MailDocument mail) throws
            FailedArchivingException {
        try {
            LuceneIndexWriter.addDocument(document);
        } catch (Exception ex) {
            LOGGER.fatal("Cannot index message \"" + mail.toString(), ex);
            throw new FailedArchivingException(mail, ex);
        }
    }

    @Override
    public void removeDocument(final RemovedMailDocument document) throws IOException, FailedArchivingException {
        // Rebuilds an ArchivedMailDocument from the removed mail and its id, so removal goes
        // through the same LuceneUtils conversion as addDocument; only removingFinished is
        // relayed.
        ArchivedMailDocument archivedMailDocument = new ArchivedMailDocument(document.getDocument(), document.getMailDocumentId());
        ObservedDocument observedDocument = LuceneUtils.createLuceneDocument(benno, archivedMailDocument);
        observedDocument.addDocumentListener(new DocumentListener() {

            @Override
            public void indexingFinished() {
            }

            @Override
            public void removingFinished() {
                document.getDocument().removingFinished();
            }

            @Override
            public void indexingError(Exception ex) {
            }
        });

        try {
            LuceneIndexWriter.removeDocument(observedDocument);
        } catch (Exception ex) {
            LOGGER.fatal("Cannot remove message \"" + document.getDocument().toString(), ex);
            throw new FailedArchivingException(document.getDocument(), ex);
        }
    }

    @Override
    public boolean optimize() {
        // Returns false when the writer reports failure or throws IOException; any other exception
        // propagates.
        boolean successful = false;
        try {
            successful = LuceneIndexWriter.optimize();
        } catch (IOException ex) {
            LOGGER.error(ex);
        }

        return successful;
    }

    @Override
    public Directory getDirectory() {
        return directory;
    }

    @Override
    public String getIndexPathString() {
        return directoryPath;
    }

    @Override
    public Version getVersion() {
        return version;
    }

    @Override
    public void close() {
        // Exceptions while closing are logged and not rethrown.
        try {
            // Read-only indexes own no writer, so only the directory is closed for them.
            if (!readOnly) {
                closeIndexWriter();
            }
            if (directory != null) {
                directory.close();
            }
        } catch (Exception e) {
            LOGGER.error("Could not shut down Lucene index", e);
        }
    }

    @Override
    public void configure(IIndexConfig index) throws ConfigurationException {
        // Only the directory is compared, and the new config's version and timeouts are not
        // applied. Paths are compared as parsed, so "/data/idx/" matches "/data/idx" but a
        // relative path does not match its absolute form. A null or non-Lucene config is rejected.
        if (index instanceof LuceneIndexConfig indexConfig) {
            String directory = indexConfig.getDirectory();
            if(!Paths.get(directory).equals(Paths.get(this.directoryPath))) {
                throw new ConfigurationException(getBoxHolder(), "index directory cannot be changed on the fly");
            }
        }
        else {
            throw new ConfigurationException(getBoxHolder(), "invalid lucene index configuration");
        }
    }
}
