package de.brametor.mailarchive.parser;

import de.brametor.mailarchive.maildocument.MailDocument;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * An abstract class containing essential functions to parse a file (mail)
 * 
 * This class should only be used if it is possible to inherit from this class because it
 * contains the standard implementations all parsers should implement.
 * 
 * It is necessary to implement some kind of {@code IStreamParser} and {@code IFileParser}
 * interface otherwise it is wasted :)
 */
public abstract class AbstractStreamFileParser implements IFileParser, IStreamParser {

    protected static final int STDLENGTH = 4096;

        
    /* (non-Javadoc)
     * @see de.brametor.mailarchive.parser.IFileParser#parseFile(java.nio.file.Path)
     */
    @Override
    public MailDocument parseFile(Path file) throws IOException, ParserException {
        return parseStream(Files.newInputStream(file), (int) Files.readAttributes(file, BasicFileAttributes.class).size());
    }
    
    /* (non-Javadoc)
     * @see de.brametor.mailarchive.parser.IStreamParser#parseSmimeStream(java.io.InputStream)
     */
    @Override
    public MailDocument parseSmimeStream(InputStream stream) throws ParserException {
        return parseSmimeStream(stream, STDLENGTH);
    }
    
    /* (non-Javadoc)
     * @see de.brametor.mailarchive.parser.IStreamParser#parseStream(java.io.InputStream)
     */
    @Override
    public MailDocument parseStream(InputStream stream) throws ParserException {
        return parseStream(stream, STDLENGTH);
    }
    
    /* (non-Javadoc)
     * @see de.brametor.mailarchive.parser.IStreamParser#parseSmimeStream(java.io.InputStream, int)
     */
    @Override
    public abstract MailDocument parseSmimeStream(InputStream stream, int length) throws ParserException;
        
    /* (non-Javadoc)
     * @see de.brametor.mailarchive.parser.IStreamParser#parseStream(java.io.InputStream, int)
     */
    @Override
    public abstract MailDocument parseStream(InputStream stream, int length) throws ParserException;
}
