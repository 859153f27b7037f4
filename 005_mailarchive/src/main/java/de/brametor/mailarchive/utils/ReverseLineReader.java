package de.brametor.mailarchive.utils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

/**
 * Reads a text file line by line from its end to its start, without loading it whole.
 */
public class ReverseLineReader implements Closeable {

    private static final int BUFFER_SIZE = 8192;

    private final RandomAccessFile file;
    private final int totalLines;
    private long position;
    private final byte[] buffer = new byte[BUFFER_SIZE];
    private int bufferIndex;

    public ReverseLineReader(Path path) throws IOException {
        this.file = new RandomAccessFile(path.toFile(), "r");
        this.position = file.length();
        this.totalLines = countLines();
        // A final line break ends the last line; it does not start an empty one.
        if (position > 0 && readByteBackwards() != '\n') {
            position++;
            bufferIndex++;
        }
    }

    private int countLines() throws IOException {
        int lines = 0;
        int last = -1;
        file.seek(0);
        int read;
        while ((read = file.read(buffer)) > 0) {
            for (int i = 0; i < read; i++) {
                if (buffer[i] == '\n') {
                    lines++;
                }
            }
            last = buffer[read - 1];
        }
        return last == -1 || last == '\n' ? lines : lines + 1;
    }

    public int getTotalLines() {
        return totalLines;
    }

    private int readByteBackwards() throws IOException {
        if (bufferIndex == 0) {
            int length = (int) Math.min(BUFFER_SIZE, position);
            file.seek(position - length);
            file.readFully(buffer, 0, length);
            bufferIndex = length;
        }
        position--;
        return buffer[--bufferIndex];
    }

    /**
     * The next line towards the file's start, without its line break (and a CR before it), or null
     * at the start of the file.
     */
    public String readLine() throws IOException {
        if (position <= 0) {
            return null;
        }
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        while (position > 0) {
            int b = readByteBackwards();
            if (b == '\n') {
                break;
            }
            line.write(b);
        }
        byte[] bytes = line.toByteArray();
        for (int i = 0, j = bytes.length - 1; i < j; i++, j--) {
            byte tmp = bytes[i];
            bytes[i] = bytes[j];
            bytes[j] = tmp;
        }
        int length = bytes.length;
        if (length > 0 && bytes[length - 1] == '\r') {
            length--;
        }
        return new String(bytes, 0, length, StandardCharsets.UTF_8);
    }

    @Override
    public void close() throws IOException {
        file.close();
    }
}
