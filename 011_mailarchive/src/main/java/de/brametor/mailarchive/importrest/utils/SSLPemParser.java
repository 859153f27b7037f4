package de.brametor.mailarchive.importrest.utils;

import java.io.IOException;
import java.io.Reader;

import org.bouncycastle.openssl.PEMParser;

/**
 * Reads the PEM objects (key pairs, private keys, certificates) of a key or certificate file.
 */
public class SSLPemParser extends PEMParser {

    public SSLPemParser(Reader reader) {
        super(reader);
    }

    /**
     * Returns the next PEM object, or null at the end of the input.
     */
    public Object receiveObject() throws IOException {
        return readObject();
    }
}
