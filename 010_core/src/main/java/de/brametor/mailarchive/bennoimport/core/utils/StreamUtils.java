/*
 * In-memory helpers that read a whole stream, file or MIME message into byte buffers. All methods
 * are static, and none closes a stream passed in, so the caller still owns it.
 */
package de.brametor.mailarchive.bennoimport.core.utils;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

public class StreamUtils {

    private StreamUtils() {
    }
    public static ByteArrayOutputStream convertToByteArrayOutputStream(InputStream inputStream) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // transferTo reads until end of input, so the entire content is held in memory.
        inputStream.transferTo(outputStream);
        return outputStream;
    }

    public static ByteArrayOutputStream convertPathToByteArrayOutputStream(Path filePath) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Files.copy writes the full file contents into the buffer.
        Files.copy(filePath, byteArrayOutputStream);
        return byteArrayOutputStream;
    }

    public static InputStream toInputStream(MimeMessage message)
            throws MessagingException, IOException {
        ByteArrayOutputStream messageOut = new ByteArrayOutputStream();
        // writeTo emits headers and body in wire format; buffering them gives a stream independent
        // of the message object.
        message.writeTo(messageOut);
        return new ByteArrayInputStream(messageOut.toByteArray());
    }


    public static byte[] toByteArray(InputStream stream) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        stream.transferTo(baos);
        return baos.toByteArray();
    }


}
