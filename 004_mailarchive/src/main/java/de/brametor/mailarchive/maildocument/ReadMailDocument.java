/*
 * Looks up mail documents in the Lucene index, decides whether a mail may be deleted under a
 * ten-year retention rule, and turns a document id into repository paths. existsMail wraps the
 * retention check and turns its two exceptions into a logged false. loadPathinfo must run before
 * the four getters, which return null until then and afterwards hold the paths of the last id
 * loaded. Overloads taking a LuceneIndexRead reuse the caller's reader and leave closing it to the
 * caller; the others open and close their own.
 */
package de.brametor.mailarchive.maildocument;

import de.brametor.mailarchive.commandline.CommandLineParameters;
import de.brametor.mailarchive.exception.IdNotFoundException;
import de.brametor.mailarchive.exception.MailAgeException;
import de.brametor.mailarchive.index.LuceneIndexRead;
import de.brametor.mailarchive.utils.ModifyParameter;

import java.io.File;
import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;

public class ReadMailDocument implements MailDocument {
	
	/**
	 * Retention in whole years; a mail is due only when getYears() of the period from today to its
	 * date is -10 or lower.
	 */
	private int retentionPeriod = 10;
	/**
	 * Length of the yyyyMMddHHmm pattern; only that many leading characters of the date field are
	 * parsed.
	 */
	private int dateTimePatternLength = 12;
	
	private static final Logger LOGGER = LogManager.getLogger(ReadMailDocument.class);

	private String mailPath;
	private String bennofilePath;
	private String fileToDelete;
	private String boxYear;

	public ReadMailDocument() {
	}
	
	/**
	 * Only the first search hit is examined, because every path through the loop body returns or
	 * throws; with no hits IdNotFoundException is thrown after the reader is closed. Example: a
	 * mail 12 years and 2 months old gives getYears() -12, not greater than -10, so it is due; one
	 * 9 years old gives -9 and throws MailAgeException unless forceDelete makes it return true.
	 */
	private boolean existsMailAndIsRetentionPeriodOver(String fieldName, String bennoId, File indexPathString, String indexOrMailDate, boolean forceDelete)
			throws MailAgeException, IdNotFoundException {

		LuceneIndexRead luceneIndexRead = new LuceneIndexRead(indexPathString);
		TopDocs indexResponse = luceneIndexRead.indexSearch(fieldName, bennoId);

		DateTimeFormatter dtf2 = DateTimeFormatter.ofPattern("yyyyMMddHHmm");

		try {
			for (ScoreDoc scoreDoc : indexResponse.scoreDocs) {
				Document document = luceneIndexRead.getDocumentByDocID(scoreDoc.doc);
				LOGGER.debug("Mail found: " + document.get("id"));

				LocalDate date;

				try {

					date = LocalDate.parse(document.get(indexOrMailDate).substring(0,
							dateTimePatternLength), dtf2);
				} catch (java.lang.NullPointerException ex) {
					// A document without the date field yields null from get, and the
					// NullPointerException sets the date to today, a period of 0 years that counts
					// as not due.
					date = LocalDate.now();
				}

				Period period = Period.between(LocalDate.now(), date);

				if (period.getYears() > -retentionPeriod) {
					// fail if retention period not arrived.
					if (forceDelete) {
						return true;
					} else {
						throw new MailAgeException(String.valueOf(period.getYears()) + "/" + retentionPeriod);
					}
				}

				LOGGER.info("Mail retention period (" + period.getYears() + "/" + retentionPeriod
						+ ") arrived: " + document.get("id"));
				return true;

			}

		} finally {
			luceneIndexRead.closeIndex();
		}
		throw new IdNotFoundException(bennoId);

	}
	
	/**
	 * Opens a reader just for this lookup and closes it even when the search throws; callers in
	 * this package treat a null result as no match.
	 */
	public Document getMailDocument(String fieldName, String mailId, File indexPath) {
		
		LuceneIndexRead luceneIndexRead = new LuceneIndexRead(indexPath);
		
		try {
			return luceneIndexRead.searchMailAndGetDocument(fieldName, mailId);
		} finally {
			luceneIndexRead.closeIndex();
		}
		
	}
	
	public boolean existsMail(String fieldName, String bennoId, boolean forceDelete, CommandLineParameters clp) {
		try {
			return existsMailAndIsRetentionPeriodOver(fieldName, bennoId,clp.getIndexPath(), clp.getIndexOrMailDate(), forceDelete);
		} catch (MailAgeException e) {
			LOGGER.warn("Mail retention period not arrived (" + e.getMessage() + "): " + bennoId);
			return false;
		} catch (IdNotFoundException e) {
			LOGGER.warn("MailID not found: " + bennoId);
			return false;
		}
	}
	
	
	public boolean existsMail(String fieldName, String bennoId, boolean forceDelete, CommandLineParameters clp, LuceneIndexRead luceneIndexRead) {

		try {
			return existsMailAndIsRetentionPeriodOver(fieldName, bennoId,clp.getIndexPath(),clp.getIndexOrMailDate(), forceDelete,luceneIndexRead);
		} catch (MailAgeException e) {
			LOGGER.warn("Mail retention period not arrived (" + e.getMessage() + "): " + bennoId);
			return false;
		} catch (IdNotFoundException e) {
			LOGGER.warn("MailID not found: " + bennoId);
			return false;
		}

	}

		/**
		 * Same retention check on a caller-owned reader, which is not closed here.
		 */
		private boolean existsMailAndIsRetentionPeriodOver(String fieldName, String bennoId, File indexPathString, String indexOrMailDate, boolean forceDelete, LuceneIndexRead luceneIndexRead)
				throws MailAgeException, IdNotFoundException {

			
			TopDocs indexResponse = luceneIndexRead.indexSearch(fieldName, bennoId);

			DateTimeFormatter dtf2 = DateTimeFormatter.ofPattern("yyyyMMddHHmm");

			for (ScoreDoc scoreDoc : indexResponse.scoreDocs) {
				Document document = luceneIndexRead.getDocumentByDocID(scoreDoc.doc);
				LOGGER.debug("Mail found: " + document.get("id"));

				LocalDate date;

				try {

					date = LocalDate.parse(document.get(indexOrMailDate).substring(0,
							dateTimePatternLength), dtf2);
				} catch (java.lang.NullPointerException ex) {
					date = LocalDate.now();
				}

				Period period = Period.between(LocalDate.now(), date);

				if (period.getYears() > -retentionPeriod) {
					// fail if retention period not arrived.
					if (forceDelete) {
						return true;
					} else {
						throw new MailAgeException(String.valueOf(period.getYears()) + "/" + retentionPeriod);
					}
				}

				LOGGER.info("Mail retention period (" + period.getYears() + "/" + retentionPeriod
						+ ") arrived: " + document.get("id"));
				return true;

			}

			
			throw new IdNotFoundException(bennoId);

		}

		public Document getMailDocument(String fieldName, String mailId, LuceneIndexRead luceneIndexRead) {
			
			return luceneIndexRead.searchMailAndGetDocument(fieldName, mailId);
			
		}
	
	
	/**
	 * splitDocumentId supplies the box and id parts. The first subDirs chunks of subDirLen
	 * characters of the id become nested folders and the rest is the file name: id ABCDEF with two
	 * subdirs of length 2 gives folder AB/CD/ and file EF plus the extension. An id shorter than
	 * subDirs times subDirLen makes substring throw.
	 */
	public void loadPathinfo(String bennoId, CommandLineParameters clp) {

		HashMap<String, String> bennoIdWithoutBox = new HashMap<String, String>();
		bennoIdWithoutBox = ModifyParameter.splitDocumentId(bennoId);
		String mailId = bennoIdWithoutBox.get("id");
		String folderPathFromDocId = "";

		for (int i = 0; i < clp.getSubDirs(); i++) {
			folderPathFromDocId = folderPathFromDocId + mailId.substring(0, clp.getSubDirLen()) + "/";
			mailId = mailId.substring(clp.getSubDirLen(), mailId.length());
		}
		this.mailPath = clp.getRepoPath() + "/" + bennoIdWithoutBox.get("box") + "/"
				+ folderPathFromDocId;
		this.fileToDelete = mailId + clp.getFileExtension();
		this.boxYear = bennoIdWithoutBox.get("box");
		this.bennofilePath = clp.getRepoPath() + "/" + bennoIdWithoutBox.get("box") + "/"
				+ folderPathFromDocId + mailId + clp.getFileExtension();
	}
	
	

	public String getMailPath() {
		return mailPath;
	}

	public String getBennofilePath() {
		return bennofilePath;
	}

	public String getFileToDelete() {

		return fileToDelete;
	}

	public String getBoxYear() {
		return boxYear;
	}
	
}
