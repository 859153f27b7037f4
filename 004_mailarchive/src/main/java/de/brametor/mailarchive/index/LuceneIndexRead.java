/*
 * Runs read-only term lookups over a Lucene index, read either from the committed directory on
 * disk or near-real-time from an open IndexWriter. Each constructor opens an IndexReader and wraps
 * it in an IndexSearcher. indexSearch runs an exact TermQuery capped at hitLimit hits.
 * searchMailAndGetDocument and existsMailDocument build on it by loading only the top hit.
 * refreshIndex swaps in a newer reader after writes, and closeIndex releases the searcher, then
 * the reader, then the directory.
 */
package de.brametor.mailarchive.index;

import java.io.File;
import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.AlreadyClosedException;

/**
 * LuceneIndexRead.
 */
public class LuceneIndexRead extends LuceneIndex {

    private static final Logger LOGGER = LogManager.getLogger(LuceneIndexRead.class);

    /**
     * Both fields stay null if the reader cannot be opened; closeReaderResources checks each one
     * for null before closing it.
     */
    private IndexReader idxReader;
    private IndexSearcher idxSearcher;

    // default hitlimit
    private int hitLimit = 1000;

    /**
     * Constructor for LuceneIndexRead for only read access. Sets Storage
     * location and Parser versions. Attempts to creates an Index Reader and
     * Index Search for given directory.
     */
    public LuceneIndexRead(final File indexDir) {
        super(indexDir);
        try {
            // A reader opened on the directory sees only committed segments, so documents added by
            // a writer that is still open appear only after that writer commits.
            idxReader = IndexReader.open(getIndexDirectory());
        } catch (IOException e) {
            LOGGER.error("Could not open Lucene index reader", e);
        }

        if (idxReader != null) {
            idxSearcher = new IndexSearcher(idxReader);
        }
    }

    /**
     * Constructor for LuceneIndexRead on a near-real-time reader of the given
     * index writer. Attempts to creates an Index Reader and Index Search.
     */
    public LuceneIndexRead(final File indexDir, final IndexWriter indexWriter) {
        super(indexDir);
        try {
            // Passing true applies pending deletes, so documents removed or replaced through the
            // writer are hidden from this reader even before any commit.
            idxReader = IndexReader.open(indexWriter, true);
        } catch (IOException e) {
            LOGGER.error("Could not open near-real-time Lucene index reader", e);
        }
        if (idxReader != null) {
            idxSearcher = new IndexSearcher(idxReader);
        }
    }

    /**
     * searches the index for the given term.
     * @param queryField
     * @param queryParam
     * @return found documents
     */
    public TopDocs indexSearch(final String queryField, final String queryParam) {

        // A TermQuery applies no analyzer, so queryParam must equal the indexed token exactly, for
        // example a stored hash value.
        Term searchTerm = new Term(queryField, queryParam);
        TermQuery searchQuery = new TermQuery(searchTerm);
        try {
            // At most hitLimit (1000) top hits are returned in scoreDocs, although totalHits may
            // report more matches.
            TopDocs results//
                    = idxSearcher.search(searchQuery, hitLimit);
            return results;
        } catch (IOException e) {
            LOGGER.error("Index search failed for field '" + queryField
                    + "' and term '" + queryParam + "'", e);
            // An I/O failure ends the whole process with exit status 0 instead of reporting back
            // to the caller.
            System.exit(0);
        }
        return null;
    }

    /**
     * return document by lucene docid.
     * @param docid
     * @return document
     */
    public Document getDocumentByDocID(final Integer docid) {
        Document document;
        try {
            // A docid is an internal number that is valid only for the current reader, so an id
            // taken before refreshIndex swaps readers may name a different document.
            document = idxSearcher.doc(docid);
            return document;
        } catch (IOException e) {
            LOGGER.error("Could not load document by docId: " + docid, e);
            return null;
        }
    }

    /**
     * searches for given hash and get the first document found.
     * @param queryField
     * @param queryParam
     * @return document
     */
    public Document searchMailAndGetDocument(final String queryField, final String queryParam) {
        Document searchDocument;
        // searchResult is null when indexSearch fails, and an empty scoreDocs array means no
        // match; both cases end in the null return below.
        TopDocs searchResult = indexSearch(queryField, queryParam);
        if (searchResult != null && searchResult.scoreDocs.length != 0) {
            // Only the highest-ranked hit is loaded, and any further matches for the same term are
            // ignored.
            ScoreDoc hit = searchResult.scoreDocs[0];
            try {
                searchDocument = idxSearcher.doc(hit.doc);
                return searchDocument;
            } catch (IOException e) {
                LOGGER.error("Could not load searched document for field '" + queryField
                        + "' and term '" + queryParam + "'", e);
                return null;
            }

        }
        return null;
    }

    /**
     * checks for existing document.
     * @param queryField
     * @param queryParam
     * @return document exists
     */
    public boolean existsMailDocument(final String queryField, final String queryParam) {
        // Any exception thrown during the lookup, runtime ones included, is reported as the
        // document not existing.
        try {
            Document searchDocument = searchMailAndGetDocument(queryField, queryParam);
            if (searchDocument == null) {
                return false;
            }
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    /**
     *
     * @return idxreader
     */
    public IndexReader getLuceneIndexReader() {
        return idxReader;
    }

    /**
     *
     * @return refresh indexreader on changed files
     */
    public boolean refreshIndex(final IndexWriter indexWriter) {
        try {
            // openIfChanged returns null when nothing has changed since idxReader was opened; the
            // current reader is then kept and false is returned.
            IndexReader newIdxReader = IndexReader.openIfChanged(idxReader, indexWriter, true);
            if (newIdxReader != null) {
                IndexSearcher newIdxSearcher = new IndexSearcher(newIdxReader);
                // Must run before the fields are reassigned, because it closes whatever the fields
                // hold; run afterwards, it would close the new reader and searcher.
                closeReaderResources();
                this.idxReader = newIdxReader;
                this.idxSearcher = newIdxSearcher;
                return true;
            }
        } catch (IOException e) {
            LOGGER.error("Could not refresh Lucene index reader", e);
        }
        return false;
    }


    @Override
    public void closeIndex(){
        // The reader resources are closed first and the shared directory last, since the reader
        // reads from that directory.
        closeReaderResources();
        super.closeIndex();
    }


    private void closeReaderResources(){
        try {
            if(idxSearcher != null) {
                idxSearcher.close();
            }

            if(idxReader != null) {
                idxReader.close();
            }
        } catch (IOException e) {
            LOGGER.error("Could not close Lucene index reader/searcher", e);
        } catch (AlreadyClosedException ex){
            LOGGER.warn("Lucene index reader/searcher was already closed", ex);
        }
    }
}
