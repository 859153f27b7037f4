package de.brametor.mailarchive.archive.box;

import de.brametor.mailarchive.config.AbstractBoxConfig;
import de.brametor.mailarchive.maildocument.DocumentId;
import de.brametor.mailarchive.maildocument.MailDocument;
import de.brametor.mailarchive.maillistener.DocumentAlreadyArchivedException;
import de.brametor.mailarchive.maillistener.FailedArchivingException;
import de.brametor.mailarchive.maillistener.NonFailingArchivingException;
import de.brametor.mailarchive.utils.LWBZip2CompressorInputStream;
import de.brametor.mailarchive.utils.LWBZip2CompressorOutputStream;
import de.brametor.mailarchive.utils.LWGzipCompressorInputStream;
import de.brametor.mailarchive.utils.LWGzipCompressorOutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base class for boxes, providing the (de)compressing streams for its
 * compression type.
 */
public abstract class AbstractBox implements IBox {

	/**
	 * Fixed at construction; it decides both the file suffix and which stream wrappers this box
	 * uses.
	 */
	private final CompressionType compression;
	// BoxHolder/Archive this boxes archive is in
	private final IBoxHolder boxHolder;
	// ID of this box, within the archive identifying it
	private final String identifier;

	@Override
	public CompressionType getCompression() {
		return compression;
	}

	/**
	 * Returns the suffix of a file for a given compression type.
	 * 
	 * @param compression
	 *            compression type
	 * 
	 * @return file suffix for given compression type
	 */
	public static String getCompressionSuffix(CompressionType compression) {
		// A compression type without a case keeps the empty suffix, the same as none. These
		// suffixes must match the ones that getOutStream(File) and getInStream(File) detect, or a
		// compressed file would be read back raw.
		String suffix = "";
		switch (compression) {
		case none:
			suffix = "";
			break;
		case gzip:
			suffix = ".gz";
			break;
		case bzip2:
			suffix = ".bz2";
			break;
		}
		return suffix;
	}

	/**
	 * Return the file suffix for this box.
	 * 
	 * @return file suffix for this box's compression type
	 */
	@Override
	public String getCompressionSuffix() {
		return getCompressionSuffix(compression);
	}

	/**
	 * Gets an OutputStream for the given file. The compression type for the
	 * returned stream will be determined by the filename.
	 * 
	 * @param file
	 *            file to create stream for
	 * 
	 * @return output stream for given file
	 * 
	 * @throws FileNotFoundException
	 *             given file could not be created
	 * @throws IOException
	 *             error writing to stream
	 */
	public static OutputStream getOutStream(File file)
			throws FileNotFoundException, IOException {
		// The compression is taken from the name alone: "x.bz2" gives bzip2, "x.gz" gives gzip,
		// and any other name is written uncompressed.
		String filename = file.getName();
		CompressionType compression;
		if (filename.endsWith(".bz2")) {
			compression = CompressionType.bzip2;
		} else if (filename.endsWith(".gz")) {
			compression = CompressionType.gzip;
		} else {
			compression = CompressionType.none;
		}
		return getOutStream(file, compression);
	}

	/**
	 * Gets an OutputStream for the given file with given compression type.
	 * 
	 * @param file
	 *            file to create stream for
	 * @param compression
	 *            compression type for stream
	 * 
	 * @return output stream for given file
	 * 
	 * @throws FileNotFoundException
	 *             given file could not be created
	 * @throws IOException
	 *             error writing to stream
	 */
	public static OutputStream getOutStream(File file,
			CompressionType compression) throws FileNotFoundException,
			IOException {
		// FileOutputStream creates the file or truncates an existing one.
		return getOutStream(new FileOutputStream(file), compression);
	}

	/**
	 * Gets a compressing OutputStream on the given OutputStream.
	 * 
	 * @param stream
	 *            stream to write the compressed data to
	 * @param compression
	 *            compression to be used
	 * 
	 * @return An OutputStream which writes to the given stream using the
	 *         given compression.
	 * 
	 * @throws IOException
	 *             IO error
	 */
	public static OutputStream getOutStream(OutputStream stream,
			CompressionType compression) throws IOException {
		// With none, or any type without a case, the given stream is returned unwrapped.
		switch (compression) {
		case gzip:
			stream = new LWGzipCompressorOutputStream(stream);
			break;
		case bzip2:
			stream = new LWBZip2CompressorOutputStream(stream);
			break;
		}

		return stream;
	}

	/**
	 * This uses this box's compression, not a file name, so the caller must pick a matching
	 * suffix.
	 */
	public OutputStream getOutStream(OutputStream stream) throws IOException {
		return getOutStream(stream, compression);
	}

	/**
	 * Gets an InputStream for the given file. The (de)compression type for the
	 * returned stream will be determined by the filename.
	 * 
	 * @param file
	 *            file to create stream for
	 * 
	 * @return input stream for given file
	 * 
	 * @throws FileNotFoundException
	 *             given file could not be found
	 * @throws IOException
	 *             error reading from stream
	 */
	public static InputStream getInStream(File file)
			throws FileNotFoundException, IOException {
		// The same suffix rule as getOutStream(File), so a file written by name is read back with
		// the same compression.
		String filename = file.getName();
		CompressionType compression;
		if (filename.endsWith(".bz2")) {
			compression = CompressionType.bzip2;
		} else if (filename.endsWith(".gz")) {
			compression = CompressionType.gzip;
		} else {
			compression = CompressionType.none;
		}
		return getInStream(file, compression);
	}

	/**
	 * Gets an InputStream for the given file with given compression type.
	 * 
	 * @param file
	 *            file to create stream for
	 * @param compression
	 *            (de)compression type for stream
	 * 
	 * @return input stream for given file
	 * 
	 * @throws FileNotFoundException
	 *             given file could not be found
	 * @throws IOException
	 *             error reading from stream
	 */
	public static InputStream getInStream(File file,
			CompressionType compression) throws FileNotFoundException,
			IOException {
		return getInStream(new FileInputStream(file), compression);
	}

	/**
	 * Gets a decompressing InputStream on the given InputStream.
	 * 
	 * @param stream
	 *            stream with encoded content
	 * @param compression
	 *            (de)compression to be used
	 * 
	 * @return The resulting decoded InputStream
	 * 
	 * @throws IOException
	 *             IO error
	 */
	public static InputStream getInStream(InputStream stream,
			CompressionType compression) throws IOException {
		// With none, or any type without a case, the given stream is returned unwrapped.
		switch (compression) {
		case gzip:
			stream = new LWGzipCompressorInputStream(stream);
			break;
		case bzip2:
			stream = new LWBZip2CompressorInputStream(stream);
			break;
		}

		return stream;
	}

	/**
	 * This decodes with this box's compression, whatever the name of the underlying file.
	 */
	public InputStream getInStream(InputStream stream) throws IOException {
		return getInStream(stream, compression);
	}

	/**
	 * Create a box without compression.
	 * 
	 * @param boxHolder
	 *            box holder this box belongs to
	 * @param identifier
	 *            identifier of this box
	 */
	public AbstractBox(IBoxHolder boxHolder, String identifier) {
		// Boxes built through this constructor store uncompressed files with an empty suffix.
		this(boxHolder, identifier, CompressionType.none);
	}

	/**
	 * Create a box with given parameters.
	 * 
	 * @param boxholder
	 *            box holder this box belongs to
	 * @param identifier
	 *            identifier of this box
	 * @param compression
	 *            compression to use for this box
	 */
	public AbstractBox(IBoxHolder boxholder, String identifier,
			CompressionType compression) {
		this.boxHolder = boxholder;
		this.identifier = identifier;
		this.compression = compression;
	}

	@Override
	public IBoxHolder getBoxHolder() {
		return boxHolder;
	}

	@Override
	public abstract AbstractBoxConfig getConfig();

	@Override
	public final String getIdentifier() {
		return identifier;
	}

	@Override
	public abstract DocumentId addDocument(MailDocument mail)
			throws FailedArchivingException, NonFailingArchivingException,
			DocumentAlreadyArchivedException;

	@Override
	public abstract MailDocument getDocument(String id);

}
