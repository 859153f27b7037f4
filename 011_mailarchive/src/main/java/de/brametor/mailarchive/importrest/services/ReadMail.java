/*
 * Splits a mail's byte stream into a header part and the rest, reading byte by byte until the
 * first empty line. Each header line, including its line break, is checked against the configured
 * secret header names. Matching lines go to a separate secret stream, and all other bytes go to
 * the raw mail stream in their original order. The two streams are stored on a new Mail.
 */
package de.brametor.mailarchive.importrest.services;

import de.brametor.mailarchive.importrest.config.yaml.ConfigurationHandler;
import de.brametor.mailarchive.importrest.models.Mail;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReadMail {
	
	private static final Logger LOGGER = LogManager.getLogger(ReadMail.class);
	
	/**
	 * Reads the stream to its end. Returns null when the stream is empty.
	 */
	public Mail convertInputStreamToMail(InputStream inputStream) throws IOException {
		return getMail(inputStream);
	}

	/**
	 * The end of the header is found with a two-state scan. After a line break, where "\n\r" or
	 * "\r\n" counts as one break, receivedNewline is set. If the next byte is another break, the
	 * header ends. Any other byte starts the next line. For example, "A: 1\r\n\r\nbody" flushes
	 * "A: 1\r\n", then flushes "\r\n" as the separator, then copies "body".
	 */
	private Mail getMail(InputStream inputStream) throws IOException {
		Mail mail = new Mail();
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		ByteArrayOutputStream secretHeaderStream = new ByteArrayOutputStream();
		boolean isHeader = true;
		int tempByte = inputStream.read();
		// An empty upload is reported as null, which MailHandling turns into a 500 response.
		if (tempByte == -1) {
			return null;
		}
		boolean receivedNewline = false;
		ByteArrayOutputStream tempLine = new ByteArrayOutputStream(1024);
		while (isHeader) {
			// The stream ended inside the header. Any partial last line is still classified, and
			// the mail has no body.
			if (tempByte == -1) {
				if (tempLine.size() > 0) {
					List<String> result4 = getSecretHeaderFromLine(tempLine.toString());
					setHeaderResultToMatchingStream(outputStream, secretHeaderStream, result4, tempLine);
				}
				isHeader = false;
				continue;
			}
			if (receivedNewline) {
				receivedNewline = false;
				switch (tempByte) {
				case '\n':
					// An empty line ends the header. It is kept, with its paired break character,
					// as its own line. Having no colon, it always lands in the raw stream.
					isHeader = false;
					tempLine.write(tempByte);
					tempByte = inputStream.read();
					if (tempByte == '\r') {
						tempLine.write(tempByte);
						tempByte = inputStream.read();
					}	
					List<String> result = getSecretHeaderFromLine(tempLine.toString());
					setHeaderResultToMatchingStream(outputStream, secretHeaderStream, result, tempLine);
					break;
				case '\r':
					isHeader = false;
					tempLine.write(tempByte);
					tempByte = inputStream.read();
					if (tempByte == '\n') {
						tempLine.write(tempByte);
						tempByte = inputStream.read();
					}

					List<String> result2 = getSecretHeaderFromLine(tempLine.toString());
					setHeaderResultToMatchingStream(outputStream, secretHeaderStream, result2, tempLine);
					break;
				default:
					// Any other byte after a break starts a new line, including a space that
					// begins a folded continuation.
					tempLine.write(tempByte);
					tempByte = inputStream.read();
					break;
				}
			} else {
				switch (tempByte) {
				case '\n':
					receivedNewline = true;
					// Each line is classified only after its full terminator is consumed, so the
					// terminator stays with the line in whichever stream it goes to.
					tempLine.write(tempByte);
					tempByte = inputStream.read();
					if (tempByte == '\r') {
						tempLine.write(tempByte);
						tempByte = inputStream.read();
					}

					List<String> result2 = getSecretHeaderFromLine(tempLine.toString());
					setHeaderResultToMatchingStream(outputStream, secretHeaderStream, result2, tempLine);					
					break;
				case '\r':
					receivedNewline = true;
					tempLine.write(tempByte);
					tempByte = inputStream.read();
					if (tempByte == '\n') {
						tempLine.write(tempByte);
						tempByte = inputStream.read();
					}

					List<String> result3 = getSecretHeaderFromLine(tempLine.toString());
					setHeaderResultToMatchingStream(outputStream, secretHeaderStream, result3, tempLine);
					break;
				default:
					tempLine.write(tempByte);
					tempByte = inputStream.read();
					break;
				}
			}
		}
		// The byte after the separator has already been read, so it is written before the rest of
		// the stream is copied in bulk.
		if (tempByte != -1) {
			outputStream.write(tempByte);
			outputStream.write(IOUtils.toByteArray(inputStream));
		}
							
		
		mail.setSecretHeaders(secretHeaderStream);
		mail.setRawMail(outputStream);
		return mail;
	}
	
	/**
	 * tempLine is reset in both branches, so the next line starts empty.
	 */
	private void setHeaderResultToMatchingStream(ByteArrayOutputStream outputStream, ByteArrayOutputStream secretHeaderStream, List<String> result, ByteArrayOutputStream tempLine) throws IOException {									
		if(result.isEmpty()) {
			outputStream.write(tempLine.toByteArray());
			tempLine.reset();
		} else {
			String[] header = tempLine.toString().split(":", 2);
			// Only the header name is logged, never its value.
			LOGGER.debug("Remove secret header: {}", header[0]);
			secretHeaderStream.write(tempLine.toByteArray());
			tempLine.reset();
		}
	}
	
	
	/**
	 * A configured entry matches when it equals the line's name, ignoring case. For example,
	 * "X-Secret-Token" in the config matches the line "x-secret-token: 1", not "To: a@b". Folded
	 * continuation lines without a colon always stay in the raw mail.
	 */
	private List<String> getSecretHeaderFromLine(String headerLine) throws FileNotFoundException {
		String[] header = headerLine.split(":", 2);	
		if(header.length >= 2) {
			return ConfigurationHandler.getInstance().getConfig().getBenno().getImporter().getRest().getSecretHeaders().stream().filter(x -> x.equalsIgnoreCase(header[0])).collect(Collectors.toList());
		}
		return new ArrayList<>();
	}
}
