package de.brametor.mailarchive.input;

import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;
import org.subethamail.smtp.MessageContext;
import org.subethamail.smtp.MessageHandler;
import org.subethamail.smtp.MessageHandlerFactory;
import org.subethamail.smtp.RejectException;

public class SmtpHandler implements MessageHandlerFactory {	
  private static final Logger LOGGER = Logger.getLogger(SmtpHandler.class);	
  boolean debugEnabled = LOGGER.isDebugEnabled();
  public static String CRLF = "\r\n" ;
  public static String rcpttoHeader = "X-REAL-RCPTTO: ";
  public static String mailFromHeader = "X-REAL-MAILFROM: ";
  public static String inboxDir = null;
  public static boolean addEnvelopeHeader = false;
  public static boolean requireAuth = false;

	public SmtpHandler() throws IOException	{
		super();
		this.inboxDir = inboxDir;
	}

	public MessageHandler create(MessageContext ctx) {
		return new Handler(ctx);
	}

	/**
	 * There is one Handler per message. It reads the static inboxDir and addEnvelopeHeader, so
	 * those must be set before the server creates handlers.
	 */
	class Handler implements MessageHandler {
	  MessageContext ctx;
	  private FileHandler mailFile;
	  private String outfileName;
	  private int smtpStatus = 0;
	  private boolean dataReceived = false;

		public Handler(MessageContext ctx) {
			this.ctx = ctx;
		}

		/**
		 * This opens the temp file that recipient() and data() write to, so it must run first for
		 * every message.
		 */
		public void from(String sender) throws RejectException	{
			try {
				mailFile = new FileHandler(inboxDir);
				// A client that has not logged in is refused; done() deletes the temp file.
				if (requireAuth && ctx.getAuthenticationHandler() == null) throw new RejectException(530, "5.7.0 Authentication required");
				if (addEnvelopeHeader) {
					if (debugEnabled) LOGGER.debug("Add sender header "+mailFromHeader+sender+CRLF);
					mailFile.put(mailFromHeader+sender+CRLF);
				}
				smtpStatus++;
			} catch (IOException ex) {
				LOGGER.error("Cannot add sender header to output file", ex);
				throw new RejectException(451,"Cannot write output file");
			}
		}

		public void recipient(String recipient) throws RejectException {
			try {
				// Envelope headers are written before data(), so they come before the message's
				// own headers in the file.
				if (addEnvelopeHeader) {
					if (debugEnabled) LOGGER.debug("Add recipient header "+rcpttoHeader+recipient+CRLF);
					mailFile.put(rcpttoHeader+recipient+CRLF);
				}
				smtpStatus++;
			} catch (IOException ex) {
				LOGGER.error("Cannot add from header recipient output file", ex);
				throw new RejectException(451,"Cannot write output file");
			}
		}

		public void data(InputStream data) throws IOException	{
			// Create byte array for temporary values
			byte[] buffer = new byte[1024];

			// Read bytes from the incoming stream
			int len = data.read(buffer);
			while(len != -1) {
			// Write bytes into local file
				mailFile.mailOutputStream.write(buffer, 0, len);
				len = data.read(buffer);
			}
			smtpStatus++;
			dataReceived = true;
		}

		public void done() throws RejectException {
			try {
				// from(), each recipient() and data() each add one, so a sender, one recipient and
				// the data give 3. Below 3, or without data, the temp file is deleted and never renamed to .eml.
				if (smtpStatus < 3 || !dataReceived) {
					if (debugEnabled) LOGGER.debug("SMTP session not complete: "+smtpStatus);
					mailFile.destroy();
				} else {
					String outputFilename = mailFile.done();
					LOGGER.info("Mail written to outfile "+outputFilename);
				}
			} catch (IOException ex) {
				LOGGER.error("Cannot close output file", ex);
				throw new RejectException(451,"Cannot close output file");
			}
		}
	}
}
