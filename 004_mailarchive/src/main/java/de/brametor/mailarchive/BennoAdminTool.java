/*
 * Parses the command line, rejects conflicting options, and then runs one of three modes against a
 * Lucene index and the mail repository. The modes are orphan removal (-Do), a single mail id (-m),
 * or every id listed one per line in a maillist file. For each id that ReadMailDocument reports as
 * existing, the tool either adds a tag pair, deletes the index entry and then the repository
 * entry, or deletes only the index entry. In maillist mode one LuceneIndexManipulate writer is
 * shared with a LuceneIndexRead built from that writer, and one FSJournal for the configured
 * journal path and year is handed to every operation. If neither -Do nor an existing index path
 * with -m or -maillist is present, usage is printed instead.
 */
package de.brametor.mailarchive;

import de.brametor.mailarchive.commandline.CommandLineParameters;
import de.brametor.mailarchive.commandline.CommandLineReader;
import de.brametor.mailarchive.index.LuceneIndexManipulate;
import de.brametor.mailarchive.index.LuceneIndexRead;
import de.brametor.mailarchive.journal.DeleteIndexEntry;
import de.brametor.mailarchive.journal.DeleteRepoEntry;
import de.brametor.mailarchive.journal.FSJournal;
import de.brametor.mailarchive.maildocument.EditMailDocument;
import de.brametor.mailarchive.maildocument.ReadMailDocument;
import de.brametor.mailarchive.maildocument.RemoveMailDocument;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.stream.Stream;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BennoAdminTool {

	private static final Logger LOGGER = LogManager.getLogger(BennoAdminTool.class);

	public static void main(String[] args) throws IOException {

		CommandLineReader cliIndex = new CommandLineReader();
		CommandLine commandLine = cliIndex.parseOptions(args);
		cliIndex.getParameters(commandLine);

		CommandLineParameters commandLineParameters = cliIndex.getCommandLineParameters();
		ReadMailDocument readMailDocument = new ReadMailDocument();
		RemoveMailDocument removeMailDocument = new RemoveMailDocument();
		EditMailDocument editMailDocument = new EditMailDocument();
		boolean forceDelete = commandLineParameters.isForceDelete();
		// Every rejected option combination logs an error and ends the JVM with status 0.
		if (commandLineParameters.isDelete() && commandLineParameters.isIndexDelete()) {
			LOGGER.error("Select delete (-D) or index-delete (-id), not both");
			System.exit(0);
		}
		if (commandLine.hasOption("Do") && commandLineParameters.isIndexDelete()) {
			LOGGER.error("Select deleteorphans (-Do) or index-delete (-id), not both");
			System.exit(0);
		}
		if (commandLine.hasOption("Do")) {
			// Orphan removal must run alone: a tag key, -D or -id alongside -Do leads to the error
			// branch below.
			if (commandLineParameters.getTagKey() == null && !commandLineParameters.isDelete()
					&& !commandLineParameters.isIndexDelete()) {
				// If the index path does not exist, this branch does nothing and logs nothing.
				if (commandLineParameters.getIndexPath().exists() && commandLineParameters.getIndexPath().exists()) {
					try {
						LuceneIndexRead luceneIndexRead = new LuceneIndexRead(commandLineParameters.getIndexPath());
						LuceneIndexManipulate luceneIndexManipulate = null;
						// If creating the writer throws, the finally block closes the already
						// opened reader before the exception reaches the outer catch.
						try {
							luceneIndexManipulate = new LuceneIndexManipulate(commandLineParameters.getIndexPath());
						} finally {
							if (luceneIndexManipulate == null) {
								luceneIndexRead.closeIndex();
							}
						}
						try {
							removeMailDocument.removeOrphanMailInIndex(readMailDocument, commandLineParameters,
									luceneIndexRead, luceneIndexManipulate);
						} finally {
							// This runs after removal succeeds or fails and closes the writer
							// first, then the reader.
							luceneIndexManipulate.closeIndex();
							luceneIndexRead.closeIndex();
						}
					} catch (IOException e) {
						LOGGER.error("Mail in repo path cannot be deleted ", e);
					}
				}
			} else {
				LOGGER.error("Select -Do (delete orphan) as single parameter");
				System.exit(0);
			}
		} else if (commandLineParameters.getIndexPath().exists()
				&& (commandLine.hasOption("maillist") || commandLine.hasOption("m"))) {
			// only single id is given (-m):
			if (commandLine.hasOption("m")) {
				String bennoId = commandLineParameters.getMail();
				// Nothing happens for this id unless existsMail reports it present, with
				// forceDelete passed through.
				if (readMailDocument.existsMail("id", bennoId, forceDelete, commandLineParameters)) {
					// Tagging is chosen only when a tag key is set and neither -D nor -id is set.
					if (commandLineParameters.getTagKey() != null && !commandLineParameters.isDelete()
							&& !commandLineParameters.isIndexDelete()) {
						editMailDocument.addTagPairToDocument("id", commandLineParameters.getMail(),
								commandLineParameters, readMailDocument);
					} else if (commandLineParameters.isDelete() && commandLineParameters.getTagKey() == null) {
						// For a full delete, the index entry is removed before the repository
						// entry, and the writer is closed even if either call throws.
						LuceneIndexManipulate luceneIndexManipulate = new LuceneIndexManipulate(commandLineParameters.getIndexPath());
						try {
							removeMailDocument.removeIndexEntry("id", bennoId, commandLineParameters,
									new DeleteIndexEntry(bennoId), readMailDocument, luceneIndexManipulate);
							removeMailDocument.removeRepoEntry(bennoId, commandLineParameters,
									new DeleteRepoEntry(bennoId), readMailDocument);
						} finally {
							luceneIndexManipulate.closeIndex();
						}
					} else if (commandLineParameters.isIndexDelete() && commandLineParameters.getTagKey() == null) {
						LuceneIndexManipulate luceneIndexManipulate = new LuceneIndexManipulate(commandLineParameters.getIndexPath());
						try {
							removeMailDocument.removeIndexEntry("id", bennoId, commandLineParameters,
									new DeleteIndexEntry(bennoId), readMailDocument, luceneIndexManipulate);
						} finally {
							luceneIndexManipulate.closeIndex();
						}
					} else {
						LOGGER.error("Select delete (-D) or tag (-tk, -tv) as parameter, not both");
						System.exit(0);
					}
				}
			} else if (commandLine.hasOption("maillist") && commandLineParameters.getMailList().length() > 0) {
				LuceneIndexManipulate luceneIndexManipulate = new LuceneIndexManipulate(commandLineParameters.getIndexPath());
				// The reader is built from the writer's IndexWriter, so both work on the same
				// writer for the whole list.
				LuceneIndexRead luceneIndexRead = new LuceneIndexRead(commandLineParameters.getIndexPath(),
						luceneIndexManipulate.getIndexWriter());
				boolean maillistFailed = false;
				// Each line of the file is taken as one mail id, exactly as read, so a blank line
				// becomes an empty id. The stream is closed by try-with-resources.
				try (Stream<String> fileLines = Files.lines(commandLineParameters.getMailList().toPath())) {
					Iterator<String> mailIdIterator = fileLines.iterator();
					if (commandLineParameters.getTagKey() != null && !commandLineParameters.isDelete()
							&& !commandLineParameters.isIndexDelete()) {
						int validMailCount = 0;
						String bennoId = "";
						// The journal is closed when this block ends, before the summary is
						// logged.
						try (FSJournal journal = new FSJournal(commandLineParameters.getJournalPath(),
								String.valueOf(commandLineParameters.getJournalYear()))) {
							while (mailIdIterator.hasNext()) {
								bennoId = mailIdIterator.next();
								if (readMailDocument.existsMail("id", bennoId, forceDelete, commandLineParameters,
										luceneIndexRead)) {
									if (editMailDocument.addTagPairToDocument("id", bennoId, commandLineParameters,
											readMailDocument, luceneIndexRead, luceneIndexManipulate, journal)) {
										validMailCount++;
										// After each successful tag, the reader is refreshed from
										// the writer before the next id is checked.
										luceneIndexRead.refreshIndex(luceneIndexManipulate.getIndexWriter());
									}
								}
							}
						}
						LOGGER.info("Processed " + validMailCount + " valid mails for tagging");
					} else if (commandLineParameters.isDelete() && commandLineParameters.getTagKey() == null) {
						int validMailCount = 0;
						int failedDeleteCount = 0;
						String bennoId = "";
						int processedCount = 0;
						try (FSJournal journal = new FSJournal(commandLineParameters.getJournalPath(),
								String.valueOf(commandLineParameters.getJournalYear()))) {
							while (mailIdIterator.hasNext()) {
								bennoId = mailIdIterator.next();
								if (readMailDocument.existsMail("id", bennoId, forceDelete, commandLineParameters,
										luceneIndexRead)) {
									try {
										if (removeMailDocument.removeIndexEntry("id", bennoId, commandLineParameters,
												new DeleteIndexEntry(bennoId), readMailDocument, luceneIndexManipulate,
												luceneIndexRead, journal)) {
											validMailCount++;
											// Commits happen in batches of 1000 successful index
											// removals. For example, 2500 removals commit at 1000
											// and 2000, and the remaining 500 are committed after
											// the loop.
											if (++processedCount >= 1000) {
												luceneIndexManipulate.getIndexWriter().commit();
												processedCount = 0;
											}
											// The repository entry is removed only when the index
											// removal returned true.
											removeMailDocument.removeRepoEntry(bennoId, commandLineParameters,
													new DeleteRepoEntry(bennoId), readMailDocument, journal);
										}
									} catch (IOException e) {
										failedDeleteCount++;
										LOGGER.error("Failed to delete mail: " + bennoId, e);
									}
								}
							}
							// This commits the final partial batch. It is skipped when the count
							// is exactly a multiple of 1000, because that batch was already
							// committed inside the loop.
							if (processedCount > 0) {
								luceneIndexManipulate.getIndexWriter().commit();
							}
						}
						LOGGER.info("Processed " + validMailCount + " valid mails for deletion");
						if (failedDeleteCount > 0) {
							LOGGER.warn("Failed to delete " + failedDeleteCount + " valid mails");
						}
					} else if (commandLineParameters.isIndexDelete() && commandLineParameters.getTagKey() == null) {
						int validMailCount = 0;
						int failedDeleteCount = 0;
						String bennoId = "";
						int processedCount = 0;
						try (FSJournal journal = new FSJournal(commandLineParameters.getJournalPath(),
								String.valueOf(commandLineParameters.getJournalYear()))) {
							while (mailIdIterator.hasNext()) {
								bennoId = mailIdIterator.next();
								if (readMailDocument.existsMail("id", bennoId, forceDelete, commandLineParameters,
										luceneIndexRead)) {
									try {
										if (removeMailDocument.removeIndexEntry("id", bennoId, commandLineParameters,
												new DeleteIndexEntry(bennoId), readMailDocument, luceneIndexManipulate,
												luceneIndexRead, journal)) {
											validMailCount++;
											// This uses the same 1000-entry commit batching as the
											// full delete, but no repository call follows.
											if (++processedCount >= 1000) {
												luceneIndexManipulate.getIndexWriter().commit();
												processedCount = 0;
											}
										}
									} catch (IOException e) {
										failedDeleteCount++;
										LOGGER.error("Failed to delete index entry: " + bennoId, e);
									}
								}
							}
							if (processedCount > 0) {
								luceneIndexManipulate.getIndexWriter().commit();
							}
						}
						LOGGER.info("Processed " + validMailCount + " valid index entries for deletion");
						if (failedDeleteCount > 0) {
							LOGGER.warn("Failed to delete " + failedDeleteCount + " index entries");
						}
					} else {
						LOGGER.error("Select delete or tag as parameter, not both");
						System.exit(0);
					}
				} catch (IOException ex) {
					LOGGER.error("Failed to process maillist file", ex);
					maillistFailed = true;
				} finally {
					// The reader is closed before the writer it was built from.
					luceneIndexRead.closeIndex();
					luceneIndexManipulate.closeIndex();
				}
				// Exit happens only after both index handles are closed.
				if (maillistFailed) {
					System.exit(0);
				}
			}
		} else {
			// The usage text lists the options that CommandLineReader registered.
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp("java -jar benno-archive-tool.jar", cliIndex.getOptions());
			Runtime.getRuntime().exit(0);
		}
	}
}
