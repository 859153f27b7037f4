/*
 * Extends the general storage contract with bucket operations: listing buckets, gathering
 * statistics for all buckets or one named bucket, printing bucket objects, creating and deleting a
 * bucket, and uploading or deleting single objects keyed by document id and compression type.
 * startJournalThread receives a journal together with a first document.
 */
package de.brametor.mailarchive.archive.storage;

import de.brametor.mailarchive.archive.box.IBox;
import de.brametor.mailarchive.archive.box.MailDocumentId;
import de.brametor.mailarchive.archive.journal.IJournal;
import de.brametor.mailarchive.maildocument.MailDocument;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

public interface IS3BennoStorage extends IBennoStorage {
    void startJournalThread(IJournal journal, MailDocument firstDocument);

    List<String> getBucketList() throws Exception;
    Map<String, Object> getBucketStats() throws Exception;
    Map<String, Object> getBucketStats(String bucketName) throws Exception;
    void printBucketObjects() throws Exception;
    boolean uploadObject(MailDocumentId id, IBox.CompressionType compType, InputStream file) throws Exception;
    void createBucket();
    void deleteBucket();
    void deleteObject(MailDocumentId id, IBox.CompressionType compType);
}
