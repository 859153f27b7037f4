/*
 * Holds a Lucene Document together with listeners that are told when its indexing finishes or
 * fails. onIndexingFinished and error each call the registered listeners in the order they were
 * added. setIndexingFuture only records the future it is given.
 */
package de.brametor.mailarchive.archive.index;

import de.brametor.mailarchive.maildocument.DocumentListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import org.apache.lucene.document.Document;

public class ObservedDocument {
    private Document document;
    private List<DocumentListener> listeners = new ArrayList<DocumentListener>();
    private Future<Void> indexingFuture;
    
    public ObservedDocument(Document document) {
        this.document = document;
    }
    
    public void addDocumentListener(DocumentListener listener) {
        listeners.add(listener);
    }
    
    public Document getDocument() {
        return document;
    }
    
    public void onIndexingFinished() {
        for (DocumentListener listener:listeners) {
            listener.indexingFinished();
        }
    }
    
    /**
     * Passes the same exception to every listener.
     */
    public void error(Exception ex) {
        for (DocumentListener listener:listeners) {
            listener.indexingError(ex);
        }
    }

    public void setIndexingFuture(Future<Void> future) {
        this.indexingFuture = future;
    }
    
}
