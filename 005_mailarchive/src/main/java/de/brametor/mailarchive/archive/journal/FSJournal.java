/*
 * Keeps a box journal as text files in one directory. Entries are appended to a working file named
 * current.journal. When the part name derived from the clock and the naming strategy changes, that
 * file is copied under the old part's name, compressed if the box uses compression, hashed with
 * SHA-256 and deleted. The new working file then starts with a StartJournalEntry naming the
 * previous part and its hash, which chains the parts together. The constructor recovers the part
 * name from an existing working file's first line, and closeJournal seals the file with a
 * CloseJournalEntry, moves it and switches the journal to read-only.
 */
package de.brametor.mailarchive.archive.journal;

import de.brametor.mailarchive.archive.ArchiveException;
import de.brametor.mailarchive.archive.PermissionDeniedException;
import de.brametor.mailarchive.archive.box.IBox;
import de.brametor.mailarchive.archive.box.INameIteratorStrategy;
import de.brametor.mailarchive.config.FSJournalConfig;
import de.brametor.mailarchive.utils.Clock;
import de.brametor.mailarchive.utils.CompressionUtil;
import de.brametor.mailarchive.utils.ConversionUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * file system journal
 */
public class FSJournal extends AbstractJournal {
    // Konstanten
    protected final static String JOURNALSUFFIX = ".journal";

    protected final static String JOURNALFILE = "current";

    protected final static int BUFFERSIZE = 1024;

    private static final Logger LOGGER = LogManager.getLogger( FSJournal.class );

    private final File directory;

    private final INameIteratorStrategy strategy;

    /**
     * The working file. It is set only for writable journals.
     */
    private File logfile;

    /**
     * Part name of the entries in the working file. It is "---" when no working file existed at
     * construction and "Invalid" when the first line could not be read as a start entry.
     */
    private String currentPart;

    /**
     * Constructor
     *
     * @param box
     * @param config
     * @param strategy
     * @param directory
     * @param readOnly
     * @throws ArchiveException
     */
    public FSJournal( IBox box, FSJournalConfig config, INameIteratorStrategy strategy, File directory, boolean readOnly ) throws ArchiveException {
        super( box, readOnly );
        this.strategy = strategy;
        this.directory = directory;
        // A read-only journal never creates its directory, so a missing one is an error. A
        // writable journal creates the directory lazily through createDirectory.
        if( !this.directory.exists() && readOnly ) {
            throw new ArchiveException( getBox().getBoxHolder(),
                    "Journaldirectory \"" + this.directory.getAbsolutePath() + "\" canot be created. (" + getIdentifier() + ")" );
        }
        if( !readOnly ) {
            logfile = getCurrentFile();
            if( logfile.exists() ) {
                try( BufferedReader reader = new BufferedReader( new FileReader( logfile ) ) ) {
                    String firstLine = reader.readLine();
                    // The first line must be a start entry, and the part name is the text between
                    // its first pair of double quotes; for example, START      "p" yields p. An
                    // empty file gives a null line, so the contains call throws and the catch
                    // below sets "Invalid".
                    if( !firstLine.contains( ": (SUCCESS) START      \"" ) ) {
                        LOGGER.fatal( "invalid Journal \"" + logfile.getAbsolutePath() + "\"" );
                        currentPart = "Invalid";
                    } else {
                        currentPart = firstLine.split( "\"" )[ 1 ];
                    }
                } catch( Throwable ex ) {
                    LOGGER.fatal( "invalid Journal \"" + logfile.getAbsolutePath() + "\"", ex );
                    currentPart = "Invalid";
                }
            } else {
                this.currentPart = "---";
            }
        }
    }

    protected File getCurrentFile() {
        return new File( directory.getAbsolutePath() + File.separator + JOURNALFILE + JOURNALSUFFIX );
    }

    protected String getCurrentPart() {
        String partName = strategy.getBoxNameForDate( Clock.getProvider().newDate() );
        // A null name from the strategy maps to the single part "all".
        return partName == null ? "all" : partName;
    }

    private String getNewPart() {
        String newPart = getCurrentPart();
        int i = 2;
        // add increment if file with name already exists
        while( new File( directory.getAbsoluteFile() + File.separator + newPart + JOURNALSUFFIX
                + CompressionUtil.getCompressionSuffix( getBox().getBoxConfig().getCompression() ) ).exists() ) {
            newPart = getCurrentPart() + "-" + Integer.toString( i );
            i++;
        }
        return newPart;
    }

    @Override
    public synchronized String closeJournal() {
        BufferedInputStream source = null;

        String hash = "";
        // Read-only journals are left untouched and return the empty string.
        if( !isReadOnly() ) {
            try {
                // The first pass hashes the working file and appends a CloseJournalEntry carrying
                // that hash. The addEntry call may itself roll the part over before writing.
                MessageDigest digest = MessageDigest.getInstance( "SHA-256" );
                try {
                    source = new BufferedInputStream( new FileInputStream( logfile ) );
                    int bytesRead = 0;
                    byte[] buffer = new byte[ BUFFERSIZE ];
                    bytesRead = source.read( buffer );
                    while( bytesRead >= 0 ) {
                        digest.update( buffer, 0, bytesRead );
                        bytesRead = source.read( buffer );
                    }
                    source.close();

                    hash = ConversionUtil.fromBytesToHex( digest.digest() );
                    addEntry( new CloseJournalEntry( hash ) );
                } catch( FileNotFoundException ex ) {
                    LOGGER.error( ex );
                } catch( IOException ex ) {
                    LOGGER.error( ex );
                } catch( PermissionDeniedException e ) {
                    LOGGER.error( e );
                } finally {
                    try {
                        if( source != null ) {
                            source.close();
                        }
                    } catch( IOException ex ) {
                        LOGGER.error( ex );
                    }

                }

            } catch( NoSuchAlgorithmException ex ) {
                LOGGER.error( ex );
            }
            // The returned value is replaced by moveJournal's hash of the whole file, close line
            // included, or by the empty string if the move failed. After this, no further entries
            // are written.
            hash = moveJournal();
            setReadOnly( true );
        }
        return hash;
    }

    /**
     * Moves the journalfile to its apropriate path in the journaldirectory and
     * returns its hash over the journal file.
     *
     * @return hash-code
     */
    protected String moveJournal() {
        OutputStream destination = null;
        BufferedInputStream source = null;
        String hash = "";
        try {
            MessageDigest digest = MessageDigest.getInstance( "SHA-256" );
            try {
                // The digest covers the uncompressed bytes read from the working file, so the hash
                // does not depend on the compression type.
                source = new BufferedInputStream( new FileInputStream( logfile ) );
                // Use a compressed output stream if the box compression is
                // activated.
                IBox.CompressionType compression = getBox().getBoxConfig().getCompression();
                // Our new filename
                destination = CompressionUtil.getOutStream(
                        Paths.get(
                            directory.getAbsoluteFile().toString(),
                            currentPart + JOURNALSUFFIX + CompressionUtil.getCompressionSuffix( compression )
                        ).toFile(), compression
                );
                int bytesRead = 0;
                byte[] buffer = new byte[ BUFFERSIZE ];
                bytesRead = source.read( buffer );
                while( bytesRead >= 0 ) {
                    digest.update( buffer, 0, bytesRead );
                    destination.write( buffer, 0, bytesRead );
                    bytesRead = source.read( buffer );
                }
                destination.close();

                // The working file is deleted only after both streams have closed without error.
                // Any I/O failure before that leaves the file in place and returns the empty hash.
                source.close();
                // delete old file after copying
                logfile.delete();
                hash = ConversionUtil.fromBytesToHex( digest.digest() );
            } catch( FileNotFoundException ex ) {
                LOGGER.error( ex );
            } catch( IOException ex ) {
                LOGGER.error( ex );
            } finally {
                try {
                    if( source != null ) {
                        source.close();
                    }
                } catch( IOException ex ) {
                    LOGGER.error( ex );
                }

                try {
                    if( destination != null ) {
                        destination.close();
                    }
                } catch( IOException ex ) {
                    LOGGER.error( ex );
                }
            }
        } catch( NoSuchAlgorithmException ex ) {
            LOGGER.error( ex );
        }
        return hash;
    }

    /**
     * Checks if a part (file) has ended and starts an new one.
     *
     * @throws IOException
     * @throws PermissionDeniedException
     */
    protected void checkPart() throws IOException, PermissionDeniedException {
        // Runs before every entry write. It creates the directory, then either rolls over to a new
        // part or starts a fresh working file.
        if( !isReadOnly() ) {
            createDirectory();
            if( logfile == null ) {
                logfile = getCurrentFile();
            }
            if( logfile.exists() ) {
                String current = getNewPart();
                if( !current.equals( currentPart ) ) {
                    // The part has changed, so we close the last part and
                    // add a new StartJournalEntry to the new fresh file.
                    String hash;
                    String oldPart;
                    hash = moveJournal();
                    // If the move failed (empty hash) or the working file survived deletion,
                    // nothing changes, and the caller appends the entry to the old working file.
                    if( hash.isEmpty() || logfile.exists() ) {
                        return;
                    }
                    oldPart = currentPart;
                    logfile = getCurrentFile();
                    currentPart = current;
                    // The new file opens with a start entry naming the previous part and the hash
                    // of its archived content, which links the parts.
                    writeEntry( new StartJournalEntry( currentPart, oldPart, hash ) );
                }
            } else {
                // With no working file yet, a new one is started for the current part with a plain
                // start entry.
                currentPart = getNewPart();
                logfile.createNewFile();
                writeEntry( new StartJournalEntry( currentPart ) );
            }
        }
    }

    @Override
    public synchronized void addEntry( JournalEntry entry ) {
        // A PermissionDeniedException from createDirectory is not caught here and reaches the
        // caller. I/O errors are only logged, so that entry is not written.
        if( !isReadOnly() ) {
            try {
                checkPart();
                writeEntry( entry );
            } catch( IOException ex ) {
                LOGGER.fatal( "Unable to write Journalentry \"" + entry.toString(), ex );
            }
        }
    }

    private void writeEntry( JournalEntry entry ) throws IOException {
        createDirectory();
        // The file is reopened in append mode for each entry, so every entry becomes one line
        // after the previous ones.
        try( OutputStreamWriter journalWriter = new OutputStreamWriter( new FileOutputStream( logfile, true ) ) ) {
            journalWriter.write( formatEntry( entry ) );
            journalWriter.write( "\n" );
            journalWriter.flush();
            journalWriter.close();
        }
    }

    private void createDirectory() {
        if( !directory.exists() ) {
            // A failing mkdirs raises PermissionDeniedException. It needs no throws declaration
            // here, so it is an unchecked exception.
            if( !directory.mkdirs() ) {
                throw new PermissionDeniedException(
                        "Journaldirectory \"" + directory.getAbsolutePath() + "\" canot be created. (" + getIdentifier() + ")" );
            }
        }
    }
}
