/*
 * Wraps a Lucene document together with a list of DocumentListener objects. LuceneIndexWriter's
 * tasks notify these listeners when indexing or removal finishes, and error forwards a failure to
 * them. Listeners are called in registration order on the calling thread, and the plain ArrayList
 * has no synchronization.
 */
package de.brametor.mailarchive.index;

import de.brametor.mailarchive.maildocument.DocumentListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import org.apache.lucene.document.Document;

public class ObservedDocument {
	
	private Document document;
	
	private List<DocumentListener> listeners=new ArrayList<DocumentListener>();
	private Future<Void> indexingFuture;

	
	public ObservedDocument(final Document document) {
		this.document=document;
	}

	public void addDocumentListener( final DocumentListener listener ) {
		listeners.add(listener);
	}
	
	public Document getDocument() {
		return document;
	}
	
	public void onIndexingFinished() {
		for (DocumentListener listener: listeners) {
			listener.indexingFinished();
		}
	}

	public void onRemovingFinished() {
		for (DocumentListener listener: listeners) {
			listener.removingFinished();
		}
		
	}
	
	public void error(Exception ex) {
		for (DocumentListener listener: listeners) {
			listener.indexingError(ex);
		}	
	}
	
	public void setIndexingFuture(Future<Void> f) {
		
		indexingFuture=f;		
	}

}
