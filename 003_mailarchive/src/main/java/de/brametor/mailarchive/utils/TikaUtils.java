/*
 * Picks a Tika parser for a parse context. It reuses a parser the context already holds; otherwise
 * it builds an AutoDetectParser from a configuration taken from the context or loaded from a
 * classpath resource.
 */
package de.brametor.mailarchive.utils;

import java.io.IOException;

import org.apache.tika.config.TikaConfig;
import org.apache.tika.exception.TikaException;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.xml.sax.SAXException;

public class TikaUtils {

    /**
     * Returns the parser registered in the context, or else builds an
     * AutoDetectParser from the context's TikaConfig or the bundled config.
     */
    public static Parser getTikaParser(ParseContext context) {
        // A registered AutoDetectParser wins over any other registered Parser.
        Parser parser = context.get(AutoDetectParser.class);
        if (parser == null) {
            parser = context.get(Parser.class);
        }
        if (parser == null) {
            TikaConfig tikaConfig = context.get(TikaConfig.class);
            if (tikaConfig == null) {
                try {
                    tikaConfig = new TikaConfig(TikaUtils.class.getResourceAsStream("/benno-tika-config.xml"));
                } catch (TikaException | IOException | SAXException e) {
                    // Configuration load failures surface as an unchecked RuntimeException, so
                    // callers need no throws clause.
                    throw new RuntimeException(e);
                }
            }
            // The new parser is not stored back into the context, so each call without a
            // registered parser builds a fresh one.
            parser = new AutoDetectParser(tikaConfig.getParser());
        }
        return parser;
    }
}
