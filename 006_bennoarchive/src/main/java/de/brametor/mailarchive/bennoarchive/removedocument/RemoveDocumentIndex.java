/*
 * Opens a Lucene reader on the container's index path at construction, wraps it in a searcher and
 * prebuilds an exact term query on the id field, so each existence check reuses the same query.
 * Fetching the mail itself goes through the container's box rather than the index. The
 * constructor's call order matters, because the searcher needs the reader and the query needs the
 * id. Closing releases the reader, after which the searcher can no longer be used.
 */
package de.brametor.mailarchive.bennoarchive.removedocument;

import de.brametor.mailarchive.archive.ArchiveException;
import de.brametor.mailarchive.archive.box.IBox;
import de.brametor.mailarchive.archive.box.MailDocumentId;
import de.brametor.mailarchive.archive.container.IContainer;
import de.brametor.mailarchive.maildocument.MailDocument;
import de.brametor.mailarchive.maildocument.RemovedMailDocument;

import java.io.Closeable;
import java.io.IOException;
import java.util.Optional;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;

/**
 * Looks up one mail by id in the container's Lucene index. bennoMailId must be present: every
 * get() here throws on an empty Optional. The caller closes it, which closes the index reader.
 */
public class RemoveDocumentIndex implements Closeable {

	private IContainer container;

	private Optional<String> bennoMailId = Optional.empty();

	private IndexReader ireader;
	private IndexSearcher isearcher;
	private Query query;

	public RemoveDocumentIndex(IContainer container,
			Optional<String> bennoMailId) throws IOException {
		this.bennoMailId = bennoMailId;
		this.container = container;
		createIndexReader();
		createIndexSearcher();
		buildQuery();
	}

	public String getBennoMailId() {
		return bennoMailId.get().toString();
	}

	private void createIndexReader() throws IOException {
		ireader = IndexReader.open(container.getIndexPath());
	}

	private void createIndexSearcher() {
		isearcher = new IndexSearcher(ireader);
	}

	private void buildQuery() {
		query = new TermQuery(new Term("id", bennoMailId.get()));
	}

	public boolean existsDocumentInIndex() throws IOException {
		int hitsPerPage = 1;
		// One hit is enough, since only presence matters; any document whose id term matches makes
		// this return true.
		TopDocs docs = isearcher.search(query, hitsPerPage);
		if (docs.scoreDocs.length > 0) {
			return true;
		}
		return false;
	}

	public RemovedMailDocument getMailFromRepo() throws ArchiveException {
		// The id's internal box identifier picks which box of the container holds the mail; the
		// second argument is passed as an empty string.
		MailDocumentId documentId = new MailDocumentId(bennoMailId.get(), "");
		IBox box = container.getBox(documentId.getInternalBoxIndentifier());

		MailDocument myDoc = box.getDocument(documentId);
		RemovedMailDocument removedMailDocument = new RemovedMailDocument(
				myDoc, documentId);
		return removedMailDocument;
	}

	@Override
	public void close() throws IOException {
		ireader.close();
	}
}
