package de.brametor.mailarchive.index;

import java.io.File;
import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.analysis.standard.ClassicAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.store.AlreadyClosedException;

/**
 * LuceneIndexManipulate.
 */
public class LuceneIndexManipulate extends LuceneIndex {

    private static final Logger LOGGER = LogManager.getLogger(LuceneIndexManipulate.class);

    private IndexWriter indexWriter;

    /**
     * Constructor for LuceneIndexWriter. Sets Storage location and Parser
     * versions. Attempts to creates an Index Writer for the given directory.
     */
    public LuceneIndexManipulate(final File indexDir) {
        // The superclass opens the directory first; the writer below is built on it.
        super(indexDir);
        final IndexWriterConfig indexWriterConfig = new IndexWriterConfig(
                luceneVersion, new ClassicAnalyzer(luceneVersion));
        // With both limits set, buffered documents are flushed at 16 MB or 1000 documents,
        // whichever comes first.
        indexWriterConfig.setRAMBufferSizeMB(16);
        indexWriterConfig.setMaxBufferedDocs(1000);
        
        try {
            // Opening a writer takes the index write lock, so a second writer on the same
            // directory fails here and the constructor throws.
            indexWriter = new IndexWriter(getIndexDirectory(),
                    indexWriterConfig);
        } catch (IOException e) {
            LOGGER.error("Could not open Lucene index writer", e);
            super.closeIndex();
            throw new IllegalStateException("Could not open Lucene index writer", e);
        }
    }

    
    /**
     * update document for given query and document.
     * @param queryField
     * @param queryParam
     * @param document
     * @return updated
     */
    public boolean updateIndex(final String queryField, final String queryParam, final Document document) {
        try {
            Term updateTerm = new Term(queryField, queryParam);
            // Deletes every document holding the term and adds the new one as one step; readers
            // see it only after commit or a near-real-time reopen.
            indexWriter.updateDocument(updateTerm, document);
            return true;
        } catch (IOException e) {
            LOGGER.error("Could not update document for field '" + queryField
                    + "' and term '" + queryParam + "'", e);
            return false;
        }
    }

    /**
     * deletes the documents matching the given term from the index.
     * 
     * @param queryField
     * @param queryParam
     * @return document deleted
     */
    public boolean removeDocumentInIndex(final String queryField,
            final String queryParam) {
        Term removeTerm = new Term(queryField, queryParam);
        try {
            // Removes all documents matching the term, not just the first; the deletion stays
            // buffered until commit or reopen.
            indexWriter.deleteDocuments(removeTerm);
            return true;
        } catch (IOException e) {
            LOGGER.error("Could not delete document for field '" + queryField
                    + "' and term '" + queryParam + "'", e);
            return false;
        }
    }


    /**
     *
     * @return indexwriter
     */
    public IndexWriter getIndexWriter(){
        return indexWriter;
    }

    /**
     * close writerobject.
     */
    @Override
    public void closeIndex() {
        try {
            // The writer is closed before the directory, because closing commits pending changes
            // into that directory.
            indexWriter.close();
        } catch (IOException e) {
            LOGGER.error("Could not close Lucene index writer", e);
        } catch (AlreadyClosedException ex){
            LOGGER.warn("Lucene index writer was already closed", ex);
        }
        super.closeIndex();
    }
}
