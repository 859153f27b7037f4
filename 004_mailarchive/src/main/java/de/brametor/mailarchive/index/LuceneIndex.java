/*
 * Holds a filesystem Lucene directory that is opened once in the constructor and shared with
 * subclasses through getIndexDirectory; closeIndex releases it. Subclasses take luceneVersion,
 * fixed at 3.6, for their writer and analyzer setup.
 */
package de.brametor.mailarchive.index;

import java.io.File;
import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.store.AlreadyClosedException;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

/**
 *  LuceneIndex.
 */
public class LuceneIndex {

    private static final Logger LOGGER = LogManager.getLogger(LuceneIndex.class);

    final Version luceneVersion = Version.LUCENE_36;
    private Directory indexDirectory;

    LuceneIndex(final File indexDir){
        try {
            // If opening fails, the error is only logged and indexDirectory stays null, so
            // getIndexDirectory then returns null.
            this.indexDirectory = FSDirectory.open(indexDir);
        } catch (IOException e) {
            LOGGER.error("Could not open Lucene index directory: "
                    + indexDir, e);
        }
    }


    /**
     *
     * @return indexdirectory
     */
    public Directory getIndexDirectory(){
        return indexDirectory;
    }


    /**
     * close indexdirectory.
     *
     */
    public void closeIndex(){
        try {
            // Closing a second time raises AlreadyClosedException, which is caught silently below.
            indexDirectory.close();
        } catch (IOException e) {
            LOGGER.error("Could not close Lucene index directory", e);
        } catch (AlreadyClosedException e){
            
        }
    }
}
