/*
 * Caches one Lucene IndexSearcher per container identifier and refreshes it lazily. The first
 * getInstance call fixes cacheTTL for the singleton's lifetime, and later arguments are ignored.
 * getSearcher opens a reader on first use. On later calls older than cacheTTL milliseconds, it
 * asks openIfChanged for a newer reader and swaps in a new searcher before closing the old one.
 * All cache access goes through the synchronized getSearcher, so both maps change together.
 */
package de.syrivo.mailarchive.rest.tools;

import de.brametor.mailarchive.archive.container.IContainer;
import de.brametor.mailarchive.utils.Clock;

import java.util.HashMap;

import org.apache.log4j.Logger;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.IndexSearcher;

public class BennoSearcherManager {
    private static final Logger LOGGER = Logger.getLogger(BennoSearcherManager.class);
    private static BennoSearcherManager instance;
    /**
     * Keyed by container identifier; searcherTimes holds the matching time in ms of the last open
     * or refresh check.
     */
    private HashMap<String, IndexSearcher> searchers = new HashMap<String,IndexSearcher>();
    private HashMap<String, Long> searcherTimes = new HashMap<String,Long>();
    private long cacheTTL;
    
    private BennoSearcherManager(long cacheTTL) {
        this.cacheTTL = cacheTTL;
    }
    
    /**
     * Lazy singleton: cacheTTL takes effect only on the call that creates the instance.
     */
    public static BennoSearcherManager getInstance(long cacheTTL) {
        if(instance == null) {
            instance = new BennoSearcherManager(cacheTTL);
        }
        
        return instance;
    }
    
    public synchronized IndexSearcher getSearcher(IContainer container) {
        String containerName = container.getIdentifier();
        if(searchers.containsKey(containerName) == false) {
            try {
                IndexReader ireader = IndexReader.open(container.getIndexPath());
                IndexSearcher isearcher = new IndexSearcher(ireader);
                searchers.put(containerName, isearcher);
                searcherTimes.put(containerName, Clock.getProvider().newDate().getTime());
            } catch(Exception ex) {
                // Open failures are rethrown unchecked and nothing is cached, so the next call
                // retries the open.
                throw new RuntimeException(ex);
            }
        } else {
            // With cacheTTL 60000, a searcher opened at time 0 is rechecked on the first call
            // after 60000 ms; calls within that window return the cached searcher unchanged.
            if(Clock.getProvider().newDate().getTime() - searcherTimes.get(containerName) > cacheTTL) {
                IndexSearcher isearcher = searchers.get(containerName);
                IndexReader ireader = isearcher.getIndexReader();
                try {
                	IndexReader reader = ireader;
                	IndexReader newIndexReader = IndexReader.openIfChanged(ireader);
                    if(newIndexReader != null) {
                        // The new searcher and reader are stored before the old ones are closed.
                        IndexSearcher oldSearcher = isearcher;
                        ireader = newIndexReader;
                        isearcher = new IndexSearcher(newIndexReader);
                        searchers.put(containerName, isearcher);
                        //we need to take the time now, because the reloading takes time
                        searcherTimes.put(containerName, Clock.getProvider().newDate().getTime());
                        oldSearcher.close();
                        reader.close();
                        LOGGER.debug("Recreated indexSearcher for " + containerName);
                    } else {
                        // An unchanged index only resets the timer, so the next check waits
                        // another full cacheTTL.
                        searcherTimes.put(containerName, Clock.getProvider().newDate().getTime());
                    }
                } catch(Exception ex) {
                	// On failure the old searcher and timestamp stay in place, so every later call
                	// retries the refresh.
                	LOGGER.error("Could not reopen indexSearcher for " + containerName, ex);
                }
            }
        }
        
        return searchers.get(container.getIdentifier());
    }
}
