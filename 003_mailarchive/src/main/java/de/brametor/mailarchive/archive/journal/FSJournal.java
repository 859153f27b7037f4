/*
 * Keeps a box journal as a file named current.journal, adding one formatted line per entry. When
 * the period name from the rotation strategy changes, the file is rotated into an archived,
 * possibly compressed, copy. Every addEntry first runs checkPart, which creates the directory and
 * file, starts a new part with a START line, or archives the old file and starts a new one that
 * records the old part and hash. closeJournal adds a hashed closing line, archives the file and
 * makes the journal read-only.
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

import org.apache.log4j.Logger;

/**
 * a file system journal of a box
 * 
 */
public class FSJournal extends AbstractJournal {

	protected static final String JOURNALSUFFIX = ".journal";

	protected static final String JOURNALFILE = "current";

	protected static final int BUFFERSIZE = 1024;
	
	private static final Logger LOGGER = Logger.getLogger(FSJournal.class);

	private final File directory;

	private final INameIteratorStrategy strategy;

	private File logfile;

	/**
	 * "---" means no file existed at construction. "Invalid" means the first line of an existing
	 * file was not a START line.
	 */
	private String currentPart;
	
	public FSJournal(IBox box, FSJournalConfig journalconfig, INameIteratorStrategy strategy, File directory, boolean readonly) throws ArchiveException {
		super(box, readonly);
		this.strategy = strategy;
		this.directory = directory;
		
		// A read-only journal never creates its directory, so a missing one fails here. A writable
		// journal creates it on its first write.
		if (!this.directory.exists() && readonly) {
			throw new ArchiveException(getBox().getBoxHolder(), "Journaldirectory \""
					+ this.directory.getAbsolutePath() + "\" canot be created. ("
					+ getIdentifier() + ")");
		}

		if (!readonly) {
			this.logfile = getCurrentFile();
			if (logfile.exists()) {
				try (BufferedReader br = new BufferedReader(new FileReader(logfile))) {
					String line;
					// expect: XXX: (SUCCESS) START      "YYY" 
					line = br.readLine();
					if (!line.contains(": (SUCCESS) START      \"")) {
						LOGGER.fatal("invalid Journal \"" + logfile.getAbsolutePath() + "\"");
						currentPart = "Invalid";
					} else {
						// Splitting on quotes takes the part name between the first pair: a first
						// line ending in START      "P" gives P. An empty file makes readLine
						// return null, which also ends in the catch block.
						currentPart  = line.split("\"")[1];
					}
				} catch (Throwable e) {
					LOGGER.fatal("invalid Journal \"" + logfile.getAbsolutePath() + "\"", e);
					currentPart = "Invalid";
				}
			} else {
				currentPart = "---";
			}
		}
	}
	
	protected File getCurrentFile() {
		return new File(directory.getAbsolutePath() + File.separator + JOURNALFILE + JOURNALSUFFIX);
	}

	protected String getCurrentPart() {
		String part = strategy.getBoxNameForDate(Clock.getProvider().newDate());
		return part == null ? "all" : part;
	}

	/**
	 * Returns the period name unless an archived file of that name, with the compression suffix,
	 * already exists; then it tries -2, -3 and so on. For example, with all.journal present it
	 * returns all-2.
	 */
	private String getNewPart() {
		String partname = getCurrentPart();
		int counter = 2;
		while (new File(directory.getAbsoluteFile()
				+ File.separator
				+ partname
				+ JOURNALSUFFIX
				+ CompressionUtil.getCompressionSuffix(getBox().getBoxConfig().
						getCompression())).exists()) {
			partname = getCurrentPart() + "-" + Integer.toString(counter);
			counter++;
		}
		return partname;
	}

	/**
	 * The closing entry's hash covers the file without that line. The hash returned, from
	 * moveJournal, covers the whole file including it. A read-only journal returns an empty
	 * string.
	 */
	public synchronized String closeJournal() {
		String hash = "";
		if (!isReadOnly()) {
			try {
				MessageDigest md = MessageDigest.getInstance("SHA-256");
				BufferedInputStream bin = null;
				try {
					bin = new BufferedInputStream(new FileInputStream(logfile));
					byte[] buffer = new byte[BUFFERSIZE];
					int read = bin.read(buffer);
	
					while (read >= 0) {
						md.update(buffer, 0, read);
						read = bin.read(buffer);
					}
	
					bin.close();
					byte[] hashbytes = md.digest();
					hash = ConversionUtil.fromBytesToHex(hashbytes);
					addEntry(new CloseJournalEntry(hash));
	
				} catch (FileNotFoundException e) {
					LOGGER.error(e);
				} catch (IOException e) {
					LOGGER.error(e);
				} catch (PermissionDeniedException e) {
					LOGGER.error(e);
				} finally {
					try {
						if (bin != null) {
							bin.close();
						}
					} catch (IOException e) {
						LOGGER.error(e);
					}
				}
			} catch (NoSuchAlgorithmException e) {
				LOGGER.error(e);
			}
			hash = moveJournal();
			setReadOnly(true);
		}
		return hash;
	}

	/**
	 * Copies the current file under the current part name and compresses it as the box specifies,
	 * hashing the uncompressed bytes with SHA-256. The source is deleted only after a complete
	 * copy. I/O errors are logged and the digest of whatever was read is still returned.
	 */
	protected String moveJournal() {
		String hash = "";
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			OutputStream bout = null;
			BufferedInputStream bin = null;
			try {
				IBox.CompressionType compr = getBox().getBoxConfig().getCompression();
				bout = CompressionUtil.getOutStream( Paths.get(directory.getAbsoluteFile().toString(), currentPart + JOURNALSUFFIX
						+ CompressionUtil.getCompressionSuffix(compr)).toFile(), compr);
				bin = new BufferedInputStream(new FileInputStream(logfile));
				byte[] buffer = new byte[BUFFERSIZE];
				int read = bin.read(buffer);

				while (read >= 0) {
					md.update(buffer, 0, read);
					bout.write(buffer, 0, read);
					read = bin.read(buffer);
				}

				bout.close();
				bin.close();
				logfile.delete();

			} catch (FileNotFoundException e) {
				LOGGER.error(e);
			} catch (IOException e) {
				LOGGER.error(e);
			} finally {
				try {
					if (bin != null) {
						bin.close();
					}
				} catch (IOException e) {
					LOGGER.error(e);
				}
				try {
					if (bout != null) {
						bout.close();
					}
				} catch (IOException e) {
					LOGGER.error(e);
				}
			}
			byte[] hashbytes = md.digest();
			hash = ConversionUtil.fromBytesToHex(hashbytes);
		} catch (NoSuchAlgorithmException e) {
			LOGGER.error(e);
		}
		return hash;
	}

	/**
	 * A file is rotated only when the computed part name differs from currentPart. With
	 * currentPart all and no archived all.journal, the name is all again, so lines keep going into
	 * the same file.
	 */
	protected void checkPart() throws IOException, PermissionDeniedException {
		if (!isReadOnly()) {
			createDirectory();
			if (logfile == null ) {
				logfile = getCurrentFile();
			}
			if (logfile.exists()) {
				String format = getNewPart();
				if (!format.equals(currentPart)) {
					String oldHash = moveJournal();
					// A file that is still present means moveJournal failed, so writing into it is
					// refused.
					if (logfile.exists()) {
						throw new IOException("Journal \"" + logfile.getAbsolutePath()
								+ "\" could not be archived. (" + getIdentifier() + ")");
					}
					String oldPart = currentPart;
					logfile = getCurrentFile();
					currentPart = format;
					// writeEntry is called directly, because addEntry would run checkPart again.
					writeEntry(new StartJournalEntry(currentPart, oldPart, oldHash));
				}
			} else {
				currentPart = getNewPart();
				logfile.createNewFile();
				writeEntry(new StartJournalEntry(currentPart));
			}
		}
	}

	/**
	 * Only IOException is caught. A PermissionDeniedException from creating the directory leaves
	 * this method.
	 */
	public synchronized void addEntry(JournalEntry entry) {
		if (!isReadOnly()) {
			try {
				checkPart();
				writeEntry(entry);
			} catch (IOException e) {
				LOGGER.fatal("Unable to write Journalentry \"" + entry.toString(), e);
			}
		}
	}

	private void writeEntry(JournalEntry entry) throws IOException {
		createDirectory();
		// Opens in append mode and closes after each entry, so no stream stays open between
		// writes.
		final OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(logfile, true));
		try {
			osw.write(formatEntry(entry));
			osw.write("\n");
			osw.flush();
		} finally {
			osw.close();
		}
	}

	private void createDirectory() {
		if (!directory.exists()) {
			if (!directory.mkdirs()) {
				throw new PermissionDeniedException("Journaldirectory \""
						+ directory.getAbsolutePath() + "\" canot be created. ("
						+ getIdentifier() + ")");
			}
		}
	}
}
