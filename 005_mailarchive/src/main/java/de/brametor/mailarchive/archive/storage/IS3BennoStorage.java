package de.brametor.mailarchive.archive.storage;

import de.brametor.mailarchive.archive.journal.IJournal;
import de.brametor.mailarchive.maildocument.MailDocument;

import java.util.List;
import java.util.Map;

/**
 * Storage backed by S3 buckets. It adds bucket inspection and a journal thread to IBennoStorage.
 */
public interface IS3BennoStorage extends IBennoStorage {
    void startJournalThread(IJournal journal, MailDocument firstDocument);

    List<String> getBucketList() throws Exception;
    Map<String, Object> getBucketStats() throws Exception;
    Map<String, Object> getBucketStats(String bucketName) throws Exception;
    void printBucketObjects() throws Exception;
}
