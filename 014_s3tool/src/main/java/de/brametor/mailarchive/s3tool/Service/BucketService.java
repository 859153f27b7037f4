package de.brametor.mailarchive.s3tool.Service;

import de.brametor.mailarchive.archive.ArchiveException;
import de.brametor.mailarchive.archive.box.IBox;
import de.brametor.mailarchive.archive.box.MailDocumentId;
import de.brametor.mailarchive.archive.container.ContainerNotFoundException;
import de.brametor.mailarchive.s3tool.Bucket.Remove.RemoveBucket;
import de.brametor.mailarchive.s3tool.Bucket.Remove.RemoveObject;
import de.brametor.mailarchive.storage.s3.S3BoxStorage;

/**
 * Service class for performing operations on S3 buckets and objects within the s3tool application.
 * Handles the removal of buckets and objects from an S3 storage.
 *
 * <p>Provides methods for removing buckets and individual objects from S3 storage,
 * delegating the work to respective utility classes.</p>
 */
public class BucketService {

    /**
     * Removes a bucket from S3 storage based on the provided storage.
     *
     * @param bennoContainer the Benno container identifier
     * @param storage the S3 storage to remove the bucket from
     * @return true if the bucket was successfully removed, false otherwise
     * @throws ArchiveException if an archive-related error occurs
     * @throws ContainerNotFoundException if the Benno container is not found
     */
    public boolean removeBucket(String bennoContainer, S3BoxStorage storage) throws ArchiveException,
        ContainerNotFoundException {
        // A new RemoveBucket is built for every call, and BucketService keeps no state. The same
        // service instance can therefore be used with any storage.
        RemoveBucket removeStorage = new RemoveBucket(storage);
        return removeStorage.removeStorage(bennoContainer);
    }

    /**
     * Removes a specific object from an S3 storage based on the object document ID.
     *
     * @param documentId the document ID of the object to be removed
     * @param bennoContainer the Benno container identifier
     * @param storage the S3 storage to remove the object from
     * @param compressionType the compression type of the object
     * @return true if the object was successfully removed, false otherwise
     */
    public boolean removeObject(MailDocumentId documentId, String bennoContainer, S3BoxStorage storage,
        IBox.CompressionType compressionType) {
        // The compression type goes to RemoveObject together with the storage. Its boolean result
        // is returned unchanged, so this method reports exactly what RemoveObject reports.
        RemoveObject removeObject = new RemoveObject(storage, compressionType);
        return removeObject.removeObject(documentId, bennoContainer);
    }

}
