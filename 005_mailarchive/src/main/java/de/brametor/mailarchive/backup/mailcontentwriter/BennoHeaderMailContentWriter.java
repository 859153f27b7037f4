package de.brametor.mailarchive.backup.mailcontentwriter;

import de.brametor.mailarchive.maildocument.MailDocument;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Write the mail with a mail header which is required by the Benno software.
 * It only writes needed headers (mainly Recipient and Sender) followed by the mail body.
 * The body bytes are written unchanged -- the header portion is read ASCII-only.
 */
public class BennoHeaderMailContentWriter implements MailContentWriter {
    private static final Logger LOGGER = LogManager.getLogger(BennoHeaderMailContentWriter.class);

    /**
     * Only Sender, Recipient and X-BENNO-GW lines before the "===== Hash" line are kept. The
     * marker line itself is dropped, and every byte after it is copied unchanged. Without a
     * marker, no raw bytes are copied.
     */
    @Override
    public void write(MailDocument doc, OutputStream out) throws IOException {
        try {
            byte[] data = doc.getMailData();
            int pos = 0;
            int len = data.length;
            while (pos < len) {
                int lineEnd = indexOf(data, pos, len, (byte) '\n');
                // A last line without a newline runs to the end of data. nextLine is then clamped
                // to len, so the loop ends.
                if (lineEnd == -1) lineEnd = len;

                // Strip trailing \r
                int lineContentEnd = (lineEnd > pos && data[lineEnd - 1] == '\r') ? lineEnd - 1 : lineEnd;
                // ASCII decoding only serves matching and rewriting header lines; non-ASCII bytes
                // there become replacement characters. Body bytes are never decoded.
                String line = new String(data, pos, lineContentEnd - pos, StandardCharsets.US_ASCII);

                // Skip past this line (and its terminator)
                int nextLine = Math.min(lineEnd + 1, len);

                if (line.contains("===== Hash")) {
                    // Body follows; write everything from here to end unchanged
                    pos = nextLine;
                    break;
                }

                // Matches anywhere in the line, in this order: a line holding both "Sender:" and
                // "Recipient:" is written once, as X-REAL-MAILFROM.
                if (line.contains("Sender:")) {
                    writeLine(out, line.replace("Sender:", "X-REAL-MAILFROM:"));
                } else if (line.contains("Recipient:")) {
                    writeLine(out, line.replace("Recipient:", "X-REAL-RCPTTO:"));
                } else if (line.contains("X-BENNO-GW")) {
                    writeLine(out, line);
                }
                // lines that don't match are silently skipped for Benno header

                pos = nextLine;
            }
            // body bytes unchanged
            if (pos < len) {
                out.write(data, pos, len - pos);
            }
            out.flush();
        } catch (IOException io) {
            throw io;
        } catch (Exception e) {
            LOGGER.debug("Header write error: {}", e.getMessage());
            throw new IOException("Error while writing mail with Benno header: " + e.getMessage(), e);
        }
    }

    // writes an ASCII header line followed by a CRLF
    private static void writeLine(OutputStream out, String line) throws IOException {
        // Kept lines always end in CRLF, whether the input used LF or CRLF.
        out.write(line.getBytes(StandardCharsets.US_ASCII));
        out.write('\r');
        out.write('\n');
    }

    private static int indexOf(byte[] data, int from, int to, byte value) {
        for (int i = from; i < to; i++) {
            if (data[i] == value) return i;
        }
        return -1;
    }
}
