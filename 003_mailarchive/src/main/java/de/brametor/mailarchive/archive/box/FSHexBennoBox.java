/*
 * A filesystem box in the Benno mail file format that names each stored document by the
 * hexadecimal hash from its metadata. It can be built with or without an identifier and reports
 * its settings as a newly built config. It reads a document back by parsing the decompressed file
 * found from an "identifier:id" string.
 */
package de.brametor.mailarchive.archive.box;

import de.brametor.mailarchive.archive.ArchiveException;
import de.brametor.mailarchive.config.AbstractBoxConfig;
import de.brametor.mailarchive.config.IFSBoxConfig;
import de.brametor.mailarchive.config.xml.FSHexBennoBoxConfig;
import de.brametor.mailarchive.maildocument.MailDocument;
import de.brametor.mailarchive.maildocument.MailMetaData;
import de.brametor.mailarchive.parser.BennoMailfileParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class FSHexBennoBox extends AbstractFSBennoBox {

	private IFSBoxConfig config;

	public FSHexBennoBox(final IBoxHolder boxHolder, final IFSBoxConfig config,
			final boolean readOnly) throws ArchiveException {
		super(boxHolder, config, readOnly);
		this.config = config;
	}

	public FSHexBennoBox(final IBoxHolder boxHolder, final IFSBoxConfig config,
			final String identfier, final boolean readOnly) throws ArchiveException {
		super(boxHolder, config, identfier, readOnly);
		this.config = config;
	}

	@Override
	public String getDocumentName(MailMetaData data) {
		return data.getHashHex();
	}

	/**
	 * Builds a fresh config on each call. The directory gets "/" plus the identifier appended
	 * unless it already ends with the identifier; for example, directory "arch" and identifier "X"
	 * give "arch/X".
	 */
	@Override
	public AbstractBoxConfig getConfig() {
		FSHexBennoBoxConfig config = new FSHexBennoBoxConfig();
		config.journal = this.config.getJournal();
		config.directory = this.config.getDirectory();
		if (!config.directory.endsWith(getIdentifier())) {
			config.directory = config.directory + "/" + getIdentifier();
		}
		config.dirLength = this.config.getDirLength();
		config.compression = getCompression();
		config.identifier = getIdentifier();
		return config;
	}

	@Override
	public void configure(IFSBoxConfig config) {
		// reconfiguration is ignored
	}

	/**
	 * The id must contain a colon: text before the first colon is the box identifier and text
	 * after it the document id, so "b1:ab12" gives "b1" and "ab12". With no colon, substring
	 * throws before the try. Any read or parse error is printed to standard output and null is
	 * returned.
	 */
	@Override
	public MailDocument getDocument(String id) {
		int pos = id.indexOf(":");
		String myIdentifier = id.substring(0, id.indexOf(":"));
		String myId = id.substring(id.indexOf(":") + 1);
		String myPath = getFileBaseForId(myIdentifier, myId)
				+ getCompressionSuffix();
		File mailFile = new File(myPath);
		try (InputStream myStream = getInStream(mailFile, this.getCompression())) {
			return (new BennoMailfileParser()).parseStream(myStream);
		} catch (IOException ioex) {
			ioex.printStackTrace(System.out);
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		}
		return null;
	}

}
