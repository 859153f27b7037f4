/*
 * Serializes all changes to one Lucene index through a single-thread executor and commits them
 * from a separate background thread at a fixed interval. Callers of addDocument and removeDocument
 * block until their task finishes or indexTimeout seconds pass, and the task then notifies the
 * ObservedDocument's listeners. The write tasks and the commit thread share the IndexWriter, and
 * after each commit the commit thread moves the log files registered in RemoveLogClass. close must
 * be called last: it stops the commit thread, drains the queued writes and then closes the writer.
 */
package de.brametor.mailarchive.index;

import de.brametor.mailarchive.log.LogClass;
import de.brametor.mailarchive.log.RemoveLogClass;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.standard.ClassicAnalyzer;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.LockObtainFailedException;
import org.apache.lucene.util.Version;

/**
 * Wraps one IndexWriter. Writes run one at a time on a single-thread executor, and a background
 * thread commits every indexCommitTimeout seconds.
 */
public class LuceneIndexWriter {
	/**
	 * Adds nothing to IndexWriter; its constructor only passes the directory and configuration
	 * through.
	 */
	private static class NotifyingIndexWriter extends IndexWriter {

		public NotifyingIndexWriter(Directory d, IndexWriterConfig conf) throws CorruptIndexException,
				LockObtainFailedException, IOException {
			super(d, conf);
		}
	}

	private static final Logger LOGGER = Logger.getLogger(LuceneIndexWriter.class);
	/**
	 * Read once at construction, so a later change of the log level does not affect the debug
	 * messages in close.
	 */
	private boolean debugEnabled = LOGGER.isDebugEnabled();
	private IndexWriter indexWriter;
	private ExecutorService executor;
	private Integer indexTimeout;
	/**
	 * volatile so that the commit thread sees the flag that close sets on the caller's thread.
	 */
	private volatile boolean shutdown = false;
	private Thread commitThread;

	public LuceneIndexWriter(LuceneIndex luceneIndex, Directory directory, Version version, Integer indexTimeout, Integer indexCommitTimeout)
			throws IOException {
		executor = Executors.newSingleThreadExecutor();
		try {
			IndexWriterConfig config = new IndexWriterConfig(version, new ClassicAnalyzer(version));
			// Together with the document limit below, Lucene flushes at whichever of 16 MB of RAM
			// or 1000 buffered documents is reached first.
			config.setRAMBufferSizeMB(16);
			// flush after 1000 buffered documents
			config.setMaxBufferedDocs(1000);
			indexWriter = new NotifyingIndexWriter(directory, config);
			setIndexTimeout(indexTimeout);
			commitThread = new Thread(new Runnable() {
				@Override
				public void run() {
					// The loop ends when shutdown is seen after waking, or when an exception other
					// than NullPointerException escapes and ends this thread.
					while (true) {
						try {
							// wait indexCommitTimeout seconds between commits
							Thread.sleep(indexCommitTimeout * 1000L);
						} catch (InterruptedException ie) {
						}
						// Checked after the sleep, so the interrupt sent by close ends the thread
						// without another commit.
						if (shutdown)
							return;
						try {
							// Log files are moved only after commit returns, and the registry is
							// emptied afterwards so that the next cycle starts with only newly
							// registered entries.
							indexWriter.commit();
							// move the pending log files
							HashMap<String,LogClass> instance = RemoveLogClass.getInstanceList();
							for (Map.Entry<String, LogClass> deleteLogFile : instance.entrySet()) {
								LogClass deleteLogClass = deleteLogFile.getValue();
								deleteLogClass.moveLogFile();
								
							}
							RemoveLogClass.removeAllContainerFromInstance();
						} catch (CorruptIndexException e) {
							throw new RuntimeException(e);
						} catch (IOException e) {
							throw new RuntimeException(e);
						} catch (NullPointerException e) {
						}
					}
				}
			});
			commitThread.start();
		} catch (CorruptIndexException ex) {
			LOGGER.error("Corrupt index error opening indexwriter", ex);
			throw ex;
		} catch (LockObtainFailedException ex) {
			// The catches run from the subclasses to IOException, because both lock and corruption
			// exceptions extend it; a lock failure is rethrown unchecked with only its message.
			LOGGER.fatal("Lock Obtain error opening indexwriter: " + ex.getMessage());
			throw new RuntimeException(ex.getMessage());
		} catch (IOException ex) {
			LOGGER.error("IOError opening indexwriter", ex);
			throw ex;
		}
	}

	public void addDocument(final ObservedDocument document) throws Exception {
		Future<Void> f = executor.submit(new Callable<Void>() {
			public Void call() throws Exception {
				// updateDocument deletes any document with the same id term and adds this one, so
				// indexing a mail again replaces its entry instead of duplicating it.
				indexWriter.updateDocument(new Term("id", document.getDocument().get("id")), document.getDocument());
				document.onIndexingFinished();
				return null;
			}
		});
		// Waits at most indexTimeout seconds, which must be non-null because it is unboxed here.
		// On timeout a TimeoutException reaches the caller while the task stays queued or keeps
		// running; a task failure arrives wrapped in ExecutionException, and the listeners are
		// then not notified.
		f.get(getIndexTimeout(), TimeUnit.SECONDS);
	}

	public void removeDocument(final ObservedDocument document) throws Exception {
		removeDocument(document, "hard");
	}

	/**
	 * Only the exact string "hard" deletes. Any other mode re-indexes the document through
	 * addDocument, which fires indexingFinished rather than removingFinished, and a null mode
	 * throws NullPointerException.
	 */
	public void removeDocument(final ObservedDocument document, String mode) throws Exception {
		// mode is parameter for hard or soft deletion
		if (mode.equals("hard")) {
			Future<Void> f = executor.submit(new Callable<Void>() {
				public Void call() throws Exception {
					Term term = new Term("id", document.getDocument().get("id"));
					indexWriter.deleteDocuments(term);
					document.onRemovingFinished();
					return null;
				}
			});
			f.get(getIndexTimeout(), TimeUnit.SECONDS);
		} else {
			addDocument(document);
		}

	}

	public boolean optimize() throws IOException {
		boolean successful = false;
		return successful;
	}

	public void close() throws CorruptIndexException, IOException {
		if (debugEnabled)
			LOGGER.debug("shutting down the index writer");
		// Set before the interrupt, so the commit thread, woken from its sleep, returns instead of
		// committing.
		shutdown = true;
		commitThread.interrupt();
		// shutdown rejects new submissions but still runs the tasks already queued.
		executor.shutdown();
		try {
			// let queued add and remove tasks finish before the writer is closed
			executor.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			// Restores the interrupt flag and goes on to close the writer even if the wait was cut
			// short.
			Thread.currentThread().interrupt();
		}
		// Closing the writer also commits whatever the write tasks added after the last periodic
		// commit.
		indexWriter.close();
		if (debugEnabled)
			LOGGER.debug("... done 'shutting down the index writer'");
	}

	public void setIndexTimeout(Integer indexTimeout) {
		this.indexTimeout = indexTimeout;
	}

	public Integer getIndexTimeout() {
		return indexTimeout;
	}
}
