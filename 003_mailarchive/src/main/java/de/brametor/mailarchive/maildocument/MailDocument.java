/*
 * Holds one raw mail as bytes with its metadata, writes it out with or without the Benno header
 * block, and compares it byte for byte against arrays, streams or parsed Benno files. It also
 * tracks delivery and indexing state and passes events on to registered MailDocumentListener
 * instances, signalling completion only once both have happened.
 */
package de.brametor.mailarchive.maildocument;

import de.brametor.mailarchive.parser.BennoMailfileParser;
import de.brametor.mailarchive.parser.ParserException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="mail")
public class MailDocument {

	private final static Logger LOGGER=Logger.getLogger(MailDocument.class);

	@Element(name="mail")
	private final byte[] mailData;

	public MailDocument(byte[] mailData, MailMetaData metaData) {
		this.mailData=mailData;
		this.metaData=metaData;
	}

	/**
	 * Shared by every call, so getSession hands back the JVM-wide default Session built from empty
	 * properties.
	 */
	private static final Properties emptyProperties=new Properties();
	public static final Session getSession() {
		return Session.getDefaultInstance(emptyProperties);
	}

	@Element(name="metadata")
	private final MailMetaData metaData;

	private List<MailDocumentListener> listeners=new ArrayList<MailDocumentListener>();
	 private boolean isIndexed;
	 private boolean isDelivered;

	public MailMetaData getMetaData() {
		return metaData;
	}

	public byte[] getMailData() {
		return mailData;
	}

	public InputStream getMailStream() {
		return new ByteArrayInputStream(getMailData());
	}

	public boolean equals(MailDocument mailDocument) {
		return equals(mailDocument.getMailData());
	}

	/**
	 * Unequal lengths fail at once; otherwise the loop stops at the first differing byte.
	 */
	public boolean equals(byte[] mailData) {
		boolean equal=true;
		if (this.mailData.length==mailData.length) {
			for (int i=0;equal && i<mailData.length;i++) {
				if (this.mailData[i]!=mailData[i]) {
					equal=false;
				}
			}
		}
		else {
			equal=false;
		}
		return equal;
	}
	
	public MimeMessage getMimeMesage() throws MessagingException {
		return new MimeMessage(getSession(), getMailStream());
	}

	public boolean equals(InputStream mailStream) {
		boolean equal=true;
		if (mailStream!=null) {
			try {
				for (int i=0;equal && i<mailData.length;i++) {
					int inbyte=mailStream.read();
					// read returns 0 to 255 while Java bytes are signed, so the mask turns byte -1
					// into 255 before comparing; a read of -1 means the stream ended early.
					if (inbyte==-1 || (mailData[i] & 0xff)!=inbyte) {
						equal=false;
					}
				}
				// Any byte left after the stored data means the stream is longer, so the result is
				// not equal.
				if (mailStream.read()!=-1) {
					equal=false;
				}
			}
			catch (IOException ex) {
				equal=false;
			}
			// The stream is closed whatever the outcome, so callers cannot reuse it.
			try {
				mailStream.close();
			}
			catch (IOException ex) {
				MailDocument.LOGGER.error(ex);
			}
		}
		else {
			equal=false;
		}
		return equal;
	}

	@Override
	public String toString() {
		String message;
		if (metaData!=null) {
			message=metaData.toString();
		}
		else {
			message=super.toString();
		}
		return message;
	}

	/**
	 * Writes the Benno headers and then the raw mail, then closes the stream; appendBennoMail
	 * leaves it open for further writes.
	 */
	public void saveBennoMail(OutputStream outStream) throws IOException {
		appendBennoMail(outStream);
		outStream.flush();
		outStream.close();
	}

	public void appendBennoMail(OutputStream outStream) throws IOException {
		metaData.appendBennoHeaders(outStream);
		outStream.write(mailData);
	}

	public void saveMail(OutputStream outStream) throws IOException {
		appendMail(outStream);
		outStream.flush();
		outStream.close();
	}

	public void appendMail(OutputStream outStream) throws IOException {
		outStream.write(mailData);
	}

	public boolean equalsBenno(InputStream inStream) {
		boolean equal=false;
		try {
			// A parse failure is logged and reported as not equal.
			equal=equals(new BennoMailfileParser().parseStream(inStream));
		}
		catch (ParserException ex) {
			MailDocument.LOGGER.error(ex);
		}
		return equal;
	}
	
	public void addMailDocumentListener(MailDocumentListener listener) {
		listeners.add(listener);
	}
	
	public void indexingFinished() {
		isIndexed=true;
		notifyListenerIfNeeded();
	}
	
	public void removingFinished() {
		for (MailDocumentListener listener:listeners) {
			listener.removingCompleted();
		}
	}

	/**
	 * Fires processingCompleted on every call made after both archivingSuccessful and
	 * indexingFinished have run, in whichever order they arrive.
	 */
	private void notifyListenerIfNeeded() {
		if (isDelivered && isIndexed) {
			for (MailDocumentListener listener:listeners) {
				listener.processingCompleted();		
			}
		}
	}
	
	public void archivingSuccessful() {
		isDelivered=true;
		notifyListenerIfNeeded();
	}
	
	/**
	 * Tells the listeners that an archive declined the mail.
	 */
	public void backupUnassignedMail() {
		for (MailDocumentListener listener:listeners) {
			listener.mailIsNotArchived();
		}
	}

	public void indexingError(Exception ex) {
		for (MailDocumentListener listener:listeners) {
			listener.processingError(ex);
		}
	}
}
